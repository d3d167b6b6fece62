/*
 * Collects the descendants at a target level for each member of an input set, expanding calculated
 * members into their children. execute evaluates the set and the level inside timing marks named
 * by getName. descendantsSet walks down one depth per pass: it keeps members at the target depth
 * and expands shallower ones through the schema reader. It removes duplicates by unique name, so
 * the result keeps first-seen order.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mondrian.olap.Evaluator;
import mondrian.olap.Hierarchy;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.Syntax;
import mondrian.olap.type.LevelType;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

/**
 * Returns descendants of a set of parent members. Aggregate calculated members are included in result.
 */
public class DescendantsSetUdf implements UserDefinedFunction {

    @Override
    public Object execute(Evaluator evaluator, Argument[] arguments) {
        // The matching markEnd sits in finally, so the timing pair closes even when evaluation
        // throws.
        evaluator.getTiming().markStart(getName());
        try {
            List members = (List)arguments[0].evaluate(evaluator);
            Level level = (Level)arguments[1].evaluate(evaluator);
            return descendantsSet(evaluator, members, level);
        } finally {
            evaluator.getTiming().markEnd(getName());
        }
    }

    protected List<Member> descendantsSet(Evaluator evaluator, List membersList, Level level) {
        List<Member> resultsList = new ArrayList<Member>();
        Map<String, Member> resultsMap = new HashMap<String, Member>();
        Hierarchy hierarchy = level.getHierarchy();
        int levelDepth = level.getDepth();

        // Add descendants for each parent from list separately
        for (Object object: membersList) {
            // Set elements that are not members, and members of another hierarchy, are skipped
            // without error.
            if (!(object instanceof Member)) continue;
            Member member = (Member)object;
            if (!member.getHierarchy().equals(hierarchy)) continue;

            List<Member> members = new ArrayList<Member>();
            // A calculated member is replaced by its children from
            // DateUtils.calculatedChildrenSet. Any other member starts the walk as itself.
            if (member.isCalculated()) {
                members.addAll(DateUtils.calculatedChildrenSet(evaluator, member, true));
            } else {
                members.add(member);
            }
            do {
                List<Member> nextMembers = new ArrayList<Member>();
                for (Member descendant: members) {
                    // Members reached through calculated-member expansion may belong to other
                    // hierarchies, and those are dropped.
                    if (!descendant.getHierarchy().equals(hierarchy)) continue;
                    int descendantDepth = descendant.getLevel().getDepth();
                    // A member already at the target depth counts as its own descendant.
                    if (descendantDepth == levelDepth) {
                        String uniqueName = descendant.getUniqueName();
                        // The first occurrence of a unique name wins, so a member reachable from
                        // two parents appears only once.
                        if (resultsMap.containsKey(uniqueName)) continue;
                        resultsList.add(descendant);
                        resultsMap.put(uniqueName, descendant);
                    } else if (descendantDepth < levelDepth) {
                        List<Member> childMembers = evaluator.getSchemaReader().getMemberChildren(descendant);
                        nextMembers.addAll(childMembers);
                    }

                }
                // Each pass moves one depth lower, and the loop ends when a pass produces nothing
                // to expand.
                members = nextMembers;
            } while (members.size() > 0);
        }
        return resultsList;
    }

    @Override
    public String getDescription() {
        return "Returns descendants set of parent members and aggregate calculated members at the specified level.";
    }

    @Override
    public String getName() {
        return "DescendantsSet";
    }

    @Override
    public Type[] getParameterTypes() {
        return new Type[] {
                new SetType(MemberType.Unknown),
                LevelType.Unknown
        };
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
