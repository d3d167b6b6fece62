/*
 * Turns the linked members found by the parent execute into one string of their names. The
 * separator and the level are both found by scanning arguments by type from the third one onward,
 * so this one execute serves this full signature and the shorter Default, Separator and Level
 * subclasses.
 */
package com.sollara.mondrian.udf;

import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.type.LevelType;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class GetLinkedMemberNamesUdf extends GetLinkedMembersUdf {
    @Override
    public Object execute(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        // The parent returns the list of found members, with unmatched keys already dropped.
        List<Member> membersList = (List<Member>) super.execute(evaluator, arguments);

        // The first argument from the third on that evaluates to a String is the separator; with
        // none, a comma is used.
        String separator = MemberUtils.getSeparator(evaluator, arguments, 2);

        // An empty list gives null, not an empty string.
        return MemberUtils.joinMemberNames(membersList, separator);
    }

    @Override
    public String getDescription() {
        return "Returns member names with keys from a property.";
    }

    public String getName() {
        return "getLinkedMemberNames";
    }

    public Type[] getParameterTypes() {
        return new Type[] {MemberType.Unknown, new StringType(),  new StringType(),  LevelType.Unknown};
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new StringType();
    }
}
