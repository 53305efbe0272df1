/*
 * Turns the ad hoc unified state into a TurboQuery against the cube named in the metadata.
 * getQuery first walks the filter, or else each enabled sub-filter, with FilterProcessor.
 * FilterProcessor resolves member references through the shared expression evaluator and records
 * them as include, exclude or slicer filters. getQuery then places the row and column groups on
 * their axes and applies expand or collapse for toggled tree nodes. Toggled nodes arrive as path
 * strings, which getTupleFromPath splits into one member per axis dimension by trial lookups
 * against the cube.
 */
package com.brirenex.ji.adhoc.mdx;

import com.brirenex.commons.dataset.expr.ArithmeticOperator;
import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionTransformer;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.Olap4jTreeNode;
import com.brirenex.commons.formula.Field;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator.MDXVariable;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.olap4j.Axis;
import org.olap4j.OlapException;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Schema;
import org.olap4j.query.QueryAxis;

public class MDXGenerator {

	private Logger log = Logger.getLogger(MDXGenerator.class);

	private Cube cube;

	private MDXExpressionEvaluator eval;

	public MDXGenerator(AdhocOLAPMetadata metadata) throws Exception {

		Schema schema = metadata.getConnection().getOlapSchema();
		cube = schema.getCubes().get(metadata.getCubeName());

		eval = metadata.getExpressionEvaluator();
	}

	/**
	 * An explicit filter replaces the sub-filter list entirely, and only enabled sub-filters are
	 * parsed. With neither, no filters are added.
	 */
	public TurboQuery getQuery(AdhocUnifiedState state, Expression filter) throws Exception {

		TurboQuery query = new TurboQuery(cube);

		CrosstabStateDelegate xtab = state.getCrosstabState();

		boolean hideEmptyRows = state.getHideEmptyRows();

		FilterProcessor fp = new FilterProcessor(xtab, query);
		if (filter != null) {
			fp.walk(filter);
		} else if (state.getSubFilterList() != null) {
			for (SubFilter subFilter : state.getSubFilterList()) {
				if (subFilter.isEnabled()){
					Expression filterExpr = eval.parseExpression(subFilter.getExpressionString());
					fp.walk(filterExpr);
				}
			}
		}

		QueryAxis rowAxis = query.getAxis(Axis.ROWS);
		// The hide-empty-rows setting drives the non-empty flag on both axes, the column axis
		// included.
		rowAxis.setNonEmpty(hideEmptyRows);
		for (AdhocGroup group : xtab.getRowGroups()) {
			log.debug("Adding " + group.getName() + " to row axis");
			// The group named Measures is placed from the state's measure list instead of being
			// cast to a query dimension.
			if (group.getName().equals("Measures")) {
				query.setUpMeasuresDimension(Axis.ROWS, state.getMeasures());
			} else {
				query.setUpDimension(Axis.ROWS, (AdhocQueryDimension) group);
			}
		}
		setUpToggledTuples(query, xtab.getRowAxis());

		QueryAxis columnAxis = query.getAxis(Axis.COLUMNS);
		columnAxis.setNonEmpty(hideEmptyRows);
		for (AdhocGroup group : xtab.getColumnGroups()) {
			if (group.getName().equals("Measures")) {
				query.setUpMeasuresDimension(Axis.COLUMNS, state.getMeasures());
			} else {
				query.setUpDimension(Axis.COLUMNS, (AdhocQueryDimension) group);
			}
		}
		setUpToggledTuples(query, xtab.getColumnAxis());

		return query;
	}
	
	public TurboQuery getQuery(AdhocUnifiedState state) throws Exception {
		return getQuery(state, null);
	}

	/**
	 * Translates only 'in' tests and equality tests on a level into query filters; every other
	 * node kind falls through to the base walker unchanged.
	 */
	public class FilterProcessor extends ExpressionWalker {
		private CrosstabStateDelegate xtab;

		private TurboQuery query;

		public FilterProcessor(CrosstabStateDelegate xtab, TurboQuery query) {
			this.xtab = xtab;
			this.query = query;
		}

		protected void arithmetic(ArithmeticOperator expr) {
			super.arithmetic(expr);
		}

		protected void function(Operator expr) {
			super.function(expr);
		}

		protected void in(In expr) {
			// The left side must be a level variable, whose parent is the hierarchy variable
			// carrying the dimension as its field. The right side must be a list of member
			// variables.
			MDXVariable level = (MDXVariable) expr.getLHS();
			if (!level.getKind().equals(Field.Kind.LEVEL)) {
				throw new RuntimeException("'" + level + "' found on left of 'in' expression; only levels supported");
			}
			MDXVariable hierarchyVar = (MDXVariable) level.getParent();
			if (!expr.getRHS().getExpressionType().equals(Expression.ExpressionType.LIST)) {

				throw new RuntimeException("'" + expr.getRHS() + "' found on right of 'in' expression; only lists supported");

			}
			ExpressionList memberExprList = (ExpressionList) expr.getRHS();
			List<Member> members = new ArrayList<Member>();

			for (Expression memberExpr : memberExprList.getMembers()) {
				try {
					Member m = eval.getMember((MDXVariable) memberExpr);
					// Members the cube can't find are logged and skipped, so the filter can end up
					// with fewer members, or none.
					if (m == null) {
						log.warn("member '" + memberExpr + "' not found");
					} else {
						members.add(m);
					}
				} catch (OlapException ex) {
					throw new RuntimeException("exception looking up member '" + memberExpr + "'", ex);
				}
			}
			String dimensionName = hierarchyVar.getField().getName();
			// If the dimension is used as a crosstab group, the members are included in or
			// excluded from that group. Otherwise they become a slicer filter, with the 'not' flag
			// passed along.
			if (xtab.isGroupUsed(dimensionName)) {
				if (expr.isNot()) {
					query.exclude(dimensionName, members);
				} else {
					query.include(dimensionName, members);
				}
			} else {
				query.addSlicerFilter(members, expr.isNot());
			}

		}

		protected void logical(LogicalOperator expr) {
			super.logical(expr);
		}

		protected void comparison(ComparisonOperator expr) {
			// Comparisons other than == and != are logged and ignored, and their operands are not
			// walked.
			if (!expr.getName().equals("equals") && !expr.getName().equals("notEqual")) {
				log.warn("saw expression '" + expr + "' but only '==' and '!=' supported");
				return;
			}
			boolean not = false;
			if (expr.getName().equals("notEqual")) {
				not = true;
			}
			MDXVariable level = (MDXVariable) expr.getLHS();
			if (!level.getKind().equals(Field.Kind.LEVEL)) {

				throw new RuntimeException("'" + level + "' found on left of equals expression; only levels supported");
			}
			MDXVariable hierarchyVar = (MDXVariable) level.getParent();
			if (!expr.getRHS().getExpressionType().equals(Expression.ExpressionType.VARIABLE)) {
				throw new RuntimeException("'" + expr.getRHS() + "' found on right of equals expression; only member supported");
			}
			MDXVariable memberExpr = (MDXVariable) expr.getRHS();

			Member m = null;
			try {
				m = eval.getMember((MDXVariable) memberExpr);
				// Unlike 'in', a single unknown member here fails the whole filter. The
				// RuntimeException thrown inside the try is not an OlapException, so it passes
				// through unwrapped.
				if (m == null) {
					throw new RuntimeException("member '" + memberExpr + "' not found");
				}
			} catch (OlapException ex) {
				throw new RuntimeException("exception looking up member '" + memberExpr + "'", ex);
			}
			List<Member> members = new ArrayList<Member>();
			members.add(m);
			String dimensionName = hierarchyVar.getField().getName();
			if (xtab.isGroupUsed(dimensionName)) {
				if (not) {
					query.exclude(dimensionName, members);
				} else {
					query.include(dimensionName, members);
				}
			} else {
				query.addSlicerFilter(members, not);
			}

		}

		protected void list(ExpressionList expr) {
			super.list(expr);
		}

		protected void range(Range expr) {
			super.range(expr);
		}

		protected void variable(Variable expr) {
			super.variable(expr);

		}

		protected void substitution(SubstitutionVariable var) {
			super.substitution(var);

		}

		protected void literal(Literal expr) {
			super.literal(expr);
		}
	}

	/**
	 * Replaces each string literal that starts with '[' after trimming with the expression parsed
	 * from it. Other literals, and parses that return null, keep the literal, and a parse failure
	 * becomes a RuntimeException.
	 */
	public static class MemberFixer extends ExpressionTransformer {
		public MemberFixer(ExpressionEvaluator eval) {
			super(eval);
		}

		protected Expression get(Literal expr) {
			Expression result = expr;
			Object value = expr.getValue();
			if (value instanceof String) {
				String stringValue = (String) value;
				stringValue = stringValue.trim();
				if (stringValue.startsWith("[")) {
					try {
						Expression exprValue = getExpressionEvaluator().parseExpression(stringValue);
						if (exprValue != null) {
							result = exprValue;
						}
					} catch (Exception e) {
						throw new RuntimeException("can't parse expression '" + stringValue + "'");
					}
				}
			}
			return result;
		}
	}

	/**
	 * Records the root variable name of the first variable whose root is a cube dimension other
	 * than Measures, and returns null when none qualifies. Later variables are ignored and the
	 * result stays set, so a reused finder returns its first answer.
	 */
	public class DimensionFinder extends ExpressionWalker {

		String dimensionName = null;

		protected void variable(Variable expr) {
			if (dimensionName != null) {
				return;
			}
			Variable parent = expr;
			while (parent.getParent() != null) {
				parent = parent.getParent();
			}
			if (!parent.getName().equals("Measures") && cube.getDimensions().get(parent.getName()) != null) {
				dimensionName = parent.getName();
			}
		}

		public String find(Expression expr) {
			walk(expr);
			return dimensionName;
		}
	}

	/**
	 * For each toggled tuple, the last member is the toggled one, and its position selects the
	 * axis dimension. Its level is picked by the member's depth, and the search for a visible
	 * level starts one deeper. For example, tuple [USA, 2004] toggles 2004 in the second
	 * dimension; at depth 1 the scan checks level 2, then 3, and so on. The last argument is the
	 * inverse of that level's expanded flag. With no visible level below, the tuple is only
	 * logged.
	 */
	public void setUpToggledTuples(TurboQuery query, AdhocQueryAxis adhocAxis) throws OlapException {
		Set<List<Member>> toggledTuples = getExpandedTuples(adhocAxis);
		for (List<Member> tuple : toggledTuples) {
			log.debug("setting up tuple " + tuple);
			int lastMemberIndex = tuple.size() - 1;
			Member toggledMember = tuple.get(lastMemberIndex);
			AdhocQueryDimension qd = adhocAxis.getDimensions().get(lastMemberIndex);
			AdhocQueryLevel level = qd.getLevelsForSelectedHierarchy().get(toggledMember.getLevel().getDepth());
			AdhocQueryLevel nextVisibleLevel = null;
			for (int i = level.getDepth() + 1; i < qd.getLevelsForSelectedHierarchy().size(); i++) {
				AdhocQueryLevel l = qd.getLevelsForSelectedHierarchy().get(i);
				if (l.isVisible()) {
					nextVisibleLevel = l;
					break;
				}
			}
			if (nextVisibleLevel == null) {
				log.warn("didn't find visible level for tuple " + tuple);
			} else {
				query.setUpToggledTuple(query.getAxis(adhocAxis.getOrdinal()), tuple, nextVisibleLevel, !level.isExpanded());
			}
		}
	}

	public Set<List<Member>> getExpandedTuples(AdhocQueryAxis axis) throws OlapException {
		// The names come from each dimension's selected hierarchy in axis order, so their
		// positions line up with the positions in each tuple.
		List<String> dimNames = new ArrayList<String>();
		for (AdhocQueryDimension qd : axis.getDimensions()) {
			dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
		}
		// A LinkedHashSet keeps the toggle order and drops paths that resolve to the same tuple.
		// Paths that resolve to nothing are skipped.
		Set<List<Member>> tuples = new LinkedHashSet<List<Member>>();
		for (String path : axis.getToggledNodes()) {
			List<Member> tuple = getTupleFromPath(dimNames, path);
			if (tuple != null) {
				tuples.add(tuple);
			}
		}
		return tuples;
	}

	/**
	 * Greedy longest match: segments are appended to the current dimension's name until a lookup
	 * fails. The last member found is then committed, and the failing segment is pushed back to
	 * start the next member. A segment that fails with no member pending is dropped. For example,
	 * with dimensions [Store, Time] and segments [USA, CA, 2004]: [Store, USA] and [Store, USA,
	 * CA] are found, but [Store, USA, CA, 2004] is not. So CA is added, and 2004 starts [Time,
	 * 2004], which is added after the loop.
	 */
	public List<Member> getTupleFromPath(List<String> dimNames, String path) throws OlapException {
		if (dimNames.isEmpty()) {
			return null;
		}
		List<Member> tuple = new ArrayList<Member>();
		List<String> pathSegments = Olap4jTreeNode.getPathSegments(path);
		log.debug("path '" + path + "' turned into segments " + pathSegments);
		List<String> currMemberParts = new ArrayList<String>();
		Member currMember = null;
		LinkedList<String> stringQ = new LinkedList<String>(pathSegments);
		while (stringQ.size() > 0) {
			String seg = stringQ.removeFirst();

			if (currMemberParts.isEmpty()) {
				// Each new member name starts with the dimension at the tuple's current position.
				// The break below keeps this index inside dimNames.
				currMemberParts.add(dimNames.get(tuple.size()));
			}

			currMemberParts.add(seg);
			log.debug("trying " + currMemberParts);
			Member member = cube.lookupMember(IdentifierNode.ofNames(currMemberParts.toArray(new String[] {})).getSegmentList());
			if (member != null) {
				log.debug("found " + currMemberParts);
				currMember = member;
			} else {
				if (currMember != null) {
					log.debug("didn't find " + currMemberParts + " but adding " + currMember.getUniqueName());
					tuple.add(currMember);
					currMember = null;
					currMemberParts.clear();
					stringQ.addFirst(seg);
				} else {
					currMemberParts.remove(currMemberParts.size() - 1);
				}
			}
			// if the number of things added to the tuple is the same as the
			// number of dimensions, then we found the member for this tuple
			if (tuple.size() == dimNames.size()) {
				break;
			}
		}
		// A member still pending when the segments run out fills the next tuple position.
		if (currMember != null) {
			log.debug("adding member " + currMember.getUniqueName());
			tuple.add(currMember);
		}
		// A path in which no segment matched a member yields null rather than an empty tuple.
		if (tuple.size() > 0) {
			log.debug("adding tuple " + toString(tuple));
			return tuple;
		} else {
			return null;
		}
	}

	/**
	 * Joins unique names with commas; it is used only for debug logging.
	 */
	private String toString(List<Member> tuple) {
		StringBuffer buf = new StringBuffer();
		for (Member m : tuple) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(m.getUniqueName());
		}
		return buf.toString();
	}

	/**
	 * Parses memberName as an MDX identifier and puts dimName in front, so 'Time' and
	 * '[2004].[Q1]' look up [Time].[2004].[Q1].
	 */
	public Member lookupMember(String dimName, String memberName) throws OlapException {
		log.debug("looking up member " + memberName + " on " + dimName);
		List<IdentifierSegment> nameParts = IdentifierNode.parseIdentifier(memberName).getSegmentList();
		List<String> partStrings = new ArrayList<String>();
		partStrings.add(dimName);
		for (IdentifierSegment namePart : nameParts) {
			partStrings.add(namePart.getName());
		}
		return cube.lookupMember(IdentifierNode.ofNames(partStrings.toArray(new String[partStrings.size()])).getSegmentList());
	}

	/**
	 * Climbs from testChild to the depth of member, then compares. A testChild no deeper than
	 * member is compared as it is, so it matches only when the two are equal.
	 */
	public static boolean isChildOrEqualTo(Member testChild, Member member) {
		while (testChild.getLevel().getDepth() > member.getLevel().getDepth()) {
			testChild = testChild.getParentMember();
		}
		return testChild.equals(member);
	}

}
