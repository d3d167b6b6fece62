/*
 * Implements StoredMeasures(set), which gathers the stored measures in a set of measures, both
 * those listed directly and those referenced inside calculated members' expressions, keeping
 * first-seen order without duplicates. getStoredMeasures walks the top-level list and hands each
 * calculated member's expression to getExpressionStoredMeasures, which recurses through member
 * references and function-call arguments.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import mondrian.mdx.MemberExpr;
import mondrian.mdx.ResolvedFunCall;
import mondrian.olap.Evaluator;
import mondrian.olap.Exp;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.Type;
import mondrian.rolap.RolapCalculatedMember;
import mondrian.rolap.RolapStoredMeasure;
import mondrian.spi.UserDefinedFunction;

public class StoredMeasuresUdf implements UserDefinedFunction {
  @Override
  public Object execute(Evaluator evaluator, Argument[] arguments) {
    List membersList = (List) arguments[0].evaluate(evaluator);
    return getStoredMeasures(membersList);
  }

  protected List<Member> getStoredMeasures(List membersList) {
    // A LinkedHashSet drops repeats and keeps first-seen order, so [Sales, Profit] with Profit
    // defined as Sales - Cost gives Sales, Cost.
    Set<Member> members = new LinkedHashSet<>();
    // Members that are neither stored nor calculated are skipped.
    for (Object member : membersList) {
      if (member instanceof RolapStoredMeasure) {
        members.add((Member) member);
      }
      else if (member instanceof RolapCalculatedMember) {
        members.addAll(getExpressionStoredMeasures(((RolapCalculatedMember) member).getExpression()));
      }
    }
    return new ArrayList<>(members);
  }

  protected Set<Member> getExpressionStoredMeasures(Exp expression) {
    Set<Member> members = new LinkedHashSet<>();
    // Literals and other expression kinds contribute nothing.
    if (expression instanceof MemberExpr) {
      Member member = ((MemberExpr) expression).getMember();
      if (member instanceof RolapStoredMeasure) {
        members.add(member);
      }
      else if (member instanceof RolapCalculatedMember) {
        // A referenced calculated member is expanded through its own expression, so nested
        // calculations reach their stored measures.
        members.addAll(getExpressionStoredMeasures(member.getExpression()));
      }
    } else if (expression instanceof ResolvedFunCall) {
      // Each argument of a function call is searched, e.g. both operands of a subtraction.
      for (Exp arg : ((ResolvedFunCall) expression).getArgs()) {
        members.addAll(getExpressionStoredMeasures(arg));
      }
    }
    return members;
  }

  @Override
  public String getDescription() {
    return "Returns set of used stored measures in the set of calculated and stored measures.";
  }

  @Override
  public String getName() {
    return "StoredMeasures";
  }

  @Override
  public Type[] getParameterTypes() {
    return new Type[] {new SetType(MemberType.Unknown)};
  }

  @Override
  public String[] getReservedWords() {
    return null;
  }

  @Override
  public Type getReturnType(Type[] parameterTypes) {
    return new SetType(MemberType.Unknown);
  }

  @Override
  public Syntax getSyntax() {
    return Syntax.Function;
  }
}
