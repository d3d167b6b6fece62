/*
 * Defines an MDX function, Now, that takes no arguments and returns the current date and time as a
 * date-time value.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.type.DateTimeType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class NowUdf extends DateUserDefinedFunction {

    public Object execute(Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        // The date is computed by DateUtils from the cube of the current evaluation context, and
        // the arguments are ignored.
        return DateUtils.getNowDate(evaluator.getCube());
    }

    public String getDescription() {
        return "Returns a Variant (Date) specifying the current date and time according Time dimension time zone.";
    }

    public String getName() {
        return "Now";
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new DateTimeType();
    }

    public Type[] getParameterTypes() {
        return new Type[0];
    }
}
