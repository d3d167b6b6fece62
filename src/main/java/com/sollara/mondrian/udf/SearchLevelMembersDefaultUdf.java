/*
 * Two-argument form of SearchLevelMembers; with no third argument, the inherited execute passes
 * -1, so results are unlimited.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.LevelType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

public class SearchLevelMembersDefaultUdf extends SearchLevelMembersUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[]{ LevelType.Unknown, new StringType() };
    }
}
