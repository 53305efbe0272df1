/*
 * Turns the ad hoc crosstab state into an OLAPCrosstabViewModel for either an OLAP or a tabular
 * data strategy, and for OLAP sources also turns the stored sub-filters into filter objects for
 * the filter panel. generateViewModel runs the whole build in a fixed order. It creates a fresh
 * model, builds and checks the query, and fetches the DimensionDataSet. It then builds the row and
 * column levels, marks filtered levels, writes the column header rows, writes one detail row per
 * leaf row node, and finally fills the outer row headers into those rows. The sliceable bit sets
 * and the inherited viewModel field are shared state: the level builders fill them, and the header
 * and expandability checks read them later.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionJSONConverter;
import com.brirenex.commons.dataset.expr.ObjectType;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.strategy.UnrolledDimensionDataSetStrategy;
import com.brirenex.ji.adhoc_engine.migration.converter.StateAdapterFactory;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;

/**
 * This class generates OLAPCrosstabViewModel properties for crosstab queries on OLAP and tabular data strategies.
 * It extends InteractiveDataLayoutEngine.
 * It overrides getInteractiveReport and generateViewModel but uses much of the code in its superclass.
 */

public class InteractiveOLAPCrosstabEngine extends InteractiveDataLayoutEngine
{
	private static Logger log = Logger.getLogger(InteractiveOLAPCrosstabEngine.class);
	
	private static final String QUERY_STATUS = "queryStatus";
	private static final String QUERY_STATUS_MESSAGE = "queryStatusMessage";

	/**
	 * Message keys looked up by getTotalsLabel: the TOTALS key labels summary members for tabular
	 * sources, the ALL key for OLAP sources.
	 */
	public static final String ADHOC_CROSSTAB_TOTAL_KEY = "ADH_231_TOTALS";
	public static final String ADHOC_CROSSTAB_ALL_KEY = "ADH_231_ALL";
	
	/**
	 * Axis codes passed to getLabelForHTML to say which axis a header node comes from.
	 */
	public static final int ROW_AXIS = 0;
	public static final int COLUMN_AXIS = 1;
	
	/**
	 * Created once, on first use, by getFormatter and reused afterwards.
	 */
	private Formatter formatter;
	
	/**
	 * HTML non-breaking space, used in place of an empty cell value or an empty formatted label so
	 * the rendered cell is never blank.
	 */
	public static final String EMPTY_MEASURE = "&nbsp;";

	/**
	 * Holds one of DESIGNER, PRESENTATION or FOR_DASHBOARD and drives getIsDesignView and
	 * isForDashboard; the DESIGNER default means design mode until a setter changes it.
	 */
	private String viewContext = "DESIGNER";
	/**
	 * Bean name that createViewModel resolves through the bean factory, so it must be set before
	 * any view model is built.
	 */
	private String viewBeanName;

	/**
	 * turns on auto expand of tree nodes
	 */
	private boolean autoExpand;

	/**
	 * Indexed by tree level (level 0 is the axis root), one bit per level telling whether headers
	 * at that level can be sliced. generateRowLevels and generateColumnLevels replace these with
	 * new sets on every build, and isSliceable reads them afterwards, so isSliceable is only
	 * meaningful after the level builders have run.
	 */
	private BitSet rowTreeLevelSliceable;
	private BitSet columnTreeLevelSliceable;

	/**
	 * Makes sure inner groups have summaries first, then swaps in a new view model and carries
	 * over the previous model's generic data when one existed. After that it copies page, title,
	 * label and collapse settings from the state. The order matters: the old model reference is
	 * kept before createViewModel overwrites the viewModel field.
	 */
	public CrosstabViewModel initViewModel(AdhocUnifiedState state) throws Exception
	{
		CrosstabStateDelegate crosstabState = state.getCrosstabState();
		crosstabState.ensureInnerRowGroupsHaveSummaries();
		crosstabState.ensureInnerColumnGroupsHaveSummaries();

		ViewModel oldViewModel = viewModel;
		createViewModel();
		OLAPCrosstabViewModel crosstabViewModel = getOLAPCrosstabViewModel();
		if (oldViewModel != null)
			getOLAPCrosstabViewModel().copyGenericDataFromOldViewModel(oldViewModel);

		// The flag tells the common initialization whether a model already existed; on the first
		// call it is false.
		commonViewModelInit(oldViewModel != null);//if no oldViewModel, then not yet initialized
		// Label visibility follows design mode and is written into the state here, then copied
		// into the model a few lines below.
		crosstabState.setShowLabels(getIsDesignView());
		crosstabViewModel.setDefaultHeaderHeight(getDefaultHeaderHeight());
		crosstabViewModel.setDefaultTitleHeight(getDefaultTitleHeight());
		crosstabViewModel.setTitle(state.getTitle());
		crosstabViewModel.setPageOrientation(state.getPageOrientation());
		crosstabViewModel.setPaperSize(state.getPaperSize());
		crosstabViewModel.setColumnGroupsWithCollapsedNodes(crosstabState.getColunmGroupsWithCollapsedNodes());
		crosstabViewModel.setRowGroupsWithCollapsedNodes(crosstabState.getRowGroupsWithCollapsedNodes());
		crosstabViewModel.setShowLabels(crosstabState.getShowLabels());
		crosstabViewModel.setSafeRowMode(crosstabState.isSafeRowMode());
		crosstabViewModel.setSafeColumnMode(crosstabState.isSafeColumnMode());
		crosstabViewModel.setHideEmptyRows(state.getHideEmptyRowsString());
		crosstabViewModel.setMetadata(state.getFieldManager());
		
		return crosstabViewModel;
	}

	/**
	 * Sub-classes can provide different view models by overriding this method
	 */
	protected void createViewModel()
	{
		// Replaces the inherited viewModel field with a bean looked up by getViewBeanName, then
		// gives the new model the engine's current view context.
		viewModel = (ViewModel) getBeanFactory().getBean(getViewBeanName());
		getOLAPCrosstabViewModel().setViewContext(getViewContext());
	}

	/**
	 * This engine has no view resources to initialize.
	 */
	@Override
	protected void initViewResources()
	{
	}

	/**
	 * Builds the view model, attaches the session's maskMap and the showDisplayManager session
	 * property, and returns the model's own report page under the model key "viewModel".
	 */
	@Override
	public ModelAndView getInteractiveReport(AdhocDataStrategy strategy, HttpServletRequest req) throws Exception
	{
		OLAPCrosstabViewModel viewModel = (OLAPCrosstabViewModel) generateViewModel(strategy);
		Map maskMap = (Map)SessionAttributeManager.getInstance().getSessionAttribute("maskMap", req);
    	viewModel.setMaskMap(maskMap);		
		setPropertyFromSession("showDisplayManager", viewModel, req);
		
		return new ModelAndView(viewModel.getReportPage(), "viewModel", viewModel);
	}

	/**
	 * Adds one view level per visible query level of each row dimension and returns the set of
	 * tree levels that were shown. Tree levels are counted from 1 across all dimensions, and
	 * hidden levels still use up an index. For example, if dimension 0 has levels A (visible) and
	 * B (hidden) and dimension 1 has level C, the tree levels are A=1, B=2 and C=3, the shown bits
	 * are {1,3}, and view level 1 is C. When dds is null, only the view dimensions are created and
	 * no levels are added.
	 */
	private BitSet generateRowLevels(AdhocUnifiedState state, CrosstabStateDelegate crosstabState, OLAPCrosstabViewModel crosstabViewModel, DimensionDataSet dds)
			throws Exception
	{
		BitSet rowTreeLevelShown = new BitSet();
		rowTreeLevelSliceable = new BitSet();
		// With no row groups, a single null placeholder level stands for the axis root, so bit 0
		// is set; hasDummyRow later recognises this placeholder.
		if (state.getCrosstabState().getRowGroups().size() == 0)
		{
			crosstabViewModel.addRowLevel(crosstabViewModel.newNullOLAPCrosstabLevel());
			rowTreeLevelShown.set(0);
		}
		else
		{
			int treeLevelIndex = 1;
			for (int dimIndex = 0; dimIndex < crosstabState.getRowAxis().getDimensions().size(); dimIndex++)
			{
				AdhocQueryDimension dim = crosstabState.getRowAxis().getDimensions().get(dimIndex);
				List<AdhocColumn> measures = null;
				// For the Measures dimension, the first measure level's index is the number of
				// view levels already added, so the header loops can find the measure row by view
				// level number.
				if (dim.getName().equals("Measures"))
				{
					measures = state.getMeasures();
					crosstabViewModel.setMeasureDimensionIndex(dimIndex);
					crosstabViewModel.setFirstMeasureIndex(crosstabViewModel.getRowLevels().size());
					crosstabViewModel.setMeasureDimensionInColumns(false);
				}
				createViewDimension(crosstabViewModel, dim, measures, true);

				if (dds != null)
				{
					int dimensionDepth = dds.getDimensionDepth(AxisName.ROWS, dimIndex);
					// The depth is the index of the deepest level returned for this dimension, so
					// the loop covers depth + 1 levels, and treeLevelIndex keeps counting across
					// dimensions.
					for (int levelIndex = 0; levelIndex <= dimensionDepth; levelIndex++, treeLevelIndex++)
					{
						AdhocQueryLevel level = dim.getLevels().get(levelIndex);
						if (log.isDebugEnabled())
						{
							log.debug("row dim " + dimIndex + "(" + dim.getName() + ")");
							log.debug("  level " + levelIndex + " (" + level.getName() + ")" + " visible = " + level.isVisible());
							log.debug("  tree level = " + treeLevelIndex);
						}

						if (level.isVisible())
						{
							// Re-bucketing is offered only when more than two categorizers exist
							// for the level's type.
							boolean canReBucket = adhocEngine.getCategorizerFactory().getAvailableCategorizers(level.getType()).size() > 2;
							OLAPCrosstabViewModel.CrosstabLevel viewLevel = crosstabViewModel.new CrosstabLevel(dim.getLevels().get(levelIndex), dim.getName(), canReBucket, level.isIncludeAll());
							crosstabViewModel.addRowLevel(viewLevel);
							rowTreeLevelShown.set(treeLevelIndex);

							boolean isOLAP = "olap_crosstab".equals(crosstabViewModel.getViewType());
							// A level can be sliced unless it is an All level or belongs to
							// Measures. For OLAP views only levels of the first dimension qualify.
							// This relies on setViewType having been called before this method.
							boolean sliceable = (dimIndex == 0 || !isOLAP) && !level.isAll() && measures == null;
							rowTreeLevelSliceable.set(treeLevelIndex, sliceable);

							if (log.isDebugEnabled())
							{
								log.debug("  is " + (level.isVisible() ? "   " : "NOT") + " Visible");
								log.debug("  is " + (sliceable ? "   " : "NOT") + " sliceable");
							}
						}
					}
				}
			}
		}
		return rowTreeLevelShown;
	}
	
	/**
	 * Column counterpart of generateRowLevels with the same tree-level numbering and rules. It
	 * also records that the measures dimension lies on the column axis when it is found there.
	 */
	private BitSet generateColumnLevels(AdhocUnifiedState state, CrosstabStateDelegate crosstabState, OLAPCrosstabViewModel crosstabViewModel, DimensionDataSet dds)
			throws Exception
	{
		BitSet columnTreeLevelShown = new BitSet();
		columnTreeLevelSliceable = new BitSet();
	
		// With no column groups, one placeholder level represents the root at tree level 0.
		if (crosstabState.getColumnGroups().size() == 0)
		{
			crosstabViewModel.addColumnLevel(crosstabViewModel.newNullOLAPCrosstabLevel());
			columnTreeLevelShown.set(0);
		}
		else
		{
			int treeLevelIndex = 1;
			for (int dimIndex = 0; dimIndex < crosstabState.getColumnAxis().getDimensions().size(); dimIndex++)
			{
				AdhocQueryDimension dim = crosstabState.getColumnAxis().getDimensions().get(dimIndex);
	
				List<AdhocColumn> measures = null;
				if (dim.getName().equals("Measures"))
				{
					measures = state.getMeasures();
					crosstabViewModel.setMeasureDimensionIndex(dimIndex);
					crosstabViewModel.setFirstMeasureIndex(crosstabViewModel.getColumnLevels().size());
					crosstabViewModel.setMeasureDimensionInColumns(true);
				}
				createViewDimension(crosstabViewModel, dim, measures, false);
	
				if (dds != null)
				{
					int dimensionDepth = dds.getDimensionDepth(AxisName.COLUMNS, dimIndex);
					for (int levelIndex = 0; levelIndex <= dimensionDepth; levelIndex++, treeLevelIndex++)
					{
						AdhocQueryLevel level = dim.getLevels().get(levelIndex);
						if (log.isDebugEnabled())
						{
							log.debug("column dim " + dimIndex + "(" + dim.getName() + ")");
							log.debug("  level " + levelIndex + " (" + level.getName() + ")" + " visible = " + level.isVisible());
							log.debug("  tree level = " + treeLevelIndex);
						}
	
						if (level.isVisible())
						{
							boolean canReBucket = adhocEngine.getCategorizerFactory().getAvailableCategorizers(level.getType()).size() > 2;
							crosstabViewModel.addColumnLevel(crosstabViewModel.new CrosstabLevel(dim.getLevels().get(levelIndex), dim.getName(),
									canReBucket, level.isIncludeAll()));
							columnTreeLevelShown.set(treeLevelIndex);
	
							boolean isOLAP = "olap_crosstab".equals(crosstabViewModel.getViewType());
							boolean sliceable = (dimIndex == 0 || !isOLAP) && !level.isAll() && measures == null;
	
							columnTreeLevelSliceable.set(treeLevelIndex, sliceable);
	
							if (log.isDebugEnabled())
							{
								log.debug("  is " + (level.isVisible() ? "   " : "NOT") + " Visible");
								log.debug("  is " + (sliceable ? "   " : "NOT") + " sliceable");
								log.debug("  is " + (level.isExpanded() ? "" : "NOT") + " expanded.");
							}
						}
					}
				}
			}
		}
		return columnTreeLevelShown;
	}

	/**
	 * Fixes the view type first, since the level builders read it to decide sliceability. It then
	 * builds the query through the design or display adapter and fetches data only when the query
	 * is valid. Without data it returns a model that holds only level headers. With data it writes
	 * column header rows, then detail rows with row headers and cells, then outer row headers into
	 * the detail rows already created. That last pass depends on the detail rows existing.
	 */
	@Override
	public ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception
	{
		setStrategy(strategy);
		AdhocUnifiedState state = (AdhocUnifiedState) getState();
		CrosstabStateDelegate crosstabState = state.getCrosstabState();
		OLAPCrosstabViewModel crosstabViewModel = (OLAPCrosstabViewModel) initViewModel(state);

		crosstabViewModel.setViewType(strategy.getSourceType().equals(AdhocDataStrategy.SourceType.OLAP)?"olap_crosstab":"crosstab");
		crosstabViewModel.setCategorizerMap(adhocEngine.getCategorizerFactory().getTypeMap());

		StateAdapterFactory adapters = getAdhocEngine().getStateAdapterFactory();
		Query query = (getIsDesignView() ? adapters.getDesignModeStateAdapter(state, strategy, getLocale(), getTimeZone())
				: adapters.getDisplayModeStateAdapter(state, strategy, getLocale(), getTimeZone())).toAdhocQuery();
		// Any status other than OK leaves dds null, so the model is returned with headers only and
		// carries the failing status.
		AdhocDataStrategy.QueryStatus queryStatus = strategy.isValidQuery(query);
	    crosstabViewModel.setQueryStatus(queryStatus.toString());		

		DimensionDataSet dds = null;
		boolean queryHasMeasures = true;
		if (queryStatus.equals(AdhocDataStrategy.QueryStatus.OK))
		{
			dds = initDimensionDataSet(strategy, crosstabViewModel.isShowingFullData());

			DimensionDataSet.Status ddsStatus = (dds == null) ? null : dds.getStatus();
			// An empty result axis replaces the query status and drops the data set. A missing
			// measure dimension keeps the data set but suppresses cell creation later.
			if (DimensionDataSet.Status.EMPTY_RESULT_AXIS.equals(ddsStatus))
			{
				crosstabViewModel.setQueryStatus(ddsStatus.toString());
				dds = null;
			}
			else if (DimensionDataSet.Status.MISSING_MEASURE_DIMENSION.equals(ddsStatus))
				queryHasMeasures = false;
		}

		BitSet rowTreeLevelShown = generateRowLevels(state, crosstabState, crosstabViewModel, dds);
		BitSet columnTreeLevelShown = generateColumnLevels(state, crosstabState, crosstabViewModel, dds);

		// Filtered flags must be set before the header loops, because isLevelExpandable for OLAP
		// sources refuses to expand into a filtered level.
		setFilteredLevels(crosstabViewModel.getRowLevels(),strategy);
		setFilteredLevels(crosstabViewModel.getColumnLevels(),strategy);
				
		// if dds == null, there was no data, and only the headers will render in the table
		if (dds == null)
			return crosstabViewModel;

		TreeNode rowAxis = dds.getRowAxisNode();
		TreeNode colAxis = dds.getColumnAxisNode();

		// calculate a trimmed maximum number of columns to display
		int colsDisplayed = (colAxis == null) ? 0 : colAxis.getTotalLeafNodes();
		// The property keeps the untrimmed leaf count. Only the displayed count is capped, and
		// only when a positive maximum is smaller; for example, 250 leaves with a maximum of 100
		// displays 100 and stores 250.
		crosstabViewModel.getPropertyMap().put("crosstabColumns", new Integer(colsDisplayed));
		int maxCols = state.getMaxDisplayColumns();
		if (maxCols > 0 && maxCols < colsDisplayed)
			colsDisplayed = maxCols;

		// calculate a trimmed maximum number of rows to display
		int rowsDisplayed = (rowAxis == null) ? 0 : rowAxis.getTotalLeafNodes();
		// Same trimming for rows: a maximum of 0 or less means no cap.
		crosstabViewModel.getPropertyMap().put("crosstabRows", new Integer(rowsDisplayed));
		int maxRows = state.getMaxDisplayRows();
		if (maxRows > 0 && maxRows < rowsDisplayed)
			rowsDisplayed = maxRows;

		crosstabViewModel.setNumberOfColumnHeaderCells(colsDisplayed);
		crosstabViewModel.calculateTableWidth(state.getContentWidth());

		int columnLevelCount = crosstabViewModel.getColumnLevels().size();
		int rowLevelCount = crosstabViewModel.getRowLevels().size();
		int numberOfMeasures = state.getValidMeasureCount();
		
		// create column header rows
		for (int treeLevel = columnTreeLevelShown.nextSetBit(0), columnLevelNumber = 0; treeLevel != -1; treeLevel = columnTreeLevelShown.nextSetBit(treeLevel + 1), columnLevelNumber++)
		{
			Iterator<TreeNode> headerIterator = colAxis.iterateLevel(treeLevel);

			OLAPCrosstabViewModel.CrosstabLevel viewLevel = getLevel(AxisName.COLUMNS,columnLevelNumber);
			// doing this in advance, so can use it in isExpandable call
			// don't set expandable for level All
			viewLevel.setLevelExpandable(!viewLevel.isAll() && isLevelExpandable(strategy, AxisName.COLUMNS, columnLevelNumber));
			viewLevel.setLevelExpanded(getLevel(AxisName.COLUMNS,columnLevelNumber).isExpanded());
		
			// Only the view level where the measures dimension starts on the column axis gets
			// measure headers with sort options.
			boolean isMeasureLevel = crosstabViewModel.measureDimensionInColumns && crosstabViewModel.firstMeasureIndex == columnLevelNumber;
			
			int measureIndex = 0;			
			int colNum = 0;			
			// colNum accumulates the spans of emitted headers so that no level writes more than
			// colsDisplayed columns.
			while (headerIterator.hasNext() && colNum < colsDisplayed)
			{
				TreeNode node = headerIterator.next();
				if (node.isVisible())
				{
					String label = getLabelForHTML(strategy,node,COLUMN_AXIS);
					int span = node.getTotalLeafNodes();
					// Clips the last header to the remaining width; for example, 10 displayed
					// columns, colNum 8 and a span of 4 gives a span of 2.
					if ((span + colNum) > colsDisplayed)
						span = (colsDisplayed - colNum);
					int inwardSpan = 1;
					
					OLAPCrosstabViewModel.OLAPCrosstabHeader xtabColHeader = crosstabViewModel.new OLAPCrosstabHeader();
					// OLAP nodes are treated as TreeNodeImpl so they can take the level's expanded
					// flag.
					if(strategy.getSourceType().equals(AdhocDataStrategy.SourceType.OLAP)){
						((TreeNodeImpl)node).setLevelExpanded(viewLevel.isLevelExpanded());
					}
					xtabColHeader.setLevel(columnLevelNumber);
					xtabColHeader.setLabel(label);
					xtabColHeader.setSpan(span);
					xtabColHeader.setInwardSpan(inwardSpan);
					xtabColHeader.setPath(node.getPath().toString());
					xtabColHeader.setExpanded(node.isExpanded());
					xtabColHeader.setExpandable(isExpandable(strategy, node, AxisName.COLUMNS, columnLevelNumber));
					xtabColHeader.setNode(node);
					xtabColHeader.setIsForColumn(true);
					xtabColHeader.setMeasureLabel(isMeasureLevel);
					xtabColHeader.setHierarchicalClassSelectors(columnLevelCount, columnLevelNumber, inwardSpan);
					xtabColHeader.setSliceable(isSliceable(false, node));
		
					// measureIndex cycles through the measures so that repeated measure headers
					// map back to their measure; with 3 measures, six headers use 0, 1, 2, 0, 1,
					// 2.
					if (isMeasureLevel)
					{
						setCrosstabHeaderSortOptions(state,xtabColHeader, measureIndex++);
						if (measureIndex >= numberOfMeasures)
							measureIndex = 0;
					}

					crosstabViewModel.addColumnHeader(columnLevelNumber, xtabColHeader);
					colNum += span;
					if (log.isDebugEnabled())
					{
						boolean isExpanded = xtabColHeader.isExpanded();
						boolean isExpandable = xtabColHeader.isExpandable();
						log.debug("-------  Column Header '" + label + "' is " + (isExpanded ? "" : "NOT") + " expanded.   Is " + (isExpandable ? "" : "NOT") + " expandable.  nodePath='" + node.getPath() + "'");
					}
				}
			}
			// An empty header row is still added so the column header rows stay in step with the
			// column levels.
			if (colNum == 0 )
				crosstabViewModel.addHeaderRow(); // no headers were added for this level, so add an empty header row
		}
		int numMeasures = state.getValidMeasures().size();
		boolean hasRowGroups = crosstabState.getRowGroups().size() > 0;
		boolean hasColumnGroups = crosstabState.getColumnGroups().size() > 0;

		// create detail rows
		int lastRowTreeLevel = rowTreeLevelShown.length() - 1;
		int lastColumnTreeLevel = columnTreeLevelShown.length() - 1;
		
		Iterator<TreeNode> rowIterator = null;
	
		if (rowAxis instanceof TreeNodeImpl)
			rowIterator = ((TreeNodeImpl) rowAxis).iterateLevelWithHigherLeaves(lastRowTreeLevel);
		else
			rowIterator = rowAxis.iterateLevelWithHigherLeaves(lastRowTreeLevel);

		int rowNum = 0;
		int rowLevelNumber = rowLevelCount - 1;
		// Measure labels on the row axis can only be on the last view level here, because only
		// leaf row headers are written in this pass.
		boolean isMeasureLevel = !crosstabViewModel.measureDimensionInColumns && (crosstabViewModel.firstMeasureIndex == rowLevelNumber); //last row level - could be measures row level
		int measureIndex = 0;
		int rowMeasureCount = 0;
		int colMeasureCount = 0;
		int measureCount = 0;

		int visibleRowNumber = -1;
		log.debug("creating detail rows (iterate leaf row nodes");
		// Each visible node at the deepest shown level, plus each leaf that ends at a shallower
		// level, yields one detail row. Only nodes at the deepest level get a header in this pass;
		// rows for shallower leaves get theirs in the non-leaf pass below.
		while (rowIterator.hasNext())
		{
			TreeNode rowNode = rowIterator.next();
			if(!rowNode.isVisible())continue;
			CrosstabViewModel.CrosstabRow row = crosstabViewModel.new CrosstabRow();

			// create detail row header
			if (rowNode.getLevel() == lastRowTreeLevel) // lowest leaf row so create a row header
			{
				int span = rowNode.getTotalLeafNodes();
				String label = getLabelForHTML(strategy,rowNode,ROW_AXIS);
				// The placeholder row has no real member, so its header is blank and cannot be
				// sliced.
				if (hasDummyRow(crosstabViewModel))
					label = "";
				String path = rowNode.getPath().toString();
				OLAPCrosstabViewModel.OLAPCrosstabHeader xtabRowHeader = crosstabViewModel.new OLAPCrosstabHeader();
				xtabRowHeader.setLevel(rowLevelNumber);
				xtabRowHeader.setLabel(label);
				xtabRowHeader.setSpan(span);
				xtabRowHeader.setPath(path);
				xtabRowHeader.setExpanded(rowNode.isExpanded());
				xtabRowHeader.setExpandable(isExpandable(strategy, rowNode, AxisName.ROWS, rowLevelNumber));
				xtabRowHeader.setIsForColumn(false);
				xtabRowHeader.setNode(rowNode);
				xtabRowHeader.setMeasureLabel(isMeasureLevel);
				xtabRowHeader.setHierarchicalClassSelectors(rowLevelCount, rowLevelNumber, span);
				if (isMeasureLevel)
				{
					setCrosstabHeaderSortOptions(state,xtabRowHeader, measureIndex++);
					if (measureIndex >= numberOfMeasures)
						measureIndex = 0;
				}
				if (hasDummyRow(crosstabViewModel))
					xtabRowHeader.setSliceable(false);
				else
					xtabRowHeader.setSliceable(isSliceable(true, rowNode));

				row.setRowHeader(rowLevelNumber, xtabRowHeader);
			}

			visibleRowNumber++;
			log.debug("\n\n====  DETAIL ROW " + visibleRowNumber);
			// Cells are produced only when there is a column axis and the data has measures;
			// otherwise rows hold headers only.
			if (colAxis != null && queryHasMeasures)
			{
				Iterator<TreeNode> columnIterator = colAxis.iterateLevelWithHigherLeaves(lastColumnTreeLevel);
				int colNum = 0;
				int columnNumber = -1;
				// columnNumber counts every node for logging, while colNum counts only emitted
				// cells against the display limit.
				while (columnIterator.hasNext() && colNum < colsDisplayed)
				{
					columnNumber++;
					log.debug("====  COLUMN " + columnNumber);
					TreeNode colNode = columnIterator.next();
					if(!colNode.isVisible())continue;
					// The measure index comes from whichever axis holds the measures.
					// colMeasureCount carries over from row to row, so it stays aligned with
					// columns only while each row visits a multiple of numMeasures columns. With 2
					// measures on columns, cells use 0, 1, 0, 1.
					measureCount = crosstabViewModel.measureDimensionInColumns ? colMeasureCount : rowMeasureCount;
					CrosstabViewModel.CrosstabCell cell = crosstabViewModel.new OLAPCrosstabCell(rowNode,colNode, hasRowGroups, hasColumnGroups);
					addMeasuresToCell(state,strategy, dds, rowNode, colNode, cell, measureCount);
					cell.setHierarchicalSelectors();
					row.addCell(cell);
					colNum++;
					colMeasureCount++;
					if (colMeasureCount >= numMeasures)
						colMeasureCount = 0;
				}
				log.debug("=====  END MEASURES for ROW " + visibleRowNumber);
			}
			crosstabViewModel.addDetailRow(row);
			rowNum++;
			// Stops once the trimmed row count is reached, so the non-leaf pass must not address
			// rows beyond rowsDisplayed.
			if (rowNum >= rowsDisplayed)
				break;
			rowMeasureCount++;
			if (rowMeasureCount >= numMeasures)
				rowMeasureCount = 0;
		}

		rowLevelNumber = 0;
		measureIndex = 0;
			
		// create non-leaf row headers
		for (int rowTreeLevel = rowTreeLevelShown.nextSetBit(0); rowTreeLevel != -1; rowTreeLevel = rowTreeLevelShown.nextSetBit(rowTreeLevel + 1), rowLevelNumber++)
		{
			OLAPCrosstabViewModel.CrosstabLevel viewLevel = getLevel(AxisName.ROWS,rowLevelNumber);
			viewLevel.setLevelExpandable(!viewLevel.isAll() && isLevelExpandable(strategy, AxisName.ROWS,rowLevelNumber)); 
			viewLevel.setLevelExpanded(getLevel(AxisName.ROWS,rowLevelNumber).isExpanded());
			
			log.debug("creating non-leaf row headers (iterate non-leaf row nodes for level " + rowTreeLevel);
			Iterator<TreeNode> nodeIterator = null;
			if (rowAxis instanceof TreeNodeImpl)
				nodeIterator = ((TreeNodeImpl) rowAxis).iterateLevelWithHigherLeaves(rowTreeLevel);
			else
				nodeIterator = rowAxis.iterateLevelWithHigherLeaves(rowTreeLevel);
			rowNum = 0;
			isMeasureLevel = !crosstabViewModel.measureDimensionInColumns && (crosstabViewModel.firstMeasureIndex == rowLevelNumber);
			
			while (nodeIterator.hasNext())
			{
				TreeNode node = nodeIterator.next();
				if(!node.isVisible())continue;
				CrosstabViewModel.CrosstabRow row = crosstabViewModel.getDetailRows().get(rowNum);

				String label = getLabelForHTML(strategy,node,ROW_AXIS);
				int span = node.getTotalLeafNodes();
				// Clips a header so it does not reach past the last displayed detail row.
				if ((span + rowNum) > rowsDisplayed)
					span = (rowsDisplayed - rowNum);
				int inwardSpan = 1;
				// A node with no children ends above the deepest level and stretches inward across
				// the remaining levels; with 3 row levels, a childless node on view level 0 gets
				// an inward span of 3.
				if (node.getChildren().size() == 0)
				{
					inwardSpan = rowLevelCount - rowLevelNumber;
				}

				// Leaves from shallower levels appear in deeper iterations only to advance rowNum;
				// a header is written only at the node's own level.
				if (node.getLevel() == rowTreeLevel)
				{
					OLAPCrosstabViewModel.OLAPCrosstabHeader xtabRowHeader = crosstabViewModel.new OLAPCrosstabHeader();

					if(strategy.getSourceType().equals(AdhocDataStrategy.SourceType.OLAP)){
						((TreeNodeImpl)node).setLevelExpanded(viewLevel.isLevelExpanded());
					}
					xtabRowHeader.setLevel(rowLevelNumber);
					xtabRowHeader.setLabel(label);
					xtabRowHeader.setSpan(span);
					xtabRowHeader.setInwardSpan(inwardSpan);
					String path = node.getPath().toString();
					xtabRowHeader.setPath(path);
					xtabRowHeader.setExpanded(node.isExpanded());
					xtabRowHeader.setExpandable(isExpandable(strategy, node, AxisName.ROWS, rowLevelNumber));
					xtabRowHeader.setIsForColumn(false);
					xtabRowHeader.setNode(node);
					xtabRowHeader.setMeasureLabel(isMeasureLevel);
					xtabRowHeader.setHierarchicalClassSelectors(rowLevelCount, rowLevelNumber, inwardSpan);
					if (isMeasureLevel)
					{
						setCrosstabHeaderSortOptions(state,xtabRowHeader, measureIndex++);
						if (measureIndex >= numberOfMeasures)
							measureIndex = 0;
					}
					if (hasDummyRow(crosstabViewModel))
						xtabRowHeader.setSliceable(false);
					else
						xtabRowHeader.setSliceable(isSliceable(true, node));
					row.setRowHeader(rowLevelNumber, xtabRowHeader);
					
					if (log.isDebugEnabled())
					{
						boolean isExpanded = xtabRowHeader.isExpanded();
						boolean isExpandable = xtabRowHeader.isExpandable();
						log.debug("-------  Non-LEAF ROW Header '" + label + "' is " + (isExpanded ? "" : "NOT") + " expanded.   Is " + (isExpandable ? "" : "NOT") + " expandable.");
					}
				}

				rowNum += span;
				if (rowNum >= rowsDisplayed)
					break;
			}
		}
	
		// The final column count is written back into the crosstab state.
		crosstabState.setNumberOfColumns(crosstabViewModel.getNumberOfColumns());
		
		return viewModel;
	}

	/**
	 * Sort status is 0 when this measure is not the crosstab sort field, 1 when it is sorted
	 * ascending and 2 when descending. The measure is matched by name against the sorter's field
	 * name.
	 */
	protected void setCrosstabHeaderSortOptions(AdhocUnifiedState state,OLAPCrosstabViewModel.OLAPCrosstabHeader h, int measureIndex)
	{
		AdhocColumn m = state.getMeasure(measureIndex);
		AdhocTableSortField crosstabSorter = state.getCrosstabState().getCrosstabSorter();
		boolean isCrosstabSorter = (crosstabSorter == null) ? false : crosstabSorter.getFieldName().equals(m.getName());
		boolean isSortAscending = (crosstabSorter == null) ? false : crosstabSorter.isAscending();
		int sortStatus = 0;
		if (isCrosstabSorter)
			sortStatus = isSortAscending ? 1 : 2;

		h.setSortStatus(sortStatus);
	}

	/**
	 * Marks each crosstab level that has a filter on it.
	 * Loops through the filters of the level's dimension once for each crosstab level (row and column).
	 */
	protected void setFilteredLevels(List<CrosstabViewModel.CrosstabGroup> groups, AdhocDataStrategy strategy) throws Exception
	{
		Map<String,List<SubFilter>> filterMap = strategy.getFiltersByDimension(getState());
		if(filterMap == null)
			return;
		ExpressionEvaluator eval = strategy.getExpressionEvaluator();
		for(CrosstabViewModel.CrosstabGroup group: groups)
		{
			OLAPCrosstabViewModel.CrosstabLevel level = (OLAPCrosstabViewModel.CrosstabLevel)group;
			boolean filtered = false;
			// Filters are grouped by dimension name, so only filters on the level's own dimension
			// are compared, by level name.
			List<SubFilter> dimList = filterMap.get(level.getDimensionName());
			if(dimList != null)
			{
			    for(SubFilter filter:dimList)
				{
					AdhocLevel ahLevel = getUnifiedState().getFilterLevel(eval, filter);
					if (ahLevel == null)
						throw new Exception("Unexpected.  Could not find FilterLevel for SubFilter='" + filter.toString() + "'");
					if(ahLevel.getName().equals(level.getName()))
					{
						filtered = true;
						break;
					}
				}
			}
			level.setFiltered(filtered);
		}
	}
	
	/**
	 * 
	 * @param crosstabViewModel
	 * @param dim
	 * @param measures
	 * @param isRow
	 */
	protected void createViewDimension(OLAPCrosstabViewModel crosstabViewModel, AdhocQueryDimension dim, List<AdhocColumn> measures, boolean isRow)
	{
		if (measures != null) // use a copy of the measures dimension with the measures as members of its first level
		{
			dim = dim.clone();
			dim.getLevels().get(0).setMembers(measures);
		}
		OLAPCrosstabViewModel.CrosstabDimension xtabDim = crosstabViewModel.new CrosstabDimension(dim);
		if (isRow)
			crosstabViewModel.getRowDimensions().add(xtabDim);
		else
			crosstabViewModel.getColumnDimensions().add(xtabDim);
	}

	/**
	 * True only when the sole row level is the null placeholder created when there are no row
	 * groups.
	 */
	private boolean hasDummyRow(CrosstabViewModel crosstabViewModel)
	{
		if ((crosstabViewModel.getRowLevels().size() == 1) && (crosstabViewModel.getRowLevels().get(0) instanceof OLAPCrosstabViewModel.NullCrosstabLevel))
			return true;
		return false;
	}
	
	/**
	 * With autoExpand on, only the node itself decides. Otherwise the next view level must also be
	 * expandable. The debug block recomputes the same value for logging.
	 */
	protected boolean isExpandable(AdhocDataStrategy strategy,TreeNode node, AxisName axisName, int level)
	{
		if (log.isDebugEnabled())
		{
			boolean b = autoExpand ? isAutoExpandable(strategy,node) : isLevelExpandable(strategy, axisName, level) && isAutoExpandable(strategy,node);
			log.debug(node.getPath() + ". isExpandable='" + b + "'.    autoExpand='" + this.autoExpand + "', autoExpandable='"	+ isAutoExpandable(strategy,node) + "' "
					+ ", isNextLevelExpandable='" + isLevelExpandable(strategy,axisName, level) + "'");
		}
		return autoExpand ? isAutoExpandable(strategy,node) : isLevelExpandable(strategy,axisName, level) && isAutoExpandable(strategy,node);
	}


	/**
	 * Tells whether the node itself can be expanded, regardless of its level.
	 * 
	 * @param node
	 * @return
	 */
	protected boolean isAutoExpandable(AdhocDataStrategy strategy,TreeNode node)
	{
		if(strategy.getSourceType().equals(AdhocDataStrategy.SourceType.TABULAR)){
			//if all/measures, not expandable
			if(node.getMember().isAll()) {
				return false;
			}
			if(!node.hasChildren()) return false;
			TreeNode child = node.getChildren().get(0);
			if(child==null) return false;
			if(child.getMember().isMeasure())return false;
			return true;
		}else {
		    boolean expandable = false;
			switch (node.getMember().getDimensionMemberType())
			{
				case SINGLE_VALUE:
					DimensionMember odm = node.getMember();
					expandable = !odm.isLastLevel();
					break;
				case PARENT:
					expandable = true;
					break;
				default:
			}
			return expandable;
		}
	}
	
	/**
	 * Looks at the view level after the given one; past the last level getLevel returns null and
	 * the result is false. Tabular sources only require that the next level is not the measures
	 * level. OLAP sources also require that it is in the same dimension and not filtered; for
	 * example, Country followed by an unfiltered State of the same dimension is expandable.
	 */
	protected boolean isLevelExpandable(AdhocDataStrategy strategy, AxisName axisName, int level)
	{
		OLAPCrosstabViewModel.CrosstabLevel thisLevel = getLevel(axisName,level);
		OLAPCrosstabViewModel.CrosstabLevel nextLevel = getLevel(axisName,level + 1);

		if(strategy.getSourceType().equals(AdhocDataStrategy.SourceType.TABULAR))
			 return (nextLevel != null && !nextLevel.isMeasuresLevel() );
		else 
		   return (nextLevel != null && thisLevel.getDimensionName().equals(nextLevel.getDimensionName()) && !nextLevel.isFiltered());
	}
	
	/**
	 * Besides being a real, non-All node, the node's tree level must be marked in the bit set
	 * filled during level generation for its axis.
	 */
	protected boolean isSliceable(boolean isRow, TreeNode node)
	{
		// can't slice on unreal rows or columns
		if (node != node.getRealNode())
			return false;
		if (node.getMember() instanceof AllValuesDimensionMember)
			return false; // can't slice on "All"
		BitSet sliceable = isRow ? rowTreeLevelSliceable : columnTreeLevelSliceable;
		return sliceable.get(node.getLevel());
	}

	/**
	 * Returns null instead of failing when the index is past the end of the current model's level
	 * list; isLevelExpandable relies on this.
	 */
	protected OLAPCrosstabViewModel.CrosstabLevel getLevel(AxisName axisName, int level)
	{
		CrosstabViewModel xtvm = (CrosstabViewModel) viewModel;
		List<CrosstabViewModel.CrosstabGroup> levels = axisName.equals(AxisName.ROWS) ? xtvm.getRowLevels() : xtvm.getColumnLevels();
		
		if (level >= levels.size())
			return null;
		return (OLAPCrosstabViewModel.CrosstabLevel) levels.get(level);
	}

	private String getMeasureType(TreeNode rowNode, TreeNode columnNode)
	{
		return "java.lang.Double";
	}

	private String getMeasureMask(TreeNode rowNode, TreeNode columnNode)
	{
		return "0.00";
	}


	/**
	 * Always uses the totals key, unlike the overload taking a strategy, which picks by source
	 * type.
	 */
	protected String getTotalsLabel()
	{
		return getAdhocEngine().getMessages().getMessage(ADHOC_CROSSTAB_TOTAL_KEY, null, locale);
	}

	/**
	 * Uses the built model's view type when present. Otherwise it asks a newly obtained data
	 * strategy and wraps any checked failure in a RuntimeException.
	 */
	@Override
	public String getViewType(boolean detailed)
	{
		if(getOLAPCrosstabViewModel() != null)
			return getOLAPCrosstabViewModel().getViewType();
		try{
		AdhocDataStrategy ds = adhocEngine.getDataStrategy(getState().getFieldManager(),getState(), null);
		return ds.getSourceType().equals(AdhocDataStrategy.SourceType.OLAP) ? "olap_crosstab" : "crosstab";		
		}catch(Exception e) { throw new RuntimeException(e); }
	}

	/**
	 * 
	 * @return true if view is for designer
	 */
	@Override
	public boolean getIsDesignView()
	{
		// Both FOR_DASHBOARD and PRESENTATION count as not design mode.
		return viewContext.equals("DESIGNER");
	}

	/**
	 * sets viewContext to either DESIGNER or PRESENTATION
	 */
	@Override
	public void setIsDesignView(boolean isDesignView)
	{
		super.setIsDesignView(isDesignView);
		// Passing false sets PRESENTATION, which also replaces a FOR_DASHBOARD context.
		setViewContext(isDesignView ? "DESIGNER" : "PRESENTATION");
	}

	/**
	 * 
	 * @return true if view is for dashboard frame
	 */
	@Override
	public boolean isForDashboard()
	{
		return viewContext.equals("FOR_DASHBOARD");
	}

	/**
	 * sets viewContext to FOR_DASHBOARD
	 */
	@Override
	public void setForDashboard(boolean viewAsDashboardFrame)
	{
		super.setForDashboard(viewAsDashboardFrame);
		// Passing false leaves the current context unchanged.
		if (viewAsDashboardFrame)
			setViewContext("FOR_DASHBOARD");
	}

	/**
	 * 
	 * @return true if view is for a table
	 */
	@Override
	public boolean isForTable()
	{
		return false;
	}

	@Override
	public boolean isForCrosstab()
	{
		return false;
	}

	public void setViewContext(String viewContext)
	{
		this.viewContext = viewContext;
	}

	public String getViewContext()
	{
		return viewContext;
	}

	public void setViewBeanName(String viewBeanName)
	{
		this.viewBeanName = viewBeanName;
	}

	public String getViewBeanName()
	{
		return viewBeanName;
	}

	public OLAPCrosstabViewModel getOLAPCrosstabViewModel()
	{
		return (OLAPCrosstabViewModel) viewModel;
	}

	/**
	 * For OLAP data sources, builds the filter objects from the sub filters of each dimension.
	 * Otherwise uses the superclass implementation.
	 */
	@Override
	public List<DynamicFilterObject> getExistingFilters(boolean draft) throws Exception {
	    // if it's not OLAP, return super implementation.
		Map reportParameters = new HashMap(getState().getReportParameterValues());
		AdhocDataStrategy strategy = adhocEngine.getDataStrategy(getState().getFieldManager(), getState(), reportParameters);

		if (!strategy.getSourceType().equals(AdhocDataStrategy.SourceType.OLAP))
		{
			return super.getExistingFilters(draft);
		}
		
		List<DynamicFilterObject> dynamicFilterObjects = new ArrayList<DynamicFilterObject>();
		Map<String,String> filterPodStates = getUnifiedState().getFilterPodStates();

		ExpressionEvaluator evaluator = strategy.getExpressionEvaluator();
		ExpressionJSONConverter converter = new ExpressionJSONConverter(evaluator);
		strategy.initSubFilterList(getUnifiedState(), reportParameters);
		Map<String,List<SubFilter>> filterMap = strategy.getFiltersByDimension(getState());
		for(List<SubFilter> dimList : filterMap.values())
		{
			for(SubFilter subFilter:dimList)
			{
					JSONObject jsonObject = converter.createJSONObject(subFilter.getExpression(evaluator));
					dynamicFilterObjects.addAll(getJSONForExpression(jsonObject, subFilter));
			}
		}

		for (DynamicFilterObject obj:dynamicFilterObjects)
		{
			obj.setFilterPodMinimized(filterPodStates.containsKey(obj.getFilterId()));
		}
		return dynamicFilterObjects;		
}

	/**
	 * When the first operand has operands of its own, the expression is compound, and each child
	 * becomes its own filter object. Otherwise the expression's left and right operands make one
	 * filter object.
	 */
	private List<DynamicFilterObject> getJSONForExpression(JSONObject json, SubFilter subFilter) throws Exception
	{
		List<DynamicFilterObject> dynamicList = new ArrayList<DynamicFilterObject>();
		JSONArray operands = json.getJSONArray("operands");
		int size = operands.length();
		if (size == 1) // "is any value"
		{
			String operatorType = json.getString("type");
			String operatorName = json.getString("name");
			JSONObject lOperand = operands.getJSONObject(0);
			JSONObject rOperand = null;
			if (!operatorName.equalsIgnoreCase("isAnyValue"))
			{
				rOperand = operands.getJSONObject(1);
			}
			dynamicList.add(createFilterObject(lOperand, rOperand, operatorType, operatorName, subFilter, new ArrayList<String>()));
		}
		else
		{
			JSONObject firstJSONObject = operands.getJSONObject(0);

			boolean hasKey = firstJSONObject.has("operands");
			if (hasKey)
			{
				// A parent whose name starts with "not" negates each child: equals becomes
				// notequal, and any other name gets "not" prepended, so "in" becomes "notin".
				boolean negate = json.getString("name").startsWith("not");
				for (int count = 0; count < size; count++)
				{
					JSONObject temp = operands.getJSONObject(count);
					String operatorType = temp.getString("type");
					String operatorName = temp.getString("name");
					if (negate)
					{
						if (operatorName.equalsIgnoreCase("equals"))
						{
							operatorName = "notequal";
						}
						else
						{
							operatorName = "not" + operatorName;
						}
					}
					JSONArray tempOperands = temp.getJSONArray("operands");
					JSONObject lOperand = tempOperands.getJSONObject(0);
					JSONObject rOperand = null;
					if (!operatorName.equalsIgnoreCase("isAnyValue"))
					{
						rOperand = tempOperands.getJSONObject(1);
					}
					dynamicList.add(createFilterObject(lOperand, rOperand, operatorType, operatorName, subFilter, new ArrayList<String>()));
				}
			}
			else
			{
				String operatorType = json.getString("type");
				String operatorName = json.getString("name");
				JSONObject lOperand = operands.getJSONObject(0);
				JSONObject rOperand = null;
				if (!operatorName.equalsIgnoreCase("isAnyValue"))
				{
					rOperand = operands.getJSONObject(1);
				}
				dynamicList.add(createFilterObject(lOperand, rOperand, operatorType, operatorName, subFilter, new ArrayList<String>()));
			}
		}
		return dynamicList;
	}

	
	/**
	 * Fills a filter object from the operands. The display label comes from the state's field,
	 * then from getAdhocField, and falls back to the raw label. The values come from the right
	 * operand. The possible values come from the member list the data strategy returns for the
	 * field, narrowed by the cascade source filter when there is one.
	 */
	private DynamicFilterObject createFilterObject(JSONObject lOperand, JSONObject rOperand, String operatorType, String operatorName, SubFilter subFilter, List<String> values) throws Exception
    {
    	DynamicFilterObject filterObject = new DynamicFilterObject();
	    boolean comparingVariables = false;
	    filterObject.setOperatorName(operatorName);
	    filterObject.setOperatorType(operatorType);
	    filterObject.setFilterLetter(subFilter.getLetter());
	    
	    String fieldLabel = lOperand.getString("name"); // This is actually the label for dimensions
	    String fieldType = lOperand.getString("type");
	    String fieldDataType = lOperand.getString("dataType");
	    
	    AdhocState state = getState();
	    AdhocField field = state.findField(fieldLabel);
	    if (field == null)
	    	field = getAdhocField(fieldLabel);
	    
	    if (field != null)
	    {
	    	filterObject.setFilterDisplayLabel(field.getDisplay());
	    }
	    else
	    {
	    	filterObject.setFilterDisplayLabel(fieldLabel);
	    }

	    if(rOperand != null)
	    {
		    String type = rOperand.getString("type");
		    if (type.equalsIgnoreCase("list"))
		    {
		        // A list operand stores its items as a JSON array encoded in a string, so it is
		        // parsed again here.
		        JSONArray arrayOfValues = new JSONArray(rOperand.getString("value"));
		        for (int index = 0; index < arrayOfValues.length(); index++)
		        {
		          JSONObject value = arrayOfValues.getJSONObject(index);
		          
					if (value.getString("type").equals("variable"))
					{
			          // Just add the variable names to the value list
			          values.add(value.getString("name"));
					}
					else if (getDecimalFormatSymbol().equalsIgnoreCase(",") && isNumericType(value))
					{
						// With a comma decimal separator, numeric values are rewritten with a dot,
						// so "1,5" becomes "1.5".
						values.add(value.getString("value").replace(",", ".")); //In order to convert it to DB format
					}						
		          else
				  {
			          values.add(value.getString("value"));
				  }
		        }
		    }
		    else if (type.equalsIgnoreCase("variable"))
		    {
		      String rhs = rOperand.getString("name");
		      values.add(rhs);
		    }
		    else
		    {
		      // Right operands other than list or variable are rejected.
		      throw new IllegalArgumentException("unexpected type '" + type + "'");
		    }
		    filterObject.setFilterType(type);
	    }
	    if (!comparingVariables)
	    {
	    	// Assumes the data strategy is an unrolled dimension strategy with an MDX evaluator,
	    	// which holds on the OLAP path that calls this.
	    	UnrolledDimensionDataSetStrategy strategy = (UnrolledDimensionDataSetStrategy)adhocEngine.getDataStrategy(getState().getFieldManager(), getState(),null);
	    	
	    	MDXExpressionEvaluator eval = (MDXExpressionEvaluator) strategy.getExpressionEvaluator();
	    	MDXVariable levelVar = (MDXVariable)eval.parseExpression(fieldLabel);
	    	AdhocLevel level = (AdhocLevel)levelVar.getField();
	    	
	    	Expression valueFilter = null;
	    	SubFilter cascadeSource = subFilter.getCascadeFrom();
	    	if(cascadeSource != null)
	    	{
	    		valueFilter = cascadeSource.getExpression(eval);
	    	}
	    	List<Expression> memberExpressionList = strategy.getMemberExpressionList(fieldLabel, 0, valueFilter);
	    	
	    	// Only flags that the member count exceeds the limit; the full list is still placed in
	    	// the value map.
	    	filterObject.setHitMaxValues(memberExpressionList.size() > strategy.getMaxFilterValues());
	    			
			if(filterObject.isHitMaxValues())
			{
				log.warn("exceeded max filter value limit of " + strategy.getMaxFilterValues() + " for field " + fieldLabel);
			}
	    	
	    	// When the dimension's first level is All, one extra ancestor is skipped when building
	    	// display strings.
	    	int firstLevelInDisplayString = level.getDimension().getLevels().get(0).isAll() ? 1:0;

	    	Map<String,String> possibleValueMap = new LinkedHashMap<String,String>();
	    	for(Expression mex:memberExpressionList)
	    	{
	    		// Keys are the member expressions' string forms, and the LinkedHashMap keeps the
	    		// order the strategy returned.
	    		possibleValueMap.put(((Object)mex).toString(), getDisplayValueForMember(mex,firstLevelInDisplayString));
	    	}
	    	filterObject.setPossibleValueMap(possibleValueMap);
	    }
		filterObject.setFilterLabel(fieldLabel);
		filterObject.setFilterLabelType(fieldType);
		filterObject.setFilterValue(values);
		filterObject.setFilterId(subFilter.getId());
		filterObject.setEditable(subFilter.isEditable());
		filterObject.setFilterDataType(fieldDataType);
		filterObject.setExpressionAsString(subFilter.getExpressionString());
	
		return filterObject;
    }

 /**
  * Ancestors come root first. Index 0 (the dimension) is always skipped, plus the All level when
  * present. For ancestors [dimension, All, USA, CA] with firstLevelInDisplayString 1, the label is
  * "USA - CA".
  */
 private String getDisplayValueForMember(Expression expr, int firstLevelInDisplayString)
 {
   MDXVariable member = (MDXVariable)expr;
   LinkedList<Variable> ancestors = member.getAncestors(true); //reverse order
   StringBuilder label = new StringBuilder();

   for(int i = firstLevelInDisplayString + 1; i < ancestors.size(); i++) // skip dim and possibly "All"
   {
	   if(label.length() > 0 ) label.append(" - ");
	   label.append(ancestors.get(i).getName());	   
   }
   return label.toString();
 }
 
	private String getDisplayValueForExpression(Expression expr)
	{
		if (expr instanceof MDXVariable)
		{
			MDXVariable member = (MDXVariable) expr;
			LinkedList<Variable> ancestors = member.getAncestors(true); // reverse
																		// order
			StringBuilder label = new StringBuilder();

			for (int i = 2; i < ancestors.size(); i++)
			{
				if (label.length() > 0)
					label.append(" - ");
				label.append(ancestors.get(i).getName());
			}
			return label.toString();
		}
		else if (expr.getObjectType().equals(ObjectType.DATE) || expr.getObjectType().equals(ObjectType.TIMESTAMP) || expr.getObjectType().equals(ObjectType.TIME))
		{
			return new LocalDate(expr.getValue()).toString();
		}
		else if (expr.getObjectType().equals(ObjectType.DECIMAL) || expr.getObjectType().equals(ObjectType.INTEGER))
		{
			return geti18nDecimalForm((Number)expr.getValue());
		}
		else
		{
			return expr.getValue() == null ? "[NULL]" : expr.getValue().toString();
		}
	}
	
	/**
	 * Joins the model's JSPPath resource and filterPanel resource into one page path.
	 */
	public String getFilterPanelPage()
	{
		return viewModel.getViewResource("JSPPath") + viewModel.getViewResource("filterPanel");
	}

	public void setAutoExpand(boolean autoExpand)
	{
		this.autoExpand = autoExpand;
	}

	public boolean isAutoExpand()
	{
		return autoExpand;
	}
	
	/**
	 * Adds exactly one value to the cell. For tabular sources the raw measure is formatted with
	 * the mask of the measure at measureCount and the type of the matching data set measure
	 * column; a missing measure becomes EMPTY_MEASURE. For OLAP sources the cell's own formatted
	 * value is used, a RuntimeException turns into "err", and an empty string becomes
	 * EMPTY_MEASURE.
	 */
	protected void addMeasuresToCell(AdhocUnifiedState state, AdhocDataStrategy strategy, DimensionDataSet dds, TreeNode rowNode, TreeNode columnNode,CrosstabViewModel.CrosstabCell cell, int measureCount)
	{
		switch (strategy.getSourceType())
		{
			
			case TABULAR:
			    DimensionDataSetImpl ddsi = (DimensionDataSetImpl)dds;
				Object measure = ddsi.getMeasure(columnNode,rowNode);
				String measureAsString = measure != null ? measure.toString() : EMPTY_MEASURE;
				if(measure != null)
				{
					ColumnInfo m = dds.getMeasures().get(measureCount);
					String mask = state.getValidMeasures().get(measureCount).getFunctionMask();
					measureAsString = adhocEngine.formatValue(measure,mask, m.getType(), locale, timeZone, true);
				}
				cell.addValue(measureAsString);
				log.debug("cell value '"+measureAsString+"' for row " + rowNode.getPath() + ", col " + columnNode.getPath());
				break;				
				
			case OLAP:
				String thisMeasure = null;
				try{
					thisMeasure = dds.getMeasureCell(columnNode,rowNode).getFormattedValue();
				}catch(RuntimeException e) {
					thisMeasure = "err";
				}
					
					if (thisMeasure.length() == 0)
					{
						thisMeasure = EMPTY_MEASURE;
					}
					cell.addValue(thisMeasure);
					log.debug("cell value '"+thisMeasure+"' for row " + rowNode.getPath() + ", col " + columnNode.getPath());
					break;
		
			default:
				throw new RuntimeException("unhandled DataSourceType: '" + strategy.getSourceType().toString() + "' !");
		}
	}

	/**
	 * Returns null when no working data set can be built, which makes generateViewModel render
	 * headers only.
	 */
	protected DimensionDataSet initDimensionDataSet(AdhocDataStrategy strategy, boolean useFullData) throws Exception
	{
		WorkingDataSet wds = initWorkingDataSet(false);
		if (wds == null)
			return null;

		return getCompiledQuery().getDimensionDataSet(wds, useFullData);
	}
	
    /**
     * In design mode the row cap is Integer.MAX_VALUE when the full data set is in use, otherwise
     * the state's maximum row value. Presentation mode keeps whatever cap is already set.
     */
    @Override
    public WorkingDataSet initWorkingDataSet(boolean isRuntime) throws Exception
    {
        if ( getIsDesignView() )
        {
            setMaxReturnedRows( getUnifiedState().usingFullDataSet() ? Integer.MAX_VALUE : getUnifiedState().getMaxRowsValue() );
        }
    	
    	return super.initWorkingDataSet(isRuntime);
    }

	/**
	 * Measure members use their own label. Members that report isAll, and members of type ALL or
	 * EMPTY_PLACEHOLDER, get the source-specific totals label. All others use their formatted
	 * label.
	 */
	protected String getLabelForHTML(AdhocDataStrategy strategy,TreeNode node, int axis)
	{
		DimensionMember dm = node.getMember();
		
		//check the member type for DimensionMemberType.MEASURE
		//instead of dm instanceof Measure
		DimensionMember.DimensionMemberType dmt = dm.getDimensionMemberType();
		if(dmt != null && dmt.equals(DimensionMember.DimensionMemberType.MEASURE))
		{
			return node.getMember().getLabel(getFormatter());
		}		
	
		if(dm.isAll())
		{
			return getTotalsLabel(strategy);
		}
		
		if(dmt != null)
		{
			switch(dmt)
			{						
				case ALL:
				case EMPTY_PLACEHOLDER:
					
					return getTotalsLabel(strategy);
	
				default:
			}
		}
		
		return node.getMember().getLabel(getFormatter());
	}	
	

	/**
	 * Tabular sources label summaries with the totals message, OLAP sources with the all message;
	 * any other source type throws.
	 */
	protected String getTotalsLabel(AdhocDataStrategy strategy)
	{
		switch(strategy.getSourceType())
		{
			case TABULAR:
					return getAdhocEngine().getMessages().getMessage(ADHOC_CROSSTAB_TOTAL_KEY, null, locale);
				
			case OLAP:
					return getAdhocEngine().getMessages().getMessage(ADHOC_CROSSTAB_ALL_KEY, null, locale);
				
			default:
				throw new RuntimeException("Unhandled source type " + strategy.getSourceType());
		}
	}

	/**
	 * The anonymous formatter takes the engine's locale at the moment it is first created and
	 * keeps it unless setLocale is called on it. A null value is formatted as a String. A label
	 * that is blank after trimming becomes EMPTY_MEASURE.
	 */
	public Formatter getFormatter() {
		if (formatter == null) {
			formatter = new Formatter() {
				private Locale locale = InteractiveOLAPCrosstabEngine.this.locale;

				public void setLocale(Locale locale) {
					this.locale = locale;
				}

				public Locale getLocale() {
					return locale;
				}

				public String format(Object value) {
					return format(value, null);
				}

				public String format(Object value, String mask) {
					Class valueClass = value == null ? String.class : value.getClass();
					String label = adhocEngine.formatValue(value, mask, valueClass.getName(), locale, timeZone, false);
					return label.trim().length() > 0 ? label : EMPTY_MEASURE;
				}
			};
		}
		return formatter;
	} 

	/**
	 * Looks up the column group by position in the crosstab state, so an index outside the group
	 * list fails in List.get.
	 */
	public String getNameForColumnGroup(int index)
	{
		AdhocGroup thisGroup = ((AdhocUnifiedState) getState()).getCrosstabState().getColumnGroups().get(index);
		return thisGroup.getName();
	}

	public String getDisplayNameForColumnGroup(int index)
	{
		AdhocGroup thisGroup = ((AdhocUnifiedState) getState()).getCrosstabState().getColumnGroups().get(index);
		return thisGroup.getLabel();
	}

	/**
	 * getInteractiveReport takes its page from the view model, not from this method, which always
	 * throws.
	 */
	@Override
	protected String getReportPage() {
		throw new IllegalArgumentException("should not be called");
	}
}
