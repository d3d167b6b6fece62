/*
 * Evaluates one expression in the current context and returns it as a single JSON object string
 * rather than an array. It reuses the parent's measure, formatter and format lookup and its JSON
 * building.
 */
package com.sollara.mondrian.udf;

import com.sollara.mondrian.JSONString;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.Type;
import mondrian.rolap.RolapMeasure;
import mondrian.spi.CellFormatter;
import mondrian.util.Pair;

public class SparklineDataScalarUdf extends SparklineDataSetScalarUdf {
  @Override
  public Object execute(Evaluator evaluator, Argument[] arguments) {
    Argument expression = arguments[0];
    RolapMeasure measure = getMeasure(evaluator, expression);
    CellFormatter cellFormatter = getCellFormatter(measure);
    mondrian.util.Format format = getFormat(evaluator, measure);
    // The measure is passed in as the tuple, so a measure expression also puts its name and
    // caption in the object; a null measure adds no name fields.
    Pair<Object, JSONString> valueJSON =
        tupleExpressionValueJSON(evaluator, measure, expression, cellFormatter, format);
    // A null value gives a null result instead of an object holding a null value.
    if (valueJSON.left == null) {
      return null;
    }
    return valueJSON.right.toString();
  }

  @Override
  protected Object expressionValue(Evaluator evaluator, Member[] tupleMembers, Argument expression) {
    Object value = null;
    try {
      value = expression.evaluateScalar(evaluator);
    } catch (Exception ignored) {
    }
    return value;
  }

  @Override
  public String getDescription() {
    return "Evaluates expression and returns result as JSON object string.";
  }

  @Override
  public Type[] getParameterTypes() {
    return new Type[] {new ScalarType()};
  }
}
