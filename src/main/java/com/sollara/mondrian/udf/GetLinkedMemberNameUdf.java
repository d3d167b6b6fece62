/*
 * Builds on GetLinkedMemberUdf by resolving the linked member through the parent's execute and
 * returning only its name. It returns null when the linked result is the null member.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;

/**
 * Returns name of the linked member or null if it is a null member.
 */
public class GetLinkedMemberNameUdf extends GetLinkedMemberUdf {


    @Override
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        // This relies on the superclass returning a Member object, not Java null, so that isNull
        // can be called on it.
        Member linkedMember = (Member)super.execute(evaluator, arguments);
        if (linkedMember.isNull()) return null;
        return linkedMember.getName();
    }


    @Override
    public String getDescription() {
        return "Returns member name with a key from a property.";
    }

    @Override
    public String getName() {
        return "getLinkedMemberName";
    }

    @Override
    public Type getReturnType(Type[] parameterTypes) {
        return new StringType();
    }
}
