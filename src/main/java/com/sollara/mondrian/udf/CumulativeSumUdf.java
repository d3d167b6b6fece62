/*
 * Produces a running total of the argument down each column, in the order cells are evaluated.
 * Because results are keyed by the full non-all context, evaluating the same cell again returns
 * the stored result without adding its value a second time.
 */
package com.sollara.mondrian.udf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.Util;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

// Calculate and return cumulative sum for the provided expression in regard to the current cell context.
// Results are stored in resultCache per current context, currentValueCache keeps the running sum per column.
public class CumulativeSumUdf implements UserDefinedFunction {

	private HashMap<List<Member>, Double> currentValueCache = new HashMap<List<Member>, Double>();
	private HashMap<List<Member>, Object> resultCache = new HashMap<List<Member>, Object>();
	
	@Override
	public String[] getReservedWords() {
		return null;
	}

	@Override
	public Syntax getSyntax() {
		return Syntax.Function;
	}

	public Object execute(Evaluator evaluator, Argument[] arguments) {
		List<Member> currentContext = getCurrentContext(evaluator);
		Object cachedValue = resultCache.get(currentContext);
		if (cachedValue != null) {
			return cachedValue == Util.nullValue ? null : cachedValue;
		}
		boolean cacheDirty = evaluator.isDirty();
		int missCountBefore = evaluator.getMissCount();
		Object arg = arguments[0].evaluateScalar(evaluator);
		int missCountAfter = evaluator.getMissCount();
		List<Member> columnContext = MemberUtils.getCurrentColumnMembers(evaluator);
		Double currentValue = currentValueCache.get(columnContext);
		// Only a clean evaluation updates state; otherwise the column's total so far is returned
		// without this cell's value.
		if (!cacheDirty && missCountBefore == missCountAfter) {
			for (Member contextMember : currentContext) {
				// A context member named $total_aggregate makes the cell return its own value,
				// neither added to the total nor cached.
				if (contextMember.getName().equals("$total_aggregate")) {
					return arg;
				}
			}
			// Values 5, 3, then 2 in one column give 5, 8, 10; a null or non-number cell leaves
			// the total unchanged and returns it, or null before any number.
			if (arg instanceof Number) {
				double value = ((Number) arg).doubleValue();
				currentValue = (currentValue == null ? 0d : currentValue) + value;
				currentValueCache.put(columnContext, currentValue);
			}
			cachedValue = (currentValue == null) ? Util.nullValue : currentValue; 
			resultCache.put(currentContext, cachedValue);
		}
		return currentValue;
	}

	private List<Member> getCurrentContext(Evaluator evaluator) {
		// Used as a cache key, so contexts with equal member sequences share one entry.
		Member[] currentContextArray = evaluator.getNonAllMembers();
		return Arrays.asList(currentContextArray);
	}

	public Type getReturnType(Type[] parameterTypes) {
		return new ScalarType();
	}

	public Type[] getParameterTypes() {
		return new Type[] { new ScalarType() };
	}

	public String getName() {
		return "CumulativeSum";
	}

	public String getDescription() {
		return "Returns cumulative sum.";
	}
}
