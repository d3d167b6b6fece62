/*
 * Reads a comma-separated key list from a property and resolves each key on a level, returning the
 * found members as a list that the function declares as a member set. The level comes from
 * getLevel, which starts scanning at getLevelArgumentIndex. The name-joining subclasses call this
 * execute through super and reuse the list.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.type.LevelType;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class GetLinkedMembersUdf extends GetPropertyUdf {
    @Override
    public Object execute(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        Object linkedMemberKeysValue = getPropertyValue(evaluator, arguments);

        List<Member> resultsList = new ArrayList<>();

        Level level = getLevel(evaluator, arguments);

        // Any property value that is not a String, null included, gives an empty list.
        if (linkedMemberKeysValue != null && linkedMemberKeysValue instanceof String) {
            String linkedMemberKeysString = ((String) linkedMemberKeysValue);
            // Keys are split on commas only, so spaces stay in each key; a key such as " 12" then
            // fails the numeric retry in getLevelMemberByKey.
            String[] linkedMemberKeys = linkedMemberKeysString.split(",");
            for (String linkedMemberKey: linkedMemberKeys) {
                Member linkedMember = MemberUtils.getLevelMemberByKey(evaluator, level, linkedMemberKey);
                // Unmatched keys come back as the hierarchy's null member and are dropped, so the
                // result can be shorter than the key list; a repeated key adds its member once per
                // occurrence.
                if (!linkedMember.isNull()) {
                    resultsList.add(linkedMember);
                }
            }
        }

        return resultsList;
    }

    /**
     * Index where the level scan in getLevel starts, just after the member and property-name
     * arguments.
     */
    int getLevelArgumentIndex() {
        return 2;
    }

    /**
     * Returns the first argument at or after getLevelArgumentIndex() that evaluates to a Level, so
     * a string separator placed before it is skipped. Each scanned argument is evaluated here, and
     * getSeparator evaluates them again.
     */
    Level getLevel(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        for (int i = getLevelArgumentIndex(); i < arguments.length; ++i) {
            Object value = arguments[i].evaluate(evaluator);
            if (value instanceof Level) {
                return (Level) value;
            }
        }

        // Fallback when no level argument is present: keys are looked up on the source member's
        // own level.
        Member member = (Member) arguments[0].evaluate(evaluator);

        return member.getLevel();
    }

    @Override
    public String getDescription() {
        return "Returns set of members with keys from a property.";
    }

    public String getName() {
        return "getLinkedMembers";
    }

    public Type[] getParameterTypes() {
        return new Type[] {MemberType.Unknown, new StringType(),  LevelType.Unknown};
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new SetType(MemberType.Unknown);
    }
}
