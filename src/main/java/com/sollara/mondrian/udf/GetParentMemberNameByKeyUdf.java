/*
 * Finds a level member by key through the parent class and returns the name of its parent member.
 * It returns null when either the member or its parent is missing.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class GetParentMemberNameByKeyUdf extends GetMemberByKeyUdf {
    @Override
    public Object execute(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        Member member = (Member) super.execute(evaluator, arguments);

        // isNull is called on the result, so the parent must return a member object rather than
        // Java null.
        if (member.isNull()) {
            return null;
        }

        Member parentMember = member.getParentMember();

        // A member at the top of its hierarchy has no parent, so both a Java null and a null
        // member count as absent.
        if (parentMember == null || parentMember.isNull()) {
            return null;
        }

        return parentMember.getName();
    }

    @Override
    public String getDescription() {
        return "Returns level member parent name with specified key value.";
    }

    public String getName() {
        return "getParentMemberNameByKey";
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new StringType();
    }
}
