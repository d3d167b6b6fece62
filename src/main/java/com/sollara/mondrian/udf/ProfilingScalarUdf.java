/*
 * Defines an MDX function, Profiling, that evaluates its second argument while timing it under the
 * label given by the first, using the evaluator's timing marks.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.Syntax;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class ProfilingScalarUdf implements UserDefinedFunction {
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        // The first argument must evaluate to a String, or the cast fails before any timing
        // starts.
        String label = (String)arguments[0].evaluateScalar(evaluator);
        evaluator.getTiming().markStart(label);
        // The finally block closes the mark even when evaluation throws, so every start is paired
        // with an end.
        try {
            return evaluateArgument(evaluator, arguments[1]);
        } finally {
            evaluator.getTiming().markEnd(label);
        }
    }

    public String getDescription() {
        return "Capture profiling timing of the expression";
    }

    public String getName() {
        return "Profiling";
    }

    /**
     * Subclasses override this to evaluate non-scalar arguments.
     */
    protected Object evaluateArgument(Evaluator evaluator, Argument argument) {
        return argument.evaluateScalar(evaluator);
    }

    public Type[] getParameterTypes() {
        return new Type[]{ new ScalarType(), new ScalarType()};
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new ScalarType();
    }

    public String[] getReservedWords() {
        return null;
    }

    public Syntax getSyntax() {
        return Syntax.Function;
    }
}
