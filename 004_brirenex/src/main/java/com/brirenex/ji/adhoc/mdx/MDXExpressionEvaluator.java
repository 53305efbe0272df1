/*
 * Extends the expression evaluator with a tree of variables that mirrors the OLAP cube, so filter
 * expressions can name hierarchies, levels, measures and members and be turned back into cube
 * members. init must run first: it loads the cube and registers one top-level variable per
 * hierarchy of each dimension, with levels or measures as child properties. getExpression maps a
 * member to a chain of variables running from its hierarchy down to the member, and getMember
 * turns such a chain back into a cube lookup.
 */
package com.brirenex.ji.adhoc.mdx;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ObjectType;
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
			throw new RuntimeException("exception getting cube", e);
		}
		List<AdhocDimension> dims = metadata.getDimensions();
		for (AdhocDimension dim : dims) {
			Map<String, List<AdhocLevel>> levelsByHierarchyMap = dim
					.getLevelsByHierarchy();
			for (Map.Entry<String, List<AdhocLevel>> entry : levelsByHierarchyMap
					.entrySet()) {
				// The top-level variable is keyed by the hierarchy name and carries the dimension
				// as its field; FilterProcessor reads the dimension name from that field.
				Variable dimV = new MDXVariable(entry.getKey(), dim);
				setVariable(dimV);
				if (dim.getName().equals("Measures")) {
					for (AdhocField measure : metadata.getMeasures()) {
						Variable measureV = new MDXVariable(measure);
						dimV.setProperty(measureV);
					}
				} else {
					for (AdhocLevel level : entry.getValue()) {
						Variable levelV = new MDXVariable(level
								.getOriginalName(), level);
						dimV.setProperty(levelV);
					}
				}
			}
		}
	}

	public class MDXVariable extends Variable {
		private AdhocField field;
		private Field.Kind kind;

		public MDXVariable(String name, Field.Kind kind) {
			super(name);
			this.kind = kind;
			setQuoteType(QuoteType.BRACKETS);

		}

		public MDXVariable(String name, AdhocField field) {
			this(name, field.getKind());
			this.field = field;

		}

		public MDXVariable(AdhocField field) {
			this(field.getName(), field.getKind());
			this.field = field;

		}

		public ObjectType getObjectType() {
			return getEvaluator().getObjectType(getJavaType());
		}

		/**
		 * Variables without a field, such as members created on demand by getProperty, report
		 * String as their Java type.
		 */
		public String getJavaType() {
			String type = String.class.getName();
			if (field != null) {
				type = field.getType();
			}
			return type;
		}

		public Field.Kind getKind() {
			return kind;
		}

		public AdhocField getField() {
			return field;
		}

		public MDXVariable getProperty(String name) {
			return getProperty(name, Field.Kind.MEMBER);
		}

		/**
		 * Never returns null: a missing child is created with kind2 and attached, so lookups also
		 * grow the tree. If the plain name misses and ends with this variable's bracketed name,
		 * that suffix is stripped and the lookup retried. For example, on a variable named Time,
		 * 'Q1[Time]' loses six characters and 'Q1' is tried.
		 */
		public MDXVariable getProperty(String name, Field.Kind kind2) {
			// the NULL member is stored without brackets
			if (name.equals("[NULL]")) {
				name = "NULL";
			}
			MDXVariable prop = (MDXVariable) super.getProperty(name);
			if (prop == null && name.endsWith("[" + getName() + "]")) {
				String propName = name.substring(0, name.length()
						- getName().length() - 2);
				prop = (MDXVariable) super.getProperty(propName);
			}
			if (prop == null) {
				prop = new MDXVariable(name, kind2);
				setProperty(prop);
			}
			return prop;
		}
	}

	public Expression getExpression(Member member) {
		List<Member> ancestors = new ArrayList<Member>(member
				.getAncestorMembers());
		// getAncestorMembers lists the parent first, so reversing gives a walk from the top
		// ancestor down to the parent.
		Collections.reverse(ancestors);
		String hierarchyName = null;
		if (member.getHierarchy() != null) {
			// Brackets are stripped before the name is used as a variable key, so '[Time]' becomes
			// 'Time'. When the member has no hierarchy, the dimension name is used instead.
			hierarchyName = member.getHierarchy().getUniqueName().replaceAll(
					"[\\[\\]]", "");
		}
		if (hierarchyName == null) {
			hierarchyName = member.getDimension().getName();
		}
		MDXVariable memberVar = (MDXVariable) getVariable(hierarchyName);
		for (Member ancestor : ancestors) {
			memberVar = memberVar.getProperty(ancestor.getName(),
					Field.Kind.MEMBER);
		}
		memberVar = memberVar.getProperty(member.getName(), Field.Kind.MEMBER);
		return memberVar;
	}

	public Member getMember(MDXVariable memberExpression) throws OlapException {
		// Walks up through the parents, prepending each name, so a chain Time, 2004, Q1 gives
		// identifier parts in that order. 'NULL' is turned back into the bracketed form that
		// getProperty stored without brackets.
		LinkedList<String> nameParts = new LinkedList<String>();
		MDXVariable v = memberExpression;
		while (v != null) {
			String name = v.getName();
			if (name.equals("NULL")) {
				name = "[NULL]";
			}
			nameParts.addFirst(name);
			v = (MDXVariable) v.getParent();
		}
		return cube.lookupMember(IdentifierNode.ofNames(
				nameParts.toArray(new String[] {})).getSegmentList());
	}

	public Variable getVariable(String name) {
		Variable var = super.getVariable(name);
		return var;
	}
}
