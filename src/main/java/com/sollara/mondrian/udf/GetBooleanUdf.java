/*
 * Converts the property value from getPropertyValue into a Boolean. Boolean values pass through
 * unchanged, numbers count as true only when their integer value is 1, and everything else gives
 * false.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.type.BooleanType;
import mondrian.olap.type.Type;

/**
 * Returns boolean value resource member property value.
 * Returns false if property not exists.
 *
 */
public class GetBooleanUdf extends GetPropertyUdf {

    @Override
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        Object resultObject = getPropertyValue(evaluator, arguments);
        if (resultObject instanceof Boolean) {
            return resultObject;
        }
        if (resultObject instanceof Number) {
            // intValue truncates, so 1.9 becomes 1 and gives true, while 2 and 0 give false.
            // Strings such as "true" and a null value fall through to false.
            int value = ((Number)resultObject).intValue();
            return value == 1;
        }
        return Boolean.FALSE;
    }

    @Override
    public String getName() {
        return "getBoolean";
    }

    @Override
    public Type getReturnType(Type[] parameterTypes) {
        return new BooleanType();
    }
}
