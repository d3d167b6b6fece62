/*
 * Set-based sparkline function whose second parameter is declared as a member; evaluation is
 * inherited.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.MemberType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.Type;

public class SparklineDataSetMemberUdf extends SparklineDataSetScalarUdf {
  @Override
  public Type[] getParameterTypes() {
    return new Type[] {new SetType(MemberType.Unknown), MemberType.Unknown};
  }
}
