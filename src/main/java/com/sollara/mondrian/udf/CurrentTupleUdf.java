/*
 * Returns the evaluator's current member on each hierarchy of the given set's tuples. Only the
 * first element is read, to learn the hierarchies in order. An empty set, or an element that is
 * neither a member nor a member array, yields an empty tuple.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Hierarchy;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.TupleType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public class CurrentTupleUdf implements UserDefinedFunction {

	@Override
	public String[] getReservedWords() {
		return null;
	}

	@Override
	public Syntax getSyntax() {
		return Syntax.Function;
	}

	@Override
	public Object execute(Evaluator evaluator, Argument[] arguments) {
		List tupleList = arguments[0].evaluateList(evaluator);
		if (tupleList.size() == 0) {
			return new Member[0];
		}
		Object element = tupleList.get(0);
		List<Member> membersList;
		if (element instanceof Member) {
			membersList = new ArrayList<Member>();
			membersList.add((Member)element);
		} else if (element instanceof Member[]) {
			membersList = Arrays.asList((Member[])element);
		} else {
			return new Member[0];
		}
		// For a set of (Store, Product) tuples this yields the members currently in context on
		// those two hierarchies, whatever the first tuple holds.
		Member[] currentTuple = new Member[membersList.size()];
		for (int i = 0; i < currentTuple.length; i++) {
			Member member = membersList.get(i);
			Hierarchy hierarchy = member.getHierarchy();
			currentTuple[i] = evaluator.getContext(hierarchy);
		}
		return currentTuple;
	}

	@Override
	public Type[] getParameterTypes() {
		return new Type[] { new SetType(MemberType.Unknown) };
	}

	@Override
	public Type getReturnType(Type[] parameterTypes) {
		// Declares a tuple with no element types; the real arity follows the input set.
		return new TupleType(new Type[0]);
	}

	@Override
	public String getName() {
		return "CurrentTuple";
	}

	@Override
	public String getDescription() {
		return "Returns current context tuple of the specified set.";
	}
}
