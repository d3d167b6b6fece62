package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.type.LevelType;
import mondrian.olap.type.NumericType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

/**
 * {@link UserDefinedFunction} to search levels in order to build dimension members drop down filter
 * with efficient search. Returns exact matches first, then members of the level that contain
 * search string.
 */
public class SearchLevelMembersUdf extends SearchHierarchyMembersUdf {

    @Override
    public Object execute(Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        evaluator.getTiming().markStart(getName());
        try {
            Level level = (Level) arguments[0].evaluate(evaluator);
            String searchString = (String) arguments[1].evaluate(evaluator);
            int maxResults;
            // With only two arguments, -1 means unlimited.
            if (arguments.length == 3) {
                maxResults = ((Number) arguments[2].evaluate(evaluator)).intValue();
            } else {
                maxResults = -1;
            }
            return searchLevelMembers(evaluator, level, searchString, maxResults);
        } finally {
            evaluator.getTiming().markEnd(getName());
        }
    }

    /**
     * Implementation of the function logic: Iterates over all the members in the level
     * in order to find matches.
     *
     * @param evaluator MDX Evaluator
     * @param level Level to search members in
     * @param searchString Search string which should be contained in caption of the matching member
     *                     or in caption of the ancestor.
     * @param maxResults Maximum number of results to return. Results exceeding maxResults are not returned.
     *                   If maxResults is zero then no results are returned. If maxResults is negative
     *                   then the number of results is unlimited.
     *
     * @return List of {@link Member}s matching searchString. Exact caption matches are returned first, then
     *         ones containing searchString as a fragment.
     */
    protected List<Member> searchLevelMembers(Evaluator evaluator, Level level, String searchString, int maxResults) {
        List<Member> exactMatchMembers = new ArrayList<>();
        List<Member> fragmentMatchMembers = new ArrayList<>();

        // An empty list is returned for a null or empty search string, and for a limit of zero.
        if (searchString == null || searchString.isEmpty() || maxResults == 0) {
            return exactMatchMembers;
        }

        String searchStringLower = searchString.toLowerCase();
        String[] terms = searchStringLower.split("\\s+");  //Support multi-word search in which every word
        // is searched separately (AND-only logic, no OR/NOT/etc.)

        Level captionLevel = MemberUtils.getCaptionLevel(evaluator, level);
        // Only this one level is searched. Non-empty mode limits it to members that have data.
        List<Member> members = getLevelMembers(evaluator, level);
        // The early-stop flag is ignored because only one level is searched. combineResults still
        // applies the limit.
        searchMembers(evaluator, members, captionLevel, searchStringLower, terms, exactMatchMembers,
                fragmentMatchMembers, maxResults);

        return combineResults(exactMatchMembers, fragmentMatchMembers, maxResults);
    }

    @Override
    public String getDescription() {
        return "Searches for members in a level based on a search string. " +
                "Returns exact matches first, then fragment matches.";
    }

    @Override
    public String getName() {
        return "SearchLevelMembers";
    }

    @Override
    public Type[] getParameterTypes() {
        return new Type[]{ LevelType.Unknown, new StringType(), new NumericType() };
    }

}
