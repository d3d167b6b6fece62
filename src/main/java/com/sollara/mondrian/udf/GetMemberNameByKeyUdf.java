/*
 * Gets one level member through the parent's key lookup and returns its name, or null when the
 * lookup yields a null member. It keeps the parent's parameter types.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class GetMemberNameByKeyUdf extends GetMemberByKeyUdf {
    @Override
    public Object execute(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        Member member = (Member) super.execute(evaluator, arguments);

        // isNull is called on the result, so the parent must return a member object rather than
        // Java null.
        if (member.isNull()) {
            return null;
        }

        return member.getName();
    }

    @Override
    public String getDescription() {
        return "Returns level member name with specified key value.";
    }

    public String getName() {
        return "getMemberNameByKey";
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new StringType();
    }
}
