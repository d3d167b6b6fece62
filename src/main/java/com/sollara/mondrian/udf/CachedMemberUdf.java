/*
 * Resolves a member by its unique name from a per-query map held in a static registry, falling
 * back to the null member of the name's hierarchy. Callers fill the map returned by getCache under
 * some id and pass that id as the $members_cache_id query parameter. Each function instance binds
 * that map on its first successful lookup and keeps using it; clearCache drops the registry entry.
 */
package com.sollara.mondrian.udf;

import com.sollara.mondrian.QueryParameter;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import mondrian.olap.Evaluator;
import mondrian.olap.Hierarchy;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

// Use this function to get Member by full name that was cached 
public class CachedMemberUdf implements UserDefinedFunction {

	/**
	 * Registry of member maps keyed by cache id; an entry stays until clearCache removes it.
	 */
	public static final ConcurrentHashMap<Long, HashMap<String, Member>> membersCache = new ConcurrentHashMap<Long, HashMap<String, Member>>();
	HashMap<String, Member> currentMembersCache;
	
	/**
	 * Returns the map already registered for the id, or registers and returns a new empty one, so
	 * callers fill the same instance that lookups later read.
	 */
	public static HashMap<String, Member> getCache(Long cacheId) {
		HashMap<String, Member> cache = membersCache.get(cacheId);
		if (cache == null) {
			cache = new HashMap<String, Member>();
			membersCache.put(cacheId, cache);
		}
		return cache;
	}

	public static void clearCache(Long cacheId) {
		membersCache.remove(cacheId);
	}

	@Override
	public String[] getReservedWords() {
		return null;
	}

	@Override
	public Syntax getSyntax() {
		return Syntax.Function;
	}

	@Override
	public Object execute(Evaluator evaluator, Argument[] arguments) {
		String fullName = (String) arguments[0].evaluateScalar(evaluator);
		Member member = getCachedMember(evaluator, fullName);
		if (member != null) {
			return member;
		}
		// Not cached: fall back to the null member of the hierarchy named in the unique name
		final Hierarchy hierarchy = MemberUtils.getHierarchyFromUniqueName(evaluator, fullName);
		if (hierarchy != null) {
			return hierarchy.getNullMember();
		}
		return null;
	}

	private Member getCachedMember(Evaluator evaluator, String fullName) {
		// A missing parameter or an unregistered id returns null without binding, so a later call
		// tries the lookup again.
		if (currentMembersCache == null) {
			Long cacheId = QueryParameter.getLongValue(evaluator, "$members_cache_id");
			if (cacheId == null) {
				return null;
			}
			currentMembersCache = membersCache.get(cacheId);
			if (currentMembersCache == null) {
				return null;
			}
		}
		return currentMembersCache.get(fullName);
	}

	@Override
	public Type getReturnType(Type[] parameterTypes) {
		return MemberType.Unknown;
	}

	@Override
	public Type[] getParameterTypes() {
		return new Type[] { new ScalarType() };
	}

	@Override
	public String getName() {
		return "CachedMember";
	}

	@Override
	public String getDescription() {
		return "Returns cached member.";
	}
}
