/*
 * Reads a named annotation from a member and returns its string value or null. execute delegates
 * to getAnnotationValue, which takes one of two paths. For members calculated in the query, it
 * parses the annotations out of the DESCRIPTION property with
 * CubeUtils.DESCRIPTION_ANNOTATION_REGEX. For other members, it looks the name up in the member's
 * annotation map.
 */
package com.sollara.mondrian.udf;

import com.sollara.mondrian.CubeUtils;

import java.util.regex.Matcher;

import mondrian.olap.Annotation;
import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

/**
 * Returns annotation value of a member or null if annotation does not exist.
 */
public class GetAnnotationUdf implements UserDefinedFunction {

    @Override
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        return getAnnotationValue(evaluator, arguments);
    }

    @Override
    public String getDescription() {
        return "Returns annotation value or null if annotation does not exist.";
    }

    @Override
    public String getName() {
        return "getAnnotation";
    }

    @Override
    public Type[] getParameterTypes() {
        return new Type[]{
                MemberType.Unknown,
                new StringType()
        };
    }

    @Override
    public String[] getReservedWords() {
        return null;
    }

    @Override
    public Type getReturnType(Type[] parameterTypes) {
        return new StringType();
    }

    @Override
    public Syntax getSyntax() {
        return Syntax.Method;
    }

    protected Object getAnnotationValue(Evaluator evaluator, Argument[] arguments) {
        Object memberOrDimension = arguments[0].evaluate(evaluator);
        // Anything that does not evaluate to a Member, and the null member, gives null before the
        // name argument is evaluated.
        if (!(memberOrDimension instanceof Member)) return null;
        Member member = (Member)memberOrDimension;
        if (member.isNull()) return null;
        String annotationName = (String)arguments[1].evaluateScalar(evaluator);
        if (member.isCalculatedInQuery()) {
            // Members calculated in query keep annotations in their description
            String description = (String)member.getPropertyValue("DESCRIPTION");
            if (description != null) {
                Matcher m = CubeUtils.DESCRIPTION_ANNOTATION_REGEX.matcher(description);
                // Group 1 of each match is taken as the name and group 2 as the value. The first
                // match whose name equals the requested one exactly (case-sensitive) is returned.
                while (m.find()) {
                    if (m.group(1).equals(annotationName)) {
                        return m.group(2);
                    }
                }
            }
        } else {
            Annotation annotation = member.getAnnotationMap().get(annotationName);
            if (annotation != null) {
                // The cast expects a String value, and any other value type throws
                // ClassCastException.
                return (String)annotation.getValue();
            }
        }
        // A missing description, no matching entry, or no annotation all end here with null.
        return null;
    }

}
