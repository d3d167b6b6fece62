/*
 * Evaluates the source member, gets the linked key through the inherited getPropertyValue, and
 * resolves it with MemberUtils.getLevelMemberByKey. A null or unmatched key therefore gives the
 * hierarchy's null member instead of Java null.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.type.LevelType;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

/***
 * Similar to Mondrian property function, but gets member from specified level.
 *
 */
public class GetLinkedMemberUdf extends GetPropertyUdf {
    public GetLinkedMemberUdf() {
    }

    @Override
    public Object execute(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        Member member = (Member) arguments[0].evaluate(evaluator);
        Object linkedMemberKey = getPropertyValue(evaluator, arguments);

        Level level;
        // Only the exact three-argument form reads a level, and it is taken by position as the
        // third argument.
        if (arguments.length == 3) {
            level = (Level) arguments[2].evaluate(evaluator);
        } else {
            // With two arguments, the linked member is looked up on the same level as the source
            // member.
            level = member.getLevel();
        }

        return MemberUtils.getLevelMemberByKey(evaluator, level, linkedMemberKey);
    }

    @Override
    public String getDescription() {
        return "Returns member with a key from a property.";
    }

    public String getName() {
        return "getLinkedMember";
    }

    public Type[] getParameterTypes() {
        return new Type[] {MemberType.Unknown, new StringType(), LevelType.Unknown};
    }

    public Type getReturnType(Type[] parameterTypes) {
        return MemberType.Unknown;
    }
}
