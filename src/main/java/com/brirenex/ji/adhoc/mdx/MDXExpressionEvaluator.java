/*
 * Maps OLAP metadata and members onto expression variables and back again. init must run first: it
 * caches the cube and registers one variable for each hierarchy of every dimension, with measures
 * or levels as that variable's properties. getExpression starts at a member's hierarchy variable
 * and walks down through its ancestors to a variable for the member. getMember reverses this by
 * rebuilding the name path from parent links and looking the member up in the cached cube.
 */
package com.brirenex.ji.adhoc.mdx;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.olap4j.OlapException;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Member;

public class MDXExpressionEvaluator extends ExpressionEvaluator {
	private Cube cube;

	public void init(AdhocOLAPMetadata metadata) {
		try {
			cube = metadata.getCube();
		} catch (OlapException e) {
			throw new RuntimeException("exception getting cube",e);
		}
		for (AdhocDimension dim : metadata.getDimensions()) {
			Map<String, List<AdhocLevel>> levelsByHierarchyMap = dim.getLevelsByHierarchy();
			for ( Map.Entry<String, List<AdhocLevel>> entry : levelsByHierarchyMap.entrySet() ) {
				// Keyed by hierarchy name, the same key getExpression later passes to getVariable.
				Variable dimV = new MDXVariable(entry.getKey(), dim);
				setVariable( dimV );
				// The dimension named Measures gets one property per measure instead of one per
				// level; other levels are registered under their original names.
				if (dim.getName().equals("Measures")) {
					for (AdhocField measure : metadata.getMeasures()) {
						Variable measureV = new MDXVariable(measure);
						dimV.setProperty(measureV);
					}
				} else {
//					create all levels
					for (AdhocLevel level : entry.getValue()) {
						Variable levelV = new MDXVariable(level.getOriginalName(), level);
						dimV.setProperty(levelV);
					}
				}
			}
		}
	}

	public Expression getExpression(Member member) {
		List<Member> ancestors = new ArrayList<>(member.getAncestorMembers());
		// Reversed so the walk starts at the top ancestor and ends at the parent.
		Collections.reverse(ancestors);
		//cook the hierarchyname
		String hierarchyName = null;
		if (member.getHierarchy() != null ) {
			// Brackets are stripped, so a unique name [Time.Fiscal] becomes Time.Fiscal.
			hierarchyName = member.getHierarchy().getUniqueName().replaceAll("[\\[\\]]","");
		}
		if (hierarchyName == null) {
			hierarchyName = member.getDimension().getName();
		}
		MDXVariable memberVar = (MDXVariable)getVariable(hierarchyName);
		for (Member ancestor : ancestors) {
			memberVar = memberVar.getProperty(ancestor.getName(), Field.Kind.MEMBER);
		}
		memberVar = memberVar.getProperty(member.getName(), Field.Kind.MEMBER);
		return memberVar;
	}
	
	public Member getMember(MDXVariable memberExpression) throws OlapException {
		LinkedList<String> nameParts = new LinkedList<>();
		MDXVariable v = memberExpression;
		while (v != null) {
			String name = v.getName();
			// A name of exactly NULL is wrapped in brackets before it joins the identifier.
			if (name.equals("NULL")) name="[NULL]";
			// Prepending while climbing through parents gives the path root first, e.g. Store,
			// USA, CA.
			nameParts.addFirst(name);
			v = (MDXVariable)v.getParent();
		}
		return cube.lookupMember(IdentifierNode.ofNames(nameParts.toArray(new String[0])).getSegmentList());
	}
	
	@Override
	public Variable getVariable(String name) {
		return super.getVariable(name);
	}
}
