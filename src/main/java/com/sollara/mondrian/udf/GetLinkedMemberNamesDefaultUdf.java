/*
 * Variant of getLinkedMemberNames that takes only a member and a property name, so names are
 * joined with a comma on the member's own level.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

public class GetLinkedMemberNamesDefaultUdf extends GetLinkedMemberNamesUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[] {MemberType.Unknown, new StringType()};
    }
}
