/*
 * Variant of getLinkedMemberNames that takes a member, a property name and a level; no string
 * argument follows, so names are joined with a comma.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.LevelType;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

public class GetLinkedMemberNamesLevelUdf extends GetLinkedMemberNamesUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[] {MemberType.Unknown, new StringType(), LevelType.Unknown};
    }
}
