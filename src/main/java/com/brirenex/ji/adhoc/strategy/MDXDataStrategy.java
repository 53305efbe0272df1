/*
 * Serves ad hoc crosstab views from an OLAP cube by turning compiled multi-axis queries into MDX,
 * running them through olap4j and shaping the cell set into axis trees. getDimensionDataSet is the
 * main path: it builds a TurboQuery with MDXGenerator, checks its status, executes it, loads the
 * result into an Olap4jDimensionDataSet, then adjusts levels for recursive hierarchies, marks
 * toggled nodes and applies axis transformations. Filter values come from small single-level MDX
 * queries, optionally cached in an Ehcache. The expand/collapse methods keep each axis's set of
 * toggled node paths consistent by resolving the paths into member tuples. The expression
 * evaluator has to be set before setAdhocData receives OLAP metadata, because that call
 * initialises it.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jDimension;
import com.brirenex.commons.dimengine.Olap4jDimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jDimensionQueryLevel;
import com.brirenex.commons.dimengine.Olap4jTreeNode;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.dimengine.axistransform.AxisTransformer;
import com.brirenex.commons.dimengine.axistransform.AxisTransformerFactory;
import com.brirenex.commons.dimengine.axistransform.MultiTransformer;
import com.brirenex.commons.dimengine.axistransform.SimpleTransformer;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortByHeaderTransformer;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.mdx.MDXGenerator;
import com.brirenex.ji.adhoc.mdx.TurboQuery;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.AdhocMultiAxisQuery;
import com.brirenex.ji.adhoc.query.CompiledQuery;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.Axis;
import org.olap4j.CellSet;
import org.olap4j.layout.RectangularCellSetFormatter;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Member;

public class MDXDataStrategy extends BaseDataStrategy implements
        InternalDataStrategy {

    private static Logger log = LogManager.getLogger(MDXDataStrategy.class);
    /**
     * Separate logger for the member lookup queries in getFilteredMembers, so their MDX text and
     * results can be traced apart from the main crosstab queries.
     */
    private static Logger valueQueryLog = LogManager.getLogger("MDXDataStrategy.valueQuery");

    private SemanticLayerFactory semanticLayerFactory;
    
    private MDXExpressionEvaluator expressionEvaluator;

    private AdhocConfiguration adhocConfiguration;

    /**
     * Holds member trees from getFilteredMembers; it is only read or written when enableCaching is
     * true.
     */
    private Ehcache olapFiltersCache;

    /**
     * When false, every member lookup runs its MDX query and olapFiltersCache is never touched.
     */
    private boolean enableCaching;

    /**
     * Supplies the transformers for the axis transformations (such as sorts) applied at the end of
     * getDimensionDataSet.
     */
    private AxisTransformerFactory axisTransformerFactory;

    private TurboQuery query;

    @Override
    public SourceType getSourceType() {
        return SourceType.OLAP;
    }
    
    public void setOlapFiltersCache(Ehcache olapFiltersCache) {
		this.olapFiltersCache = olapFiltersCache;
	}

	public void setEnableCaching(boolean enableCaching) {
		this.enableCaching = enableCaching;
	}
	
    public void setAdhocConfiguration(AdhocConfiguration configuration) {
		this.adhocConfiguration = configuration;
	}

    /**
     * Delegates with applyAggregates set to true; the MDX path does not look at that flag.
     */
    public WorkingDataSet getWorkingDataSet(CompiledQuery cq)
            throws Exception {
        return getWorkingDataSet(true, cq);
    }

    /**
     * The cube's levels and measures are read from OLAP metadata, so no field list comes from this
     * call.
     */
    public List<AdhocField> getFieldList(CompiledQuery cq) throws Exception {
        return Collections.emptyList();
    }

    /**
     * No cube query runs here; the MDX query runs later in getDimensionDataSet. Only the working
     * data set of a NullDataSet is returned: the one the semantic layer factory creates under the
     * name "null", or a directly constructed one when the factory returns null.
     */
    public WorkingDataSet getWorkingDataSet(boolean applyAggregates,
            CompiledQuery cq) throws Exception {

        try {
        	NullDataSet nullDS = (NullDataSet)semanticLayerFactory.createDataSet("null");
        	if (nullDS == null) {
        		nullDS = new NullDataSet();
        	}
			return nullDS.getWorkingDataSet();
		} catch (Throwable t) {
			throw t;
		}
    }

    public AdhocOLAPMetadata getOLAPMetadata() {
        return (AdhocOLAPMetadata) getAdhocData();
    }

    /**
     * Builds a fresh MDXGenerator over the current OLAP metadata for every call, so the generated
     * MDX follows any metadata change made through setAdhocData.
     */
    TurboQuery getQuery(CompiledMDXQuery cq) throws Exception {
        MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
        TurboQuery query
                = mdxGen.getQuery((MultiAxisQuery)cq.getExecutionQuery());
        return query;
    }

    /**
     * Runs the base check first, then compiles the query and maps each TurboQuery status onto the
     * matching data strategy status; a status missing from this switch raises an exception, so a
     * new TurboQuery status has to be added here.
     */
    public QueryStatus isValidQuery(Query inputQuery)
    throws Exception {
        super.isValidQuery(inputQuery);
        CompiledMDXQuery cq = new CompiledMDXQuery(inputQuery, this);
        TurboQuery query = getQuery(cq);
        TurboQuery.Status turboQueryStatus = query.getStatus();
        switch (turboQueryStatus) {
            case OK:
                return QueryStatus.OK;
            case MISSING_MEASURE_DIMENSION:
                return AdhocDataStrategy.QueryStatus.MISSING_MEASURE_DIMENSION;
            case MISSING_COLUMN_AXIS:
                return AdhocDataStrategy.QueryStatus.MISSING_COLUMN_AXIS;
            case EMPTY_DIMENSION:
                return AdhocDataStrategy.QueryStatus.EMPTY_DIMENSION;
            case EMPTY:
                return AdhocDataStrategy.QueryStatus.EMPTY;
            case EMPTY_RESULT_AXIS:
                return AdhocDataStrategy.QueryStatus.EMPTY_RESULT_AXIS;
            default:
                throw new Exception("Unhandled TurboQuery.Status value '"
                        + turboQueryStatus.toString() + "'");
        }
    }

    /**
     * Only measures are mapped; the LinkedHashMap keeps them in query order, keyed by measure
     * name.
     */
    public Map<String, AdhocDDSField> getDimensionDataSetMapping(
            CompiledQuery cq) {
        Map<String, AdhocDDSField> mappings = new LinkedHashMap<String, AdhocDDSField>();
        try
		{
			// Add measures to map
		    for (AdhocField m : ((AbstractQuery)cq.getExecutionQuery()).getMeasures()) {
		        AdhocDDSField mapping = new AdhocDDSField(
		                        AdhocDDSField.MappingType.MEASURE, m.getName(), m.getType());
		        mapping.setDisplay(m.getDisplay());
		        String format;
		        // The aggregate mask wins over the plain mask; for example a measure with mask
		        // "#,##0.00" and aggregate mask "#,##0" is shown with "#,##0".
		        if (m.getAggregateMask() != null) {
		        	format = m.getAggregateMask(); 
		        } else {
		        	format = m.getMask();
		        }
		        mapping.setFormat(format);
		        mappings.put(m.getName(), mapping);
		    }

		    return mappings;
		}catch (Throwable t){
			throw t;
		}    

    }

    /**
     * Executes the MDX for the compiled query and returns the crosstab data; cq has to be a
     * CompiledMDXQuery whose execution query is an AdhocMultiAxisQuery, as the casts require.
     */
    public DimensionDataSet getDimensionDataSet(WorkingDataSet wds, boolean useFullDataSet, CompiledQuery cq, boolean displayFieldNames)
            throws Exception {

    	try
		{
	        TurboQuery query = getQuery((CompiledMDXQuery)cq);

	        TurboQuery.Status status = query.getStatus();
	        // Any status other than OK stops here with an exception; for EMPTY_DIMENSION the
	        // message also lists the empty dimensions.
	        if (!status.equals(TurboQuery.Status.OK)) {
	            String message = "query status: " + status;
	            if (status.equals(TurboQuery.Status.EMPTY_DIMENSION)) {
	                message += " empty dimensions: " + query.getEmptyDimensions();
	            }
	            throw new Exception(message);
	        }

	        if (log.isDebugEnabled()) {
	            log.debug("mdx query:\n" + query.getSelect().toString());
	        }

	        CellSet mdxResult = query.execute();

	        if (log.isDebugEnabled()) {
	            log.debug("mdx query result:\n" + formatResult(mdxResult, false));
	        }

	        // The evaluator and transformer factory are attached before the cell set, so the data
	        // set can use them while it builds trees and transforms axes.
	        Olap4jDimensionDataSet dds = new Olap4jDimensionDataSet();
	        dds.setExpressionEvaluator(expressionEvaluator);
	        dds.setAxisTransformerFactory(getAxisTransformerFactory());

	        // Measures are registered by name and type only; display text and format come from
	        // getDimensionDataSetMapping.
	        for (AdhocField m : ((AbstractQuery)cq.getExecutionQuery()).getMeasures()) {
	            dds.addMeasure(
	                    m.getName(),
	                    null,
	                    m.getType(),
	                    null,
	                    null);
	        }

	        // Depths are declared per axis ordinal and dimension position for visible levels, and
	        // hidden levels are registered by dimension and level name, before setCellSet, so that
	        // tree building can zero out hidden members.
	        for (QueryAxis axis : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getAxes()) {
	            AdhocQueryAxis aqa = (AdhocQueryAxis) axis;
	            for (int dimIndex = 0; dimIndex < aqa.getDimensions().size(); dimIndex++) {
	                AdhocQueryDimension dim = aqa.getDimensions().get(dimIndex);
	                for (AdhocQueryLevel level : dim.getLevelsForSelectedHierarchy()) {
	                    if (level.isVisible()) {
	                        dds.assertDimensionDepth(aqa.getOrdinal(), dimIndex, level.getDepth());
	                    } else {  // Zero out the members when the level is hidden.
	                        dds.setHiddenLevel(dim.getName(), level.getName());
	                    }
	                }
	            }
	        }

	        dds.setCellSet(mdxResult);
	        // Converts the olap4j axis positions into tree nodes; getAxisNode and getDimension
	        // only return results after this step.
	        dds.olapTrees2JSTrees();

	        for (QueryAxis axis : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getAxes()) {
	            AdhocQueryAxis aqa = (AdhocQueryAxis) axis;
	            for (int dimIndex = 0; dimIndex < aqa.getDimensions().size(); dimIndex++) {
	                AdhocQueryDimension dim = aqa.getDimensions().get(dimIndex);
	                String dimName = dim.getName();
	                Olap4jDimension olap4jDim = null;

	                olap4jDim = dds.getDimension(dimName);

	                // A differing level count means the cube returned more query levels than the
	                // ad hoc dimension declares, which happens when a level repeats as sublevels
	                // (recursive hierarchies).
	                if (olap4jDim != null && dim.getLevelsForSelectedHierarchy().size() != olap4jDim.getQueryLevels().size()) {

	                    List<AdhocQueryLevel> newLevels = new ArrayList<AdhocQueryLevel>();
	                    List<String> newVisibleLevels = new ArrayList<String>();
	                    List<String> newExpandedLevels = new ArrayList<String>();
	                    boolean hasNewLevels = false;
	                    List<AdhocQueryLevel> aqList = dim.getLevelsForSelectedHierarchy();
	                    for (AdhocQueryLevel aqLevel : aqList) {   // for all the levels in the matching Adhoc dimension
	                        newLevels.add(aqLevel);
	                        String qlLevelName = aqLevel.getOriginalName();
	                        int olap4jLevelCount = olap4jDim.getQueryLevels(qlLevelName).size();
	                        // Example: level Employee with 3 olap4j sublevels keeps the original
	                        // as recursive level 0 and gains two copies numbered 1 and 2, each
	                        // marked visible or expanded when the original is.
	                        if (olap4jLevelCount > 1) { // When the level has multiple sublevels
	                            aqLevel.setIsRecursive(true);
	                            aqLevel.setRecursiveLevelNumber(0);
	                            hasNewLevels = true;
	                            List<Olap4jDimensionQueryLevel> olap4jQueryLevels = olap4jDim.getQueryLevels(qlLevelName);
	                            for (int i=1; i< olap4jLevelCount; i++) {   // For each of the sublevels add a recursive copy of the level
	                                Olap4jDimensionQueryLevel olap4jLevel = olap4jQueryLevels.get(i);
	                                olap4jLevel.setRecursive(true);
	                                olap4jLevel.setRecursiveLevelNumber(i);
	                                AdhocQueryLevel newLevel = new AdhocQueryLevel(aqLevel);
	                                newLevels.add(newLevel);
	                                newLevel.setIsRecursive(true);
	                                newLevel.setRecursiveLevelNumber(i);
	                                if (aqLevel.isVisible()) {
	                                    newVisibleLevels.add(newLevel.getUniqueName());
	                                }
	                                if (aqLevel.isExpanded()) {
	                                    newExpandedLevels.add(newLevel.getUniqueName());
	                                }
	                            }
	                        }
	                    }
	                    if (hasNewLevels) { // if the number of sublevels is greater 1 for any of the levels
	                        // Replaces the dimension's levels in order, each copy right after its
	                        // source level; visibility and expansion are set afterwards by unique
	                        // name, so they apply to the copies now in the list.
	                        dim.setLevels(newLevels);   // set the aql levels, including the recursively derived one
	                        for (String name : newVisibleLevels) {
	                            dim.setLevelVisibility(name, true);
	                        }
	                        for (String name : newExpandedLevels) {
	                            dim.setLevelExpansion(name, true);
	                        }
	                    }
	                }
	            }
	        }

	        // Marks each node whose path string is in the axis's toggled set, so that its
	        // expansion is the opposite of its level's default.
	        for (QueryAxis axis : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getAxes()) {
	            AdhocQueryAxis aqa = (AdhocQueryAxis) axis;
	            TreeNode root = dds.getAxisNode(aqa.getOrdinal());
	            if (root != null) {
	                root.walk(new TreeNode.TreeNodeVisitor() {
	                    public void visit(TreeNode node) {
	                        if (axis.getToggledNodes().contains(node.getPath().toString())) {
	                            ((TreeNodeImpl) node).setExpansionToggled(true);
	                        }
	                    }
	                });
	            }
	        }

	        for (QueryAxis axis1 : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getAxes()) {
	            final AdhocQueryAxis axis = (AdhocQueryAxis) axis1;
	            TreeNode root = dds.getAxisNode(axis.getOrdinal());
	            if (root != null) {
	                root.walk(new TreeNode.TreeNodeVisitor() {
	                    public void visit(TreeNode node) {
	                        if (axis.getToggledNodes().contains(node.getPath().toString())) {
	                            ((TreeNodeImpl) node).setExpansionToggled(true);
	                        }
	                    }
	                });
	            }
	        }

	        // Records the executed MDX text on the current audit events.
	        addParamsToAudit(query);

	        // Only axes that have both a tree and a transformation are transformed; sort-by-header
	        // transformers first get the tree index of their level, since they sort on one tree
	        // level.
	        for (QueryAxis axis1 : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getAxes()) {
	            AdhocQueryAxis axis = (AdhocQueryAxis) axis1;
	            TreeNode root = dds.getAxisNode(axis.getOrdinal());
	            AxisTransformation xform = axis.getTransformation();
	            if (root != null && xform != null) {
	                Map<String, Integer> visibleLevels = getVisibleLevels(dds, axis);
	                AxisTransformer xformer = dds.getAxisTransformerFactory().getTransformer(xform);
	                xformer.setDimensionDataSet(dds);
	                xformer.setAxis(axis);
	                if (xformer instanceof MultiTransformer) {
	                    addLevelIndexesToSortByHeaderTransformer((MultiTransformer)xformer, visibleLevels);
	                } else if (xformer instanceof SortByHeaderTransformer){
	                    addLevelIndex((SortByHeaderTransformer)xformer, visibleLevels);
	                }
	                xformer.transformRecursively(root);
	            }
	        }
	        
	        // The row limit flag is copied from the working data set when one is given, otherwise
	        // it is false.
	        if (wds != null) {
	        	dds.setRowLimitExceeded(wds.isRowLimitExceeded());
	        } else {
	        	dds.setRowLimitExceeded(false);
	        }

	        return dds;
		}catch (Throwable t){
			throw t;
		}
    }

    /**
     * Only the SortByHeaderTransformer members of a multi transformer receive a level index; other
     * transformer types are left unchanged.
     */
    private void addLevelIndexesToSortByHeaderTransformer(MultiTransformer multiTransformer, Map<String, Integer> visibleLevels) {
        for (SimpleTransformer transformer : multiTransformer.getOtherTransformers()) {
            if (transformer instanceof SortByHeaderTransformer) {
                addLevelIndex((SortByHeaderTransformer)transformer, visibleLevels);
            }
        }
    }

    private void addLevelIndex(SortByHeaderTransformer transformer, Map<String, Integer> visibleLevels) {
        // Looks up the tree index by the sort level's unique name; a level that is not visible has
        // no entry, so the index set is null.
        String levelUniqueName = ((AdhocQueryLevel) ((SortAxisByHeader) transformer.getTransformation()).getQueryLevel()).getUniqueName();
        transformer.setLevelIndex(visibleLevels.get(levelUniqueName));
    }

    /**
     * Maps the name of each visible level to its index in the axis tree.
     * The index counts every level up to the dimension depth, hidden ones included;
     * the first level is {@code 1}.
     */
    private Map<String, Integer> getVisibleLevels(Olap4jDimensionDataSet dimensionDataSet, AdhocQueryAxis axis) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        if (axis.getDimensions().isEmpty()) {
            return result;
        }
        // Example: an axis with two dimensions of depths 1 and 2 gives levels 0 to 1 of the first
        // dimension the indexes 1 and 2, and levels 0 to 2 of the second the indexes 3, 4 and 5;
        // only the visible levels among them are stored.
        int treeLevelIndex = 1;
        int dimIndex = 0;
        for (; dimIndex < axis.getDimensions().size(); dimIndex++) {
            AdhocQueryDimension dim = axis.getDimensions().get(dimIndex);
            int dimensionDepth = dimensionDataSet.getDimensionDepth(axis.getAxisName(), dimIndex);
            int levelIndex = 0;
            while (levelIndex <= dimensionDepth) {
                // Levels are taken by position in the selected hierarchy, so this needs at least
                // depth + 1 levels in that list.
                AdhocQueryLevel level = dim.getLevelsForSelectedHierarchy().get(levelIndex);
                if (level.isVisible()) {
                    result.put(level.getName(), treeLevelIndex);
                }
                levelIndex++;
                treeLevelIndex++;
            }
        }
        return result;
    }

    /**
     * Adds the MDX select text as property "mdxQuery" to the ad hoc editing and query executing
     * events of the current audit context.
     */
    private void addParamsToAudit(final TurboQuery query) {
        String[] eventTypes = {AuditEventType.AD_HOC_EDITING.toString(), AuditEventType.QUERY_EXECUTING.toString()};
        auditContext.doInAuditContext(eventTypes, new AuditContext.AuditContextCallbackWithEvent() {
            public void execute(AuditEvent auditEvent) {                
                if (query != null) {
                    auditContext.addPropertyToAuditEvent("mdxQuery", query.getSelect().toString(), auditEvent);
                }
            }
        });

    }

    /**
     * Builds a single-dimension query that shows only the given level, with no categorizer or
     * label override, to fetch that level's members.
     */
    private AdhocMultiAxisQuery getQuery(String dim, String level) {
        AdhocDimension aDim
                = getOLAPMetadata().getDimension(dim);
        AdhocQueryDimension qd = new AdhocQueryDimension(aDim);
        qd.setLevelVisibility(level, true);
        qd.setCategorizerName(null);
        qd.setLabelOverride(null);
        return new AdhocMultiAxisQuery(qd);
    }

    /**
     * On a cache miss or with caching off, the callback runs the filtered MDX query for the single
     * level and returns the root of the column axis tree, whose deepest level holds the members.
     */
    public Olap4jTreeNode getFilteredMembers(final String dim,
            final String level, final Expression filter)
            throws Exception {
    	return getFilteredMembers(dim, level, filter, new CacheCallback() {
			
			@Override
			public Olap4jTreeNode call(String dim, String level,
					Expression filter) throws Exception {
				AdhocMultiAxisQuery filterQuery = getQuery(dim, level);
		        MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
		        TurboQuery query
		                = mdxGen.getQuery(filterQuery, filter);
		        if (valueQueryLog.isDebugEnabled()) {
		            valueQueryLog.debug("mdx query:\n" + query.getSelect().toString());
		        }
		        CellSet mdxResult = query.execute();
		        if (valueQueryLog.isDebugEnabled()) {
		            valueQueryLog.debug("mdx query result:\n" + formatResult(mdxResult, false));
		        }
		        Olap4jDimensionDataSet dds = new Olap4jDimensionDataSet();
		        dds.setCellSet(mdxResult);
		        dds.olapTrees2JSTrees();
		        // The single-dimension query places the dimension on the columns axis, so its
		        // members are read from the COLUMNS tree.
		        return (Olap4jTreeNode) dds.getAxisNode(Axis.COLUMNS);
			}
		});
    }
    
    private Olap4jTreeNode getFilteredMembers(final String dim,
            final String level, final Expression filter, CacheCallback cacheCallback)
            throws Exception {

    	Olap4jTreeNode result;
    	if (enableCaching) {
    		// The key covers data source URI, cube name, dimension, level and filter text; a null
    		// filter becomes the text "null" through String.valueOf.
    		List<String> keyElements = Arrays.asList(getAdhocData().getDataSourceURI(), ((AdhocOLAPMetadata)getAdhocData()).getCubeName(), dim, level, String.valueOf(filter));
			String cacheKey = generateCacheKey(keyElements);

			// A hit returns the cached tree object itself, so every caller shares the same
			// instance; a miss runs the callback and stores its result under the key.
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
     * Appends each element followed by "_", so ["uri", "Sales", "Time", "Year[Time]", "null"]
     * becomes "uri_Sales_Time_Year[Time]_null_".
     */
    private String generateCacheKey(List<String> keyElements) {
		StringBuilder cacheKeyBuilder = new StringBuilder();

		for (String keyElement: keyElements) {
			cacheKeyBuilder.append(keyElement);
			cacheKeyBuilder.append("_");
		}
		return cacheKeyBuilder.toString();
	}

    public Map<String, List<SubFilter>> getFiltersByDimension(AdhocState state) throws Exception{
        	return ((AdhocUnifiedState)state).getFiltersByDimension(this, getExpressionEvaluator());
    }
 
    /**
     * The subfilter list is built from a copy of the state's report parameter values; draft mode
     * returns the raw list instead of the final one.
     */
    public List<SubFilter> getSubFilterList(AdhocUnifiedState state, boolean draft) throws Exception{
        	Map reportParameters = new HashMap( state.getReportParameterValues());
        	initSubFilterList(state, reportParameters);
        	
        	if (draft) {
        		return state.getRawSubFilterList();
        	}
        	
        	return state.getSubFilterList();
    }
    
    /**
     * The evaluator is initialised and attached only when the metadata is OLAP metadata; any other
     * metadata is passed to the base class unchanged.
     */
    public void setAdhocData(AdhocMetadata data) {
    	super.setAdhocData(data);
    	if (data instanceof AdhocOLAPMetadata) { 
    		expressionEvaluator.init(getOLAPMetadata());
    		getOLAPMetadata().setExpressionEvaluator(expressionEvaluator);
    	}
    }
    
    /**
     * Returns up to max member expressions of the level named by colName, filtered by
     * filterExpression; max 0 means the configured OLAP filter maximum.
     */
    @Override
    public List<Expression> getMemberExpressionList(String colName, int max, Expression filterExpression) throws Exception {
        	if (max == 0) {
        		max = adhocConfiguration.getAdhocOlapMaxFilters();
        	}
          
            // colName is parsed into a variable whose parent names the hierarchy and whose own
            // name is the level; without a parent the method ends in the not-a-level exception
            // below.
            Variable childVar = (Variable)expressionEvaluator.parseExpression(colName);
            Variable hierarchyVar = childVar.getParent();
            Dimension dim = null;
            String levelName = null;

            if (hierarchyVar != null) {

	            // Example: hierarchy "[Time]" becomes "Time", which matches dimension "Time" by
	            // prefix and hierarchy unique name "[Time]" once all brackets are stripped; child
	            // "Year" then gives levelName "Year[Time]".
	            String hierarchyName = removeBracket(hierarchyVar.getName());
	
	            for (Dimension dimField : getOLAPMetadata().getCube().getDimensions()) {
	                String dimFieldName = removeBracket(dimField.getName());
	                // The prefix test finds candidate dimensions; the exact unique-name test on
	                // each hierarchy settles the match, and the first match ends both loops.
	                if (hierarchyName.startsWith(dimFieldName)) {
	                    for (Hierarchy hierarchyField : dimField.getHierarchies()) {
	                        String hierarchyFieldName = hierarchyField.getUniqueName().replaceAll("[\\[\\]]", "");
	                        if (hierarchyFieldName.equals(hierarchyName)) {
	                            dim = dimField;
	                            Level level = hierarchyField.getLevels().get(childVar.getName());
	                            levelName = level.getName() + '[' + hierarchyName + ']';
	                            break;
	                        }
	                    }
	                    
	                    if (dim != null) {
	                        break; 
	                    }
	                }
	            }
            }
            
            // Raised when the parent is missing or no dimension hierarchy matches the parsed name.
            if (levelName == null) {
            	throw new RuntimeException("getFieldValues on '" + colName + "': not a level");
            }
         
            List<Expression> valueList = new ArrayList<Expression>();
            Olap4jTreeNode result = getFilteredMembers(dim.getName(), levelName, filterExpression);
            // Only the deepest tree level holds members of the requested level; each node's
            // position starts with that member, which is turned into an expression until max
            // values are collected.
            Iterator<TreeNode> i = result.iterateLevel(result.getDeepestLevel());
            while(i.hasNext() && valueList.size() < max) {
            	Olap4jTreeNode node = (Olap4jTreeNode)i.next();
            	Member member = node.getMember().getPosition().getMembers().get(0);
            	valueList.add(expressionEvaluator.getExpression(member));
            }

        return valueList;
    }

    /**
     * Strips one outer bracket pair only when both ends are present, so "[Time]" becomes "Time"
     * and "[A].[B]" becomes "A].[B".
     */
    private String removeBracket(String str) {
        if (str.startsWith("[") && str.endsWith("]")) { //NOI18N
            str = str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Drops toggled paths on the level's axis that no longer resolve to a tuple, and those whose
     * last member is on the given level of this dimension, so a changed level expansion is not
     * reversed by stale per-node toggles.
     */
    public void untoggleNodesOnLevel(CrosstabStateDelegate xtabState, AdhocQueryLevel level) throws Exception {
        AdhocQueryDimension qd = level.getQueryDimension();
        AdhocQueryAxis queryAxis = xtabState.getAxisForDimension(qd);
        MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
        List<String> dimNames = new ArrayList<String>();
        for (AdhocQueryDimension dim : queryAxis.getDimensions()) {
            // Dimension names are given in axis order; getTupleFromPath uses this list to split
            // each path into one member per dimension.
            dimNames.add(dim.getMDXDimensionNameForSelectedHierarchy());
        }

        Set<String> pathsToDelete = new HashSet<String>();
        for (String path : queryAxis.getToggledNodes()) {
            List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
            if (tuple == null) {
                pathsToDelete.add(path);
            } else {
                // The last member of a tuple belongs to the dimension at the same position on the
                // axis, so its index picks that dimension.
                int dimIndex = tuple.size() - 1;
                Member lastMember = tuple.get(dimIndex);
                if (queryAxis.getDimensions().get(dimIndex).equals(qd)
                        && lastMember.getLevel().getDepth() == level.getDepth()) {
                    pathsToDelete.add(path);
                    log.debug("deleting path '" + path + "': level expansion changed");
                }
            }

        }
        queryAxis.getToggledNodes().removeAll(pathsToDelete);
    }

    /**
     * Removes toggles under a collapsed node: a toggled tuple at least as long is dropped when all
     * members before the last position match exactly and the member at that position is the
     * collapsed member or one of its descendants.
     */
    public void collapseChildren(AdhocQueryAxis queryAxis, String nodePath) throws Exception {
        MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
        List<String> dimNames = new ArrayList<String>();
        for (AdhocQueryDimension dim : queryAxis.getDimensions()) {
            dimNames.add(dim.getMDXDimensionNameForSelectedHierarchy());
        }

        List<Member> collapsedTuple = mdxGen.getTupleFromPath(dimNames, nodePath);
        Set<String> pathsToDelete = new HashSet<String>();
        for (String path : queryAxis.getToggledNodes()) {
            List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
            if (tuple != null && tuple.size() >= collapsedTuple.size()) {
                boolean same = true;
                // Example: collapsing the one-member tuple (USA) skips this loop, and a toggled
                // (USA.CA) is dropped since CA is a child of USA; the collapsed path itself is
                // dropped too if toggled.
                for (int i = 0; same && i < collapsedTuple.size()-1; i++) {
                    same = collapsedTuple.get(i).equals(tuple.get(i));
                }
                if (same) {
                    int last = collapsedTuple.size()-1;
                    if (MDXGenerator.isChildOrEqualTo(tuple.get(last), collapsedTuple.get(last))) {
                        pathsToDelete.add(path);
                        log.debug("deleting path '" + path + "': parent being collapsed");
                    }
                }
            }
        }
        queryAxis.getToggledNodes().removeAll(pathsToDelete);
    }


    /**
     * Flips the toggle state of the node at nodePath; unresolvable or empty paths are ignored.
     */
    public void handleExpandCollapseNode(AdhocQueryAxis queryAxis, String nodePath) throws Exception {
        MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
        List<String> dimNames = new ArrayList<String>();
        for (AdhocQueryDimension qd : queryAxis.getDimensions()) {
            dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
        }
        List<Member> tuple = mdxGen.getTupleFromPath(dimNames, nodePath);
        if (tuple == null || tuple.size() == 0) {
            // path is not usable
            return;
        }

        int lastMemberIndex = tuple.size()-1;
        Member lastMember = tuple.get(lastMemberIndex);
        AdhocQueryDimension qd = queryAxis.getDimensions().get(lastMemberIndex);
        // The member's level depth is used as an index into the selected hierarchy's levels, so
        // that list has to be ordered by depth from 0.
        AdhocQueryLevel level = qd.getLevelsForSelectedHierarchy().get(lastMember.getLevel().getDepth());
        boolean wasToggled = queryAxis.getToggledNodes().contains(nodePath);
        // The new state after the click. Example: level expanded and node not toggled gives false,
        // a collapse; level collapsed and not toggled gives true; a toggled node returns to its
        // level default.
        boolean expanded = !wasToggled ^ level.isExpanded();

        // A level-zero member of the first dimension on the axis changes the whole level through
        // handleExpandCollapseLevel instead of a per-node toggle.
        if (level.isAll() && lastMemberIndex == 0) {
            // node on level zero (maybe 'All')
            handleExpandCollapseLevel(queryAxis, level, expanded);
            return;
        }

        if (wasToggled) {
            queryAxis.getToggledNodes().remove(nodePath);
        } else {
            queryAxis.getToggledNodes().add(nodePath);
        }
        // The node is now collapsed and matches its level default, so toggles below it are dropped
        // as well.
        if (!expanded && !level.isExpanded()) {
            collapseChildren(queryAxis, nodePath);
            return;
        }
        // Expanding shows the next level of the hierarchy when one exists, so the node's children
        // appear in the query.
        if (expanded && lastMember.getLevel().getDepth() + 1 < qd.getLevelsForSelectedHierarchy().size()) {
            AdhocQueryLevel nextLevel = qd.getLevelsForSelectedHierarchy().get(lastMember.getLevel().getDepth() + 1);
            qd.setLevelVisibility(nextLevel.getUniqueName(), true);
        }

    }

    /**
     * Turns selected node paths into filter expressions on the axis's first dimension: with
     * include, "in" filters that keep the selected members; otherwise one negated "in" filter that
     * removes them.
     */
    public List<Expression> getFiltersFromPathList(
            AdhocQueryAxis queryAxis,
            List<String> paths,
            boolean include
    ) throws Exception {
        List<String> dimNames = new ArrayList<String>();
        for (AdhocQueryDimension qd : queryAxis.getDimensions()) {
            dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
        }

        //TODO: For now, just take the first dimension
        // but, of course, we would want to take all
        // the dimensions on the axis into account.
        AdhocQueryDimension qd = queryAxis.getDimensions().get(0);
        MDXGenerator mdxGen = new MDXGenerator(getOLAPMetadata());
        AdhocQueryLevel level = null;
        List<Member> filterMembers = new ArrayList<Member>();
        for (String path : paths) {
            List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
            // Multi-member tuples are skipped, so only paths with a single member feed the
            // filters.
            if (tuple.size() > 1) {
                continue;
            }
            Member member = tuple.get(0);
            //TODO: Only single-member tuples are used for now,
            // but we would want all the members from all dimensions
            // on the axis.
            AdhocQueryLevel thisLevel = null;
            // With a hierarchy in use, the level is looked up by the name plus bracketed
            // hierarchy, for example "State[Store]", matching the naming used in
            // getMemberExpressionList.
            if (qd.getInUsedHierarchy() != null) {
                String hierarchyName = member.getHierarchy().getUniqueName().replaceAll("[\\[\\]]", "");
                thisLevel = qd.getLevel(member.getLevel().getName() + '[' + hierarchyName + ']');
            } else {
                thisLevel = qd.getLevel(member.getLevel().getName());
            }

            // The first accepted member fixes the level; later members on another level (compared
            // by reference) are skipped.
            if (level == null) {
                level = thisLevel;
            } else {
                if (thisLevel != level) {
                    continue;
                }
            }
            filterMembers.add(member);
        }

        List<Expression> filterList = new ArrayList<Expression>();

        if (include) {
            // One 'in' filter per level, from the lowest level up to (not including) the 'All' level.
            int lowestLevelDepth = level.getDepth();
            for (int i = lowestLevelDepth; i >= 0; i--) {
                AdhocQueryLevel currLevel = qd.getLevelsForSelectedHierarchy().get(i);
                if (currLevel.isAll()) {
                    /* Don't bother going out to the top level. */
                    break;
                }
                Expression filter = createFilterFromMembers(currLevel, filterMembers);
                log.debug("add filter at " + currLevel.getName() + ": " + filter);
                filterList.add(filter);
            }
        } else {
            // Exclusion uses only the selected members' own level.
            Operator filter = (Operator) createFilterFromMembers(level, filterMembers);
            filter.setNot(true);
            filterList.add(filter);
        }

        return filterList;
    }

    /**
     * Builds "level in {members}" for the level's dimension, or null when the dimension variable
     * is missing or no members are given.
     */
    protected Expression createFilterFromMembers(
            AdhocQueryLevel level,
            List<Member> filterMembers
    ) {
        MDXExpressionEvaluator eval = getExpressionEvaluator();
        Variable dv = eval.getVariable(level.getQueryDimension().getMDXDimensionNameForSelectedHierarchy());
        if (dv == null || level == null || filterMembers.isEmpty()) {
            return null;
        }
        Variable lhs = (Variable) dv.getProperty(level.getOriginalName());
        Set<Member> memberSet = new LinkedHashSet<Member>();
        for (Member member : filterMembers) {
            // Members deeper than the level are walked up to their ancestor on it; the
            // LinkedHashSet then keeps each ancestor once, in first-seen order, so CA and OR give
            // USA once.
            while (member.getLevel().getDepth() > level.getDepth()) {
                member = member.getParentMember();
            }
            memberSet.add(member);
        }
        ExpressionList rhs = eval.getList();
        for (Member member : memberSet) {
            rhs.addMember(eval.getExpression(member));
        }
        return eval.getOperator("in", lhs, rhs);
    }

    /**
     * Renders a cell set as a rectangular text grid, used in the debug logs.
     */
    public static String formatResult(CellSet cellSet, boolean compact) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        new RectangularCellSetFormatter(compact).format(cellSet, pw);
        pw.flush();
        return sw.toString();
    }

    public DataSet getRuntimeDataSet(CompiledQuery cq)
            throws Exception {
        return null;
    }

    /**
     * Valid only while the current metadata is OLAP metadata.
     */
    public boolean isValid() {
        return getAdhocData() instanceof AdhocOLAPMetadata;
    }

    String getQueryText(CompiledQuery cq) throws Exception {
        return null;
    }

    /**
     * Any exception while building the MDX is wrapped in a JSException carrying it as the cause.
     */
    String getQueryNativeString(CompiledQuery cq) {
    	try
		{
	        try {
	            return getQuery((CompiledMDXQuery)cq).getSelect().toString();
	        } catch (Exception ex) {
	            // The caught exception is passed on as the cause.
	            throw new JSException("Error trying to retrieve query string.", ex);
	        }
		}catch (Throwable t){
			throw t;
		}    	
    }

    public List<AdhocField> getFieldList() throws Exception {
        return new ArrayList<AdhocField>();
    }

    public String getQueryLanguage() {
        return null;
    }

    public MDXExpressionEvaluator getExpressionEvaluator() {
        return expressionEvaluator;
    }

    public void setExpressionEvaluator(MDXExpressionEvaluator eval) {
        expressionEvaluator = eval;
    }

    /**
     * The OLAP path sets no row cap of its own.
     */
    protected int getMaxQueryRows() {
        return Integer.MAX_VALUE;
    }

    protected int getMaxQueryRows(CompiledQuery cq) {
        return getMaxQueryRows();
    }

    public String getAggregateFunction(AdhocColumn measure) {
        return null;
    }

    public String getAggregateFunction(AdhocColumn measure, CompiledQuery cq) {
        return getAggregateFunction(measure);
    }

    public String getAggregateFieldName(AdhocColumn measure) {
        return null;
    }

    public String getAggregateFieldName(AdhocColumn measure, CompiledQuery cq) {
        return getAggregateFieldName(measure);
    }

    /**
     * No aggregate field names apply to cube measures, so null is returned.
     */
    public String [] getAggregateFieldNames(AdhocColumn measure, CompiledQuery cq) {
        return null;
    }
    
    public boolean isDoGroupQuery() {
        return false;
    }

	public void setSemanticLayerFactory(SemanticLayerFactory semanticLayerFactory) {
		this.semanticLayerFactory = semanticLayerFactory;
	}
	
	public SemanticLayerFactory getSemanticLayerFactory() {
		return semanticLayerFactory;
	}
	
	@Override
	public boolean hitMaxRows() {
		return false;
	}

	/**
	 * Same configured limit that getMemberExpressionList uses when called with max 0.
	 */
	public int getMaxFilterValues() {
		return adhocConfiguration.getAdhocOlapMaxFilters();
	}

    /**
     * Drill-through is enabled as soon as any dimension on the column or row axis is a
     * parent-child hierarchy.
     */
    boolean isDrillThroughEnabled(CompiledQuery cq) {
        QueryAxis colAxis = ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getColumnAxis();
        QueryAxis rowAxis = ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getRowAxis();

        List<AdhocQueryDimension> colDims = ((AdhocQueryAxis) colAxis).getDimensions();
        List<AdhocQueryDimension> rowDims = ((AdhocQueryAxis) rowAxis).getDimensions();

        for (AdhocQueryDimension d : colDims) {
            AdhocDimension ad = d.getDimension();
            if (ad.isParentChildHierarchy()) {
                return true;
            }
        }
        for (AdhocQueryDimension d : rowDims) {
            AdhocDimension ad = d.getDimension();
            if (ad.isParentChildHierarchy()) {
                return true;
            }
        }

        return false;
    }

	@Override
	public String getValueQueryText(Query valueQuery) {
		return null;
	}

	@Override
	public boolean canPushDownFilter(SubFilter.Source source) {
		return true;
	}

	@Override
	public CompiledQuery compile(Query queryInput) throws Exception {
		// Every compile overload goes through doCompile; unless given, wrap comes from isWrap(),
		// compileNow is true and report parameters are null.
		return doCompile(queryInput, null, isWrap(), true);	
	}
	
	@Override
	public CompiledQuery compile(Query queryInput,
			Map<String, Object> reportParameters) throws Exception {
		return doCompile(queryInput, reportParameters, isWrap(), true);	
	}
	
	@Override
	public CompiledQuery compile(Query queryInput,
			Map<String, Object> reportParameters, boolean wrap)
			throws Exception {
		return doCompile(queryInput, reportParameters, wrap, true);	
	}

	@Override
	public CompiledQuery compile(Query queryInput, boolean wrap, boolean compileNow) throws Exception {
		return doCompile(queryInput, null, wrap, compileNow);
	}

	/**
	 * The returned CompiledMDXQuery holds this strategy, and getQuery later uses it to generate
	 * the MDX.
	 */
	public CompiledQuery doCompile(Query queryInput,
			Map<String, Object> reportParameters, boolean wrap, boolean compileNow) throws Exception {
		return new CompiledMDXQuery(queryInput, this, reportParameters, wrap, compileNow);
	}
	
	@Override
	public List<Object> getFieldValues(String field, int max,
			Expression filterExpression) throws Exception {
		// Passes 0 as the maximum, so the member count is bounded by the configured OLAP filter
		// maximum.
		return new ArrayList<Object>(getMemberExpressionList(field, 0, filterExpression));
	}
	
	@Override
	public List<Object> getFieldValues(String field, int max,
			Expression filterExpression, Map<String, Object> reportParameters)
			throws Exception {
		// Report parameters play no part in member lookup here.
		return getFieldValues(field, max, filterExpression);
	}

    @Override
    public Query getValueQuery(String fullId, Map<String, Object> reportParameters) throws Exception {
        return getValueQuery(fullId);
    }

	public AxisTransformerFactory getAxisTransformerFactory() {
		return axisTransformerFactory;
	}

	public void setAxisTransformerFactory(AxisTransformerFactory axisTransformerFactory) {
		this.axisTransformerFactory = axisTransformerFactory;
	}
	
	/**
	 * This callback is used to help with the filters caching.
	 *
	 */
	private interface CacheCallback {
		/**
		 * Produces the member tree for a dimension, level and filter when the cache has no entry
		 * or caching is off.
		 */
		Olap4jTreeNode call(String dim, String level, Expression filter) throws Exception;
	}

}
