/*
 * Returns the members of a given time level whose period start date falls within an inclusive date
 * range. execute evaluates the level and the two dates. dateMembersBetweenWithCache then checks a
 * results cache keyed by the level's unique name and both millisecond timestamps before calling
 * dateMembersBetween. That method walks the level's members and gets each one's period start dates
 * from DateUtils through a second cache. Both caches are private HashMaps on the function instance
 * and no shown code clears them, so entries last as long as the instance.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mondrian.olap.DimensionType;
import mondrian.olap.Evaluator;
import mondrian.olap.Hierarchy;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.SchemaReader;
import mondrian.olap.Syntax;
import mondrian.olap.type.LevelType;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.Type;
import mondrian.util.Pair;

/**
 * Returns members of a level that start date of their period is between specified dates.
 */
public class DateMembersBetweenUdf extends DateUserDefinedFunction {

    /**
     * HashMap to cache period start dates of time members.
     */
    private HashMap<String, Pair<Date, Date>> startDatesCache = new HashMap<String, Pair<Date, Date>>();

    /**
     * HashMap to cache results.
     */
    private HashMap<String, List<Member>> resultsCache = new HashMap<String, List<Member>>();

    @Override
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        Level level = (Level)arguments[0].evaluate(evaluator);
        Date dateFrom = parseDateArg(evaluator, arguments, 1);
        Date dateTo = parseDateArg(evaluator, arguments, 2);
        return dateMembersBetweenWithCache(evaluator, level, dateFrom, dateTo);
    }


    private List<Member> dateMembersBetweenWithCache(Evaluator evaluator, Level level, Date dateFrom, Date dateTo) {
        // Null dates give an empty list before any cache lookup, so these empty results are never
        // stored.
        if (dateFrom == null || dateTo == null) return new ArrayList<Member>();
        // For example, level "[Time].[Month]" with from 0 and to 86400000 gives the key
        // "[Time].[Month]-0-86400000". Every hit returns the same list object.
        String cacheKey = level.getUniqueName() + "-" + dateFrom.getTime() + "-" + dateTo.getTime();
        if (resultsCache.containsKey(cacheKey)) {
            return resultsCache.get(cacheKey);
        }
        // Empty lists from a reversed range or a non-time dimension are cached like any other
        // result.
        List<Member> resultsList = dateMembersBetween(evaluator, level, dateFrom, dateTo);
        resultsCache.put(cacheKey, resultsList);
        return resultsList;
    }

    private List<Member> dateMembersBetween(Evaluator evaluator, Level level, Date dateFrom, Date dateTo) {
        long dateFromTime = dateFrom.getTime();
        long dateToTime = dateTo.getTime();
        Hierarchy hierarchy = level.getHierarchy();
        List<Member> resultsList = new ArrayList<Member>();
        // A range whose start is after its end, or a level outside a time dimension, yields an
        // empty list.
        if (dateFromTime > dateToTime || hierarchy.getDimension().getDimensionType() != DimensionType.TimeDimension) {
            return resultsList;
        }
        SchemaReader schemaReader = evaluator.getSchemaReader();
        List<Member> levelMembers = schemaReader.getLevelMembers(level, false);
        for (Member timeMember: levelMembers) {
            // Members with no start dates (a null pair) are skipped. Only the left date of the
            // pair is compared.
            Pair<Date, Date> startDates = DateUtils.periodStartDatesWithCache(timeMember, startDatesCache, evaluator);
            if (startDates != null) {
                long dateTime = startDates.left.getTime();
                // Both ends are inclusive. With a range from 1 Jan to 31 Jan, members starting on
                // 1 Jan and on 31 Jan are both added.
                if (dateFromTime <= dateTime) {
                    if (dateTime <= dateToTime) {
                        resultsList.add(timeMember);
                    } else {
                        // The first member that starts after dateTo ends the scan. This relies on
                        // the level members coming in ascending start-date order; a later member
                        // with an earlier start would be missed.
                        break;
                    }
                }
            }
        }
        return resultsList;
    }

    @Override
    public String getDescription() {
        return "Returns set of date members between specified dates.";
    }

    @Override
    public String getName() {
        return "DateMembersBetween";
    }

    @Override
    public Type[] getParameterTypes() {
        return new Type[] {
                LevelType.Unknown,
                new ScalarType(),
                new ScalarType()
        };
    }

    @Override
    public Type getReturnType(Type[] parameterTypes) {
        return new SetType(MemberType.Unknown);
    }

    @Override
    public Syntax getSyntax() {
        return Syntax.Method;
    }


}
