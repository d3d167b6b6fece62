/*
 * Two-argument form of getLinkedMembers: a member and a property name, looked up on the member's
 * own level.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

public class GetLinkedMembersDefaultUdf extends GetLinkedMembersUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[] {MemberType.Unknown, new StringType()};
    }
}
