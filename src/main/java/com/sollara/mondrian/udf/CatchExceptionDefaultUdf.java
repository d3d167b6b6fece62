/*
 * Keeps the inherited behavior but declares a single scalar parameter.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

public class CatchExceptionDefaultUdf extends CatchExceptionUdf {

	@Override
	public Type[] getParameterTypes() {
		return new Type[] { new ScalarType() };
	}
}
