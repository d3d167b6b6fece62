package com.sollara.mondrian.udf;

import mondrian.olap.type.NumericType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

public class DateAddWorkdaysDefaultUdf extends DateAddWorkdaysUdf {

	/**
	 * Two-argument form: a scalar date plus a numeric count of workdays.
	 */
	@Override
	public Type[] getParameterTypes() {
		ScalarType param1 = new mondrian.olap.type.ScalarType();
		NumericType param2 = new mondrian.olap.type.NumericType();
		return new Type[] { param1, param2 };
	}
}
