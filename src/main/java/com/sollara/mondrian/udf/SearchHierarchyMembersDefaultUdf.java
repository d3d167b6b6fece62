/*
 * Two-argument form of SearchHierarchyMembers; with no third argument, the inherited execute uses
 * -1, which means unlimited results.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.HierarchyType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

public class SearchHierarchyMembersDefaultUdf extends SearchHierarchyMembersUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[]{ HierarchyType.Unknown, new StringType() };
    }
}
