/*
 * Defines a function with no arguments that returns the named set given by getSetName; subclasses
 * change only that method.
 */
package com.sollara.mondrian.udf;

import mondrian.olap.Evaluator;
import mondrian.olap.type.Type;

public class VisibleRowsSetUdf extends NamedSetUdf {
  @Override
  public Object execute(Evaluator evaluator, Argument[] arguments) {
    return namedSet(evaluator, getSetName());
  }

  String getSetName() {
    return "VisibleRows";
  }

  @Override
  public String getDescription() {
    return "Returns " + getSetName() + " named set.";
  }

  @Override
  public String getName() {
    // The function name is derived from the set name, e.g. "VisibleRowsSet".
    return getSetName() + "Set";
  }

  @Override
  public Type[] getParameterTypes() {
    return new Type[0];
  }
}
