/*
 * Reads the $current_user_name query parameter through the inherited lookup, with the parent's
 * zero-argument signature and string return type.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;

public class CurrentUserNameUdf extends CurrentUserUdf {

	@Override
	public Object execute(Evaluator evaluator, Argument[] arguments) {
		return getParameterValue(evaluator, "$current_user_name");
	}

	@Override
	public String getName() {
		return "CurrentUserName";
	}

	@Override
	public String getDescription() {
		return "Returns current user name.";
	}
}
