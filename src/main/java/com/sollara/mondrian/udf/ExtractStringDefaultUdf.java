package com.sollara.mondrian.udf;

import mondrian.olap.type.ScalarType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

/**
 * Variant of ExtractString that takes only the value and the property name.
 */
public class ExtractStringDefaultUdf extends ExtractStringUdf {

    /**
     * This drops the third parameter of ExtractString; only the value and the property name are
     * passed.
     */
    @Override
    public Type[] getParameterTypes() {
        return new Type[] {
                new ScalarType(),
                new StringType()
        };
    }
}
