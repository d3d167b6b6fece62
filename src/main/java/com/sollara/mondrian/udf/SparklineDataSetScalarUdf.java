/*
 * Implements an MDX function SparklineData(set, expression) that evaluates the expression for each
 * tuple of a set and returns a JSON array string of objects holding a name, an optional caption,
 * the value and an optional formatted value. execute resolves the measure, cell formatter and
 * format once, then passes them to tupleExpressionValueJSON for each tuple. expressionValue sets
 * the evaluator context to the tuple's members and restores it afterwards, so tuples do not affect
 * each other or the caller. Subclasses change parameter types and expressionValue to reuse this
 * flow.
 */
package com.sollara.mondrian.udf;

import com.sollara.mondrian.JSONString;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.ScalarType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.StringType;
import mondrian.olap.type.Type;
import mondrian.rolap.RolapMeasure;
import mondrian.spi.CellFormatter;
import mondrian.spi.UserDefinedFunction;
import mondrian.util.Pair;

public class SparklineDataSetScalarUdf implements UserDefinedFunction {
  @Override
  public Object execute(Evaluator evaluator, Argument[] arguments) {
    // Elements are expected as a Member or a Member array; other kinds are handled by
    // getTupleMembers as empty tuples.
    List tupleList = arguments[0].evaluateList(evaluator);
    Argument expression = arguments[1];
    RolapMeasure measure = getMeasure(evaluator, expression);
    CellFormatter cellFormatter = getCellFormatter(measure);
    mondrian.util.Format format = getFormat(evaluator, measure);
    List<JSONString> jsonList = new ArrayList<>();
    // Stays true unless at least one tuple yields a non-null value, so an empty set or all-null
    // values return null rather than an array.
    boolean empty = true;
    for (Object tuple : tupleList) {
      Pair<Object, JSONString> valueJSON =
          tupleExpressionValueJSON(evaluator, tuple, expression, cellFormatter, format);
      if (valueJSON.left != null) {
        empty = false;
      }
      jsonList.add(valueJSON.right);
    }
    if (empty) {
      return null;
    }
    return (new JSONString(jsonList)).toString();
  }

  protected RolapMeasure getMeasure(Evaluator evaluator, Argument expression) {
    // The expression is evaluated with evaluate, not evaluateScalar, so only a member expression
    // such as a measure reference yields a RolapMeasure.
    Object maybeMeasure = expression.evaluate(evaluator);
    if (maybeMeasure instanceof RolapMeasure) {
      return (RolapMeasure) maybeMeasure;
    }
    return null;
  }

  protected CellFormatter getCellFormatter(RolapMeasure measure) {
    if (measure != null) {
      Object valueFormatter = measure.getFormatter();
      if (valueFormatter != null) {
        // The cell formatter is held in the value formatter's non-public "cf" field.
        try {
          Field f = valueFormatter.getClass().getDeclaredField("cf");
          f.setAccessible(true);
          Object cf = f.get(valueFormatter);
          // Any value other than a CellFormatter in that field returns null.
          if (!(cf instanceof CellFormatter)) {
            return null;
          }
          return (CellFormatter) cf;
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
      }
    }
    return null;
  }

  protected mondrian.util.Format getFormat(Evaluator evaluator, RolapMeasure measure) {
    if (measure != null) {
      String formatString = MemberUtils.getMemberFormatString(measure);
      if (formatString != null) {
        // The measure's format string is built with the connection's locale.
        return mondrian.util.Format.get(formatString, evaluator.getConnectionLocale());
      }
    }
    return null;
  }

  protected Pair<Object, JSONString> tupleExpressionValueJSON(
      Evaluator evaluator,
      Object tuple,
      Argument expression,
      CellFormatter cellFormatter,
      mondrian.util.Format format) {
    Member[] tupleMembers = getTupleMembers(tuple);
    JSONString json = JSONString.newObject();
    // For one member, the caption is added only when it differs from the name.
    if (tupleMembers.length == 1) {
      String name = tupleMembers[0].getName();
      json.set("name", name);
      String caption = MemberUtils.getMemberCaption(evaluator, tupleMembers[0]);
      if (!caption.equals(name)) {
        json.set("caption", caption);
      }
    }
    else if (tupleMembers.length > 0) {
      List<Member> membersList = Arrays.asList(tupleMembers);
      String namesString = MemberUtils.joinMemberNames(membersList, ", ");
      json.set("name", namesString);
      List<String> captions = new ArrayList<>();
      for (Member member : membersList) {
        captions.add(MemberUtils.getMemberCaption(evaluator, member));
      }
      String captionsString = String.join(", ", captions);
      if (!captionsString.equals(namesString)) {
        json.set("caption", captionsString);
      }
    }

    Object value = expressionValue(evaluator, tupleMembers, expression);
    json.set("value", value);
    String formattedValue = formatValue(evaluator, value, cellFormatter, format);
    // A formatted value is added only when it is non-null and not equal to the raw value; a
    // numeric value never equals a String, so formatted numbers are always added.
    if (formattedValue != null && !formattedValue.equals(value)) {
      json.set("formatted_value", formattedValue);
    }

    // The raw value is returned alongside the object so callers can test for null.
    return new Pair<>(value, json);
  }

  protected Member[] getTupleMembers(Object tuple) {
    if (tuple instanceof Member) {
      return new Member[] {(Member) tuple};
    }
    if (tuple instanceof Member[]) {
      return (Member[]) tuple;
    }
    // Unrecognized tuples yield an empty array, so the expression is evaluated in the unchanged
    // context.
    return new Member[] {};
  }

  protected Object expressionValue(Evaluator evaluator, Member[] tupleMembers, Argument expression) {
    // The savepoint taken before setContext is restored in finally, even when evaluation throws.
    int savepoint = evaluator.savepoint();
    Object value = null;
    try {
      evaluator.setContext(tupleMembers);
      value = expression.evaluateScalar(evaluator);
    } catch (Exception ignored) {
    } finally {
      evaluator.restore(savepoint);
    }
    return value;
  }

  protected String formatValue(Evaluator evaluator, Object value, CellFormatter cellFormatter, mondrian.util.Format format) {
    // The cell formatter takes precedence, then the measure's format string, then the evaluator's
    // own formatting.
    if (cellFormatter != null) {
      return cellFormatter.formatCell(value);
    }
    if (format != null) {
      return format.format(value);
    }
    return evaluator.format(value);
  }

  @Override
  public String getDescription() {
    return "Evaluates expression for each set tuple and returns results as JSON array string.";
  }

  @Override
  public String getName() {
    return "SparklineData";
  }

  @Override
  public Type[] getParameterTypes() {
    return new Type[] {new SetType(MemberType.Unknown), new ScalarType()};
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
    return Syntax.Function;
  }
}
