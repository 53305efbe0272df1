/*
 * Builds the crosstab view model shown in the ad hoc designer, presentation and dashboard views
 * from a dimension data set. generateViewModel drives the work: initViewModel copies layout and
 * mode settings from the crosstab state, then the column tree is walked level by level to make
 * header rows. Next, the leaf row nodes are walked to make detail rows with one formatted measure
 * cell per visible column leaf. A final pass puts non-leaf row headers onto the detail rows they
 * cover. The expandability, sliceability, drill and sort-status helpers decide the flags on each
 * header and cell, reading the viewModel field the run has just built.
 */
package com.brirenex.ji.adhoc.presenter;

import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DayOfWeekCategorizer;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.HourCategorizer;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.MinuteCategorizer;
import com.brirenex.commons.dimengine.Olap4jDimension;
import com.brirenex.commons.dimengine.SecondCategorizer;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.normalization.DeleteMissingToggledNodesFromState;
import com.brirenex.ji.adhoc.query.AdhocUniqueMeasureNameGenerator;
import com.brirenex.ji.adhoc.service.AdHocFormattingServiceImpl;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel;
import com.brirenex.ji.adhoc.CrosstabViewModel;
import com.brirenex.ji.adhoc.ViewModel;
import com.brirenex.ji.adhoc_engine.appquery.converter.PathConverterFactory;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.ModelAndView;

public class InteractiveCrosstabEngine extends InteractiveCrosstabBaseEngine {
	
	/**
	 * Supplies the to-client path converter that rewrites axis-transform paths before they are
	 * sent to the view model or compared with header paths.
	 */
	private PathConverterFactory pathConverterFactory;
	/**
	 * HTML non-breaking space placed in cells that have no measure value, so an empty cell still
	 * renders.
	 */
	public static final String EMPTY_MEASURE = "&nbsp;";
	
    /**
     * When true, isExpandable judges a node only by its own member and skips the level check.
     */
    private boolean autoExpand;
	@Override
	public CrosstabViewModel initViewModel(AdhocUnifiedState state, AdhocDataStrategy strategy) throws Exception {
		// Inner row and column groups get summaries before anything is copied from the state into
		// the view model.
		CrosstabStateDelegate crosstabState = state.getCrosstabState();
		crosstabState.ensureInnerRowGroupsHaveSummaries();
		crosstabState.ensureInnerColumnGroupsHaveSummaries();
		
		// createViewModel replaces the viewModel field, so the previous model is captured first;
		// its generic data is copied over and its presence is passed to commonViewModelInit.
		ViewModel oldViewModel = viewModel;
		
		createViewModel();
		CrosstabViewModel crosstabViewModel = getCrosstabViewModel();
		
		if (oldViewModel != null) {
			getCrosstabViewModel().copyGenericDataFromOldViewModel(oldViewModel);
		}
		
		crosstabViewModel.setViewType(getViewType(state.getFieldManager()));
		
		commonViewModelInit(oldViewModel != null);
		
		// Labels are shown only in the designer context, and that flag is written to the state and
		// then read back into the view model below.
		crosstabState.setShowLabels(getIsDesignView());
		
		crosstabViewModel.setDefaultHeaderHeight(getDefaultHeaderHeight());
		crosstabViewModel.setDefaultTitleHeight(getDefaultTitleHeight());
		crosstabViewModel.setPageOrientation(state.getPageOrientation());
		crosstabViewModel.setPaperSize(state.getPaperSize());
		
		crosstabViewModel.setColumnGroupsWithCollapsedNodes(crosstabState.getColunmGroupsWithCollapsedNodes());
		crosstabViewModel.setRowGroupsWithCollapsedNodes(crosstabState.getRowGroupsWithCollapsedNodes());
		crosstabViewModel.setShowLabels(crosstabState.getShowLabels());
		
		crosstabViewModel.setSafeRowMode(crosstabState.isSafeRowMode());
		crosstabViewModel.setSafeColumnMode(crosstabState.isSafeColumnMode());
		
		crosstabViewModel.setMergeCrosstabCells(crosstabState.isMergeCrosstabCells());
		
		// Each axis transform is converted using the visible levels of the opposite axis: rows
		// against column levels and columns against row levels.
		final AxisTransformation rowTransformer =axisTransformerPathConverter.convert(pathConverterFactory.getToClient(),
				crosstabState.getAxisTransform(AxisName.ROWS),crosstabState.getColumnAxis().getVisibleLevels());
		final AxisTransformation columnTransformer =axisTransformerPathConverter.convert(pathConverterFactory.getToClient(),
				crosstabState.getAxisTransform(AxisName.COLUMNS),crosstabState.getRowAxis().getVisibleLevels());
		
		// The map is keyed by the axis names' string forms, so the client looks up each transform
		// by the same names.
		crosstabViewModel.setAxisTransforms(new HashMap<String,AxisTransformation>() {
			{
				put(AxisName.ROWS.toString(),rowTransformer);
				put(AxisName.COLUMNS.toString(),columnTransformer);
			}
		});
		
		crosstabViewModel.setMetadata(state.getFieldManager());
		return crosstabViewModel;
	}
	
	@Override
	protected void initViewResources() {
	}
	
	@Override
	public ModelAndView getInteractiveReport(AdhocDataStrategy strategy, HttpServletRequest req) throws Exception {
		// The mask map and the showDisplayManager flag come from the HTTP session, so they reflect
		// that user's session rather than the saved state.
		CrosstabViewModel viewModel = (CrosstabViewModel )generateViewModel(strategy);
		Map maskMap = (Map)SessionAttributeManager.getInstance().getSessionAttribute("maskMap", req);
		viewModel.setMaskMap(maskMap);
		setPropertyFromSession("showDisplayManager", viewModel, req);
		return new ModelAndView(viewModel.getReportPage(), "viewModel", viewModel);
	}
	
	@Override
	public ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception {
		setStrategy(strategy);
    	AdhocUnifiedState state = (AdhocUnifiedState)getState();
    	CrosstabStateDelegate crosstabState = state.getCrosstabState();
    	CrosstabViewModel crosstabViewModel = initViewModel(state, strategy);
    	InteractiveCrosstabBaseEngine.DimensionDataSetInitializer dimensionDataSetInitializer = new InteractiveCrosstabBaseEngine.DimensionDataSetInitializer(crosstabViewModel);
    	dimensionDataSetInitializer.init();
    	DimensionDataSet dds = dimensionDataSetInitializer.getDds();
    	
    	// Toggled nodes in the state that no longer exist in the new data set are removed before
    	// any header is built from them.
    	state.normalizeReferences(new DeleteMissingToggledNodesFromState(dds));
    	boolean queryHasMeasures = dimensionDataSetInitializer.doesQueryHasMeasures();
    	
        // Levels and filter flags are computed before the null check on the data set, so a view
        // model with empty data still carries its level list.
        BitSet rowTreeLevelShown = generateRowLevels(state, crosstabState, crosstabViewModel, dds);
        BitSet columnTreeLevelShown = generateColumnLevels(state, crosstabState, crosstabViewModel, dds);

        setFilteredLevels(crosstabViewModel.getRowLevels(), strategy);
        setFilteredLevels(crosstabViewModel.getColumnLevels(), strategy);

        if (dds == null) return crosstabViewModel;
        
        TreeNode rowAxis = dds.getRowAxisNode();
        TreeNode colAxis = dds.getColumnAxisNode();
        
        // A date-time aggregate in the executed query makes this a time-balance run. In that case
        // invisible nodes still get cells computed, and no cell is drillable.
        boolean isTimeBalance = false;
        if(((DimensionDataSetImpl)dds).getExecutionQuery()!=null)
        	isTimeBalance=((DimensionDataSetImpl)dds).getExecutionQuery().containsDateTimeAggregate();

        // The full leaf count is published as crosstabColumns before it is capped. A
        // maxDisplayColumns of 0 or less means no cap; for example, 120 leaves with a max of 50
        // show 50 columns.
        int colsDisplayed = (colAxis == null) ? 0 : colAxis.getTotalLeafNodes();
        crosstabViewModel.getPropertyMap().put("crosstabColumns", new Integer(colsDisplayed));
        int maxCols = state.getMaxDisplayColumns();
        if (maxCols > 0 && maxCols < colsDisplayed) { colsDisplayed = maxCols;}

        // The same cap rule applies to rows; dataRows reports the full row count of the data set,
        // independent of the cap.
        int rowsDisplayed = (rowAxis == null) ? 0 : rowAxis.getTotalLeafNodes();
        crosstabViewModel.getPropertyMap().put("crosstabRows", new Integer(rowsDisplayed));
        crosstabViewModel.getPropertyMap().put("dataRows", new Integer(dds.getFullRowCount()));
        int maxRows = state.getMaxDisplayRows();
        if (maxRows > 0 && maxRows < rowsDisplayed) { rowsDisplayed = maxRows;}
        
        crosstabViewModel.setNumberOfColumnHeaderCells(colsDisplayed);
        crosstabViewModel.calculateTableWidth(state.getContentWidth());

        int columnLevelCount = crosstabViewModel.getColumnLevels().size();
        int rowLevelCount = crosstabViewModel.getRowLevels().size();

        state.getValidMeasureCount();

        if (log.isDebugEnabled())
		{
			printAxes(strategy,rowAxis,colAxis);
		}
        int colNum;
        int span;
        int columnLevelNumber = 0;
        // treeLevel walks only the set bits of the shown-level BitSet, while columnLevelNumber
        // counts view levels. With bits {1,3}, tree level 1 becomes view level 0 and tree level 3
        // becomes view level 1.
        for (int treeLevel = columnTreeLevelShown.nextSetBit(0); treeLevel != -1; treeLevel = columnTreeLevelShown.nextSetBit(treeLevel + 1), columnLevelNumber++) {
        	Iterator<TreeNode> headerIterator = colAxis.iterateLevel(treeLevel);
            CrosstabBaseViewModel.CrosstabLevel viewLevel = getLevel(AxisName.COLUMNS, columnLevelNumber);
            viewLevel.setLevelExpandable(!viewLevel.isAll() && isLevelExpandable(strategy, AxisName.COLUMNS, columnLevelNumber));
            viewLevel.setLevelExpanded(getLevel(AxisName.COLUMNS, columnLevelNumber).isExpanded());
            colNum = 0;

            boolean isMeasureLevel = crosstabViewModel.getMeasureDimensionInColumns() && crosstabViewModel.getFirstMeasureIndex() == columnLevelNumber;
            // Invisible nodes are skipped without using up any of the colsDisplayed budget. Only
            // visible headers add their span to colNum.
            while (headerIterator.hasNext() && colNum < colsDisplayed) {
                TreeNode node = headerIterator.next();
                if (!node.isVisible()) continue;
                String label = getLabelForHTML(strategy.getSourceType(), node, 1);
                span = node.getTotalLeafNodes();
                // The span is clipped at the column cap. With colsDisplayed 5, colNum 4 and a node
                // covering 3 leaves, the span becomes 1.
                if (span + colNum > colsDisplayed) span = colsDisplayed - colNum;
                int inwardSpan = 1;
                CrosstabViewModel.OLAPCrosstabHeader xtabColHeader = crosstabViewModel.new OLAPCrosstabHeader();
                // For OLAP sources the node takes the level's expanded flag, so the isExpanded
                // value read a few lines below reflects the whole level.
                if (strategy.isOLAP()) ((TreeNodeImpl)node).setLevelExpanded(viewLevel.isLevelExpanded());
                String path = convertPathToAdhocFormat(node);
                xtabColHeader.setLevel(columnLevelNumber);
                xtabColHeader.setLabel(label);
                xtabColHeader.setSpan(span);
                xtabColHeader.setInwardSpan(inwardSpan);
                xtabColHeader.setPath(path);
                xtabColHeader.setExpanded(node.isExpanded());
                xtabColHeader.setExpandable(isExpandable(strategy, node, AxisName.COLUMNS, columnLevelNumber));
                xtabColHeader.setNode(node);
                xtabColHeader.setIsForColumn(true);
                xtabColHeader.setMeasureLabel(isMeasureLevel);
                xtabColHeader.setIsInner(columnLevelCount, columnLevelNumber, inwardSpan);
                xtabColHeader.setHierarchicalClassSelectors(xtabColHeader.getMeasureLabel(), xtabColHeader.getIsInner(), xtabColHeader.getIsSummaryCrosstabHeader());
                xtabColHeader.setSliceable(isSliceable(false, node));
                xtabColHeader.setIsAll(isAll(node));
                setCrosstabHeaderSortOptions(state, xtabColHeader);
                crosstabViewModel.addColumnHeader(columnLevelNumber, xtabColHeader);
                colNum += span;
                if (log.isDebugEnabled()) {
                	boolean isExpanded = xtabColHeader.isExpanded();
                	boolean isExpandable = xtabColHeader.isExpandable();
                	log.debug("-------  Column Header '" + label + "' is "+(isExpanded ? "" : "NOT") + " expanded. " + "  Is " + (isExpandable ? "" : "NOT") + " expandable.  nodePath='" + node.getPath() + "'"  );
                }
            }

            // When no visible header landed on this level, a header row is still added, so the
            // level keeps its place among the header rows.
            if (colNum == 0) {
                crosstabViewModel.addHeaderRow();
            }
        }

        boolean hasRowGroups = crosstabState.getRowGroups().size() > 0;
        boolean hasColumnGroups = crosstabState.getColumnGroups().size() > 0;

        // length() - 1 is the highest set bit, or -1 when no level is shown.
        int lastRowTreeLevel = rowTreeLevelShown.length() - 1;
        int lastColumnTreeLevel = columnTreeLevelShown.length() - 1;




        // The iterator yields nodes at the last shown row level plus leaves that end higher in the
        // tree. Each yields one candidate detail row, and only nodes exactly on the last level get
        // a header here.
        Iterator<TreeNode> rowIterator = rowAxis.iterateLevelWithHigherLeaves(lastRowTreeLevel);
        int rowNum = 0;
        boolean isMeasureLevel;
        // Leaf row headers sit on the innermost view level, so rowLevelNumber starts at the last
        // index and is reset to 0 for the non-leaf pass.
        int rowLevelNumber = rowLevelCount - 1;
        isMeasureLevel = !crosstabViewModel.getMeasureDimensionInColumns() && crosstabViewModel.getFirstMeasureIndex() == rowLevelNumber;
        int visibleRowNumber = -1;
        log.debug("creating detail rows (iterate leaf row nodes");
        while (rowIterator.hasNext()) {

            TreeNode rowNode = rowIterator.next();
            // In a time-balance run an invisible row is still processed, so its cells are
            // computed, but the row is only added to the view model further down when it is
            // visible.
            if (!rowNode.isVisible() && !isTimeBalance) continue;

            CrosstabViewModel.CrosstabRow row = crosstabViewModel.new CrosstabRow();

            if (rowNode.getLevel() == lastRowTreeLevel) {
            	span = rowNode.getTotalLeafNodes();
            	String label = getLabelForHTML(strategy.getSourceType(), rowNode, 0);
                // A single NullCrosstabLevel on the rows means there is no real row group, so the
                // header gets an empty label and is never sliceable.
                if (hasDummyRow(crosstabViewModel)) label = "";
            	String path = convertPathToAdhocFormat(rowNode);

            	CrosstabViewModel.OLAPCrosstabHeader xtabRowHeader = crosstabViewModel.new OLAPCrosstabHeader();
                xtabRowHeader.setLevel(rowLevelNumber);
                xtabRowHeader.setLabel(label);
                xtabRowHeader.setSpan(span);
                xtabRowHeader.setPath(path);
                xtabRowHeader.setExpanded(rowNode.isExpanded());
                xtabRowHeader.setExpandable(isExpandable(strategy, rowNode, AxisName.ROWS, rowLevelNumber));
                xtabRowHeader.setIsForColumn(false);
                xtabRowHeader.setNode(rowNode);
                xtabRowHeader.setMeasureLabel(isMeasureLevel);
                xtabRowHeader.setIsInner(rowLevelCount, rowLevelNumber,span);
                xtabRowHeader.setHierarchicalClassSelectors(isMeasureLevel, xtabRowHeader.getIsInner(), xtabRowHeader
                        .getIsSummaryCrosstabHeader());
                xtabRowHeader.setIsAll(isAll(rowNode));
                setCrosstabHeaderSortOptions(state, xtabRowHeader);
                if (hasDummyRow(crosstabViewModel)) {
                    xtabRowHeader.setSliceable(false);
                } else {
                    xtabRowHeader.setSliceable(isSliceable(true, rowNode));
                }
                row.setRowHeader(rowLevelNumber, xtabRowHeader);
            }

            visibleRowNumber++;
            log.debug("\n\n====  DETAIL ROW " + visibleRowNumber);
            // Cells are built only when a column axis exists and the query has measures; otherwise
            // the row carries headers only.
            if (colAxis != null && queryHasMeasures) {

                int colNum2 = 0;
                Iterator<TreeNode> colIterator = colAxis.iterateLevelWithHigherLeaves(lastColumnTreeLevel);
                
                int columnNumber = -1;
                // colNum2 counts only visible cells, so the column cap here matches the cap used
                // for the column headers.
                while (colIterator.hasNext() && colNum2 < colsDisplayed) {
                	++columnNumber;
                	log.debug("====  COLUMN " + columnNumber);
                	
                    TreeNode colNode = colIterator.next();
                    if (!colNode.isVisible() && !isTimeBalance) continue;
                    // In a time-balance run cells are made and filled even for invisible columns,
                    // but only visible ones are added to the row and counted.
                    CrosstabViewModel.CrosstabCell cell = crosstabViewModel.new OLAPCrosstabCell(rowNode, colNode, hasRowGroups, hasColumnGroups);
                    addMeasuresToCell(state, strategy, dds, rowNode, colNode, cell, crosstabViewModel.getMeasureDimensionInColumns());
                    cell.setHierarchicalSelectors();
                    cell.setDrillable(!isTimeBalance && isDrillable(rowNode, colNode));
                    if (colNode.isVisible()) {
                    	row.addCell(cell);
                    	colNum2++;
                    }
                }
               	log.debug("=====  END MEASURES for ROW " + visibleRowNumber);
            }

            // rowNum counts visible rows added to the view model. The loop stops once it reaches
            // rowsDisplayed, so at most that many detail rows exist.
            if (rowNode.isVisible()) {
            	crosstabViewModel.addDetailRow(row);
                rowNum++;
      
            }
            if (rowNum >= rowsDisplayed) {
                break;
            }

        }
        rowLevelNumber = 0;
        // This second pass fills the outer row header cells of the detail rows built above. It
        // walks each shown row level again, and rowNum indexes those detail rows in the same
        // visible order.
        for (int rowTreeLevel = rowTreeLevelShown.nextSetBit(0); rowTreeLevel != -1; rowTreeLevel = rowTreeLevelShown.nextSetBit(rowTreeLevel + 1), rowLevelNumber++) {
            CrosstabBaseViewModel.CrosstabLevel viewLevel = getLevel(AxisName.ROWS, rowLevelNumber);
            viewLevel.setLevelExpandable(!viewLevel.isAll() && isLevelExpandable(strategy, AxisName.ROWS, rowLevelNumber));
            viewLevel.setLevelExpanded(getLevel(AxisName.ROWS, rowLevelNumber).isExpanded());

            log.debug("creating non-leaf row headers (iterate non-leaf row nodes for level " + rowTreeLevel );
            Iterator<TreeNode> nodeIterator = rowAxis.iterateLevelWithHigherLeaves(rowTreeLevel);
            rowNum = 0;
            isMeasureLevel = !crosstabViewModel.getMeasureDimensionInColumns()
                    && crosstabViewModel.getFirstMeasureIndex() == rowLevelNumber;
            while (nodeIterator.hasNext()) {
                TreeNode node = nodeIterator.next();
                if (!node.isVisible()) continue;
                // A header is placed on the first detail row it covers; rowNum then jumps past all
                // the rows it spans.
                CrosstabViewModel.CrosstabRow row = crosstabViewModel.getDetailRows().get(rowNum);
                String label = getLabelForHTML(strategy.getSourceType(), node, 0);
                span = node.getTotalLeafNodes();
                // The span is clipped to the row cap. A node with 3 leaves starting at rowNum 8
                // with rowsDisplayed 10 gets a span of 2.
                if (span + rowNum > rowsDisplayed) span = rowsDisplayed - rowNum;
                int inwardSpan = 1;
                // A childless node spans inward across the remaining view levels. With 3 row
                // levels, a leaf on view level 0 gets an inward span of 3.
                if (node.getChildren().size() == 0) {
                	inwardSpan = rowLevelCount - rowLevelNumber;
                }
                
                // Leaves ending above this tree level appear in the iteration only so their rows
                // are skipped. Only nodes on this exact level get a header.
                if (node.getLevel() == rowTreeLevel) {
                	CrosstabViewModel.OLAPCrosstabHeader xtabRowHeader = crosstabViewModel.new OLAPCrosstabHeader();
                    if (strategy.isOLAP()) ((TreeNodeImpl)node).setLevelExpanded(viewLevel.isLevelExpanded());
                    String path = convertPathToAdhocFormat(node);
                    xtabRowHeader.setLevel(rowLevelNumber);
                    xtabRowHeader.setLabel(label);
                    xtabRowHeader.setSpan(span);
                    xtabRowHeader.setInwardSpan(inwardSpan);
                    xtabRowHeader.setPath(path);
                    xtabRowHeader.setExpanded(node.isExpanded());
                    xtabRowHeader.setExpandable(isExpandable(strategy, node, AxisName.ROWS, rowLevelNumber));
                    xtabRowHeader.setIsForColumn(false);
                    xtabRowHeader.setNode(node);
                    xtabRowHeader.setMeasureLabel(isMeasureLevel);
                    xtabRowHeader.setIsInner(rowLevelCount, rowLevelNumber,span);
                    xtabRowHeader.setIsAll(isAll(node));
                    xtabRowHeader.setHierarchicalClassSelectors(isMeasureLevel, xtabRowHeader.getIsInner(), xtabRowHeader
                            .getIsSummaryCrosstabHeader());
                    setCrosstabHeaderSortOptions(state, xtabRowHeader);
                    if (hasDummyRow(crosstabViewModel)) {
                        xtabRowHeader.setSliceable(false);
                    } else {
                        xtabRowHeader.setSliceable(isSliceable(true, node));
                    }
                    row.setRowHeader(rowLevelNumber, xtabRowHeader);
                    if (log.isDebugEnabled()) {
                    	boolean isExpanded = xtabRowHeader.isExpanded();
                    	boolean isExpandable = xtabRowHeader.isExpandable();
                    	log.debug("-------  Non-LEAF ROW Header '" + label + "' is "+(isExpanded ? "" : "NOT") + " expanded. "  + "  Is " + (isExpandable ? "" : "NOT") + " expandable." );
                    }
                }
                
                rowNum += span;
                if (rowNum >= rowsDisplayed) break;
            }
        }

        // The final column count is written back to the state for later requests.
        crosstabState.setNumberOfColumns(crosstabViewModel.getNumberOfColumns());

        return viewModel;
    }
		
	/**
	 * Sort status 0 means unsorted, 1 ascending and 2 descending. Only row-axis transforms are
	 * visited, and TopOrBottomN steps are ignored.
	 */
	protected void setCrosstabHeaderSortOptions(AdhocUnifiedState state, CrosstabViewModel.OLAPCrosstabHeader h) {
		h.setSortStatus(0);
		MultiTransform.visit(state.getCrosstabState().getAxisTransform(AxisName.ROWS), new MultiTransform.TransformationVisitor() {
			public void visit(AxisTransformation xform) {
				if (!(xform instanceof TopOrBottomN)) {
					if (xform instanceof SortAxisByMeasure) {
						List<QueryLevel> columnLevels = state.getCrosstabState().getColumnAxis().getVisibleLevels();
						// The sort path is converted to client form against the column levels
						// before it is compared with the header's client-form path, so both sides
						// use the same format.
						SortAxisByMeasure sabm = (SortAxisByMeasure) axisTransformerPathConverter.convert(pathConverterFactory.getToClient(),xform,columnLevels);
						if (sabm.getPath().toString().equals(h.getPath()))
							h.setSortStatus(sabm.isAscending() ? 1 : 2);
					}
				}
			}
		});
	}
	
	/**
	 * A level is flagged as filtered when some sub-filter on its dimension resolves to a filter
	 * level with the same unique name. When the strategy returns no filter map, the levels are
	 * left untouched.
	 */
	protected void setFilteredLevels(List<CrosstabBaseViewModel.CrosstabGroup> groups, AdhocDataStrategy strategy) throws Exception {
		AdhocUnifiedState state = (AdhocUnifiedState)getState();
		Map<String,List<SubFilter>> filterMap = strategy.getFiltersByDimension(state);
		if (filterMap == null) return;
		ExpressionEvaluator eval = getCompiledQuery().getExpressionEvaluator();

		for (CrosstabBaseViewModel.CrosstabGroup group : groups) {
			CrosstabBaseViewModel.CrosstabLevel  level = (CrosstabBaseViewModel.CrosstabLevel) group;
			boolean filtered = false;
			List<SubFilter> dimList = filterMap.get(level.getDimensionName());
			if (dimList != null) {
				for (SubFilter f : dimList) {
					AdhocLevel ahLevel = state.getFilterLevel(eval, f);
					if (ahLevel == null)
						throw new Exception("Unexpected.  Could not find FilterLevel for SubFilter='" + f.toString() + "'");
					if (ahLevel.getUniqueName().equals(level.getUniqueName())) {
						filtered = true;
						break;
					}
				}
			}
			
			// Non-OLAP level expandability reads this flag, so a filtered next level blocks
			// expansion.
			level.setFiltered(filtered);
		}
	}


	/**
	 * True only when the row axis holds exactly one level and that level is a NullCrosstabLevel
	 * placeholder.
	 */
	private boolean hasDummyRow(final CrosstabViewModel crosstabViewModel) {
		if (crosstabViewModel.getRowLevels().size() == 1
				&& crosstabViewModel.getRowLevels().get(0) instanceof CrosstabBaseViewModel.NullCrosstabLevel)
			return true;
		else
			return false;
	}

	/**
	 * Without autoExpand, a node must pass both the level check and the node check. The debug
	 * branch repeats those calls only to log each part.
	 */
	protected boolean isExpandable(AdhocDataStrategy strategy, TreeNode node, AxisName axisName, int level) {
		if (log.isDebugEnabled()) {
			boolean b = autoExpand ? isAutoExpandable(strategy, node) :
			(isLevelExpandable(strategy, axisName, level) && isAutoExpandable(strategy, node));
			log.debug(node.getPath()+". isExpandable='" + b +"'.    autoExpand='" + autoExpand +"', autoExpandable='" + isAutoExpandable(strategy, node) + "' , isNextLevelExpandable='" + isLevelExpandable(strategy, axisName, level) + "'"  );
		}
		if ( autoExpand )
			return isAutoExpandable(strategy, node);
		else
			return isLevelExpandable(strategy, axisName, level)
			&& isAutoExpandable(strategy, node);
	}
	
	/**
	 * Tabular nodes cannot expand when they are All members, have no children (shown, or folded
	 * away by a collapsed member), or have a first child that is null or a measure. Other sources
	 * decide by member type: single values expand unless they are on the last level, and parents
	 * always expand.
	 */
	protected boolean isAutoExpandable(AdhocDataStrategy strategy, TreeNode node) {
		if (strategy.getSourceType().equals(AdhocDataStrategy.SourceType.TABULAR)) {
			if (node.getMember().isAll()) return false;
			if (node.getUnfoldedChildren().isEmpty())
				return false;
			TreeNode child = node.getUnfoldedChildren().get(0);
			if (child == null)
				return false;
			if (child.getMember().isMeasure())
				return false;
			return true;
		}
		else {
			// Member types not matched by the cases below leave expandable false.
			boolean expandable = false;
			switch (node.getMember().getDimensionMemberType()) {
			case SINGLE_VALUE:
				DimensionMember odm = node.getMember();
				expandable = (!odm.isLastLevel());
				break;
			case PARENT:
				expandable = true;
				break;
			case ALL:
			case EMPTY_PLACEHOLDER:
				expandable = false;
				break;
			}
			return expandable;
		}
	}
	
	/**
	 * getLevel returns null past the end of the list, so the last level of an axis is never
	 * expandable. Tabular levels expand into any non-measure next level. Other sources also need
	 * the next level to be in the same dimension and not filtered.
	 */
	protected boolean isLevelExpandable(AdhocDataStrategy strategy, AxisName axisType, int level) {
		CrosstabBaseViewModel.CrosstabLevel  thisLevel = getLevel(axisType, level);
		CrosstabBaseViewModel.CrosstabLevel  nextLevel = getLevel(axisType, level + 1);
		if (strategy.getSourceType().equals(AdhocDataStrategy.SourceType.TABULAR)) {
			return (nextLevel != null && !nextLevel.isMeasuresLevel());
		}
		else {
			return nextLevel != null
					&& thisLevel.getDimensionName().equals(nextLevel.getDimensionName())
					&& !nextLevel.isFiltered();
		}
	}
	
	/**
	 * True only for members whose categorizer groups values by day of week.
	 */
	private boolean usesDayOfWeekCategorizer(TreeNode node) {
		return node.getMember() != null && node.getMember().getCategorizer() != null && node.getMember().getCategorizer() instanceof DayOfWeekCategorizer;
	}
	
	/**
	 * True when no measure lies above the node, the measure is missing, it has no first-level
	 * aggregate function, or that function is TimeBalanceDefault (case-insensitive).
	 */
	private boolean usesDefaultOrNoTimeBalanceAggregate(TreeNode node) {
		return node.findMeasureAbove() == null || node.findMeasureAbove().getMeasure() == null || node.findMeasureAbove().getMeasure().getAggregateFirstLevelFunction() == null || node.findMeasureAbove().getMeasure().getAggregateFirstLevelFunction().equalsIgnoreCase("TimeBalanceDefault");
	}
	
	private boolean isNodeDrillable(TreeNode node) {
		return !usesDayOfWeekCategorizer(node) && usesDefaultOrNoTimeBalanceAggregate(node);
	}
	
	/**
	 * Each node and its ancestors are checked up to the root, for at most as many steps as the
	 * path length. The walk stops at the first failing node, so a path of size 2 checks the node
	 * and its parent.
	 */
	protected boolean isDrillable(TreeNode rowNode, TreeNode colNode) {
	    boolean rowValid = true;
	    boolean columnValid = true;
	    
	    Integer rowPathLength = rowNode.getPath().size();
	    Integer columnPathLength = colNode.getPath().size();
	    
	    while (rowPathLength > 0 && rowValid && !rowNode.isRoot()) {
	        rowValid = isNodeDrillable(rowNode);
	        rowNode = rowNode.getParent();
	        rowPathLength--;
	    }
	    
	    while (columnPathLength > 0 && columnValid && !colNode.isRoot()) {
	        columnValid = isNodeDrillable(colNode);
	        colNode = colNode.getParent();
	        columnPathLength--;
	    }
	    
	    return rowValid && columnValid;
	}
	
	/**
	 * Proxy nodes whose real node is another object, All members, and non-OLAP timestamp members
	 * grouped by second, minute, hour or day of week are never sliceable. Every other node defers
	 * to the inherited per-tree-level sliceable bitset of its axis.
	 */
	protected boolean isSliceable(boolean isRow, TreeNode node) {
		if (node != node.getRealNode()) return false;
		
		if (node.getMember() instanceof AllValuesDimensionMember) return false;
		
		if (!(node.getMember().getDimension() instanceof Olap4jDimension) && "java.sql.Timestamp".equals(node.getMember().getDimension().getType()))
			if (node.getMember().getCategorizer() instanceof SecondCategorizer || node.getMember().getCategorizer() instanceof HourCategorizer ||
				node.getMember().getCategorizer() instanceof MinuteCategorizer || node.getMember().getCategorizer() instanceof DayOfWeekCategorizer) return false;
		
		BitSet sliceable = isRow ? rowTreeLevelSliceable : columnTreeLevelSliceable;
		return sliceable.get(node.getLevel());
	}
	
	/**
	 * Both ALL and EMPTY_PLACEHOLDER members count as All headers; every other member type does
	 * not.
	 */
	protected boolean isAll(TreeNode node) {
		switch (node.getMember().getDimensionMemberType()) {
		case ALL:
		case EMPTY_PLACEHOLDER:
			return true;

		default:
			return false;
		}
	}
	
	/**
	 * Reads levels from the viewModel field, so it is only meaningful after initViewModel has
	 * built the current model. An index past the end returns null instead of failing.
	 */
	protected CrosstabBaseViewModel.CrosstabLevel  getLevel(AxisName axisName, int level) {
		CrosstabViewModel xtvm = (CrosstabViewModel) viewModel;
		List<CrosstabBaseViewModel.CrosstabGroup> levels = axisName.equals(AxisName.ROWS) ? xtvm.getRowLevels() : xtvm.getColumnLevels();
		if (level >= levels.size())
			return null;
		return  (CrosstabBaseViewModel.CrosstabLevel) levels.get(level);
	}
	
	private String getMeasureType(TreeNode rowNode, TreeNode columnNode) {
		return "java.lang.Double";
	}
	private String getMeasureMask(TreeNode rowNode, TreeNode columnNode) {
		return "0.00";
	}

	/**
	 * The totals label is looked up by message key in the engine's current locale.
	 */
	protected  String getTotalsLabel() {
		return getMessages().getMessage("ADH_231_TOTALS", null, locale);
	}
	
	@Override
	public String getViewType(boolean detailed){
		// Once a view model exists, its stored type wins; otherwise the type is derived from the
		// state's field metadata.
		if (getCrosstabViewModel() != null) {
			return getCrosstabViewModel().getViewType();
		}
		return getViewType(getState().getFieldManager());
	}
	@Override
	public boolean getIsDesignView() {
		// The design view flag is held as a view context string rather than a separate boolean, so
		// it stays in step with the dashboard flag.
		return getViewContext().equals("DESIGNER");
	}
	@Override
	public void setIsDesignView(boolean isDesignView) {
		super.setIsDesignView(isDesignView);
		setViewContext(isDesignView ? "DESIGNER" : "PRESENTATION");
	}
	@Override
	public boolean isForDashboard() {
		return getViewContext().equals("FOR_DASHBOARD");
	}
	@Override
	public void setForDashboard(boolean viewAsDashboardFrame) {
		super.setForDashboard(viewAsDashboardFrame);
		// Passing false leaves the current view context unchanged instead of resetting it.
		if (viewAsDashboardFrame) setViewContext("FOR_DASHBOARD");
	}
	@Override
	public boolean isForTable() {
		return false;
	}
	@Override
	public boolean isForCrosstab() {
		return false;
	}
	
	public CrosstabViewModel getCrosstabViewModel() {
		return (CrosstabViewModel)viewModel; 
	}
	
	private String getDisplayValueForMember(Expression expr, int firstLevelInDisplayString) {
		MDXVariable member = (MDXVariable)expr;
        LinkedList<Variable> ancestors = member.getAncestors(true);
        
        StringBuilder label = new StringBuilder();
        for (int i=firstLevelInDisplayString+1; i<ancestors.size(); i++) {
        	if (label.length() > 0) label.append(" - ");
        	label.append(ancestors.get(i).getName());
        }
		return label.toString();
	}
	/**
	 * Set before generateViewModel so header expandability uses the intended rule.
	 */
	public void setAutoExpand(boolean autoExpand) {
		this.autoExpand = autoExpand;
	}
	public boolean isAutoExpand() {
		return autoExpand;
	}
	
	/**
	 * Tabular cells take their measure from the nearest measure member above the column or row
	 * node, depending on where measures sit. A null aggregate leaves EMPTY_MEASURE. OLAP cells use
	 * the data set's pre-formatted value, and any other source type throws.
	 */
	protected void addMeasuresToCell( AdhocUnifiedState state, AdhocDataStrategy strategy, DimensionDataSet dds, TreeNode rowNode, TreeNode columnNode, CrosstabViewModel.CrosstabCell cell, boolean isMeasureInColumn) throws Exception {
		switch (strategy.getSourceType()) {
		case TABULAR: {
			MeasureDimensionMember measureMember = isMeasureInColumn ? columnNode.findMeasureAbove() : rowNode.findMeasureAbove();
			String measureAsString = EMPTY_MEASURE;
			if (measureMember!=null) {
				ColumnInfo columnInfo = measureMember.getMeasure();
				Object measure = dds.getAggregateValue(columnInfo, rowNode, columnNode);
				
				if(measure != null) {
					String denormalizedName=AdhocUniqueMeasureNameGenerator
						.getEffectiveMeasureName(columnInfo.getName());
					// The mask belongs to the measure under its effective name, because column
					// names in the data set may carry a uniqueness suffix.
					String mask = state.findMeasure(denormalizedName).getFunctionMaskOrDefault();
					// When the runtime value's class differs from the column's declared type, the
					// mask is converted so it fits the actual value type.
					if (measure != null && !columnInfo.getType().equals(measure.getClass().getName())) {
						mask = ((AdHocFormattingServiceImpl)getAdHocFormattingService()).getConvertedMask(columnInfo.getType(), mask, measure.getClass().getName(), locale);
					}
					
					measureAsString = getAdHocFormattingService().formatValue(measure, mask, columnInfo.getType(), locale, clientTimeZone, true);
				}	
			}
			cell.addValue(measureAsString);
			log.debug("cell value '" + measureAsString + "' for row " + rowNode.getPath() + ", col " + columnNode.getPath());
			break;
		}
		case OLAP: {
			String thisMeasure = null;
			try {
				// The measure cell is looked up column node first; a runtime failure shows "err"
				// in the cell instead of stopping the whole crosstab.
				thisMeasure = dds.getMeasureCell(columnNode, rowNode).getFormattedValue();
			}
			catch (RuntimeException e) {
				thisMeasure = "err";
			}
			if (thisMeasure.length() == 0) thisMeasure = EMPTY_MEASURE;
			cell.addValue(thisMeasure);
			log.debug("cell value '" + thisMeasure + "' for row " + rowNode.getPath() + ", col " + columnNode.getPath());
			break;
		}
		default:
			throw new RuntimeException("unhandled DataSourceType: '" + strategy.getSourceType().toString() + "' !");	
		}
	}
	
	@Override
	public WorkingDataSet initWorkingDataSet(boolean isRuntime) throws Exception {
		WorkingDataSet wds=null;
		// In the designer, the working data set is built only when the state uses a data set and
		// all dependent references resolve; otherwise null is returned. Outside the designer it is
		// always built.
		if((!state.usingNoDataSet()&&!RefSets.hasUnresolved(state.getDependentReferences()))||!getIsDesignView())
			wds= super.initWorkingDataSet(isRuntime);
		return wds;
	}
	
	/**
	 * The index must lie within the crosstab state's column group list.
	 */
	public String getNameForColumnGroup(int index) {
		AdhocGroup thisGroup= ((AdhocUnifiedState)getState()).getCrosstabState().getColumnGroups().get(index);
		return thisGroup.getName();
	}
	
	public String getDisplayNameForColumnGroup(int index){
		AdhocGroup thisGroup=((AdhocUnifiedState)getState()).getCrosstabState().getColumnGroups().get(index);
		return thisGroup.getLabel();
	}

	@Override
	protected String getReportPage() {
		throw new IllegalArgumentException("should not be called");
	}

	@Override
	protected String getViewType(AdhocMetadata metadata) {
		// OLAP metadata yields "olap_crosstab", and any other metadata yields "crosstab".
		return metadata.isOLAP() ? "olap_crosstab" : "crosstab";
	}

	public PathConverterFactory getPathConverterFactory() {
		return pathConverterFactory;
	}

	public void setPathConverterFactory(PathConverterFactory pathConverterFactory) {
		this.pathConverterFactory = pathConverterFactory;
	}
	
}
