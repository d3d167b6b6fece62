package com.sollara.mondrian.udf;

import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

/**
 * Returns difference in working days between two dates.
 * Variant of DateDiffWorkdays that takes only the two dates.
 */
public class DateDiffWorkdaysDefaultUdf extends DateDiffWorkdaysUdf {

    /**
     * This keeps the parent's execution logic and narrows the signature to the two date arguments
     * only.
     */
    @Override
    public Type[] getParameterTypes() {
        return new Type[]{new ScalarType(), new ScalarType()};
    }
}
