/*
 * Defines an MDX function, PreviousValue, that evaluates its scalar argument, stores it, and
 * returns the value stored by the evaluation before. Each result is fixed per non-All context in
 * an instance map.
 */
package com.sollara.mondrian.udf;

import java.util.HashMap;
import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.Util;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

/*
 * Stores the current expression value and returns the value stored by the previous evaluation.
 */
public class PreviousValueUdf implements UserDefinedFunction {

    /**
     * Holds one value for every context this instance evaluates, so results depend on the order in
     * which cells are evaluated.
     */
    Object currentValue;
    
    private HashMap<List<Member>, Object> resultCache = new HashMap<>();

    public Object execute(Evaluator evaluator, Argument[] arguments) {
        List<Member> currentContext = MemberUtils.getCurrentNonAllMembers(evaluator);

        Object valueObject = resultCache.get(currentContext);
        if (valueObject != null) {
            return valueObject == Util.nullValue ? null : valueObject;
        }

        boolean cacheDirty = evaluator.isDirty();
        int missCountBefore = evaluator.getMissCount();

        Object newValue = arguments[0].evaluateScalar(evaluator);
        int missCountAfter = evaluator.getMissCount();

        // Any member named $total_aggregate in the context makes this a total. It returns the new
        // value minus the stored one as a double (for example 80 and 30 give 50.0), or null for a
        // non-numeric value.
        for (Member contextMember : currentContext) {
            if (contextMember.getName().equals("$total_aggregate")) {
                if (newValue instanceof Number) {
                    double val = ((Number) newValue).doubleValue();
                    if (currentValue instanceof Number) {
                        val = val - ((Number) currentValue).doubleValue();
                    }
                    return val;
                } else {
                    return null;
                }
            }
        }

        // Captured before currentValue is overwritten.
        Object retval = currentValue;

        // Only an evaluation with no dirty cache and no new misses advances the stored value and
        // records this context's result. Otherwise the value is returned without being remembered.
        if (!cacheDirty && missCountAfter == missCountBefore) {
            currentValue = newValue;
            resultCache.put(currentContext, retval == null ? Util.nullValue : retval);
        }

        return retval;
    }

    public String getDescription() {
        return "Stores current expression value and returns previous value.";
    }

    public String getName() {
        return "PreviousValue";
    }

    public Type[] getParameterTypes() {
        return new Type[]{ new ScalarType() };
    }

    public String[] getReservedWords() {
        return null;
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new ScalarType();
    }

    public Syntax getSyntax() {
        return Syntax.Function;
    }

}
