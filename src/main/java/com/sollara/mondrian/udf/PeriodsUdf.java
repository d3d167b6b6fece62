/*
 * Base for MDX functions that take one member and return a set of members. The set is built by
 * walking from that member up through its ancestors, and subclasses choose which siblings to add
 * at each level. When the starting member is calculated, one of its calculated children is used in
 * its place, picked by a subclass-supplied index. Results are remembered per starting member in an
 * instance map, so repeated calls with the same member return the same list object.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mondrian.olap.Evaluator;
import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.SchemaReader;
import mondrian.olap.Syntax;
import mondrian.olap.type.MemberType;
import mondrian.olap.type.SetType;
import mondrian.olap.type.Type;
import mondrian.spi.UserDefinedFunction;

public abstract class PeriodsUdf implements UserDefinedFunction {

    public PeriodsUdf() {
    }

    /**
     * Keyed by the member passed in, not by any child substituted for a calculated member. Entries
     * are never removed, so they live as long as the function instance.
     */
    private HashMap<Member, List<Member>> periodsCache = new HashMap<Member, List<Member>>();


    public Object execute(Evaluator evaluator, Argument[] arguments) {
        Member member = (Member) arguments[0].evaluate(evaluator);
        return timePeriods(evaluator, member);
    }

    abstract protected int getCalculatedMemberExtremeChildIndex(List<Member> parents);

    public abstract String getDescription();

    public abstract String getName();

    abstract protected void addSiblings(List<Member> periods, List<Member> siblings, Member parent);

    abstract protected void addSiblingsForCalculatedMember(List<Member> periods, Level level, Member member,
                                                                  Member parent, SchemaReader schemaReader);


    private Member getExtremeChildOfCalculatedMember(Evaluator evaluator, Member member){
        List<Member> membersList = DateUtils.calculatedChildrenSet(evaluator, member, true);
        // With no calculated children, the calculated member itself is kept and walked.
        if(membersList.size() >= 1) {
            member = membersList.get(getCalculatedMemberExtremeChildIndex(membersList));
        }
        return member;
    }

    protected List<Member> timePeriods(Evaluator evaluator, Member member) {
        List<Member> result = periodsCache.get(member);
        if (result != null) {
            return result;
        }

        if (member.isCalculated()) {
            member = getExtremeChildOfCalculatedMember(evaluator, member);
        }

        result = new ArrayList<Member>();
        SchemaReader schemaReader = evaluator.getSchemaReader();
        // [Date].[Date.Calendar], [Date].[July 2008]
        Member[] members = { member };
        // Climbs one level per pass until the member has no parent. A root that is All, calculated
        // or null ends the walk without adding anything for it.
        for (Member parentMember; (member != null); member = parentMember) {
            Level level = member.getLevel(); // month
            parentMember = member.getParentMember(); // 2008
            if (parentMember == null) {
                if (member.isAll() || member.isCalculated() || member.isNull()) {
                    break;
                }
                // [July 2008] is already a full period
                List<Member> levelMembers = schemaReader.getLevelMembers(level, false); // 1, 2, 3,..., 12
                // A root member has no parent to scope its siblings, so every member of its level
                // is passed to the subclass.
                addSiblings(result, levelMembers, member);
            } else {
                // month: 1, 2, 3, ...
                addSiblingsForCalculatedMember(result, level, member, parentMember, schemaReader);
            }
        }
        // The result is stored even when it is empty.
        periodsCache.put(members[0], result);
        return result;
    }

    public Type[] getParameterTypes() {
        return new Type[]{MemberType.Unknown};
    }

    public String[] getReservedWords() {
        return null;
    }

    public Type getReturnType(Type[] parameterTypes) {
        return new SetType(MemberType.Unknown);
    }

    public Syntax getSyntax() {
        return Syntax.Function;
    }

}
