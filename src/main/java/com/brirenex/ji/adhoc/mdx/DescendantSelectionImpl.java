/*
 * Builds an MDX Descendants call for a dimension selection. The members become a member
 * expression, and the named level is looked up in the first member's hierarchy. The flag decides
 * whether SELF_AND_AFTER is passed as a third argument.
 */
package com.brirenex.ji.adhoc.mdx;

import java.util.List;

import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.LevelNode;
import org.olap4j.mdx.LiteralNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.Syntax;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

public class DescendantSelectionImpl extends TurboSelection {
	/**
	 * Level name, compared exactly with Level.getName() in visit.
	 */
	private String level;
	/**
	 * Must not be empty, because visit reads the hierarchy from the first entry.
	 */
	private List<Member> members;
	private boolean exclude;

        /**
         * set exclude to "true" to select only the descendants at the given level and below (SELF_AND_AFTER)
         */
	public DescendantSelectionImpl(Dimension dimension, List<Member> members, String level, boolean exclude) {
		super(dimension);
		this.members = members;
		this.level = level;
		this.exclude = exclude;
	}


	public DescendantSelectionImpl(Dimension dimension, List<Member> members, String level) {
            this(dimension, members, level, false);
	}
	
	public ParseTreeNode visit() {
		ParseTreeNode parseTreeNode = TurboQuery.createMemberExpression(members,false);
		Hierarchy hierarchy = members.get(0).getHierarchy();
		Level theLevel = null;
		for (Level l : hierarchy.getLevels()) {
			// The first level whose name matches wins; if none matches, theLevel stays null.
			if (level.equals(l.getName())) {
				theLevel = l;
				break;
			}
		}
                if(exclude){
                    // For a level named City this gives Descendants(<members>, City,
                    // SELF_AND_AFTER); the else branch leaves out the third argument.
                    return new CallNode(null, "Descendants", Syntax.Function, parseTreeNode, new LevelNode(null, theLevel),
                            LiteralNode.createSymbol(null, "SELF_AND_AFTER"));
                } else {
                    return new CallNode(null, "Descendants", Syntax.Function, parseTreeNode, new LevelNode(null, theLevel));
                }
	}
}
