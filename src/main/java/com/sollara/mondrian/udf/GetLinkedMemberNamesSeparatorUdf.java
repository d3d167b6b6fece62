/*
 * Variant of getLinkedMemberNames that takes a member, a property name and a separator; with no
 * level argument, keys are looked up on the member's own level.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

public class GetLinkedMemberNamesSeparatorUdf extends GetLinkedMemberNamesUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[] {MemberType.Unknown, new StringType(), new StringType()};
    }
}
