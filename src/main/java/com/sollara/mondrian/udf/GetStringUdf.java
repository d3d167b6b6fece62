/*
 * Turns a property value from the inherited getPropertyValue into text. Strings pass through,
 * numbers and booleans use toString, dates are formatted, and any other type, null included, gives
 * null.
 */
package com.sollara.mondrian.udf;

import java.text.SimpleDateFormat;
import java.util.Date;

import mondrian.olap.Evaluator;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class GetStringUdf extends GetPropertyUdf {
    @Override
    public Object execute(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        Object value = getPropertyValue(evaluator, arguments);
        if (value instanceof String) {
            return value;
        } else if ((value instanceof Number) || (value instanceof Boolean)) {
            return value.toString();
        } else if (value instanceof Date) {
            // A new formatter is made on each call, using the JVM default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Date and time are formatted together, and a time of exactly midnight is cut off, so
            // such values show only the date while any other time keeps hours, minutes and
            // seconds.
            return dateFormat.format(value).replace(" 00:00:00","");
        } else {
            return null;
        }
    }

    public String getName() {
        return "getString";
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new StringType();
    }
}
