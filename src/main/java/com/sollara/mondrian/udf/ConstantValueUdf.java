/*
 * Evaluates its argument on the first clean call and returns that one value for every later call
 * on this instance, regardless of context.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.Syntax;
import mondrian.olap.Util;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class ConstantValueUdf implements UserDefinedFunction {

	/**
	 * Util.nullValue here marks a cached null; plain null means nothing is cached yet.
	 */
	Object cachedValue;

	@Override
	public String[] getReservedWords() {
		return null;
	}

	@Override
	public Syntax getSyntax() {
		return Syntax.Function;
	}

	public Object execute(Evaluator evaluator, Argument[] arguments) {
		if (cachedValue != null) {
			return cachedValue == Util.nullValue ? null : cachedValue;
		}
		boolean cacheDirty = evaluator.isDirty();
		int missCountBefore = evaluator.getMissCount();
		Object newValue = arguments[0].evaluateScalar(evaluator);
		int missCountAfter = evaluator.getMissCount();
		// Skipped when cells were missing, so the next call evaluates again instead of freezing an
		// incomplete value.
		if (!cacheDirty && missCountAfter == missCountBefore) {
			cachedValue = (newValue == null) ? Util.nullValue : newValue; 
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
		return "ConstantValue";
	}

	public String getDescription() {
		return "Evaluates and stores expression value and returns the same cached value afterwards.";
	}
}
