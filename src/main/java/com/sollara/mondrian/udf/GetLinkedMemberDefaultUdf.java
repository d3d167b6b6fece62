package com.sollara.mondrian.udf;

import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

/**
 * Variant of getLinkedMember that takes a member and a property name.
 */
public class GetLinkedMemberDefaultUdf extends GetLinkedMemberUdf {

    /**
     * This drops the extra parameters of getLinkedMember, leaving only the member and the property
     * name.
     */
    @Override
    public Type[] getParameterTypes() {
        return new mondrian.olap.type.Type[]{
                MemberType.Unknown,
                new StringType()
        };
    }
}
