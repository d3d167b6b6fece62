/*
 * Defines an MDX function Sleep(interval, expression) that pauses the calling thread for an
 * interval and then returns the scalar value of its second argument. execute turns the first
 * argument into milliseconds through getSleepMillis, wraps the pause in timing marks named after
 * the function, and lets sleep do the waiting.
 */
package com.sollara.mondrian.udf;

import java.util.concurrent.TimeUnit;

import mondrian.olap.Evaluator;
import mondrian.olap.Syntax;
import mondrian.olap.Util;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;
import mondrian.util.Pair;

public class SleepUdf implements UserDefinedFunction {
  @Override
  public Object execute(Evaluator evaluator, Argument[] arguments) {
    long sleepMillis = getSleepMillis(evaluator, arguments[0]);
    // The pause happens only when the evaluator does not report itself dirty; the second argument
    // is evaluated and returned either way.
    if (!evaluator.isDirty()) {
      evaluator.getTiming().markStart(getName());
      sleep(sleepMillis);
      evaluator.getTiming().markEnd(getName());
    }
    return arguments[1].evaluateScalar(evaluator);
  }

  long getSleepMillis(Evaluator evaluator, Argument argument) {
    Object intervalArg = argument.evaluateScalar(evaluator);
    // Numbers are truncated by longValue, so 1500.9 sleeps 1500 ms.
    if (intervalArg instanceof Number) {
      return ((Number) intervalArg).longValue();
    }
    if (intervalArg instanceof String) {
      // Strings go through Mondrian's interval parser with milliseconds as the default unit, and
      // the parsed amount and unit are converted back to milliseconds.
      Pair<Long, TimeUnit> interval =
          Util.parseInterval((String) intervalArg, TimeUnit.MILLISECONDS);
      return interval.right.toMillis(interval.left);
    }
    // Any other result, including null, gives 0, so no sleep happens.
    return 0;
  }

  /**
   * Zero or negative intervals return at once; an interrupt restores the thread's interrupt status
   * and is rethrown unchecked so execute needs no checked exception.
   */
  void sleep(long sleepMillis) {
    if (sleepMillis > 0) {
      try {
        Thread.sleep(sleepMillis);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException(e);
      }
    }
  }

  @Override
  public String getDescription() {
    return "Sleep specified interval and return the expression";
  }

  @Override
  public String getName() {
    return "Sleep";
  }

  @Override
  public Type[] getParameterTypes() {
    return new Type[] {new ScalarType(), new ScalarType()};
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
    return Syntax.Function;
  }
}
