package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Hierarchy;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.SchemaReader;
import mondrian.olap.Syntax;
import mondrian.olap.type.HierarchyType;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.NumericType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

/**
 * {@link UserDefinedFunction} to search hierarchy in order to build hierarchy members drop down filter
 * with efficient search. Returns exact matches first, then members that contain search string among
 * all the levels in the hierarchy.
 */
public class SearchHierarchyMembersUdf implements UserDefinedFunction {

    public Object execute(Evaluator evaluator, Argument[] arguments) {
        evaluator.getTiming().markStart(getName());
        try {
            Hierarchy hierarchy = (Hierarchy) arguments[0].evaluate(evaluator);
            String searchString = (String) arguments[1].evaluate(evaluator);
            int maxResults;
            // With only two arguments, -1 means unlimited. A third argument that is not numeric
            // fails the cast.
            if (arguments.length == 3) {
                maxResults = ((Number) arguments[2].evaluate(evaluator)).intValue();
            } else {
                maxResults = -1;
            }
            return searchHierarchyMembers(evaluator, hierarchy, searchString, maxResults);
        } finally {
            evaluator.getTiming().markEnd(getName());
        }
    }

    /**
     * Implementation of the function logic: Iterates over all the levels and members in all the levels
     * in order to find matches.
     *
     * @param evaluator MDX Evaluator
     * @param hierarchy Hierarchy to search members in
     * @param searchString Search string which should be contained in caption of the matching member
     *                     or in caption of the ancestor.
     * @param maxResults Maximum number of results to return. Results exceeding maxResults are not returned.
     *                   If maxResults is zero then no results are returned. If maxResults is negative
     *                   then the number of results is unlimited.
     *
     * @return List of {@link Member}s matching searchString. Exact caption matches are returned first, then
     *         ones containing searchString as a fragment.
     */
    protected List<Member> searchHierarchyMembers(Evaluator evaluator, Hierarchy hierarchy, String searchString, int maxResults) {
        List<Member> exactMatchMembers = new ArrayList<>();
        List<Member> fragmentMatchMembers = new ArrayList<>();

        // An empty list is returned for a null or empty search string, and for a limit of zero.
        if (searchString == null || searchString.isEmpty() || maxResults == 0) {
            return exactMatchMembers;
        }

        String searchStringLower = searchString.toLowerCase();
        // A string of only whitespace splits into a single empty term. That term matches every
        // caption through contains.
        String[] terms = searchStringLower.split("\\s+");  //Support multi-word search in which every word
        // is searched separately (AND-only logic, no OR/NOT/etc.)

        for (Level level : hierarchy.getLevels()) {
            if (level.isAll()) {
                continue; //All levels do not have captions, no search performed
            }
            Level captionLevel = MemberUtils.getCaptionLevel(evaluator, level);

            // Once the limit is reached, the loop stops early and later levels are not searched.
            List<Member> members = getLevelMembers(evaluator, level);
            if (searchMembers(evaluator, members, captionLevel, searchStringLower, terms, exactMatchMembers,
                    fragmentMatchMembers, maxResults)) {
                break;
            }
        }

        return combineResults(exactMatchMembers, fragmentMatchMembers, maxResults);
    }

    protected boolean searchMembers(Evaluator evaluator, List<Member> members, Level captionLevel,
                                  String searchStringLower, String[] terms, List<Member> exactMatchMembers,
                                  List<Member> fragmentMatchMembers, int maxResults) {
        for (Member member : members) {
            // Matching is case-insensitive. An exact match needs the whole caption to equal the
            // full search string.
            String captionLower = MemberUtils.getMemberCaptionFromCaptionLevel(evaluator, member, captionLevel).toLowerCase();
            if (captionLower.equals(searchStringLower)) {
                exactMatchMembers.add(member);
            } else if (containsAllTerms(captionLower, terms)) {
                fragmentMatchMembers.add(member);
            } else {
                continue;
            }
            // The check runs only after a match is added, so members that do not match never stop
            // the loop.
            if (areEnoughResults(exactMatchMembers, fragmentMatchMembers, maxResults)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact matches come before fragment matches, and the list is then cut to maxResults. For
     * example, with 2 exact, 5 fragment and a limit of 4, the result is 2 exact and 2 fragment.
     */
    protected List<Member> combineResults(List<Member> exactMatchMembers, List<Member> fragmentMatchMembers, int maxResults) {
        List<Member> results = new ArrayList<>(exactMatchMembers);
        results.addAll(fragmentMatchMembers);
        if (maxResults > 0 && results.size() > maxResults) {
            // subList returns a view backed by the combined list, not a copy.
            results = results.subList(0, maxResults);
        }
        return results;
    }

    /**
    * Method to get level members which will be searched
    */
    protected List<Member> getLevelMembers(Evaluator evaluator, Level level) {
        SchemaReader schemaReader = evaluator.getSchemaReader();
        if (evaluator.isNonEmpty()) {
            // In non-empty mode only members with data in the evaluator context are returned.
            return schemaReader.getLevelMembers(level, evaluator);
        }
        return schemaReader.getLevelMembers(level, false);
    }

    /**
     * Checks if "string" contains all items of "terms".
     * If "terms" empty, returns false. (Otherwise any string would contain nothing,
     * which is not what we search for)
     */
    protected boolean containsAllTerms(String string, String[] terms) {
        // This guard is needed because an empty term list would otherwise match every string.
        if (terms.length == 0) {
            return false;
        }

        for (String term : terms) {
            if (!string.contains(term)) {
                return false;
            }
        }
        return true;
    }

    protected boolean areEnoughResults(List<Member> exactMatchMembers, List<Member> fragmentMatchMembers, int maxResults) {
        // A limit of zero or less never counts as enough, so the search runs through all members.
        return maxResults > 0 && (exactMatchMembers.size() + fragmentMatchMembers.size() >= maxResults);
    }

    public String getDescription() {
        return "Searches for members in a hierarchy based on a search string. " +
                "Returns exact matches first, then fragment matches.";
    }

    public String getName() {
        return "SearchHierarchyMembers";
    }

    public Type[] getParameterTypes() {
        return new Type[]{ HierarchyType.Unknown, new StringType(), new NumericType() };
    }

    public String[] getReservedWords() {
        return null;
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new SetType(MemberType.Unknown);
    }

    public Syntax getSyntax() {
        return Syntax.Function;
    }
}
