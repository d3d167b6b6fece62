package com.sollara.mondrian.udf;

import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

public class DateDiffWorkHoursTwoArgsUdf extends DateDiffWorkHoursUdf {

	/**
	 * Two-argument form taking only the two scalar date values.
	 */
	@Override
	public Type[] getParameterTypes() {
		ScalarType param1 = new mondrian.olap.type.ScalarType();
		ScalarType param2 = new mondrian.olap.type.ScalarType();
		return new Type[] { param1, param2 };
	}
}
