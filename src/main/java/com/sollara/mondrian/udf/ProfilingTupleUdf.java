/*
 * Profiling variant whose second parameter is declared as a tuple; it is still evaluated through
 * the inherited scalar path.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.ScalarType;
import mondrian.olap.type.TupleType;
import mondrian.olap.type.Type;

public class ProfilingTupleUdf extends ProfilingScalarUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[]{ new ScalarType(), new TupleType(new Type[0]) };
    }

}
