/*
 * Evaluates the string argument as a set name and returns the schema named set of that name
 * through MemberUtils.getNamedSet. That helper caches the evaluated list in the query, so repeated
 * calls in one query reuse the first result. The declared return type is a set of tuples with no
 * listed hierarchies.
 */
package com.sollara.mondrian.udf;

import mondrian.calc.TupleList;
import mondrian.olap.Evaluator;
import mondrian.olap.Syntax;
import mondrian.olap.type.SetType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.TupleType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class NamedSetUdf implements UserDefinedFunction {
    public Object execute(final Evaluator evaluator, UserDefinedFunction.Argument[] arguments) {
        // The single argument must evaluate to a String for this cast.
        String setName = (String) arguments[0].evaluate(evaluator);
        return namedSet(evaluator, setName);
    }

    private static String namedSetCacheKeyPrefix = "SOLLARA-NAMED_SET_CACHE-";

    /**
     * Protected so subclasses can change how the set is obtained; the default goes through the
     * query cache in MemberUtils.
     */
    protected TupleList namedSet(final Evaluator evaluator, String setName) {
        return MemberUtils.getNamedSet(evaluator, setName);
    }

    public String getDescription() {
        return "Returns named set by name.";
    }

    public String getName() {
        return "NamedSet";
    }

    public Type[] getParameterTypes() {
        return new Type[] {new StringType()};
    }

    /**
     * Null means the function adds no reserved words to the parser.
     */
    public String[] getReservedWords() {
        return null;
    }

    public Type getReturnType(Type[] parameterTypes) {
        // An empty tuple type leaves the element hierarchies unstated.
        return new SetType(new TupleType(new Type[0]));
    }

    public Syntax getSyntax() {
        return Syntax.Function;
    }
}
