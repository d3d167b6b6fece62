package com.sollara.mondrian.udf;

import mondrian.olap.type.DimensionType;
import mondrian.olap.type.StringType;

/**
 * Returns value of a property, taking a dimension argument.
 */
public class DimensionGetUdf extends GetUdf {

    /**
     * The first argument is a dimension instead of a member. The parent's execute handles the
     * evaluation.
     */
    @Override
    public mondrian.olap.type.Type[] getParameterTypes() {
        return new mondrian.olap.type.Type[]{
                DimensionType.Unknown,
                new StringType()
        };
    }
}
