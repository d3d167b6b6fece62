/*
 * Returns a property value as a date. Date values pass through, strings are parsed with
 * DateUtils.parseDate, and any other value, including null from a missing property, yields null.
 */
package com.sollara.mondrian.udf;

import java.util.Date;

import mondrian.olap.Evaluator;
import mondrian.olap.type.DateTimeType;
import mondrian.olap.type.Type;

/**
 * Returns datetime value resource member property value.
 * Returns null if property not exists.
 *
 */
public class GetDateUdf extends GetPropertyUdf {

    @Override
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        Object resultObject = getPropertyValue(evaluator, arguments);
        if (resultObject instanceof Date) {
            return resultObject;
        }
        if (resultObject instanceof String) {
            String strValue = (String)resultObject;
            // The result is whatever DateUtils.parseDate returns for the string.
            return DateUtils.parseDate(strValue);
        }
        return null;
    }

    @Override
    public String getName() {
        return "getDate";
    }

    @Override
    public Type getReturnType(Type[] parameterTypes) {
        return new DateTimeType();
    }

}
