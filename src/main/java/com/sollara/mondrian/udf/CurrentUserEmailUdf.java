/*
 * Reads the $current_user_email query parameter through the inherited lookup, keeping the parent's
 * zero-argument signature and string return type.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;

public class CurrentUserEmailUdf extends CurrentUserUdf {

	@Override
	public Object execute(Evaluator evaluator, Argument[] arguments) {
		return getParameterValue(evaluator, "$current_user_email");
	}

	@Override
	public String getName() {
		return "CurrentUserEmail";
	}

	@Override
	public String getDescription() {
		return "Returns current user email.";
	}
}
