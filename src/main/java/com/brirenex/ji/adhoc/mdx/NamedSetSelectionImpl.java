package com.brirenex.ji.adhoc.mdx;

import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.metadata.Dimension;

/**
 * Represents a named set selection.  This is a TurboSelection identified by the name of the set.
 *
 */
public class NamedSetSelectionImpl extends TurboSelection {
    private String setName;

    public NamedSetSelectionImpl(Dimension dimension, String setName) {
        super(dimension);
        this.setName = setName;
    }

    /**
     * The set name is both the unique name and the identifier that visit emits, so the two always
     * match.
     */
    public String getUniqueName() {
        return setName;
    }

    public ParseTreeNode visit() {
        // the set is referenced by an identifier node
        return TurboQuery.createIdentifierNode(setName);
    }
}
