/*
 * Profiling variant that takes a member as its second argument; the inherited execute still
 * evaluates it as a scalar.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.MemberType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

public class ProfilingMemberUdf extends ProfilingScalarUdf {
    @Override
    public Type[] getParameterTypes() {
        return new Type[]{ new ScalarType(), MemberType.Unknown };
    }

}
