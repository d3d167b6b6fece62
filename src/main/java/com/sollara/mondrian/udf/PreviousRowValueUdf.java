/*
 * Defines an MDX function, PreviousRowValue, that evaluates its scalar argument, stores the value
 * per column context, and returns the value stored before it for the same columns. One map goes
 * from the full non-All context to the returned result, so re-evaluating a cell gives a stable
 * answer. A second map goes from the column members to the latest value. Subclasses can replace
 * both maps through the two protected getters.
 */
package com.sollara.mondrian.udf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Evaluator;
import mondrian.olap.Hierarchy;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.Util;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

/*
 * Behaves like the PreviousValue function, but keeps the stored value per column context.
 */
public class PreviousRowValueUdf implements UserDefinedFunction {

    List<Hierarchy> columnHierarchies;
    
    private HashMap<List<Member>, Object> instanceResultCache = new HashMap<>();
    private HashMap<List<Member>, Object> instanceCurrentValueCache = new HashMap<>();

    public Object execute(Evaluator evaluator, Argument[] arguments) {
        List<Member> currentContext = MemberUtils.getCurrentNonAllMembers(evaluator);

        Argument argument = arguments[0];
        Map<List<Member>, Object> resultCache = getResultCache(evaluator, argument);

        // A stored null result is kept as Util.nullValue, so it can be told apart from a missing
        // entry.
        Object cachedValueObject = resultCache.get(currentContext);
        if (cachedValueObject != null) {
            return cachedValueObject == Util.nullValue ? null : cachedValueObject;
        }

        // The dirty flag and miss count are read before evaluation to tell whether the argument's
        // value was computed from complete data.
        boolean cacheDirty = evaluator.isDirty();
        int missCountBefore = evaluator.getMissCount();

        Object newValue = argument.evaluateScalar(evaluator);
        int missCountAfter = evaluator.getMissCount();

        List<Member> columnContext = MemberUtils.getCurrentColumnMembers(evaluator);

        Map<List<Member>, Object> currentValueCache = getCurrentValueCache(evaluator, argument);
        Object currentValue = currentValueCache.get(columnContext);

        // A member named $total_aggregate that is not on the columns marks a total row. That row
        // returns the new value minus the value stored for its columns (for example 150 and 100
        // give 50.0), or the new value alone when nothing is stored. A non-numeric value gives
        // null, and nothing is stored.
        for (Member contextMember : currentContext) {
            if (contextMember.getName().equals("$total_aggregate")
                    && !columnContext.contains(contextMember)) {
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

        // A pass with cache misses neither advances the stored value nor fixes the result, so a
        // later pass recomputes it.
        if (!cacheDirty && missCountAfter == missCountBefore) {
            currentValueCache.put(columnContext, newValue);
            resultCache.put(currentContext, currentValue == null ? Util.nullValue : currentValue);
        }

        // The value stored before this call, which is null for the first row seen for these
        // columns.
        return currentValue;
    }

    protected Map<List<Member>, Object> getResultCache(Evaluator evaluator, Argument argument) {
        return instanceResultCache;
    }

    protected Map<List<Member>, Object> getCurrentValueCache(Evaluator evaluator, Argument argument) {
        return instanceCurrentValueCache;
    }

    public String getDescription() {
        return "Stores current row expression value and returns previous row value.";
    }

    public String getName() {
        return "PreviousRowValue";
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
