/*
 * Returns the $current_user query parameter, takes no arguments and is typed as a string;
 * subclasses reuse it to read other parameters.
 */
package com.sollara.mondrian.udf;

import com.sollara.mondrian.QueryParameter;

import mondrian.olap.Evaluator;
import mondrian.olap.Syntax;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class CurrentUserUdf implements UserDefinedFunction {

	@Override
	public String[] getReservedWords() {
		return null;
	}

	@Override
	public Syntax getSyntax() {
		return Syntax.Function;
	}

	@Override
	public Object execute(Evaluator evaluator, Argument[] arguments) {
		return getParameterValue(evaluator, "$current_user");
	}

	/**
	 * Hook for subclasses, which pass their own parameter name; the value is returned as
	 * QueryParameter gives it, with no conversion here.
	 */
	Object getParameterValue(Evaluator evaluator, String parameterName) {
		return QueryParameter.getValue(evaluator, parameterName);
	}

	@Override
	public String getName() {
		return "CurrentUser";
	}

	@Override
	public String getDescription() {
		return "Returns current user.";
	}

	@Override
	public Type[] getParameterTypes() {
		// Takes no arguments, so subclasses inherit a zero-argument signature.
		return new Type[0];
	}

	@Override
	public Type getReturnType(Type[] parameterTypes) {
		return new StringType();
	}
}
