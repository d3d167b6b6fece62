/*
 * Exposes a Mondrian function that takes two dates, a non-working-days string and a working-hours
 * string, and returns the work hours between the dates as a number. execute parses each argument
 * by index with helpers inherited from DateUserDefinedFunction and passes all four to
 * DateUtils.dateDiffWorkHours. The index order execute reads must match the order declared in
 * getParameterTypes.
 */
package com.sollara.mondrian.udf;

import java.util.Date;

import mondrian.olap.Evaluator;
import mondrian.olap.type.NumericType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

/**
 * Returns difference in work hours between two dates, using the given non-working days and working hours.
 */
public class DateDiffWorkHoursUdf extends DateUserDefinedFunction {


    @Override
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        Date dateFrom = parseDateArg(evaluator, arguments, 0);
        // If either date fails to parse to a non-null value, the whole result is null and the
        // later arguments are never read.
        if (dateFrom == null) return null;
        Date dateTo = parseDateArg(evaluator, arguments, 1);
        if (dateTo == null) return null;
        // Indices 2 and 3 are the two StringType slots declared in getParameterTypes.
        NonWorkingDays nonWorkingDays = getNonWorkingDays(evaluator, arguments, 2);
        WorkingHours workingHours = getWorkingHours(evaluator, arguments, 3);
        return DateUtils.dateDiffWorkHours(dateFrom, dateTo, nonWorkingDays, workingHours);
    }


    @Override
    public String getDescription() {
        return "Returns difference in work hours from first date to second date.";
    }

    @Override
    public String getName() {
        return "DateDiffWorkHours";
    }

    @Override
    public Type[] getParameterTypes() {
        // Slots 0 and 1 are the dates and slots 2 and 3 are the non-working-days and working-hours
        // strings, in the order execute reads them.
        return new Type[] {
                new ScalarType(),
                new ScalarType(),
                new StringType(),
                new StringType()
        };
    }

    @Override
    public Type getReturnType(Type[] parameterTypes) {
        return new NumericType();
    }
}
