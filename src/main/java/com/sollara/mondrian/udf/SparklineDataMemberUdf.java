/*
 * Single-value sparkline function whose one parameter is declared as a member; evaluation is
 * inherited.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.MemberType;
import mondrian.olap.type.Type;

public class SparklineDataMemberUdf extends SparklineDataScalarUdf {
  @Override
  public Type[] getParameterTypes() {
    return new Type[] {MemberType.Unknown};
  }
}
