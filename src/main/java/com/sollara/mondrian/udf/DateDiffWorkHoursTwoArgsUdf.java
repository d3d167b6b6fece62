/*
 * Keeps the inherited behavior but declares exactly two scalar parameters.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;

public class DateDiffWorkHoursTwoArgsUdf extends DateDiffWorkHoursUdf {

	@Override
	public Type[] getParameterTypes() {
		return new Type[] { new ScalarType(), new ScalarType() };
	}
}
