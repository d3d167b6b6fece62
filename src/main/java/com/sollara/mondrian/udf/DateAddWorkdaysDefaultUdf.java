/*
 * Keeps the inherited function's behavior but declares two parameters, a scalar followed by a
 * number.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.NumericType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

public class DateAddWorkdaysDefaultUdf extends DateAddWorkdaysUdf {

	@Override
	public Type[] getParameterTypes() {
		return new Type[] { new ScalarType(), new NumericType() };
	}
}
