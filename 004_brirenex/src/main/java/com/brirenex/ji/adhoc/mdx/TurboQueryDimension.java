package com.brirenex.ji.adhoc.mdx;

import java.util.Collections;
import java.util.List;

import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Member;
import org.olap4j.query.QueryDimension;
import org.olap4j.query.Selection;

/**
 * QueryDimension that also accepts named-set and descendant selections.
 */
public class TurboQueryDimension extends QueryDimension {
    public TurboQueryDimension(TurboQuery query, Dimension dimension) {
        super(query, dimension);
    }

    protected TurboQuery getTurboQuery() {
        return (TurboQuery) getQuery();
    }

    public void includeNamedSet(String setName) {
        // setName should be a set registered through addNamedSet on the owning query.
        Selection selection = new NamedSetSelectionImpl(getDimension(), setName);
        getInclusions().add(selection);
    }

    /**
     * Creates a descendants selection on a list of members
     *
     * @param members
     * @param level
     */
    public Selection includeDescendants(List<Member> members, String level) {
        // The selection is returned so callers can attach context members to it.
        Selection selection = new DescendantSelectionImpl(getDimension(), members, level);
        getInclusions().add(selection);
        return selection;
    }

    /**
     * Creates a descendants selection on a single members
     *
     * @param member
     * @param level
     */
    public Selection includeDescendants(Member member, String level) {
        return includeDescendants(Collections.singletonList(member), level);
    }


    /**
     * Creates a descendants selection on a list of members
     *
     * @param members
     * @param level
     */
    public Selection excludeDescendants(List<Member> members, String level) {
        // Same shape as includeDescendants, but stored among the exclusions.
        Selection selection = new DescendantSelectionImpl(getDimension(), members, level);
        getExclusions().add(selection);
        return selection;
    }

    /**
     * Creates a descendants selection on a single members
     *
     * @param member
     * @param level
     */
    public Selection excludeDescendants(Member member, String level) {
        return excludeDescendants(Collections.singletonList(member), level);
    }


}
