/*
 * Two-argument form of getMemberNamesByKeys: a level and a keys value, with names joined by a
 * comma.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.LevelType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

public class GetMemberNamesByKeysDefaultUdf extends GetMemberNamesByKeysUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[] {LevelType.Unknown, new ScalarType()};
    }
}
