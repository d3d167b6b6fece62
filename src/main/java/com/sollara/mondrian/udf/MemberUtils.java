/*
 * Static helpers shared by the UDFs: member lookup by key with numeric retries, scanning arguments
 * for an optional separator, joining member names, captions taken from a level named in an
 * annotation, format-string extraction, and caching of named sets and column hierarchies. Both
 * caches live in the Query's eval cache, so they last for one query and are shared by every UDF
 * call in it. getColumnHierarchies builds on getNamedSet and needs a named set called
 * VisibleColumns.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mondrian.calc.Calc;
import mondrian.calc.TupleCollections;
import mondrian.calc.TupleList;
import mondrian.mdx.NamedSetExpr;
import mondrian.olap.Annotated;
import mondrian.olap.Annotation;
import mondrian.olap.Category;
import mondrian.olap.Evaluator;
import mondrian.olap.Hierarchy;
import mondrian.olap.Id;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.NamedSet;
import mondrian.olap.OlapElement;
import mondrian.olap.Query;
import mondrian.olap.SchemaReader;
import mondrian.olap.Util;
import mondrian.rolap.RolapMember;
import mondrian.spi.UserDefinedFunction;

public class MemberUtils {
    /**
     * Tries the key as given first. If that misses, a whole number (including a double such as
     * 5.0) or a decimal string such as "42" is retried as an int key and then as a long key. A
     * null or unmatched key falls back to the hierarchy's null member.
     */
    public static Member getLevelMemberByKey(Evaluator evaluator, Level level, Object key) {
        if (key == null) {
            return level.getHierarchy().getNullMember();
        }
        Member member = evaluator.getSchemaReader().getLevelMemberByUniqueKey(level, key);
        if (member != null) {
            return member;
        }

        // The equality holds only when the value has no fraction and fits in a long: 7.0 is
        // retried as 7, while 7.5 or NaN is not retried.
        if (key instanceof  Number  // whole number may come as double or float
                && (((Number) key).doubleValue() == (((Number) key).longValue())) ) {
            member = getLevelMemberByLongKey(evaluator, level, ((Number) key).longValue());
        } else if (key instanceof String) { // numeric key given as a string
            // Only base-10 integers parse: "007" gives 7, while "7.0" or " 7" throws and leaves
            // member null.
            try {
                long longKey = Long.parseLong((String) key, 10);
                member = getLevelMemberByLongKey(evaluator, level, longKey);
            } catch (NumberFormatException e) {
                // integer key was not parsed,
                // member will remain null and will be replaced with null member
            }
        }

        if (member == null) {
            member = level.getHierarchy().getNullMember();
        }

        return member;
    }

    /**
     * A value in int range, such as 42, is tried first as an Integer key; if that misses, or the
     * value is outside int range, it is tried as a Long key.
     */
    private static Member getLevelMemberByLongKey(Evaluator evaluator, Level level, long longKey) {
        SchemaReader schemaReader = evaluator.getSchemaReader();
        if (Integer.MIN_VALUE <= longKey && longKey <= Integer.MAX_VALUE) { // the key may be of integer type
            Member member = schemaReader.getLevelMemberByUniqueKey(level, (int) longKey);
            if (member != null) {
                return member;
            }
        }
        // the key is of long type or earlier key of int type could not be found
        return schemaReader.getLevelMemberByUniqueKey(level, longKey);
    }
    
    /**
     * Returns the annotation's value cast to String, or null when the element has no annotation of
     * that name; a value that is not a String throws ClassCastException at the cast.
     */
    public static String getAnnotation(Annotated annotated, String annotationName) {
        Annotation annotation = annotated.getAnnotationMap().get(annotationName);
        if (annotation != null) {
            return (String) annotation.getValue();
        }
        return null;
    }
    
    /**
     * Evaluates each argument from startIndex onward and returns the first String result, skipping
     * levels and other values. For example, arguments (member, "Prop", level) with startIndex 2
     * give ",".
     */
    public static String getSeparator(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments, int startIndex) {
        for (int i = startIndex; i < arguments.length; ++i) {
            Object value = arguments[i].evaluate(evaluator);
            if (value instanceof String) {
                return (String) value;
            }
        }

        return ",";
    }

    /**
     * Returns names in list order joined by the separator; for example, [A, B, C] with "|" gives
     * "A|B|C".
     */
    public static String joinMemberNames(List<Member> membersList, String separator) {
        if (membersList.size() == 0) {
            return null;
        }

        // String.join needs character sequences, so member names are collected first
        List<String> memberNames = new ArrayList<>();
        for (Member member: membersList) {
            memberNames.add(member.getName());
        }

        return String.join(separator, memberNames);
    }
    
    /**
     * Resolves the caption level from the member's own level on each call, then takes the caption
     * from there.
     */
    public static String getMemberCaption(Evaluator evaluator, Member member) {
        Level captionLevel = getCaptionLevel(evaluator, member.getLevel());
        return getMemberCaptionFromCaptionLevel(evaluator, member, captionLevel);
    }

    /**
     * Uses the caption of the member with the same key on captionLevel, falling back to the
     * member's own caption.
     */
    public static String getMemberCaptionFromCaptionLevel(Evaluator evaluator, Member member, Level captionLevel) {
        // The key is read through RolapMember, so members of other classes keep their own caption,
        // as does a member whose key has no match on the caption level.
        if (captionLevel != null && member instanceof RolapMember) {
            Member captionMember = evaluator.getSchemaReader().getLevelMemberByUniqueKey(
                    captionLevel, ((RolapMember) member).getKey());
            
            if (captionMember != null) {
                return captionMember.getCaption();
            }
        }
        
        return member.getCaption();
    }
    
    /**
     * The caption level is named by the caption_from annotation on the member's level.
     */
    public static Level getCaptionLevel(Evaluator evaluator, Level level) {
        return getAnnotationLevel(evaluator, level, "caption_from");
    }
    
    /**
     * The annotation value is parsed as an MDX identifier and resolved as a level in the
     * evaluator's cube. A missing annotation, or a lookup that does not return a Level, gives
     * null.
     */
    public static Level getAnnotationLevel(Evaluator evaluator, Level level, String annotationName) {
        String levelName = getAnnotation(level, annotationName);
        if (levelName != null) {
            OlapElement olapElement = evaluator.getSchemaReader().lookupCompound(
                    evaluator.getCube(), Util.parseIdentifier(levelName), false, Category.Level);
            if (olapElement instanceof Level) {
                return (Level) olapElement;
            }
        }
        
        return null;
    }
    
    /**
     * Matches a whole string wrapped in double quotes and captures the text between them; DOTALL
     * is not set, so a value containing a line break does not match.
     */
    static Pattern FORMAT_EXP_REGEX = Pattern.compile("\\A\"(.*)\"\\z");

    /**
     * Reads the FORMAT_EXP property and strips one pair of surrounding quotes, so "\"#,##0\""
     * becomes "#,##0". A missing value, or an empty result such as a value of just two quotes,
     * gives null.
     */
    public static String getMemberFormatString(Member member) {
        String formatExp = (String)member.getPropertyValue("FORMAT_EXP");
        if (formatExp != null) {
            Matcher m = FORMAT_EXP_REGEX.matcher(formatExp);
            if (m.matches()) {
                formatExp = m.group(1);
            }
            if (formatExp != null && !formatExp.isEmpty()) {
                return formatExp;
            }
        }
        return null;
    }

    /**
     * Joined with the set name to form one eval-cache key per set.
     */
    private static String namedSetCacheKeyPrefix = "SOLLARA-NAMED_SET_CACHE-";

    /**
     * The first call in a query evaluates the set in that call's evaluator context; later calls
     * with the same name reuse that list whatever the context. An unknown name caches an empty
     * list of arity 0, so that lookup is not repeated either.
     */
    public static TupleList getNamedSet(final Evaluator evaluator, String setName) {
        String namedSetCacheKey = namedSetCacheKeyPrefix + setName;

        Query query = evaluator.getQuery();
        TupleList resultList = (TupleList) query.getEvalCache(namedSetCacheKey);
        if (resultList != null) {
            return resultList;
        }

        // The name becomes a single segment without parsing, so a bracketed or dotted name is
        // taken literally.
        Id setNameId = new Id(new Id.NameSegment(setName));
        NamedSet namedSet = evaluator.getSchemaReader().getNamedSet(setNameId.getSegments());

        if (namedSet == null) {
            resultList = TupleCollections.emptyList(0);
        } else {
            NamedSetExpr namedSetExpr = new NamedSetExpr(namedSet);
            Calc setCalc = query.compileExpression(namedSetExpr, false, null);
            resultList = ((TupleList) setCalc.evaluate(evaluator));
        }

        query.putEvalCache(namedSetCacheKey, resultList);

        return resultList;
    }

    /**
     * Returns the evaluator's getNonAllMembers result as a list, leaving out any member whose
     * isAll is true.
     */
    public static List<Member> getCurrentNonAllMembers(Evaluator evaluator) {
        Member[] currentContextArray = evaluator.getNonAllMembers();
        List<Member> memberList = new ArrayList<>();

        for (Member member: currentContextArray) {
            if (!member.isAll()) {
                memberList.add(member);
            }
        }

        return memberList;
    }

    /**
     * Fixed eval-cache key, so one list of column hierarchies is kept per query.
     */
    private static String columnHierarchiesCacheKey = "SOLLARA-COLUMN_HIERARCHIES";

    /**
     * Builds one hierarchy per member of the first VisibleColumns tuple, in tuple order, and
     * caches the list for the query. An empty set gives an empty list, which is also cached.
     */
    public static List<Hierarchy> getColumnHierarchies(final Evaluator evaluator) {
        Query query = evaluator.getQuery();
        List<Hierarchy> columnHierarchies = (List<Hierarchy>) query.getEvalCache(columnHierarchiesCacheKey);
        if (columnHierarchies != null) {
            return columnHierarchies;
        }

        TupleList visibleColumns = getNamedSet(evaluator, "VisibleColumns");

        columnHierarchies = new ArrayList<>();

        // Only the first tuple is read, since every tuple in an MDX set has the same hierarchies.
        List<Member> firstPositionMembers = visibleColumns.size() > 0 ? visibleColumns.get(0) : null;
        if (firstPositionMembers != null) {
            for (Member member: firstPositionMembers) {
                columnHierarchies.add(member.getHierarchy());
            }
        }

        query.putEvalCache(columnHierarchiesCacheKey, columnHierarchies);

        return columnHierarchies;
    }

    /**
     * Returns the evaluator's current member for each column hierarchy, in the order given by
     * getColumnHierarchies.
     */
    public static List<Member> getCurrentColumnMembers(Evaluator evaluator) {
        List<Hierarchy> columnHierarchies = MemberUtils.getColumnHierarchies(evaluator);

        List<Member> context = new ArrayList<>();
        for (Hierarchy hierarchy: columnHierarchies) {
            context.add(evaluator.getContext(hierarchy));
        }
        return context;
    }

    /**
     * Keeps only the first segment of the parsed name and resolves it as a hierarchy in the
     * evaluator's cube, so "[Product].[Drinks]" resolves [Product].
     */
    public static Hierarchy getHierarchyFromUniqueName(Evaluator evaluator, String uniqueName) {
        List<Id.Segment> segments = Util.parseIdentifier(uniqueName);

        return (Hierarchy) evaluator.getSchemaReader().lookupCompound(
                evaluator.getCube(),
                segments.subList(0, 1),
                false,
                Category.Hierarchy);
    }
}
