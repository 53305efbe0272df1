/*
 * Extends the olap4j query dimension with named-set and descendant selections, which go straight
 * into its inclusion or exclusion lists. It also keeps a list of filter members that TurboQuery
 * reads when deciding whether a toggled tuple member passes.
 */
package com.brirenex.ji.adhoc.mdx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Member;
import org.olap4j.query.QueryDimension;
import org.olap4j.query.Selection;

public class TurboQueryDimension extends QueryDimension {

    /**
     * Filled only by addFilterMembers, which keeps duplicates. getFilterMembers returns this same
     * list.
     */
    private List<Member> filterMembers = new ArrayList<Member>();

    public TurboQueryDimension(TurboQuery query, Dimension dimension) {
        super(query, dimension);
    }

    protected TurboQuery getTurboQuery() {
        return (TurboQuery)getQuery();
    }

    public void includeNamedSet(String setName) {
        Selection selection = new NamedSetSelectionImpl(getDimension(), setName);
        getInclusions().add(selection);
    }

    /**
     * Returns the new selection so that callers such as TurboQuery.setUpToggledTuple can attach
     * context members to it.
     */
    public Selection includeDescendants(List<Member> members, String level) {
        Selection selection = new DescendantSelectionImpl(getDimension(), members, level);
        getInclusions().add(selection);
        return selection;
    }

    public Selection includeDescendants(Member member, String level) {
        return includeDescendants(Collections.singletonList(member), level);
    }

    /**
     * Goes into the exclusion list rather than the inclusions. The selection is built with the
     * extra true argument and returned for context.
     */
    public Selection excludeDescendants(List<Member> members, String level) {
        Selection selection = new DescendantSelectionImpl(getDimension(), members, level, true);
        getExclusions().add(selection);
        return selection;
    }

    public Selection excludeDescendants(Member member, String level) {
        return excludeDescendants(Collections.singletonList(member), level);
    }

    public void addFilterMembers(List<Member> members) {
        this.filterMembers.addAll(members);
    }

    public List<Member> getFilterMembers() {
        return this.filterMembers;
    }
}
