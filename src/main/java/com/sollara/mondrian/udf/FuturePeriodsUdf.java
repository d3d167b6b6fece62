/*
 * Specializes PeriodsUdf to pick the periods that come after a given member. Its hooks treat the
 * last child of a calculated member's parent as the extreme child. They add the siblings that
 * follow the member, either by scanning a root-member list or by asking the schema reader for the
 * range from the member to its parent's last child.
 */
package com.sollara.mondrian.udf;

import java.util.ArrayList;
import java.util.List;

import mondrian.olap.Level;
import mondrian.olap.Member;
import mondrian.olap.SchemaReader;

public class FuturePeriodsUdf extends PeriodsUdf {

    @Override
    protected int getCalculatedMemberExtremeChildIndex(List<Member> calculatedMembersList) {
        // Picks the latest child, so a list of 12 gives index 11. An empty list gives -1.
        return calculatedMembersList.size() - 1;
    }

    @Override
    protected void addSiblings(List<Member> resultsList, List<Member> rootMembers, Member member) {
        List<Member> siblings = new ArrayList<Member>();
        // return only members after member
        boolean foundMember = false;
        for (Member rootMember : rootMembers) {
            // This test runs before the equals check, so the member itself is excluded. For roots
            // [A, B, C] and member B, only C is added; if the member is absent, nothing is added.
            if (foundMember) {
                resultsList.add(rootMember);
            }
            if (rootMember.equals(member)) {
                foundMember = true;
            }
        }
        resultsList.addAll(siblings);
    }

    @Override
    protected void addSiblingsForCalculatedMember(List<Member> resultsList, Level level, Member member, Member parentMember, SchemaReader schemaReader) {
        List<Member> children = schemaReader.getMemberChildren(parentMember);
        // The parent must have at least one child, because an index of -1 makes get throw.
        Member lastChild = children.get(getCalculatedMemberExtremeChildIndex(children));
        // When the member is already the last child, there are no later siblings to add.
        if (!lastChild.equals(member)) {
            List<Member> siblings = new ArrayList<Member>();
            schemaReader.getMemberRange(level, member, lastChild, siblings);
            // getMemberRange includes the start member, so removing index 0 drops the member
            // itself. A range from March to December becomes April to December.
            siblings.remove(0);
            resultsList.addAll(siblings);
        }
    }

    @Override
    public String getDescription() {
        return "Returns set of future time dimension members.";
    }

    @Override
    public String getName() {
        return "FuturePeriods";
    }

}
