/*
 * Adapts ad hoc crosstab state to an OLAP cube through MDX and turns each MDX result into a
 * tree-shaped dimension data set. A report request first normalizes the shared state (filters,
 * visible and expanded levels, toggled node paths), then asks MDXGenerator for a TurboQuery, runs
 * it, and loads the CellSet into an Olap4jDimensionDataSet. Filters are SubFilter expressions
 * grouped by dimension and ordered by level depth; each one cascades from the shallower filter
 * before it. Filter editing (update, merge, defaults) and member-value lookup share an optional
 * Ehcache of member trees. Expand and collapse requests edit each axis's set of toggled node
 * paths, resolving each path back to an olap4j member tuple.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jDimension;
import com.brirenex.commons.dimengine.Olap4jDimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jDimensionQueryLevel;
import com.brirenex.commons.dimengine.Olap4jTreeNode;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabSortingState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.mdx.MDXGenerator;
import com.brirenex.ji.adhoc.mdx.TurboQuery;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.olap4j.Axis;
import org.olap4j.CellSet;
import org.olap4j.layout.RectangularCellSetFormatter;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

/**
 * Connects MDX query tool to Adhoc. Translates adhoc output to crosstab jsTree.
 *
 */
public class MDXDataStrategy extends BaseDataStrategy
{
	private static Logger log = Logger.getLogger( MDXDataStrategy.class );
	/**
	 * Member-value queries log through their own category, so their MDX can be traced apart from
	 * the main report query.
	 */
	private static Logger valueQueryLog = Logger.getLogger( "MDXDataStrategy.valueQuery" );

	private SemanticLayerFactory semanticLayerFactory;
	private MDXExpressionEvaluator expressionEvaluator;

	private AdhocConfiguration adhocConfiguration;

	/**
	 * Holds member trees keyed by data source, cube, dimension, level and filter text. It is read
	 * only when enableCaching is true, so it must be set whenever caching is on.
	 */
	private Ehcache olapFiltersCache;

	private boolean enableCaching;
	
	public SourceType getSourceType() {
		return SourceType.OLAP;
	}
	
	public void setOlapFiltersCache( Ehcache olapFiltersCache ) {
		this.olapFiltersCache = olapFiltersCache;
	}
	
	public void setEnableCaching( boolean enableCaching ) {
		this.enableCaching = enableCaching;
	}
	
	public void setAdhocConfiguration( AdhocConfiguration adhocConfiguration ) {
		this.adhocConfiguration = adhocConfiguration;
	}

	/**
	 * When the semantic layer factory returns null for the "null" type, a fresh NullDataSet
	 * supplies the working data set instead.
	 */
	public WorkingDataSet getWorkingDataSet() throws Exception
	{
		NullDataSet nullDS = (NullDataSet) semanticLayerFactory.createDataSet("null");
		if (nullDS == null) nullDS = new NullDataSet();
		return nullDS.getWorkingDataSet();
	}

	public AdhocOLAPMetadata getOLAPMetadata()
	{
		return ((AdhocOLAPMetadata) getAdhocData());
	}
	
	/**
	 * A new MDXGenerator is built on every call, so the query always reflects the current state
	 * and metadata rather than a stored copy.
	 */
	public TurboQuery getQuery() throws Exception
	{
		MDXGenerator mdxGen = new MDXGenerator( getOLAPMetadata() );
		TurboQuery query = mdxGen.getQuery( getState() );
		return query;
	}

	/**
	 * Maps each TurboQuery status to the QueryStatus of the same name. A status with no case here
	 * falls out of the switch and raises an exception naming it.
	 */
	public QueryStatus getQueryStatus() throws Exception
	{
		TurboQuery query = getQuery();
		TurboQuery.Status turboQueryStatus = query.getStatus();
		switch ( turboQueryStatus )
		{
		case OK:
			return QueryStatus.OK;
		case MISSING_MEASURE_DIMENSION:
			return QueryStatus.MISSING_MEASURE_DIMENSION;
		case MISSING_COLUMN_AXIS:
			return QueryStatus.MISSING_COLUMN_AXIS;
		case EMPTY_DIMENSION:
			return QueryStatus.EMPTY_DIMENSION;
		case EMPTY:
			return QueryStatus.EMPTY;
		case EMPTY_RESULT_AXIS:
			return QueryStatus.EMPTY_RESULT_AXIS;
		}
		throw new Exception(
				"Unhandled TurboQuery.Status value '"
						+ turboQueryStatus.toString() + "'" );
	}

	/**
	 * Only valid measures are mapped. The LinkedHashMap keeps their order, and a repeated measure
	 * name replaces the earlier entry.
	 */
	public Map<String, AdhocDDSField> getDimensionDataSetMapping()
	{
		Map<String, AdhocDDSField> mappings = new LinkedHashMap<String, AdhocDDSField>();
		for ( AdhocColumn m : getState().getValidMeasures() )
		{
			AdhocDDSField mapping = new AdhocDDSField(AdhocDDSField.MappingType.MEASURE, 
							m.getName(), m.getType() );
			mapping.setDisplay( m.getFieldDisplay() );
			mapping.setFormat(m.getFunctionMaskOrDefault());
			mappings.put( m.getName(), mapping );
		}
		return mappings;
	}

    /**
     * Takes the state from normalization to a finished tree: build the query, refuse a non-OK
     * status, run the MDX, size the axis trees, split recursive levels, mark toggled nodes, record
     * the query for audit and attach sorting. The WorkingDataSet and useFullDataSet arguments are
     * not read here.
     */
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet) throws Exception
	{
		// normalizeState already calls setEffectiveFilters, so the effective filters are applied
		// twice before the query is generated.
		normalizeState();
		setEffectiveFilters();
		TurboQuery query = getQuery();
		TurboQuery.Status status = query.getStatus();
		// A failed status becomes an exception; for EMPTY_DIMENSION the message also names the
		// dimensions that came back empty.
		if ( !status.equals( TurboQuery.Status.OK ) )
		{
			String message = "query status: " + status;
			if ( status.equals( TurboQuery.Status.EMPTY_DIMENSION ) ) {
				message += " empty dimensions: " + query.getEmptyDimensions(); 
			}
			throw new Exception( message );
		}
		if ( log.isDebugEnabled() ) log.debug( "mdx query:\n" + query.getSelect().toString() );
		CellSet mdxResult = query.execute();
		if ( log.isDebugEnabled() ) log.debug( "mdx query result:\n" + formatResult( mdxResult, false ) );

		/*
		 * some weirdness with ordinals... there's the state ordinal, so, column
		 * group 0 where as in mdx column group 0 is columns.
		 */
		Olap4jDimensionDataSet dds = new Olap4jDimensionDataSet();
		dds.setExpressionEvaluator( expressionEvaluator );
		// All measures of the state are registered here, not only the valid ones used for
		// getDimensionDataSetMapping.
		for ( AdhocColumn m : getState().getMeasures() )
		{
			dds.addMeasure( m.getName(), null, m.getType() );
		}
		CrosstabStateDelegate xtabState = getState().getCrosstabState();
		for ( AdhocQueryAxis axis : xtabState.getAxes() )
		{
			for ( int dimIndex = 0; dimIndex < axis.getDimensions().size(); dimIndex++ )
			{
				/*
				 * Left to itself, Data Source Intelligence might constrain the
				 * cellset so that there are fewer dimensions on an axis than we
				 * ask for.... so we must assert them so that the JSTree gets
				 * built correctly. this becomes a non-issue if, on an axis, we
				 * substitute a context dimension for a dimension which has all
				 * of its members filtered out.
				 */
				AdhocQueryDimension dim = axis.getDimensions().get( dimIndex );
				// Visible levels fix the tree depth expected for this axis ordinal and dimension
				// position. Hidden levels are recorded by dimension and level name, so the tree
				// builder can leave them out.
				for ( AdhocQueryLevel level : dim.getLevelsForSelectedHierarchy() )
				{
					if ( level.isVisible() )
					{
						dds.assertDimensionDepth( axis.getOrdinal(), dimIndex, level.getDepth() );
					}
					else
					{
						dds.setHiddenLevel( dim.getName(), level.getName() );
					}
				}
			}
		}
		// The cell set must be attached after the depths and hidden levels are declared, because
		// olapTrees2JSTrees builds the trees from both.
		dds.setCellSet( mdxResult );
		dds.olapTrees2JSTrees();
		
		for ( AdhocQueryAxis axis : xtabState.getAxes() )
		{
			for ( int dimIndex = 0; dimIndex < axis.getDimensions().size(); dimIndex++ )
			{
				AdhocQueryDimension dim = axis.getDimensions().get( dimIndex );
				String dimName = dim.getName();
				Olap4jDimension olap4jDim = null;
				olap4jDim = dds.getDimension( dimName );

				// A level count that differs between the ad hoc dimension and the olap4j dimension
				// signals recursive (parent-child) levels that the result spread over several
				// query levels.
				if ( (olap4jDim != null) && (dim.getLevelsForSelectedHierarchy().size() != olap4jDim.getQueryLevels()
						.size()) )
				{
					List<AdhocQueryLevel> newLevels = new ArrayList<AdhocQueryLevel>();
					List<String> newVisibleLevels = new ArrayList<String>();
					List<String> newExpandedLevels = new ArrayList<String>();
					boolean hasNewLevels = false;

					List<AdhocQueryLevel> aqList = dim.getLevelsForSelectedHierarchy();
					for ( AdhocQueryLevel aqLevel : aqList )
					{
						newLevels.add( aqLevel );
						String qlLevelName = aqLevel.getOriginalName();
						// An original level that maps to more than one olap4j query level is
						// recursive. It stays as number 0, and query levels 1..n-1 each get a copy
						// of the ad hoc level inserted right after it. For example, 3 query levels
						// for "Employee" give the levels Employee#0, a copy #1 and a copy #2.
						int olap4jLevelCount = olap4jDim.getQueryLevels( qlLevelName ).size();
						if ( olap4jLevelCount > 1 )
						{
							aqLevel.setIsRecursive( true );
							aqLevel.setRecursiveLevelNumber( 0 );
							hasNewLevels = true;
							// We have recursive members
							List<Olap4jDimensionQueryLevel> olap4jQueryLevels = olap4jDim
									.getQueryLevels( qlLevelName );
							// Index 0 is the original level, so numbering of copies starts at 1.
							// Each copy inherits the original's visibility and expansion through
							// the name lists below.
							for ( int i = 1; i < olap4jLevelCount; i++ )
							{
								Olap4jDimensionQueryLevel olap4jLevel = olap4jQueryLevels.get( i );
								olap4jLevel.setRecursive( true );
								olap4jLevel.setRecursiveLevelNumber( i );
								AdhocQueryLevel newLevel = new AdhocQueryLevel( aqLevel );
								newLevels.add( newLevel );
								newLevel.setIsRecursive( true );
								newLevel.setRecursiveLevelNumber( i );
								// Remember whether the original level was visible or expanded.
								if ( aqLevel.isVisible() )
								{
									newVisibleLevels.add( newLevel.getUniqueName() );
								}
								if ( aqLevel.isExpanded() )
								{
									newExpandedLevels.add( newLevel.getUniqueName() );
								}
							}
						}
					}
					
					// The level list is replaced only when a recursive level was found. Visibility
					// and expansion are set after setLevels, because the copies exist in the
					// dimension only from that point.
					if ( hasNewLevels ) 
					{
						// Reset the level list; create visibility and expansion
						dim.setLevels( newLevels );
						for ( String name : newVisibleLevels )
						{
							dim.setLevelVisibility( name, true );
						}
						for( String name : newExpandedLevels )
						{
							dim.setLevelExpansion( name, true );
						}
						
					}
				}
			}
		}

		/*
		 * mdx result has now been loaded into jstrees, fix up the toggled paths
		 */
		for ( AdhocQueryAxis axis : xtabState.getAxes() )
		{
			// An axis with no tree in the result (root null) is skipped. On the others, every node
			// whose path is in the axis's toggled set is flagged as toggled.
			TreeNode root = dds.getAxisNode( axis.getOrdinal() );
			if ( root != null )
			{
				root.walk( new TreeNode.TreeNodeVisitor()
				{
					public void visit( TreeNode node )
					{
						if ( axis.getToggledNodes().contains( node.getPath() ) )
						{
							((TreeNodeImpl) node).setExpansionToggled( true );
						}
					}
				} );
			}
		}
		// Runs after the query has executed, so the audit event records MDX that actually ran.
		addParamsToAudit( query );
		CrosstabSortingState sortingState = getState().getCrosstabState().getSortingState();
		if ( sortingState.isSortingApplied() )
		{
			dds.setAxisSorter( sortingState.toSortingState( dds ) );
		}
		
		return dds;
	}
	
	private void addParamsToAudit(final TurboQuery query) {
		// The callback adds the query's MDX text as the "mdxQuery" property of the current
		// "adHocEditing" audit event.
		this.auditContext.doInAuditContext(
				"adHocEditing",
				new AuditContext.AuditContextCallbackWithEvent() {
					@Override
					public void execute(AuditEvent auditEvent) {
						if (query != null) {
							auditContext.addPropertyToAuditEvent(
									"mdxQuery", query.getSelect().toString(), auditEvent);
						}
					}
				}
		);
	}

	/**
	 * Member lookups run against a throwaway state that holds just this dimension as column group
	 * 0 with the requested level visible. The report's own state is left untouched, and the
	 * members come back as the column axis tree.
	 */
	public Olap4jTreeNode getFilteredMembers(String dim, String level, Expression filter) throws Exception {
		return getFilteredMembers(dim, level, filter, new CacheCallback()
		{
			@Override
			public Olap4jTreeNode call( String dim, String level, Expression filter ) throws Exception {
				AdhocUnifiedState state = getAdhocEngine().createUnifiedState();
				state.setFieldManager(getOLAPMetadata());
				CrosstabStateDelegate xtabState = state.getCrosstabState();
				// Inserting the dimension as the only column group puts its members on
				// Axis.COLUMNS, which is the axis read back at the end.
				AdhocQueryDimension qDim = ( AdhocQueryDimension ) xtabState.insertColumnGroup( dim, 0, null, null );
				qDim.setLevelVisibility( level, true);
				MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
				TurboQuery query = mdxGen.getQuery( state, filter );
				if ( valueQueryLog.isDebugEnabled() ) valueQueryLog.debug("mdx query:\n" + query.getSelect().toString());
				CellSet mdxResult = query.execute();
				if ( valueQueryLog.isDebugEnabled() ) valueQueryLog.debug("mdx query result:\n" + formatResult( mdxResult, false ) );
				Olap4jDimensionDataSet dds = new Olap4jDimensionDataSet();
				dds.setCellSet( mdxResult );
				dds.olapTrees2JSTrees();
				return (Olap4jTreeNode)dds.getAxisNode( Axis.COLUMNS );
			}
		});
	}
	
	/**
	 * With caching on, a hit returns the stored tree object itself. A miss runs the callback and
	 * stores its result under the same key. With caching off, the callback runs on every call.
	 */
	private Olap4jTreeNode getFilteredMembers(String dim, final String level, Expression filter, final CacheCallback cacheCallback) throws Exception {
		
		Olap4jTreeNode result;
		
		if (this.enableCaching) {
			// The key includes the data source URI and cube name, so the same dimension, level and
			// filter text in two cubes do not share an entry. A null filter contributes the text
			// "null".
			List<String> keyElements = Arrays.asList(
					getAdhocData().getDataSourceURI(), ((AdhocOLAPMetadata) getAdhocData()).getCubeName(), dim, level,
					String.valueOf(filter));
			
			String cacheKey = generateCacheKey(keyElements);
			
			Element cached = olapFiltersCache.get(cacheKey);
			if (cached != null) {
				result = (Olap4jTreeNode) cached.getValue();
			} else {
				result = cacheCallback.call(dim, level, filter);
				olapFiltersCache.put(new Element(cacheKey, result));
			}
		} else {
			result = cacheCallback.call(dim, level, filter);
		}
		
		return result;
	}
	/**
	 * Appends "_" after every element, so the elements a, b, c give "a_b_c_". An empty list gives
	 * an empty key.
	 */
	private String generateCacheKey(List<String> keyElements) {
		
		StringBuilder cacheKeyBuilder = new StringBuilder();
		for (String keyElement : keyElements) {
			cacheKeyBuilder.append(keyElement);
			cacheKeyBuilder.append("_");
		}
		
		return cacheKeyBuilder.toString();
	}

	/*
	 * Returns a default filter expression: an empty 'in' filter on the given
	 * level. Placing it in the overall filter list is the caller's
	 * responsibility.
	 */
	@Override
	public Expression getDefaultFilter(String dimension, String child) throws Exception
	{
		// A child such as "City[Store.Geo]" splits at its last '[' into the level "City" and the
		// hierarchy "Store.Geo", dropping the final character as the closing bracket. A '[' at
		// index 0 or 1, or none at all, makes the dimension serve as the hierarchy.
		int hierarchyNameIndex = child.lastIndexOf("[");

		if ( hierarchyNameIndex > 1 ) {

			String hierarchyName = child.substring(hierarchyNameIndex + 1, child.length() - 1);

			String levelName = child.substring(0, hierarchyNameIndex);

			return getDefaultFilter(dimension, hierarchyName, levelName);

		}

		return getDefaultFilter(dimension, dimension, child);
	}

	private Expression getDefaultFilter(String dimension, String hierarchy, String child) throws Exception
	{
		// The Measures dimension gets no default filter. A null return also means the hierarchy or
		// dimension has no variable in the evaluator.
		if ( dimension.equals("Measures") ) return null;
		ExpressionEvaluator eval = getExpressionEvaluator();
		Variable dv = null;
		if (hierarchy != null ) {
			dv = eval.getVariable( hierarchy );
		} else {
			dv = eval.getVariable( dimension );
		}
		if ( dv == null ) return null;
		Variable lhs = (Variable) dv.getProperty(child);
		ExpressionList rhs = eval.getList();
		// The right-hand list starts empty, so the filter is an "in" with no values until members
		// are added.
		return eval.getOperator("in", new Expression[] { lhs, rhs });
	}

	/**
	 * Only the draft filters on the dimension of updatedFilter's level are revised. Each one keeps
	 * just the values still possible under its cascade source. If none remain, the filter is
	 * rebuilt as described below.
	 */
	public void updateFilters(SubFilter updatedFilter) throws Exception
	{
		Map<String, List<SubFilter>> filterMap = getFiltersByDimension( true );
		ExpressionEvaluator eval = getExpressionEvaluator();
		AdhocLevel level = getFilterLevel( eval, updatedFilter );
		List<SubFilter> listToUpdate = filterMap.get( level.getDimension().getName() );
		// A dimension with no draft filters leaves nothing to update.
		if ( listToUpdate == null ) return;
		for ( SubFilter filter : listToUpdate)
		{
			Operator expr = (Operator) filter.getExpression(eval);
			
			// retainAll is overridden to skip the work when nothing would be removed. It copies
			// the candidate values, adds this set's values, and if the size did not grow, every
			// value here is already a candidate. In that case it returns false without calling the
			// list-based contains test in the inherited retainAll.
			Set<Expression> rhsValues = new LinkedHashSet<Expression>() {
				public boolean retainAll( Collection<?> c ) {
					Set<Expression> testSet = new HashSet<Expression>( (Collection<Expression>)c );
					int testSetSize = testSet.size();
					testSet.addAll(this);
					return (testSetSize == testSet.size()) ? false : super.retainAll( c );
				}
			};
			
			// equals and notEqual have a single value as operand 1, while "in" holds a list. Any
			// other operator here causes an IllegalArgumentException.
			if (expr.getName().equals("equals") || expr.getName().equals("notEqual"))
			{
				rhsValues.add(expr.getOperand(1));
			}
			else if (expr.getName().equals("in"))
			{
				ExpressionList list = (ExpressionList) expr.getOperand(1);
				// An empty "not in" already allows every value, so there is nothing to narrow.
				if ( expr.isNot() && list.getMembers().isEmpty() ) continue;
				rhsValues.addAll(list.getMembers());
			}
			else
			{
				throw new IllegalArgumentException(
						"unexpected operator for expression '" + expr + "'");
			}
			// The cascade source, the shallower filter on the same dimension, limits which members
			// count as possible for this level.
			Expression valueFilter = null;
			SubFilter cascadeSource = filter.getCascadeFrom();
			if (cascadeSource != null)
			{
				valueFilter = cascadeSource.getExpression(eval);
			}
			Variable lhs = (Variable) expr.getOperand(0);
			// A maxNumber of 0 caps the candidate list at the configured ad hoc OLAP filter
			// maximum.
			List<Expression> possibleValueList = getMemberExpressionList(
					lhs.getFullName(), 0, valueFilter);
			// changed is true only when some selected value is no longer possible. It stays false
			// when all of them are still possible.
			boolean changed = rhsValues.retainAll( possibleValueList );
			// An emptied filter is rebuilt in one of three ways: a "not in" filter becomes an
			// empty "not in"; more possible values than maxValuesForDefaultFilter also gives an
			// empty "not in", which selects all values; otherwise it becomes an "in" listing every
			// possible value.
			if ( rhsValues.isEmpty() ) // was filtered to nothing
			{
				ExpressionList rhs = eval.getList();
				// A null limit means no property is set, which makes the second branch
				// unreachable.
				Integer filterValueLimit = getIntegerProperty( "maxValuesForDefaultFilter" );
				Operator newExpr = null; 
				if ( expr.getName().equals("in") && expr.isNot() ) 
				{
					/* keep the empty 'not in' form */
					newExpr = eval.getOperator("in", new Expression[] { lhs, rhs });
					((Operator)newExpr).setNot( true );	
				}
				else if ( ( filterValueLimit != null ) && ( possibleValueList.size() > filterValueLimit ) )
				{
					/* too costly, set to all values */
					newExpr = eval.getOperator("in", new Expression[] { lhs, rhs });
					((Operator)newExpr).setNot( true );
					log.debug( "possible value size is " + possibleValueList.size() + ", exceeds limit of " + filterValueLimit +
							", setting to " + newExpr );						
				}
				else
				{
					// For example, if the filter held only "CA", the cascade now allows "OR" and
					// "WA", and there is no limit, the filter becomes "in {OR, WA}".
					rhs.setMembers(possibleValueList);	
					newExpr = eval.getOperator("in", new Expression[] { lhs, rhs });
					if ( log.isDebugEnabled() ) {
						String exprStr = newExpr.toString();
						if (exprStr.length() > 100) exprStr = exprStr.substring(0, 100) + "...";
						log.debug("expression reinitted to " + exprStr);	
					}
				}
				filter.setExpression(newExpr);
			} 
			else if (changed)
			{
				// A new list replaces operand 1 in place on the existing operator. The operator is
				// then stored back on the filter.
				ExpressionList rhs = eval.getList();
				rhs.setMembers(rhsValues);
				expr.setOperand(1, rhs);
				if ( log.isDebugEnabled() ) {
					String exprString = expr.toString();
					if (exprString.length() > 100) exprString = exprString.substring(0, 100) + "...";
					log.debug("expression updated to " + exprString);	
				}
				
				filter.setExpression(expr);
			}
		}
	}

	/**
	 * Groups the draft (raw) or applied sub-filters by the dimension of their level. Each group is
	 * sorted by level depth using insertion, with equal depths kept in arrival order. Each filter
	 * is then linked to the one before it as its cascade source.
	 */
	public Map<String, List<SubFilter>> getFiltersByDimension( boolean draft ) throws Exception
	{

		Map<String, List<SubFilter>> filterMap = new LinkedHashMap<String, List<SubFilter>>();
		ExpressionEvaluator eval = getExpressionEvaluator();
		// A null filter list yields an empty map, but the cascade pass below still runs
		// harmlessly.
		List<SubFilter> subFilterList = draft ? getState().getRawSubFilterList() : getState().getSubFilterList();
		if ( subFilterList != null )
		{
			for ( SubFilter filter : subFilterList )
			{
				AdhocLevel level = getFilterLevel( eval, filter );
				String dimName = level.getDimension().getName();
				List<SubFilter> dimList = filterMap.get( dimName );
				if ( dimList == null )
				{
					dimList = new ArrayList<SubFilter>();
					filterMap.put( dimName, dimList );
				}
				/* insert to one level higher has higher precedence */
				int pos = 0;
				// The filter goes after every filter at the same or a shallower depth. For
				// example, inserting depth 2 into [1, 2, 3] yields [1, 2, 2(new), 3].
				while ( (pos < dimList.size() ) &&
						 ( level.getDepth() >= getFilterLevel( eval, dimList.get( pos )).getDepth()) )
				{
					pos++;
				}
				// For example, filters at depths 0, 2 and 3 give cascades of null, the depth-0
				// filter and the depth-2 filter in that order.
				dimList.add( pos, filter );
			}
		}
			
		/* set up the cascading here */
		for ( List<SubFilter> dimList : filterMap.values() )
		{
			// The first (shallowest) filter of each dimension gets a null cascade source, which
			// clears any link left from an earlier grouping.
			SubFilter source = null;
			for ( SubFilter filter : dimList )
			{
				filter.setCascadeFrom( source );
				source = filter;
			}
		}
		
		
		return filterMap;
	}

	public Map<String, List<SubFilter>> getFiltersByDimension() throws Exception
	{
		return getFiltersByDimension( false );
	}

	/**
	 * Returns the deepest draft filter on the level's dimension that lies strictly above the
	 * level. For example, with filters at depths 1 and 3, a level at depth 3 gets the depth-1
	 * filter and a level at depth 1 gets null.
	 */
	public SubFilter getCascadeSource( AdhocLevel level ) throws Exception
	{
		List<SubFilter> dimList = ( getFiltersByDimension( true )).get( level.getDimension().getName() );
		if ( dimList == null ) return null;
		int pos = 0;
		while ( (pos < dimList.size() ) &&
				( level.getDepth() > getFilterLevel( getExpressionEvaluator(), dimList.get(pos) ).getDepth() ) )
		{
			pos++;
		}
		return pos == 0 ? null : dimList.get( pos - 1 );
	}

	/**
	 * Assumes every sub-filter is an operator whose first operand is an MDX variable bound to an
	 * AdhocLevel. Any other shape fails with a ClassCastException.
	 */
	public AdhocLevel getFilterLevel( ExpressionEvaluator eval, SubFilter filter ) throws Exception {
		Operator expr = (Operator) filter.getExpression(eval);
		MDXExpressionEvaluator.MDXVariable lhs = (MDXExpressionEvaluator.MDXVariable) expr.getOperand(0);
		AdhocLevel level = (AdhocLevel) lhs.getField();
		return level;
	}

	/**
	 * The evaluator is initialized only for OLAP metadata. It must be injected before this call,
	 * and the metadata then gets a reference to it.
	 */
	public void setAdhocData(AdhocMetadata data)
	{
		super.setAdhocData(data);
		if ( data instanceof AdhocOLAPMetadata )
		{
			expressionEvaluator.init( getOLAPMetadata() );
			getOLAPMetadata().setExpressionEvaluator( expressionEvaluator );
		}
		
	}

	@Override
	public List<Object> getFieldValues(String fieldName, int maxNumber, Expression filterExpression) throws Exception
	{
		// Passing 0 as the limit applies the configured OLAP filter maximum.
		List<Expression> list = getMemberExpressionList( fieldName, 0, filterExpression );
		return new ArrayList<Object>( list );
	}

	
	/**
	 * The field name is parsed into a level variable whose parent names a hierarchy. The hierarchy
	 * locates its cube dimension and level, and the filtered member tree supplies the values. At
	 * most maxNumber values are returned, or the configured maximum when maxNumber is 0.
	 */
	@Override
	public List<Expression> getMemberExpressionList(String fieldName, int maxNumber, Expression filterExpression)
			throws Exception {

		if (maxNumber == 0) {
			maxNumber = adhocConfiguration.getAdhocOlapMaxFilters();
		}

		Variable childVar = (Variable) expressionEvaluator
				.parseExpression(fieldName);
		// A field with no parent variable cannot be resolved to a hierarchy, and ends in the "not
		// a level" exception below.
		Variable hierarchyVar = childVar.getParent();

		Dimension dim = null;
		String levelName = null;
		if (hierarchyVar!=null) {
			String hierarchyName = removeBracket(hierarchyVar.getName());
			Iterator dimIterator = getOLAPMetadata().getCube().getDimensions()
					.iterator();
			while (dimIterator.hasNext()) {
				Dimension dimField = (Dimension) dimIterator.next();
				String dimFieldName = removeBracket(dimField.getName());
				// Dimensions are matched by name prefix first and then confirmed by an exact match
				// on the hierarchy's unique name with all brackets stripped. For example, the
				// hierarchy "Store.Geo" checks dimension "Store" and then needs a hierarchy whose
				// unique name becomes "Store.Geo".
				if (hierarchyName.startsWith(dimFieldName)) {
					Iterator hierarchyIterator = dimField.getHierarchies()
							.iterator();
					while (hierarchyIterator.hasNext()) {
						Hierarchy hierarchyField = (Hierarchy) hierarchyIterator
								.next();

						String hierarchyFieldName = hierarchyField.getUniqueName()
								.replaceAll("[\\[\\]]", "");

						if (hierarchyFieldName.equals(hierarchyName)) {
							dim = dimField;
							// The level name is rebuilt as "Level[hierarchy]", the same form that
							// getDefaultFilter splits apart.
							Level level = (Level) hierarchyField.getLevels().get(childVar.getName());
							levelName = level.getName() + "["+hierarchyName+"]";
							break;
						}
					}
				}
				if (dim != null) {
					break;
				}
			}
		}
		
		// levelName is set only together with dim, so past this check dim is known.
		if ( levelName == null ) {
			throw new RuntimeException("getFieldValues on '" + fieldName + "': not a level");
		}
		List<Expression> valueList = new ArrayList<Expression>();
		
		Olap4jTreeNode result = getFilteredMembers( dim.getName(), levelName, filterExpression );
		// Only the deepest level of the member tree holds the requested level's members. Shallower
		// nodes are their ancestors.
		Iterator<TreeNode> i = result.iterateLevel(result.getDeepestLevel());
			
		while ( i.hasNext() && ( valueList.size() < maxNumber ))
		{
			Olap4jTreeNode node = (Olap4jTreeNode) i.next();
			/* populate renderer with values */
			Member member = (Member)node.getMember().getPosition().getMembers().get(0);
			// Each node's position holds one member, since the lookup query has a single
			// dimension. That member is converted to an evaluator expression.
			valueList.add( expressionEvaluator.getExpression(member) );
		}
		return valueList;
	}

	/**
	 * Strips one outer pair of brackets only when the string both starts with '[' and ends with
	 * ']'. For example, "[Store]" gives "Store" and "Store]" is unchanged.
	 */
	private String removeBracket(String str) {
		if (str.startsWith("[") && str.endsWith("]")) {
			str = str.substring(1, str.length()-1);
		}
		return str;
	}

	/**
	 * Lets getFilteredMembers stay unaware of how a member tree is produced, so it can wrap any
	 * producer in the same caching logic.
	 */
	private interface CacheCallback { Olap4jTreeNode call(String dim, String level, Expression filter) throws Exception; }
	
	@Override
	public void normalizeState() throws Exception
	{
		// Filters are applied first, because they can make levels visible, and the level and tuple
		// passes depend on visibility. On each axis, levels are fixed before tuples, since the
		// tuple pass checks level visibility.
		setEffectiveFilters();
		normalizeLevels(getState().getCrosstabState().getRowAxis());
		normalizeExpandedTuples(getState().getCrosstabState().getRowAxis());
		normalizeLevels(getState().getCrosstabState().getColumnAxis());
		normalizeExpandedTuples(getState().getCrosstabState().getColumnAxis());
	}
	
	/**
	 * For a dimension not on the crosstab, only its deepest filter stays enabled. For a dimension
	 * on the crosstab, the deepest filter's level is made visible. Every filtered level also gets
	 * "lastFilteredLevel" set to "true" for the deepest filter and "false" for the others.
	 */
	public void setEffectiveFilters() throws Exception {
		Map<String,List<SubFilter>> filterMap = getFiltersByDimension();
		// Clearing the property on every level first makes sure a level that no longer has a
		// filter does not keep an old "true".
		getState().getCrosstabState().resetLevelPropertyInColumnGroups("lastFilteredLevel");
		getState().getCrosstabState().resetLevelPropertyInRowGroups("lastFilteredLevel");
		
		for ( String dimName : filterMap.keySet() ) {
			if ( !getState().getCrosstabState().isGroupUsed(dimName) ) {
				List<SubFilter> dimList = filterMap.get(dimName);
				for ( int i = 0; i < dimList.size(); i++ ) {
					SubFilter filter = dimList.get(i);
					boolean last = ( i == dimList.size() - 1 );
					filter.setEnabled(last);
				}
			} else {
				List<SubFilter> dimList = filterMap.get(dimName);
				for ( int i = 0; i < dimList.size(); i++ ) {
					SubFilter filter = dimList.get(i);
					boolean last = ( i == dimList.size() - 1 );
					AdhocLevel filterLevel = getFilterLevel(getExpressionEvaluator(), filter);
					String filterDimName = filterLevel.getDimension().getName();
					String levelUniqueName = filterLevel.getUniqueName();
					AdhocQueryDimension qd = (AdhocQueryDimension) getState().getCrosstabState().getGroupByName(filterDimName);
					// Only the deepest filter forces its level visible. The shallower filtered
					// levels keep whatever visibility they had.
					if ( last ) qd.setLevelVisibility(levelUniqueName, true);;
					qd.getLevel(levelUniqueName).setProperty("lastFilteredLevel", Boolean.toString(last) );
				}
			}
		}
	}

	/**
	 * Makes sure each dimension has a visible level, and that expansion is consistent: hidden
	 * levels are unexpanded, and visible levels above an expanded one are expanded too.
	 */
	public void normalizeLevels(AdhocQueryAxis queryAxis) throws Exception
	{
		for ( AdhocQueryDimension qd :  queryAxis.getDimensions() )
		{
			// With nothing visible, the first level of the selected hierarchy is shown. This
			// assumes the hierarchy has at least one level.
			if (qd.getVisibleLevels().isEmpty())
			{
				String firstLevelName = qd.getLevelsForSelectedHierarchy().get(0).getName();
				log.warn("no visible levels on dimension "
								+ qd.getName() + 
								"; showing level " + firstLevelName);
				qd.setLevelVisibility(firstLevelName, true);
			} else {
				// Collects the expanded levels minus the visible ones, so only levels that are
				// expanded but hidden get unexpanded.
				Set<String> xNotV = new HashSet<String>(qd.getExpandedLevels());
				xNotV.removeAll(qd.getVisibleLevels());
				for ( String unExpand : xNotV ) {
					log.warn("level " + unExpand + " was expanded but not visible, unexpanding");
					qd.setLevelExpansion(unExpand, false);
				}
				int firstVisible = 0;
				for ( ; firstVisible < qd.getLevelsForSelectedHierarchy().size(); firstVisible++ ) {
					AdhocQueryLevel aql = qd.getLevelsForSelectedHierarchy().get(firstVisible);
					if ( aql.isVisible() ) break;
				}
				// now expand everything between firstVisible and the last expanded
				boolean expand = false;
				// The walk goes bottom-up and stops above the first visible level. Once an
				// expanded level is met, every visible level above it is expanded. For example,
				// with levels 0..3, visible 0, 2 and 3, and level 3 expanded, levels 3 and 2 end
				// up expanded while levels 0 and 1 are untouched.
				for ( int i = qd.getLevelsForSelectedHierarchy().size() - 1; i > firstVisible; i-- ) {
					AdhocQueryLevel aql = qd.getLevelsForSelectedHierarchy().get(i);
					if ( aql.isExpanded() ) expand = true;
					if ( expand && aql.isVisible() ) qd.setLevelExpansion(aql.getUniqueName(), true);
				}
			}
		}
	}

	/**
	 * Drops toggled paths that no longer resolve to a tuple, whose member sits on a hidden level,
	 * or that lie above a filtered deeper level. It also drops paths with no visible level below
	 * to expand into.
	 */
	public void normalizeExpandedTuples(AdhocQueryAxis queryAxis)
			throws Exception
	{
		MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
		List<String> dimNames = new ArrayList<String>();
		for (AdhocQueryDimension qd : queryAxis.getDimensions())
		{
			/* TODO, what if use all hierarchies */
			dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
		}
		Map<String,List<SubFilter>> filterMap = getFiltersByDimension();
		ExpressionEvaluator eval = getExpressionEvaluator();
		// Deletions are collected first and removed after the loop, because removing from the
		// toggled set while iterating it would fail.
		Set<String> pathsToDelete = new HashSet<String>();

		for (String path : queryAxis.getToggledNodes())
		{
			// dimNames gives the dimension for each tuple position, so a path resolves to one
			// member per axis dimension, up to the path's depth.
			List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
			if (tuple == null)
			{
				pathsToDelete.add(path);
				log.debug("deleting path '" + path
						+ "': lookup failed");
				continue;
			}
			
			int dimIndex = tuple.size() - 1; // we don't really need this as
			// long as we assume expanded tuples
			// can only be on the innermost
			// dimension and level
			Member lastMember = tuple.get(dimIndex);
			AdhocQueryDimension qd = queryAxis.getDimensions().get( dimIndex );
			// The member's level depth doubles as an index into the selected hierarchy's levels.
			AdhocQueryLevel currentLevel = qd.getLevelsForSelectedHierarchy().get(lastMember.getLevel().getDepth());

			if ( !currentLevel.isVisible() )
			{
				pathsToDelete.add(path);
				log.debug("deleting path '" + path
						+ "': level not visible");
				continue;
			}
			
			List<SubFilter> dimList = filterMap.get(qd.getName());
			// levelToExpand is true when any level below the member is visible. A filter at the
			// same depth as a lower level marks the path for deletion, then moves on to the next
			// level.
			boolean levelToExpand = false;
			levelLoop: for (int i = lastMember.getLevel().getDepth() + 1; i < qd.getLevelsForSelectedHierarchy().size(); i++)
			{
				AdhocQueryLevel level = qd.getLevelsForSelectedHierarchy().get(i);
				if (level.isVisible()) levelToExpand = true;
				if (dimList != null)
				{
					for (SubFilter filter : dimList)
					{
						AdhocLevel filterLevel = getFilterLevel( eval, filter );
						if ( filterLevel.getDepth() == level.getDepth() )
						{
							pathsToDelete.add(path);
							log.debug("deleting path '" + path + "': child level filtered");
							continue levelLoop;
						}
					}
				}
			}
			if ( !levelToExpand )
			{
				pathsToDelete.add(path);
				log.debug("deleting path '" + path + "': no visible child level");
			}
		}
		// Removing a path that is not in the set has no effect, so the same path can be added to
		// pathsToDelete more than once.
		queryAxis.getToggledNodes().removeAll(pathsToDelete);
	}

	/**
	 * Used when a level's expansion changes. It clears toggles on nodes whose last member is on
	 * that level of that dimension, plus any path that no longer resolves, so node-level toggles
	 * do not override the new level setting.
	 */
	public void untoggleNodesOnLevel(CrosstabStateDelegate xtabState,
			AdhocQueryLevel level) throws Exception
	{
		AdhocQueryDimension qd = level.getQueryDimension();
		AdhocQueryAxis queryAxis = xtabState.getAxisForDimension(qd);
		MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
		List<String> dimNames = new ArrayList<String>();
		for (AdhocQueryDimension dim : queryAxis.getDimensions())
		{
			/* TODO, what if use all hierarchies */
			dimNames.add(dim.getMDXDimensionNameForSelectedHierarchy());
		}
		Set<String> pathsToDelete = new HashSet<String>();
		for (String path : queryAxis.getToggledNodes())
		{
			List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
			if (tuple == null)
			{
				pathsToDelete.add(path);
				continue;
			}
			int dimIndex = tuple.size() - 1; // we don't really need this as
			// long as we assume expanded tuples
			// can only be on the innermost
			// dimension and level
			Member lastMember = tuple.get(dimIndex);
			// Only the innermost member of each tuple is compared, so toggles on outer dimensions
			// of the same axis survive.
			if (( queryAxis.getDimensions().get(dimIndex).equals(qd) &&
					(lastMember.getLevel().getDepth() == level.getDepth()) ))
			{
				pathsToDelete.add(path);
				log.debug("deleting path '" + path + "': level expansion changed");
			}
		}
		queryAxis.getToggledNodes().removeAll(pathsToDelete);
	}

	/**
	 * Removes the toggled paths under nodePath. Tuples must agree on every member before the last,
	 * and their last member must pass MDXGenerator.isChildOrEqualTo against the collapsed node's
	 * last member.
	 */
	public void collapseChildren(AdhocQueryAxis queryAxis, String nodePath)
			throws Exception
	{
		MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
		List<String> dimNames = new ArrayList<String>();
		for (AdhocQueryDimension dim : queryAxis.getDimensions())
		{
			/* TODO, what if use all hierarchies */
			dimNames.add(dim.getMDXDimensionNameForSelectedHierarchy());
		}
		// The caller is expected to pass a path that resolves, since its tuple size is used below.
		List<Member> collapsedTuple = mdxGen.getTupleFromPath(dimNames, nodePath);
		Set<String> pathsToDelete = new HashSet<String>();
		for (String path : queryAxis.getToggledNodes())
		{
			List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
			// Unresolvable paths and shorter tuples can't lie under the collapsed node.
			if (tuple == null || tuple.size() < collapsedTuple.size()) continue;
			// some optimization possible here.... anyway check that all member
			// tuples up to the last member are the same
			boolean same = true;
			// The last position is excluded here, because it is tested with the hierarchy check
			// below instead of plain equality.
			for (int i = 0; same && (i < collapsedTuple.size() - 1); i++)
			{
				same = collapsedTuple.get(i).equals(tuple.get(i));
			}
			if (!same)
				continue;
			int last = collapsedTuple.size() - 1;
			if (MDXGenerator.isChildOrEqualTo(tuple.get(last), collapsedTuple.get(last)))
			{
				pathsToDelete.add(path);
				log.debug("deleting path '" + path + "': parent being collapsed");
			}
		}
		queryAxis.getToggledNodes().removeAll(pathsToDelete);
	}

	/**
	 * Toggles one node's expansion. An All member on the first dimension switches the whole level
	 * instead. Otherwise the path is added to or removed from the toggled set. A collapse also
	 * clears descendant toggles, and an expand makes the next level visible.
	 */
	public void handleExpandCollapseNode(AdhocQueryAxis queryAxis, String nodePath) throws Exception {

		MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());

		List<String> dimNames = new ArrayList<String>();

		for (AdhocQueryDimension qd : queryAxis.getDimensions()) {
			/* TODO, what if use all hierarchies */

			dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
		}

		// Paths that do not resolve are ignored without error.
		List<Member> tuple = mdxGen.getTupleFromPath(dimNames, nodePath);

		if ( tuple == null || tuple.size() == 0 ) {
			return;
		}

		int lastMemberIndex = tuple.size() - 1;

		Member lastMember = tuple.get( lastMemberIndex );

		AdhocQueryDimension qd = queryAxis.getDimensions().get(lastMemberIndex);

		AdhocQueryLevel level = qd.getLevelsForSelectedHierarchy().get(lastMember.getLevel().getDepth());

		boolean wasToggled = queryAxis.getToggledNodes().contains(nodePath);
		// A toggled node shows the opposite of its level's setting, so the new state is the level
		// state XOR "not yet toggled". For example, an expanded level with an untoggled node gives
		// true^true = false, so the node collapses. The same level with a toggled node gives
		// true^false = true, so it expands.
		boolean expanded = level.isExpanded()^!wasToggled;

		// The All member of the first dimension stands for the whole level, so toggling it changes
		// the level's expansion instead of recording a single path.
		if (level.isAll() && (lastMemberIndex == 0) ) {
			handleExpandCollapseLevel(queryAxis.getCrosstabState(), level, expanded);
		} else {
			if ( wasToggled ) {
				queryAxis.getToggledNodes().remove(nodePath);
			} else {
				queryAxis.getToggledNodes().add(nodePath);
			}

			// Collapsing under an unexpanded level leaves the node's descendants hidden, so their
			// toggles are cleared as well. The method returns before any level is made visible.
			if ((!expanded) && (!level.isExpanded())) {
				collapseChildren(queryAxis, nodePath);
				return;
			}

			// Expanding needs a visible child level to show anything. This step is skipped when
			// the member is already at the last level.
			if ( expanded && lastMember.getLevel().getDepth() + 1 < qd.getLevelsForSelectedHierarchy().size() ) {
				AdhocQueryLevel nextLevel = qd.getLevelsForSelectedHierarchy().get(lastMember.getLevel().getDepth() + 1);
				qd.setLevelVisibility( nextLevel.getUniqueName(), true );
			}
		}

	}
	/**
	 * Turns selected node paths into filters on the axis's first dimension. Only single-member
	 * paths count, and only those on the same level as the first one kept. Include mode returns
	 * one "in" filter per level, from that level up to the first All level. Exclude mode returns a
	 * single "not in" filter.
	 */
	public List<Expression> getFiltersFromPathList(AdhocQueryAxis queryAxis,
			List<String> paths, boolean include) throws Exception
	{
		List<String> dimNames = new ArrayList<String>();
		for (AdhocQueryDimension qd : queryAxis.getDimensions())
		{
			/* TODO, what if use all hierarchies */
			dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
		}
		/* just use the first dimension for filter */
		AdhocQueryDimension qd = queryAxis.getDimensions().get(0);
		MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
		AdhocQueryLevel level = null;
		List<Member> filterMembers = new ArrayList<Member>();
		for (String path : paths)
		{
			// Paths with more than one member belong to inner dimensions and are skipped, so only
			// top-level members of the first dimension contribute.
			List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
			/* just use the top member of a tuple */
			if (tuple.size() > 1)
				continue;
			// only works for default members
			Member member = tuple.get(0);
			/* only include members of one dimension and one level */
			AdhocQueryLevel thisLevel = null;
			// When a hierarchy is in use, levels are stored under "Level[hierarchy]" names, so the
			// lookup name is built the same way.
			if ( qd.getInUsedHierarchy() != null ) {
				String hierarchyName = member.getHierarchy().getUniqueName().replaceAll("[\\[\\]]", "");
				thisLevel = qd.getLevel( member.getLevel().getName() + "[" + hierarchyName + "]" );
			} else {
				thisLevel = qd.getLevel( member.getLevel().getName());	
			}
			// The first path fixes the level, and later members on a different level are dropped.
			if (level == null)
			{
				level = thisLevel;
			}
			else if (thisLevel != level)
			{
				continue;
			}
			filterMembers.add(member);
		}

		List<Expression> filterList = new ArrayList<Expression>();
		if (include)
		{
			/*
			 * structure filter bottom up, incrementing each level around the
			 * base level
			 */
			int lowestLevelDepth = level.getDepth();
			// The filters run from the selected depth upward. Each filter names the ancestors of
			// the chosen members at that depth, and the walk stops at an All level, which gets no
			// filter.
			for (int i = lowestLevelDepth; i >= 0; i--)
			{
				AdhocQueryLevel currLevel = qd.getLevelsForSelectedHierarchy().get(i);
				if (currLevel.isAll())
					return filterList;
				Expression filter = createFilterFromMembers(currLevel, filterMembers);
				log.debug("add filter at " + currLevel.getName() + ": " + filter);
				(filterList).add(filter);
			}
			return filterList;
		}
		else
		{
			/* create not in filter */
			Operator filter = (Operator) createFilterFromMembers(level, filterMembers);
			// The exclude filter uses only the selected level and is inverted with setNot.
			filter.setNot(true);
			filterList.add(filter);
		}
		return filterList;
	}

	/**
	 * Builds "in" over the distinct ancestors at the given level. Members deeper than the level
	 * are walked up through their parents, and the LinkedHashSet keeps first-seen order and drops
	 * duplicates. For example, the cities Austin and Dallas on a State level give "in {Texas}".
	 */
	protected Expression createFilterFromMembers(AdhocQueryLevel level, List<Member> filterMembers)
	{
		MDXExpressionEvaluator eval = getExpressionEvaluator();
		Variable dv = eval.getVariable(level.getQueryDimension()
				.getMDXDimensionNameForSelectedHierarchy());
		// Returns null when the dimension has no variable or when there are no members.
		if (dv == null || level == null || filterMembers.isEmpty())
			return null;
		Variable lhs = (Variable) dv.getProperty(level.getOriginalName());
		Set<Member> memberSet = new LinkedHashSet<Member>();
		for (Iterator memberIterator = filterMembers.iterator(); memberIterator.hasNext();)
		{
			Member member = (Member) memberIterator.next();
			while (member.getLevel().getDepth() > level.getDepth())
			{
				member = member.getParentMember();
			}
			memberSet.add(member);
		}
		ExpressionList rhs = eval.getList();
		for (Iterator memberIterator = memberSet.iterator(); memberIterator.hasNext();)
		{
			Member member = (Member) memberIterator.next();
			rhs.addMember(eval.getExpression(member));
		}
		return eval.getOperator("in", new Expression[] { lhs, rhs });
	}

	/**
	 * Combines a new filter with an existing filter on the same field of the same dimension, or
	 * adds the new filter when none exists. isSlice picks between the applied slice filters and
	 * the draft sub-filters, both for lookup and for storing.
	 */
	@Override
	public void mergeFilters(SubFilter newFilter, boolean isSlice) throws Exception {
		ExpressionEvaluator ev = getExpressionEvaluator();

		AbstractOperator newExpression = (AbstractOperator) newFilter.getExpression(ev);

		Variable newLhs = (Variable) newExpression.getOperand(0);

		String newLhsString = newLhs.getFullName();

		Variable childVar = (Variable) ev.parseExpression(newLhsString);

		Variable hierarchyVar = childVar.getParent();

		// A field with no parent variable has no dimension to group by, and the new filter is
		// dropped without being added.
		if (hierarchyVar==null) {
			return;
		}

		String dimName = null;

		// Use the dimension's name when the parent variable refers to a dimension field.
		if (hierarchyVar instanceof MDXExpressionEvaluator.MDXVariable &&
			(((MDXExpressionEvaluator.MDXVariable)hierarchyVar).getField() instanceof AdhocDimension)) {
			// A parent variable bound to an AdhocDimension uses that dimension's name. Any other
			// parent uses its own variable name.
			dimName = ((MDXExpressionEvaluator.MDXVariable)hierarchyVar).getField().getName();
		} else {
			dimName = hierarchyVar.getName();
		}

		// Slice merges look among applied filters, while sub-filter merges look among drafts.
		List<SubFilter> dimFilterList = 
			getFiltersByDimension(!isSlice).get(dimName);

		AdhocUnifiedState state = getState();

		// notEqual counts as an exclusion just like a negated "in".
		boolean newIsNot = newExpression.getName().equals("notEqual")
				|| newExpression.isNot();

		Set<Expression> newMembers = getRHSMembers(newExpression);

		log.debug("Merging new filter '" + newExpression + "'");
		boolean merged = false;

		if (dimFilterList != null) {
			for (SubFilter filter : dimFilterList) {
				AbstractOperator fExpression = (AbstractOperator) filter
						.getExpression(ev);
				Variable lhs = (Variable) fExpression.getLHS();
				String lhsString = lhs.getFullName();

				if (lhsString.equals(newLhsString)) {
					// Only the first filter on the same field is merged. A second one is logged
					// and ends the scan.
					if (merged) {
						log.warn("did not expect two filters on the same field; second one is '"
								+ fExpression + "'");
						break;
					}
					merged = true;
					log
					.debug("found another filter on the same field: '"
							+ fExpression + "'");

					boolean oldIsNot = fExpression.getName().equals("notEqual")
					|| fExpression.isNot();

					Set<Expression> oldMembers = getRHSMembers(fExpression);

					Set<Expression> mergedMembers;
					boolean mergedIsNot = false;

					// Merge rules: exclude+exclude gives exclude of the union; exclude then
					// include gives include of the new values minus the old; include+include gives
					// include of the intersection; include then exclude gives include of the old
					// values minus the new. For example, old (+){A,B} with new (-){A} gives
					// (+){B}.
					if (oldIsNot) // old filter is '(-)'
					{
						if (newIsNot) // new filter is '(-)'
						{
							mergedMembers = new LinkedHashSet<Expression>(newMembers);
							mergedMembers.addAll(oldMembers);
							mergedIsNot = true;
						}
						else
						// new filter is '(+)'
						{
							mergedMembers = new LinkedHashSet<Expression>(newMembers);
							mergedMembers.removeAll(oldMembers);
						}
					} else // old filter is '(+)'
					{
						if (!newIsNot) // new filter is '(+)'
						{
							mergedMembers = new LinkedHashSet<Expression>(newMembers);
							mergedMembers.retainAll(oldMembers);
						} else // new filter is '(-)'
						{
							mergedMembers = new LinkedHashSet<Expression>(oldMembers);
							mergedMembers.removeAll(newMembers);
						}
					}

					if (log.isDebugEnabled()) {
						log.debug("old: " + (oldIsNot ? "(-)" : "(+)") + " "
								+ oldMembers);
						log.debug("new: " + (newIsNot ? "(-)" : "(+)") + " "
								+ newMembers);
						log.debug("merged: " + (mergedIsNot ? "(-)" : "(+)")
								+ " " + mergedMembers);
					}

					// An empty merge result leaves the existing filter unchanged. The new filter
					// is not added either, because merged is already true.
					if (mergedMembers.size() > 0) {
						ExpressionList newList = ev.getList();
						newList.setMembers(mergedMembers);
						Operator mergedFilter = ev.getOperator("in",
								new Expression[] { lhs, newList });
						mergedFilter.setNot(mergedIsNot);
						log.debug("merged filter: '" + mergedFilter + "'");
						filter.setExpression(mergedFilter);
						// The merged SubFilter is stored back on the state on the same side it was
						// found.
						if (isSlice) {
							state.setSliceFilter(filter);
						} else {
							state.setSubFilter(filter);
						}
					}
				}
			}
		}

		if (!merged) {
			log.debug("No match found, let's just add it");

			if (isSlice) {
				state.addSliceFilter(newFilter);
			} else {
				state.addSubFilter(newFilter);
			}
		}
	}
	
	/**
	 * Returns the values of an "in" with a list on the right, or the single value of equals or
	 * notEqual, in order. Any other operator makes the merge throw UnsupportedOperationException.
	 */
	private Set<Expression> getRHSMembers(AbstractOperator newExpression)
	{
		Set<Expression> members = new LinkedHashSet<Expression>();
		if ((newExpression instanceof In)
				&& (newExpression.getRHS() instanceof ExpressionList)) {
			ExpressionList list = (ExpressionList) newExpression.getRHS();
			members.addAll(list.getMembers());
		}
		else if (newExpression.getName().equals("notEqual")
				|| newExpression.getName().equals("equals")) {
			members.add(newExpression.getRHS());
		}
		else {
			/*
			 * Need to implement a different merge algorithm based on
			 * intersected contexts
			 */
			throw new UnsupportedOperationException(
							"not expecting operators other than ==, !=, or in, but we got '"
									+ newExpression + "'");
		}
		return members;
	}

	/**
	 * Renders a cell set as a text grid through olap4j's RectangularCellSetFormatter. It is used
	 * only for debug logging.
	 */
	public static String formatResult(CellSet cellSet, boolean compact)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		new RectangularCellSetFormatter(compact).format(cellSet, pw);
		pw.flush();
		return sw.toString();
	}
	
	public DataSet getRuntimeDataSet() throws Exception {
		return null;
	}

	public boolean isValid() {
		return (getAdhocData() instanceof AdhocOLAPMetadata);
	}
	
	@Override
	public String getQueryText() throws Exception {
		return null;
	}
	
	/**
	 * Wraps the checked exception from query generation in a JSException, which is unchecked,
	 * because this method declares no exceptions.
	 */
	@Override
	public String getQueryNativeString() {
		try {
			return getQuery().getSelect().toString();
		} catch (Exception e) {
			// The caught exception is passed on as the cause.
			throw new JSException("Error trying to retrieve query string.", e);
		}
	}

	@Override
	public List<AdhocField> getFieldList() throws Exception {
		return new ArrayList<AdhocField>();
	}

	public String getQueryLanguage() {
		return null;
	}

	public MDXExpressionEvaluator getExpressionEvaluator()
	{
		return expressionEvaluator;
	}

	public void setExpressionEvaluator(MDXExpressionEvaluator eval)
	{
		expressionEvaluator = eval;
	}

	public List<SubFilterInputControlGenerator.SubFilterMapper> initSubFilterMappers() throws Exception {
		return Collections.emptyList();
	}

	/**
	 * No row cap applies to MDX results, so Integer.MAX_VALUE is returned.
	 */
	protected int getMaxQueryRows()
	{
		return Integer.MAX_VALUE;
	}

	public String getAggregateFunction(AdhocColumn measure)
	{
		return null;
	}

	public String getAggregateFieldName(AdhocColumn measure)
	{
		return null;
	}

	public String[] getAggregateFieldNames(AdhocColumn measure)
	{
		return null;
	}

	public boolean isDoGroupQuery()
	{
		return false;
	}

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
	    this.semanticLayerFactory = semanticLayerFactory;
    }    

	public SemanticLayerFactory getSemanticLayerFactory() {
	    return semanticLayerFactory;
    }
	
	public boolean hitMaxRows() {
		return false;
	}

	/**
	 * Uses the same configured limit that getMemberExpressionList applies when it is given 0.
	 */
	public int getMaxFilterValues() {
		return adhocConfiguration.getAdhocOlapMaxFilters();
	}

	/**
	 * Drill-through is on when any row or column dimension of the crosstab has a parent-child
	 * hierarchy.
	 */
	@Override
	public boolean isDrillThroughEnabled() {
		AdhocUnifiedState state = getState();
		CrosstabStateDelegate xtab = state.getCrosstabState();
		List<AdhocQueryDimension> colDims = xtab.getColumnDimensions();
		List<AdhocQueryDimension> rowDims = xtab.getRowDimensions();
		AdhocDimension ad;
		for (AdhocQueryDimension d: colDims) {
			ad = d.getDimension();
			if (ad.isParentChildHierarchy()) return true;
		}
		
		for (AdhocQueryDimension d: rowDims) {
			ad = d.getDimension();
			if (ad.isParentChildHierarchy()) return true;
		}		
		
		return false;
	}

}
