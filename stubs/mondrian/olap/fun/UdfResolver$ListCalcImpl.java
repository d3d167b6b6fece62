/*
 * Stand-in for the host's Mondrian fork: the calc that runs a set-valued user-defined function.
 * The fork takes a TupleList that the function returns as it is (NamedSet and its named-set forms,
 * CalculatedChildrenSet), while Debian's Mondrian 3.11 wraps every result by the declared arity.
 * Any other list is a list of members. Not packaged: the host brings its own Mondrian.
 */
package mondrian.olap.fun;

import java.util.List;

import mondrian.calc.Calc;
import mondrian.calc.TupleList;
import mondrian.calc.impl.AbstractListCalc;
import mondrian.calc.impl.UnaryTupleList;
import mondrian.mdx.ResolvedFunCall;
import mondrian.olap.Evaluator;
import mondrian.olap.Hierarchy;
import mondrian.spi.UserDefinedFunction;

class UdfResolver$ListCalcImpl extends AbstractListCalc {
    private final UserDefinedFunction udf;
    private final UserDefinedFunction.Argument[] args;

    public UdfResolver$ListCalcImpl(ResolvedFunCall call, Calc[] calcs, UserDefinedFunction udf, UserDefinedFunction.Argument[] args) {
        super(call, calcs);
        this.udf = udf;
        this.args = args;
    }

    public TupleList evaluateList(Evaluator evaluator) {
        List list = (List) udf.execute(evaluator, args);
        return list instanceof TupleList ? (TupleList) list : new UnaryTupleList(list);
    }

    public boolean dependsOn(Hierarchy hierarchy) {
        return true;
    }
}
