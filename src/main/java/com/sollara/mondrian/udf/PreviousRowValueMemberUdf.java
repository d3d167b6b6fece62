/*
 * Variant of PreviousRowValue whose argument is a member. Its two caches live in the query's
 * evaluation cache, under keys built from the member's unique name. They therefore persist for the
 * whole query, are shared by instances using the same member, and are kept apart for different
 * members.
 */
package com.sollara.mondrian.udf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.Query;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class PreviousRowValueMemberUdf extends PreviousRowValueUdf {
    @Override
    protected Map<List<Member>, Object> getResultCache(Evaluator evaluator, UserDefinedFunction.Argument argument) {
        // The argument is evaluated here only to find the cache name; execute evaluates it again
        // as a scalar.
        Member member = (Member)argument.evaluate(evaluator);
        return getValueCache(evaluator, "Result", member.getUniqueName());
    }

    @Override
    protected Map<List<Member>, Object> getCurrentValueCache(Evaluator evaluator, UserDefinedFunction.Argument argument) {
        Member member = (Member)argument.evaluate(evaluator);
        return getValueCache(evaluator, "CurrentValue", member.getUniqueName());
    }

    private static String cacheKeyPrefix = "SOLLARA-PREVIOUS_ROW_VALUE_MEMBER-";

    @SuppressWarnings("unchecked")
    private Map<List<Member>, Object> getValueCache(Evaluator evaluator, String cacheName, String uniqueName) {
        // For the cache name Result, the key is the prefix, then Result, a hyphen and the member's
        // unique name.
        String cacheKey = cacheKeyPrefix + cacheName + "-" + uniqueName;
        Query query = evaluator.getQuery();
        Map<List<Member>, Object> cache = (Map<List<Member>, Object>)query.getEvalCache(cacheKey);
        // The map is created and registered on first use within a query.
        if (cache == null) {
            cache = new HashMap<>();
            query.putEvalCache(cacheKey, cache);
        }
        return cache;
    }

    @Override
    public Type[] getParameterTypes() {
        return new Type[]{MemberType.Unknown};
    }
}
