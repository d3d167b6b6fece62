/*
 * Expands each tuple of a member set into the cross join of its members' child lists and
 * concatenates the results, timing the work under the function name. Child lists come from the
 * inherited childrenSet, with cascading on and storedMemberChildrenSet overridden to yield the
 * member itself.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mondrian.calc.TupleList;
import mondrian.calc.impl.UnaryTupleList;
import mondrian.olap.Evaluator;
import mondrian.olap.Member;
import mondrian.olap.fun.CrossJoinFunDef;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.Type;

// Return children set only for aggregate calculated member (set argument of Aggregate function),
// return set of stored member in other cases
public class CalculatedChildrenSetUdf extends ChildrenSetUdf {

	@Override
	public Object execute(Evaluator evaluator, Argument[] arguments) {
		// markEnd sits in finally so the timing is closed even when evaluation throws.
		evaluator.getTiming().markStart(getName());
		try {
			return calculatedChildrenSet(evaluator, (Iterable) arguments[0].evaluate(evaluator));
		} finally {
			evaluator.getTiming().markEnd(getName());
		}
	}

	protected TupleList calculatedChildrenSet(Evaluator evaluator, Iterable tupleList) {
		List<TupleList> resultTupleList = new ArrayList<TupleList>();
		for (Object tuple : tupleList) {
			List<Member> tupleMembers = new ArrayList<Member>();
			if (tuple instanceof Member) {
				tupleMembers.add((Member)tuple);
			} else {
				tupleMembers = Arrays.asList((Member[])tuple);
			}
			List<TupleList> extendedTupleList = new ArrayList<TupleList>();
			for (Member member : tupleMembers) {
				List<Member> childrenList = childrenSet(evaluator, member);
				// One member with no children empties the whole result and discards tuples already
				// expanded.
				if (childrenList.isEmpty()) {
					return new UnaryTupleList();
				}
				extendedTupleList.add(new UnaryTupleList(childrenList));
			}
			// For a tuple (A, B) where A has children a1, a2 and B has b1, the cross join gives
			// (a1, b1) and (a2, b1).
			if (extendedTupleList.size() == 1) {
				resultTupleList.add(extendedTupleList.get(0));
			}
			else {
				resultTupleList.add(CrossJoinFunDef.mutableCrossJoin(extendedTupleList));
			}
		}
		return unionTupleLists(resultTupleList);
	}

	/**
	 * Concatenates in input order without removing duplicates; an empty input gives an empty
	 * one-column list.
	 */
	protected TupleList unionTupleLists(List<TupleList> tupleLists) {
		if (tupleLists.isEmpty()) {
			return new UnaryTupleList();
		}
		TupleList resultTupleList = tupleLists.get(0).cloneList(-1);
		for (int i = 1; i < tupleLists.size(); i++) {
			resultTupleList.addAll(tupleLists.get(i));
		}
		return resultTupleList;
	}

	@Override
	protected boolean getCascading() {
		return true;
	}

	@Override
	protected List<Member> storedMemberChildrenSet(Evaluator evaluator, Member member) {
		List<Member> resultsList = new ArrayList<Member>();
		resultsList.add(member);
		return resultsList;
    }

	@Override
	public Type[] getParameterTypes() {
		return new Type[] { new SetType(MemberType.Unknown) };
	}

	@Override
	public String getName() {
		return "CalculatedChildrenSet";
	}

	@Override
	public String getDescription() {
		return "Returns cascading children set only for aggregate calculated member, set of stored member in other cases.";
	}
}
