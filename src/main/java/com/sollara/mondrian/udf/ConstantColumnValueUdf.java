/*
 * Evaluates its argument once per column context and returns the stored value for every later call
 * in that column, whatever the row. Values are stored only from clean evaluations, so a pass that
 * still lacks cell data is computed again later.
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

// Execute parameter and store result for current column, not execute again after, return stored result
public class ConstantColumnValueUdf implements UserDefinedFunction {

	/**
	 * Keyed by the current column members; Util.nullValue marks a cached null result, since get
	 * also returns null for an absent key.
	 */
	private HashMap<List<Member>, Object> columnValueCache = new HashMap<List<Member>, Object>();

	@Override
	public String[] getReservedWords() {
		return null;
	}

	@Override
	public Syntax getSyntax() {
		return Syntax.Function;
	}

	public Object execute(Evaluator evaluator, Argument[] arguments) {
		List<Member> columnContext = MemberUtils.getCurrentColumnMembers(evaluator);
		Object cachedValue = columnValueCache.get(columnContext);
		if (cachedValue != null) {
			return cachedValue == Util.nullValue ? null : cachedValue;
		}
		boolean cacheDirty = evaluator.isDirty();
		int missCountBefore = evaluator.getMissCount();
		Object newValue = arguments[0].evaluateScalar(evaluator);
		int missCountAfter = evaluator.getMissCount();
		// A dirty evaluator or a changed miss count means some cells were not yet loaded, so the
		// value is returned but not cached.
		if (!cacheDirty && missCountAfter == missCountBefore) {
			cachedValue = (newValue == null) ? Util.nullValue : newValue; 
			columnValueCache.put(columnContext, cachedValue);
		}
		return newValue;
	}

	public Type getReturnType(Type[] parameterTypes) {
		return new ScalarType();
	}

	public Type[] getParameterTypes() {
		return new Type[] { new ScalarType() };
	}

	public String getName() {
		return "ConstantColumnValue";
	}

	public String getDescription() {
		return "Evaluates and stores expression value and returns the same cached column value afterwards.";
	}
}
