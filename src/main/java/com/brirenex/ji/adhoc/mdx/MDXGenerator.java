/*
 * Builds a TurboQuery for one OLAP cube from an ad hoc multi-axis query. getQuery first walks the
 * filter expression with FilterProcessor, which turns equality and 'in' conditions on levels into
 * include or exclude calls for groups used in the query, and into slicer filters otherwise. Each
 * row and column group is then placed on its axis, and each axis's toggled tree paths are resolved
 * into member tuples and handed to the query. The cube and the expression evaluator are fetched
 * once in the constructor and shared by the inner walkers and the member lookups.
 */
package com.brirenex.ji.adhoc.mdx;

import com.brirenex.commons.dataset.expr.ComparisonOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.ExpressionWalker;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.LogicalOperator;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.Olap4jTreeNode;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.AdhocMultiAxisQuery;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.Axis;
import org.olap4j.OlapException;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Schema;
import org.olap4j.query.QueryAxis;

public class MDXGenerator {
	private Logger log = LogManager.getLogger(MDXGenerator.class);

	private Cube cube;
	private MDXExpressionEvaluator eval;

	public MDXGenerator(AdhocOLAPMetadata metadata) throws Exception {
		Schema schema = metadata.getConnection().getOlapSchema();
		cube = schema.getCubes().get(metadata.getCubeName());
		eval = metadata.getExpressionEvaluator();
	}

	/**
	 * The input must be both an AdhocMultiAxisQuery and an AbstractQuery, or the casts fail. The
	 * filter is walked before any group is placed on an axis.
	 */
	public TurboQuery getQuery(MultiAxisQuery queryInput, Expression filter) throws Exception {
		TurboQuery query = new TurboQuery(this.cube);

		// The same flag sets non-empty on both the row and the column axis.
		boolean hideEmptyRows = queryInput.getHideEmptyRows();

		FilterProcessor fp = new FilterProcessor((AdhocMultiAxisQuery)queryInput, query);
		if (filter != null) {
			fp.walk(filter);
		}

		QueryAxis rowAxis = query.getAxis(Axis.ROWS);
		rowAxis.setNonEmpty(hideEmptyRows);
		for (AdhocGroup group : ((AdhocMultiAxisQuery)queryInput).getRowDimensions()) {
			log.debug("Adding " + group.getName() + " to row axis");
			// A group named exactly "Measures" is not cast to AdhocQueryDimension; the query's
			// measure list is placed on the axis instead.
			if (group.getName().equals("Measures")) {
				query.setUpMeasuresDimension2(Axis.ROWS, ((AbstractQuery)queryInput).getMeasures());
			} else {
			query.setUpDimension(Axis.ROWS, (AdhocQueryDimension)group);
			}
		}
		// Runs after every row group is added; setUpToggledTuples maps each tuple position to the
		// dimension at that index on the ad hoc axis.
		setUpToggledTuples(query,(AdhocQueryAxis)((AdhocMultiAxisQuery)queryInput).getRowAxis());

		QueryAxis columnAxis = query.getAxis(Axis.COLUMNS);
		columnAxis.setNonEmpty(hideEmptyRows);
		for (AdhocGroup group : ((AdhocMultiAxisQuery)queryInput).getColumnDimensions()) {
			if (group.getName().equals("Measures")) {
				query.setUpMeasuresDimension2(Axis.COLUMNS, ((AbstractQuery)queryInput).getMeasures());
			} else {
				query.setUpDimension(Axis.COLUMNS, (AdhocQueryDimension)group);
			}
		}
		setUpToggledTuples(query,(AdhocQueryAxis)((AdhocMultiAxisQuery)queryInput).getColumnAxis());

		return query;
	}

	public TurboQuery getQuery(MultiAxisQuery queryInput) throws Exception {
		// With no optimized filter, null is passed and getQuery skips the filter walk.
		Expression exp = ((AbstractQuery)queryInput).getOptimizedFilter() != null ? ((AbstractQuery)queryInput).getOptimizedFilter().getAllFiltersExpression() : null;
		return getQuery(queryInput, exp);
	}

	/**
	 * Walks a filter expression and applies its member conditions to the query,
	 * either as include/exclude filters on used groups or as slicer filters.
	 */
	public class FilterProcessor extends ExpressionWalker {

		/**
		 * Both fields are set once by the constructor; the walker reads the parameters and groups
		 * from the input and writes filters into the query.
		 */
		private AdhocMultiAxisQuery queryInput = null;
		private TurboQuery query = null;

		public FilterProcessor(AdhocMultiAxisQuery queryInput, TurboQuery query) {
			super();
			this.queryInput = queryInput;
			this.query = query;
		}

		@Override
		protected void function(Operator expr) {
			super.function(expr);
		}

		/**
		 * The left side must be a level variable, and its parent's field name is taken as the
		 * group name. The right side must be a list, or a variable naming a query parameter whose
		 * value is an ExpressionList.
		 */
		protected void in(In expr) {
			MDXVariable level = (MDXVariable)expr.getLHS();
			if (!level.getKind().equals(Field.Kind.LEVEL)) {
				throw new RuntimeException("'" + level + "' found on left of 'in' expression; only levels supported");
			}
			MDXVariable hierarchyVar = (MDXVariable)level.getParent();

			Expression rhs = expr.getRHS();

			ExpressionList memberExprList;
			if (!rhs.getExpressionType().equals(Expression.ExpressionType.LIST)) {
				// is expression list acting as a parameter?
				boolean ok = false;
				if (rhs.getExpressionType().equals(Expression.ExpressionType.VARIABLE)) {
					Variable param = (Variable)rhs;
					Object val = queryInput.getParameters().get(param.getName());
					if (val != null && val instanceof ExpressionList) {
						rhs = (Expression)val;
						ok = true;
					}
				}
				if (!ok) {
					throw new RuntimeException("'" + rhs + "' found on right of 'in' expression; only lists supported");
				}
			}

			memberExprList = (ExpressionList)rhs;

			List<Member> members = new ArrayList<Member>();
			// Members that cannot be found are skipped with a warning, so a list of unknown names
			// gives an empty member list rather than an error.
			for (Expression memberExpr : memberExprList.getMembers()) {
				Member m;
				try {
					m = eval.getMember((MDXVariable)memberExpr);
					if (m == null) {
						log.warn("member '" + memberExpr + "' not found");
						continue;
					}
					members.add(m);
				} catch (OlapException ex) {
					throw new RuntimeException("exception looking up member '" + memberExpr + "'", ex);
				}
			}

			String dimensionName = hierarchyVar.getField().getName();
			if (queryInput.isGroupUsed(dimensionName)) {
				// on and only when the group is part of the query
				if (expr.isNot()) {
					query.exclude(dimensionName, members);
				} else {
					query.includeAsFilter(dimensionName, members);
				}
			} else {
				// actual "slicers"
				query.addSlicerFilter(members, expr.isNot());
			}
		}

		@Override
		protected void logical(LogicalOperator expr) {
			super.logical(expr);
		}

		/**
		 * Operators other than equals and notEqual are logged and ignored, so that condition adds
		 * nothing to the query. Unlike 'in', a member that is not found raises an error here.
		 */
		protected void comparison(ComparisonOperator expr) {
			if (!expr.getName().equals("equals") && !expr.getName().equals("notEqual")) {
				log.warn("saw expression '" + expr + "' but only '==' and '!=' supported");
				return;
			}

			boolean not = expr.getName().equals("notEqual");

			MDXVariable level = (MDXVariable)expr.getLHS();
			if (!level.getKind().equals(Field.Kind.LEVEL)) {
				throw new RuntimeException("'" + level + "' found on left of equals expression; only levels supported");
			}
			MDXVariable hierarchyVar = (MDXVariable)level.getParent();

			if (!expr.getRHS().getExpressionType().equals(Expression.ExpressionType.VARIABLE)) {
				throw new RuntimeException("'" + expr.getRHS() + "' found on right of equals expression; only member supported");
			}

			MDXVariable memberExpr = (MDXVariable)expr.getRHS();

			Member m = null;
			try {
				m = eval.getMember(memberExpr);
				if (m == null) {
					throw new RuntimeException("member '" + memberExpr + "' not found");
				}
			} catch (OlapException ex) {
				throw new RuntimeException("exception looking up member '" + memberExpr + "'", ex);
			}

			List<Member> members = new ArrayList<Member>();
			members.add(m);

			String dimensionName = hierarchyVar.getField().getName();
			if (queryInput.isGroupUsed(dimensionName)) {
				if (not) {
					query.exclude(dimensionName, members);
				} else {
					query.include(dimensionName, members);
				}
			} else {
				// assume a slicer filter
				query.addSlicerFilter(members, not);
			}
		}

		@Override
		protected void list(ExpressionList expr) {
			super.list(expr);
		}

		@Override
		protected void range(Range expr) {
			super.range(expr);
		}

		@Override
		protected void variable(Variable expr) {
			super.variable(expr);
		}

		@Override
		protected void substitution(SubstitutionVariable var) {
			super.substitution(var);
		}

		@Override
		protected void literal(Literal expr) {
			super.literal(expr);
		}

	}

	/**
	 * Replaces string literals that start with '[' by the expression parsed from them.
	 */
	public static class MemberFixer extends ExpressionTransformerImpl {
		/**
		 * A string literal whose trimmed text starts with '[' is parsed by the evaluator. A null
		 * parse result leaves the literal unchanged, and a parse failure raises a RuntimeException
		 * that carries no cause.
		 */
		public MemberFixer(ExpressionEvaluator eval) {
			super(eval);
		}

		@Override
		protected Expression get(Literal expr) {
			Expression result = expr; // default -- do nothing
			Object value = expr.getValue();
			if (value instanceof String) {
				String stringValue = (String)value;
				stringValue = stringValue.trim();
				if (stringValue.startsWith("[")) {
					// will have to parse expression
					Expression exprValue;
					try {
						exprValue = getExpressionEvaluator().parseExpression(stringValue);
						if (exprValue != null) {
							result = exprValue;
						}
					} catch (Exception ex) {
						throw new RuntimeException("can't parse expression '" + stringValue + "'");
					}
				}
			}
			return result;
		}

	}

	/**
	 * Records the first variable whose top-most ancestor names a cube dimension other than
	 * "Measures"; later variables are ignored. The result is kept in the instance, so a reused
	 * finder keeps returning its first match.
	 */
	public class DimensionFinder extends ExpressionWalker {
		String dimensionName = null;

		@Override
		protected void variable(Variable expr) {
			if (dimensionName != null) {
				// already found
				return;
			}
			// walk up to the top-most variable
			Variable parent = expr;
			while (parent.getParent() != null) {
				parent = parent.getParent();
			}
			if (!parent.getName().equals("Measures") && cube.getDimensions().get(parent.getName()) != null) {
				dimensionName = parent.getName();
			}
		}

		public String find(Expression expr) {
			this.walk(expr);
			return dimensionName;
		}

	}


	/**
	 * @param query query to set up
	 * @param adhocAxis AdhocAxis
	 * @throws OlapException
	 */
	public void setUpToggledTuples(TurboQuery query, AdhocQueryAxis adhocAxis) throws OlapException {
		// For each tuple, the last member's position picks the axis dimension and its level depth
		// picks the matching level. The first deeper visible level is then passed on, with a flag
		// set when that level is not expanded. Example: a member at depth 1 with levels 0 to 3,
		// where level 2 is hidden, uses level 3. If no deeper level is visible, the tuple is
		// logged and skipped.
		Set<List<Member>> toggledTuples = getExpandedTuples(adhocAxis);


		for (List<Member> tuple:toggledTuples) {
			log.debug("setting up tuple " +tuple);
			//Setup parent tuple
			int lastMemberIndex = tuple.size() - 1;
			Member toggledMember = tuple.get(lastMemberIndex);

			AdhocQueryDimension qd = adhocAxis.getDimensions().get(lastMemberIndex);
			// Assumes the level list for the selected hierarchy is indexed by member depth.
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

	/**
	 * Get the expanded tuples in the given axis.
	 *
	 * @param axis QueryAxis
	 * @return Set<List<Member>> the tuples for the toggled nodes of the axis.
	 * @throws OlapException
	 */
	public Set<List<Member>> getExpandedTuples(AdhocQueryAxis axis) throws OlapException {

		// The names stay index-aligned with the axis dimensions, so entry i prefixes the member
		// for tuple position i.
		List<String> dimNames = new ArrayList<String>();
		for (AdhocQueryDimension qd:axis.getDimensions()) {
			dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
		}

		// The LinkedHashSet drops paths that resolve to an equal tuple and keeps the toggle order.
		Set<List<Member>> tuples = new LinkedHashSet<List<Member>>();
		for (String path : axis.getToggledNodes()) {
			List<Member> tuple = getTupleFromPath(dimNames, path);
			if (tuple != null)
				tuples.add(tuple);
		}

		return tuples;
	}


	/**
	 * @param path
	 * @throws OlapException
	 */
	public List<Member> getTupleFromPath(List<String> dimNames, String path) throws OlapException {
		// Matches path segments greedily to the longest member name that exists in each dimension,
		// in axis order. Example with dimensions A and B and segments x, y, z: A.x is found, A.x.y
		// is not, so A.x is added and y is re-queued. Then B.y and B.y.z are both found, and B.y.z
		// is added after the loop, giving [A.x, B.y.z].
		if (dimNames.isEmpty()) {
			return null;
		}

		List<Member> tuple = new ArrayList<Member>();
		List<String> pathSegments = Olap4jTreeNode.getPathSegments(path);
		log.debug("path '" + path + "' turned into segments " + pathSegments);
		List<String> currMemberParts = new ArrayList<String>();
		Member currMember = null;

		LinkedList<String> stringQ = new LinkedList<String>(pathSegments);
		StringQLoop:
			while (stringQ.size() > 0) {
				String seg = stringQ.removeFirst();
				if (currMemberParts.isEmpty()) {
					// prepend dimension name
					currMemberParts.add(dimNames.get(tuple.size()));
				}
				currMemberParts.add(seg);
				log.debug("trying " + currMemberParts);
				Member member = cube.lookupMember(IdentifierNode.ofNames(currMemberParts.toArray(new String[]{})).getSegmentList());
				if (member != null) {
					log.debug("found " + currMemberParts);
					currMember = member;
				} else {
					// If nothing has matched yet, the segment just stays in the name and the next
					// segment is appended to it.
					if (currMember != null) {
						log.debug("didn't find " + currMemberParts + " but adding " + currMember.getUniqueName());
						tuple.add(currMember); // add last found
						currMember = null;
						currMemberParts.clear();
						// Re-queueing lets the unmatched segment start the next dimension's member
						// name.
						stringQ.addFirst(seg); // re-process the last part found
					}

				}
				// Any segments left after every dimension has a member are dropped.
				if (tuple.size() == dimNames.size()) {
					// found one for every dimension, we'll call it a tuple
					break StringQLoop;
				}
			}
		// Adds the last greedy match still pending when the queue ran out.
		if (currMember != null) {
			log.debug("adding member " + currMember.getUniqueName());
			tuple.add(currMember);
		}

		if (tuple.size() > 0) {
			log.debug("adding tuple " + toString(tuple));
			return tuple;
		} else {
			return null;
		}
	}

	/**
	 * @param tuple
	 * @return string with list of members in the tuple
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
	 * @param dimName dimension containing member
	 * @param memberName
	 * @throws OlapException
	 */
	public Member lookupMember(String dimName, String memberName) throws OlapException {
		log.debug("looking up member " + memberName + " on " + dimName);
		// The name is parsed as an MDX identifier and the dimension name is prepended as a plain
		// segment, so "[X].[Y]" becomes dimName, X, Y.
		List<IdentifierSegment> nameParts = IdentifierNode.parseIdentifier(memberName).getSegmentList();
		List<String> partStrings = new ArrayList<String>();
		partStrings.add(dimName);
		for (IdentifierSegment namePart : nameParts) {
			partStrings.add(namePart.getName());
		}
		return cube.lookupMember(IdentifierNode.ofNames(partStrings.toArray(new String[]{})).getSegmentList());
	}

	/**
	 * @param testChild
	 * @param member
	 * @return whether testChild is at or below equality with member in parent chain
	 */
	public static boolean isChildOrEqualTo(Member testChild, Member member) {
		// walk up parent axis
		while (testChild.getLevel().getDepth() > member.getLevel().getDepth()) {
			// Walks up only while the child is deeper. A shallower testChild is compared as is, so
			// it matches only if it equals the member.
			testChild = testChild.getParentMember();
		}
		// Example: a depth-3 member and its depth-1 ancestor compare equal after two parent steps.
		return testChild.equals(member);
	}


}
