/*
 * Strips a member's key from its caption, either at the start or as a parenthesized suffix.
 * execute gets the caption from MemberUtils and the key from the KEY property. It returns the
 * caption unchanged when the caption equals the key or does not contain it; otherwise
 * captionWithoutKey removes the key with a regular expression.
 */
package com.sollara.mondrian.udf;

import java.util.regex.Pattern;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

/**
 * Returns resource member caption without key.
 */
public class GetCaptionWithoutKeyUdf implements UserDefinedFunction {

    @Override
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        Member member = (Member)arguments[0].evaluate(evaluator);
        String caption = MemberUtils.getMemberCaption(evaluator, member);
        // The member must have a non-null KEY property, since toString is called on it directly.
        String key = member.getPropertyValue("KEY").toString();
        if (caption.equals(key)) {
            return caption;
        }
        if (!caption.contains(key)) {
            return caption;
        }
        return captionWithoutKey(caption, key);
    }

    // Removes the key as a prefix (optionally after "word / " and followed by " - ") or as a "(key)" suffix
    String captionWithoutKey(String caption, String key) {
        String escapedKey = Pattern.quote(key);
        // Pattern.quote makes the key match literally. With key "42", "Area / 42 - Sales" becomes
        // "Sales" and "Sales (42)" becomes "Sales " before trim. A key in the middle, as in "Sales
        // 42 total", is left alone.
        String keyPrefixOrSuffix = "\\A([\\w\\-]+ / )?(" + escapedKey + ")( - )?|(\\(" + escapedKey + "\\))\\z";
        return caption.replaceAll(keyPrefixOrSuffix, "").trim();
    }

    @Override
    public String getDescription() {
        return "Returns member caption without key.";
    }

    @Override
    public String getName() {
        return "GetCaptionWithoutKey";
    }

    @Override
    public Type[] getParameterTypes() {
        return new Type[]{
                MemberType.Unknown
        };
    }

    @Override
    public String[] getReservedWords() {
        return null;
    }

    @Override
    public Type getReturnType(Type[] parameterTypes) {
        return new ScalarType();
    }

    @Override
    public Syntax getSyntax() {
        // Property syntax lets the function be written after a member, like a built-in member
        // property.
        return Syntax.Property;
    }
}
