/*
 * Builds an MDX Descendants(set, level) call that selects the descendants of the given members at
 * a named level, with an optional exclude flag passed to the member set.
 */
package com.brirenex.ji.adhoc.mdx;

import java.util.List;

import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.LevelNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.Syntax;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

public class DescendantSelectionImpl extends TurboSelection {
	private String level;
	private List<Member> members;
	private boolean exclude;
	
	public DescendantSelectionImpl(Dimension dimension, List<Member> members, String level, boolean exclude) {
		super(dimension);
		this.members = members;
		this.level = level;
		this.exclude = exclude;
	}
	
	public DescendantSelectionImpl(Dimension dimension, List<Member> members, String level) {
		this(dimension, members, level, false);
	}

	/**
	 * Requires a non-empty member list. The hierarchy comes from the first member, and the level
	 * is the first of that hierarchy's levels whose name equals the stored level name exactly.
	 */
	public ParseTreeNode visit() {
		ParseTreeNode memberExpression = TurboQuery.createMemberExpression(members, exclude);
		Hierarchy hierarchy = members.get(0).getHierarchy();
		Level theLevel = null;
		for (Level l : hierarchy.getLevels()) {
			if (level.equals(l.getName())) {
				theLevel = l;
				break;
			}
		}
		return new CallNode(null, "Descendants", Syntax.Function, new ParseTreeNode[] {memberExpression, new LevelNode(null, theLevel)});
	}
	
}
