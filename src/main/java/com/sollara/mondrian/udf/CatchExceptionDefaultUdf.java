package com.sollara.mondrian.udf;

import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

/**
 * Single scalar-argument variant of the parent function, with no default argument.
 */
public class CatchExceptionDefaultUdf extends CatchExceptionUdf {

	@Override
	public Type[] getParameterTypes() {
		ScalarType param1 = new mondrian.olap.type.ScalarType();
		return new Type[] { param1 };
	}
}
