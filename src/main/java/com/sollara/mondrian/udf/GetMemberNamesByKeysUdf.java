/*
 * Gets several level members by key through the parent class and returns their names as one
 * string. The optional third argument is the separator, found by type; without it, the names are
 * joined with a comma.
 */
package com.sollara.mondrian.udf;

import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.type.LevelType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class GetMemberNamesByKeysUdf extends GetMembersByKeysUdf {
    @Override
    public Object execute(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        // The parent must return a List of members; this cast is unchecked.
        List<Member> membersList = (List<Member>) super.execute(evaluator, arguments);

        String separator = MemberUtils.getSeparator(evaluator, arguments, 2);

        // An empty list gives null; for example, members A and B with separator "; " give "A; B".
        return MemberUtils.joinMemberNames(membersList, separator);
    }

    @Override
    public String getDescription() {
        return "Returns level members name with specified key values.";
    }

    public String getName() {
        return "getMemberNamesByKeys";
    }

    public Type[] getParameterTypes() {
        return new Type[] {LevelType.Unknown, new ScalarType(),  new StringType()};
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new StringType();
    }
}
