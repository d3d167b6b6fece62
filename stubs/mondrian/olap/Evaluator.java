/*
 * Stand-in for the host's Mondrian fork: Debian's Mondrian 3.11 Evaluator interface with its
 * abstract methods unchanged, plus the isDirty method the fork adds, written here as a default
 * method. Not packaged: the host brings its own Mondrian.
 */
package mondrian.olap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mondrian.calc.TupleIterable;

public interface Evaluator {
    Cube getCube();
    Query getQuery();
    Date getQueryStartTime();
    int savepoint();
    Evaluator push(Member[] members);
    Evaluator push();
    Evaluator push(Member member);
    Evaluator push(boolean flag);
    Evaluator push(boolean flag, boolean flag2);
    void restore(int n);
    Member setContext(Member member);
    void setContext(Member member, boolean flag);
    void setContext(List<Member> memberList);
    void setContext(List<Member> memberList, boolean flag);
    void setContext(Member[] members);
    void setContext(Member[] members, boolean flag);
    Member getContext(Hierarchy hierarchy);
    Object evaluateCurrent();
    String getFormatString();
    String format(Object value);
    String format(Object value, String name);
    int getDepth();
    Evaluator getParent();
    Locale getConnectionLocale();
    Object getProperty(String name, Object value);
    SchemaReader getSchemaReader();
    Object getCachedResult(ExpCacheDescriptor expCacheDescriptor);
    boolean isNonEmpty();
    void setNonEmpty(boolean flag);
    RuntimeException newEvalException(Object value, String name);
    Evaluator.SetEvaluator getSetEvaluator(Exp exp, boolean flag);
    Evaluator.NamedSetEvaluator getNamedSetEvaluator(NamedSet namedSet, boolean flag);
    Member[] getMembers();
    Member[] getNonAllMembers();
    int getMissCount();
    Object getParameterValue(mondrian.calc.ParameterSlot parameterSlot);
    int getIterationLength();
    void setIterationLength(int n);
    boolean isEvalAxes();
    void setEvalAxes(boolean flag);
    Evaluator pushAggregation(List<List<Member>> memberList);
    boolean shouldIgnoreUnrelatedDimensions();
    Cube getMeasureCube();
    boolean mightReturnNullForUnrelatedDimension();
    boolean needToReturnNullForUnrelatedDimension(Member[] members);
    boolean nativeEnabled();
    void setNativeEnabled(boolean flag);
    boolean currentIsEmpty();
    Member getPreviousContext(Hierarchy hierarchy);
    QueryTiming getTiming();

    /**
     * Whether the evaluator's cell reader has missed cells that are still to be loaded. The cell
     * reader is RolapEvaluator's protected field, of a package-private type, so it is read through
     * reflection.
     */
    default boolean isDirty() {
        try {
            Field field = Class.forName("mondrian.rolap.RolapEvaluator").getDeclaredField("cellReader");
            field.setAccessible(true);
            Method isDirty = Class.forName("mondrian.rolap.CellReader").getMethod("isDirty");
            isDirty.setAccessible(true);
            return (Boolean) isDirty.invoke(field.get(this));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    interface SetEvaluator {
        TupleIterable evaluateTupleIterable();

        int currentOrdinal();

        Member currentMember();

        Member[] currentTuple();
    }

    interface NamedSetEvaluator {
        TupleIterable evaluateTupleIterable(Evaluator evaluator);

        int currentOrdinal();

        Member currentMember();

        Member[] currentTuple();
    }
}
