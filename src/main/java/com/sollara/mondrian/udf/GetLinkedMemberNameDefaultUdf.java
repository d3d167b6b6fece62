package com.sollara.mondrian.udf;

import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

/**
 * Variant of getLinkedMemberName that takes a member and a property name.
 */
public class GetLinkedMemberNameDefaultUdf extends GetLinkedMemberNameUdf {


    /**
     * This drops the extra parameters of getLinkedMemberName, leaving only the member and the
     * property name.
     */
    @Override
    public Type[] getParameterTypes() {
        return new mondrian.olap.type.Type[]{
                MemberType.Unknown,
                new StringType()
        };
    }
}
