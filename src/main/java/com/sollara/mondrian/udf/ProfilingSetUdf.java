/*
 * Profiling variant for set expressions: the second argument is evaluated as a set and returned
 * unchanged, and the declared return type is a member set.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class ProfilingSetUdf extends ProfilingScalarUdf {
    @Override
    protected Object evaluateArgument(Evaluator evaluator, UserDefinedFunction.Argument argument) {
        // Uses evaluate rather than evaluateScalar, so the whole set is returned.
        return argument.evaluate(evaluator);
    }

    @Override
    public Type[] getParameterTypes() {
        return new Type[]{ new ScalarType(), new SetType(MemberType.Unknown)};
    }

    @Override
    public Type getReturnType(Type[] parameterTypes) {
        return new SetType(MemberType.Unknown);
    }
}
