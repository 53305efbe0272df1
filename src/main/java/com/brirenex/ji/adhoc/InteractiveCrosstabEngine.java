/*
 * Turns the ad hoc report state into a crosstab view model of header rows, detail rows and measure
 * cells for tabular or OLAP sources. initViewModel builds a fresh model and copies state settings
 * into it. generateViewModel then builds the dimension data set, emits one column header row per
 * shown column tree depth, and creates one detail row per visible leaf row node with one cell per
 * visible leaf column. A last pass writes non-leaf row headers into those detail rows, so it must
 * come after them. Expandability combines the source type, the autoExpand flag and whether the
 * next view level continues the same dimension.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.HourCategorizer;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.MinuteCategorizer;
import com.brirenex.commons.dimengine.Olap4jDimension;
import com.brirenex.commons.dimengine.SecondCategorizer;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreeNodeImpl;
import com.brirenex.commons.query.AxisName;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel.CrosstabGroup;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel.CrosstabLevel;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel.NullCrosstabLevel;
import com.brirenex.ji.adhoc.CrosstabViewModel.OLAPCrosstabHeader;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy.SourceType;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.ModelAndView;

/**
 * Crosstab engine that fills the inherited viewModel field. getLevel and isLevelExpandable read
 * that field, so they only work after initViewModel has replaced it.
 */
public class InteractiveCrosstabEngine extends InteractiveCrosstabBaseEngine {

    /*
     * resource bundle keys
     */
    public static final String ADHOC_CROSSTAB_TOTAL_KEY = "ADH_231_TOTALS";
    public static final String ADHOC_CROSSTAB_ALL_KEY = "ADH_231_ALL";

    /**
     * HTML non-breaking space used as cell text when a tabular measure is null or an OLAP
     * formatted value is empty, so the cell still renders with content.
     */
    public static final String EMPTY_MEASURE = "&nbsp;";

    /**
     * When true, isExpandable looks only at the node itself and ignores whether the next view
     * level can take an expansion.
     */
    private boolean autoExpand;

    /**
     * Summaries are forced onto the inner row and column groups before anything is read from the
     * crosstab state. The previous model is passed on so its generic data carries over, and
     * commonViewModelInit is told whether such a model existed.
     */
    public CrosstabViewModel initViewModel(AdhocUnifiedState state, AdhocDataStrategy strategy) throws Exception {
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        crosstabState.ensureInnerRowGroupsHaveSummaries();
        crosstabState.ensureInnerColumnGroupsHaveSummaries();


        // Kept in a local before createViewModel runs, because getCrosstabViewModel reads the
        // viewModel field and afterwards yields the new model.
        ViewModel oldViewModel = viewModel;

        createViewModel();
        CrosstabViewModel crosstabViewModel = getCrosstabViewModel(); 

        if ( oldViewModel != null ) {
            getCrosstabViewModel().copyGenericDataFromOldViewModel(oldViewModel);
        }

        crosstabViewModel.setViewType(getViewType(state.getFieldManager()));

        commonViewModelInit(oldViewModel != null);

        // Labels are shown only in the designer context. This must run before setShowLabels below
        // reads the flag back from the state.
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
        crosstabViewModel.setMetadata(state.getFieldManager());

        return crosstabViewModel;
    }

    protected void initViewResources() {
       // no resource bundles to worry about
    }

    /**
     * Builds the model, attaches the session's mask map and the showDisplayManager session
     * property, then returns the page named by the model with the model under the key "viewModel".
     */
    public ModelAndView getInteractiveReport(AdhocDataStrategy strategy, HttpServletRequest req) throws Exception {
        CrosstabViewModel vm = (CrosstabViewModel) generateViewModel(strategy);
        Map maskMap = (Map) SessionAttributeManager.getInstance().getSessionAttribute("maskMap",req);
        vm.setMaskMap(maskMap);
        setPropertyFromSession("showDisplayManager", vm, req);
        return new ModelAndView(vm.getReportPage(),"viewModel",vm);
    }

    public ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception {
        setStrategy(strategy);
        AdhocUnifiedState state =  (AdhocUnifiedState)getState();
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        CrosstabViewModel crosstabViewModel = initViewModel(state, strategy);

                // Runs the query for the new model. If dds comes back null, the level lists and
                // filter flags are still built and the model is returned without headers or cells.
                // doesQueryHasMeasures decides later whether detail rows get any cells.
                DimensionDataSetInitializer diii = new DimensionDataSetInitializer(crosstabViewModel);
        diii.init();
        DimensionDataSet dds = diii.getDds();
        boolean queryHasMeasures = diii.doesQueryHasMeasures();

        // Each set bit is a tree depth that is shown, and the nth set bit is view level n. For
        // example, bits {1,3} make depth 1 row level 0 and depth 3 row level 1.
        BitSet rowTreeLevelShown = generateRowLevels(state, crosstabState, crosstabViewModel, dds);
        BitSet columnTreeLevelShown = generateColumnLevels(state, crosstabState, crosstabViewModel, dds);

        // Filter flags must be set before the header loops, because the OLAP branch of
        // isLevelExpandable refuses to expand into a filtered next level.
        setFilteredLevels(crosstabViewModel.getRowLevels(), strategy);
        setFilteredLevels(crosstabViewModel.getColumnLevels(), strategy);


        if ( dds == null ) {
            return crosstabViewModel;
        }

        TreeNode rowAxis = dds.getRowAxisNode();
        TreeNode colAxis = dds.getColumnAxisNode();

        // Store # times columns appear in query
        int colsDisplayed = (colAxis == null? 0 : colAxis.getTotalLeafNodes());
        // The property keeps the uncapped leaf count, while colsDisplayed is capped when the state
        // maximum is positive. For example, 50 leaf columns with a maximum of 20 store 50 here and
        // display 20; a maximum of 0 means no cap.
        crosstabViewModel.getPropertyMap().put("crosstabColumns",new Integer(colsDisplayed));
        int maxCols = state.getMaxDisplayColumns();
        if (maxCols > 0 && maxCols < colsDisplayed) colsDisplayed = maxCols;

        // Store the same for rows, including detail rows
        int rowsDisplayed = (rowAxis == null? 0 : rowAxis.getTotalLeafNodes());
        crosstabViewModel.getPropertyMap().put("crosstabRows",new Integer(rowsDisplayed)); 
        int maxRows = state.getMaxDisplayRows();
        if (maxRows > 0 && maxRows < rowsDisplayed) rowsDisplayed = maxRows;
        
        crosstabViewModel.setNumberOfColumnHeaderCells(colsDisplayed); // set the number of column label cells
        crosstabViewModel.calculateTableWidth(state.getContentWidth());

        int columnLevelCount = crosstabViewModel.getColumnLevels().size();
        int rowLevelCount = crosstabViewModel.getRowLevels().size();
        int measureCount = state.getValidMeasureCount();

        if (log.isDebugEnabled()) {
            printAxes(strategy, rowAxis, colAxis);
        }

        // Column header pass that produces one header row per set bit. columnLevelNumber counts
        // view levels, while treeLevel holds the matching tree depth.
        int treeLevel = columnTreeLevelShown.nextSetBit(0);
        int columnLevelNumber = 0;
        while(treeLevel != -1) {
            Iterator<TreeNode> headeri = colAxis.iterateLevel(treeLevel);

            CrosstabLevel viewLevel = getLevel(AxisName.COLUMNS, columnLevelNumber);
            // An "All" level is never expandable, whatever the levels after it are.
            viewLevel.setLevelExpandable(!viewLevel.isAll() && isLevelExpandable(strategy, 
                                                                    AxisName.COLUMNS, 
                                                                    columnLevelNumber) );
            viewLevel.setLevelExpanded(getLevel(AxisName.COLUMNS, columnLevelNumber).isExpanded());

            // A header row counts as the measure level only when measures sit on columns and this
            // view level is the first measure index.
            boolean isMeasureLevel = crosstabViewModel.getMeasureDimensionInColumns() &&  crosstabViewModel.getFirstMeasureIndex() == columnLevelNumber;

            int colNum = 0;
            // colNum adds up the header spans, so every header row stops at the same capped column
            // boundary.
            while(headeri.hasNext() && colNum < colsDisplayed) {
                TreeNode node = headeri.next();
                
                // Hidden nodes are skipped without moving colNum, so they take up no columns.
                if (!node.isVisible()) continue;
                int span;
                int inwardSpan = 1;


                String label = getLabelForHTML(strategy.getSourceType(), node, 1);
                    
                span = node.getTotalLeafNodes();

                // Clips the last header to the cap. For example, with colsDisplayed 20, colNum 18
                // and a node covering 5 leaves, span becomes 2.
                if ( span + colNum > colsDisplayed ) {
                    span = colsDisplayed - colNum;
                }

                CrosstabViewModel.OLAPCrosstabHeader xtabColHeader = crosstabViewModel.new OLAPCrosstabHeader();
                // OLAP nodes take the level-wide expanded flag. The cast assumes the OLAP tree is
                // built of TreeNodeImpl nodes.
                if (strategy.isOLAP()) {
                    ((TreeNodeImpl) node).setLevelExpanded(viewLevel.isLevelExpanded());
                }
                xtabColHeader.setLevel(columnLevelNumber);
                xtabColHeader.setLabel(label);
                xtabColHeader.setSpan(span );
                xtabColHeader.setInwardSpan(inwardSpan);
                xtabColHeader.setPath(node.getPath().toString());
                xtabColHeader.setExpanded(node.isExpanded());
                xtabColHeader.setExpandable(isExpandable(strategy, 
                                                         node, 
                                                         AxisName.COLUMNS, 
                                                         columnLevelNumber) );
                xtabColHeader.setNode(node);
                xtabColHeader.setIsForColumn(true);
                xtabColHeader.setMeasureLabel(isMeasureLevel);
    
                xtabColHeader.setIsInner(columnLevelCount, columnLevelNumber, inwardSpan);
                xtabColHeader.setHierarchicalClassSelectors(xtabColHeader.getMeasureLabel(),xtabColHeader.getIsInner(),xtabColHeader.getIsSummaryCrosstabHeader());
                xtabColHeader.setSliceable(isSliceable(false, node));
				setCrosstabHeaderSortOptions(state, xtabColHeader);
                crosstabViewModel.addColumnHeader(columnLevelNumber, xtabColHeader);              
                colNum += span;
                if (log.isDebugEnabled()) {
                    boolean isExpanded = xtabColHeader.isExpanded();
                    boolean isExpandable = xtabColHeader.isExpandable();
                    log.debug(  "-------  Column Header '" + label + "' is " 
                                    + ( isExpanded ? "" : "NOT") + " expanded.   Is "
                                    + ( isExpandable ? "" : "NOT") + " expandable." 
                                    + "  nodePath='" + node.getPath() + "'");
                }
            }

            if (colNum == 0) {
                // there aren't any columns for this header level --> we must add an empty cell
                // to the crosstab view model so the crosstab header will have at least one column defined
                // so it can be rendered!!
                crosstabViewModel.addHeaderRow();
            }

            treeLevel = columnTreeLevelShown.nextSetBit(treeLevel + 1);
            columnLevelNumber++;
        }


        boolean hasRowGroups = crosstabState.getRowGroups().size()>0;
        boolean hasColumnGroups = crosstabState.getColumnGroups().size()>0;
        // length() - 1 is the index of the highest set bit, i.e. the deepest shown tree depth. It
        // is -1 for an empty set.
        int lastRowTreeLevel = rowTreeLevelShown.length() - 1;
        int lastColumnTreeLevel = columnTreeLevelShown.length() - 1;

        // display the leaf row nodes (and all detail rows values) for the row tree
        Iterator rowi = rowAxis.iterateLevelWithHigherLeaves(lastRowTreeLevel);
        // Iterates the nodes of the deepest row depth, together with any shallower nodes the
        // iterator returns. Only nodes exactly at that depth get a header in this pass.
        int rowNum = 0;
        // Leaf headers always go to the last row view level.
        int rowLevelNumber = rowLevelCount - 1;
        boolean isMeasureLevel = !crosstabViewModel.getMeasureDimensionInColumns() && crosstabViewModel.getFirstMeasureIndex() == rowLevelNumber;
        int visibleRowNumber = -1;

        log.debug("creating detail rows (iterate leaf row nodes");
        while(rowi.hasNext()) {
            TreeNode rowNode = (TreeNode) rowi.next();
            if ( !rowNode.isVisible() ) continue;
            CrosstabViewModel.CrosstabRow row = crosstabViewModel.new CrosstabRow();

            if (rowNode.getLevel() == lastRowTreeLevel) {
                int span = rowNode.getTotalLeafNodes();
                String label = getLabelForHTML(strategy.getSourceType(), rowNode, 0);
                // A single NullCrosstabLevel means there are no real row groups. The lone row then
                // gets a blank label and can't be sliced.
                if ( hasDummyRow( crosstabViewModel ) ) {
                    label = "";
                }
                String path = rowNode.getPath().toString();                
                CrosstabViewModel.OLAPCrosstabHeader xtabRowHeader = crosstabViewModel.new OLAPCrosstabHeader();
                xtabRowHeader.setLevel(rowLevelNumber);
                xtabRowHeader.setLabel(label);
                xtabRowHeader.setSpan(span);
                xtabRowHeader.setPath(path);
                xtabRowHeader.setExpanded(rowNode.isExpanded());
                xtabRowHeader.setExpandable(isExpandable(strategy, 
                                                         rowNode, 
                                                         AxisName.ROWS, 
                                                         rowLevelNumber) );
                xtabRowHeader.setIsForColumn(false);
                xtabRowHeader.setNode(rowNode);
                xtabRowHeader.setMeasureLabel(isMeasureLevel);
                xtabRowHeader.setIsInner(rowLevelCount, rowLevelNumber, span);
                xtabRowHeader.setHierarchicalClassSelectors(isMeasureLevel,xtabRowHeader.getIsInner(),xtabRowHeader.getIsSummaryCrosstabHeader());
                
                setCrosstabHeaderSortOptions(state, xtabRowHeader);

                if ( hasDummyRow( crosstabViewModel ) ) {
                    xtabRowHeader.setSliceable(false);    
                } else {
                    xtabRowHeader.setSliceable(isSliceable(true, rowNode));
                }
                

                row.setRowHeader(rowLevelNumber, xtabRowHeader);
            }

            // Used only in debug log messages.
            visibleRowNumber++;
            log.debug("\n\n====  DETAIL ROW " + visibleRowNumber );

            // Iterate over all the columns from the left column to the displayed right column.
            if (colAxis != null && queryHasMeasures) {
                // Cells are built only when a column axis exists and the query returned measures.
                // The iteration matches the header pass (same deepest depth, same visibility skip,
                // same colsDisplayed cap), so each cell lines up under a leaf column header.
                Iterator coli = colAxis.iterateLevelWithHigherLeaves(lastColumnTreeLevel);

                int colNum = 0, columnNumber = -1;

                while(coli.hasNext() && colNum < colsDisplayed) {
                    columnNumber++;
                    log.debug("====  COLUMN " + columnNumber);
                    TreeNode colNode = (TreeNode) coli.next();
                    if (!colNode.isVisible()) continue;

                    CrosstabViewModel.CrosstabCell cell = null;
                        // The OLAP cell class is used for both tabular and OLAP sources.
                        cell = crosstabViewModel.new OLAPCrosstabCell(rowNode, colNode, hasRowGroups, hasColumnGroups);

                    addMeasuresToCell(state, strategy, dds, rowNode, colNode, cell, crosstabViewModel.getMeasureDimensionInColumns());
                    cell.setHierarchicalSelectors();
                  
                    row.addCell(cell);

                    colNum ++;
                }

                log.debug("=====  END MEASURES for ROW "+visibleRowNumber);

            }

            crosstabViewModel.addDetailRow(row);
            // Counts only visible rows that were added. For example, a maximum of 100 stops after
            // the 100th detail row, even if more leaves remain.
            if (++rowNum >= rowsDisplayed) break;
            
        }
        
        // display the non-leaf row nodes for the row tree
        rowLevelNumber = 0;
        // Second row pass that writes non-leaf headers into the detail rows built above. rowNum
        // moves forward by each node's span, so a header lands on the first row of the block it
        // covers.
        treeLevel = rowTreeLevelShown.nextSetBit(0);
        while(treeLevel != -1) {
            CrosstabLevel viewLevel = getLevel(AxisName.ROWS, rowLevelNumber);
            viewLevel.setLevelExpandable(!viewLevel.isAll() && isLevelExpandable(strategy, 
                                                                        AxisName.ROWS, 
                                                                        rowLevelNumber) );

            viewLevel.setLevelExpanded(getLevel(AxisName.ROWS, rowLevelNumber).isExpanded());

            log.debug("creating non-leaf row headers (iterate non-leaf row nodes for level " + treeLevel);
            // Display a simple tree by depth.
            Iterator node_i = rowAxis.iterateLevelWithHigherLeaves(treeLevel);

            // Restarted at 0 for each level, since every level walks the same detail rows from the
            // top.
            rowNum = 0;

            isMeasureLevel = !crosstabViewModel.getMeasureDimensionInColumns() && crosstabViewModel.getFirstMeasureIndex() == rowLevelNumber;
            while(node_i.hasNext()) {
                TreeNode node = (TreeNode) node_i.next();
                if (!node.isVisible()) continue;
                // The detail row that begins this node's block, found by the running row offset.
                CrosstabViewModel.CrosstabRow row = crosstabViewModel.getDetailRows().get(rowNum);

                String label = getLabelForHTML(strategy.getSourceType(), node, 0);

                int span = node.getTotalLeafNodes();
                // Clips the span to the row cap. For example, with rowsDisplayed 100, rowNum 98
                // and a span of 5, the span becomes 2.
                if ( span + rowNum > rowsDisplayed ) {
                    span = rowsDisplayed - rowNum;
                }
                int inwardSpan = 1;
                // A childless node above the deepest depth stretches across the remaining levels.
                // For example, with 3 row levels and the node at level 1, inwardSpan is 2.
                if (node.getChildren().size() == 0) {
                    inwardSpan = rowLevelCount - rowLevelNumber;
                }
                // Shallower leaves also come out of the iterator. They get no header at this
                // depth, but rowNum still moves past their rows, so later headers stay aligned.
                if (node.getLevel() == treeLevel) {
                    CrosstabViewModel.OLAPCrosstabHeader xtabRowHeader = crosstabViewModel.new OLAPCrosstabHeader();
                    if (strategy.isOLAP()) {
                        ((TreeNodeImpl) node).setLevelExpanded(viewLevel.isLevelExpanded());
                    }
                    
                    xtabRowHeader.setLevel(rowLevelNumber);
                    xtabRowHeader.setLabel(label);
                    xtabRowHeader.setSpan(span);
                    xtabRowHeader.setInwardSpan(inwardSpan);
                    String path = node.getPath().toString();
                    xtabRowHeader.setPath(path);
                    xtabRowHeader.setExpanded(node.isExpanded());
                    xtabRowHeader.setExpandable(isExpandable(strategy, 
																node, 
																AxisName.ROWS, 
																rowLevelNumber));
                    xtabRowHeader.setIsForColumn(false);
                    xtabRowHeader.setNode(node);
                    xtabRowHeader.setMeasureLabel(isMeasureLevel);
                    xtabRowHeader.setIsInner(rowLevelCount, rowLevelNumber, span);
                    xtabRowHeader.setHierarchicalClassSelectors(isMeasureLevel,xtabRowHeader.getIsInner(),xtabRowHeader.getIsSummaryCrosstabHeader());
					setCrosstabHeaderSortOptions(state, xtabRowHeader);
					
                    if ( hasDummyRow( crosstabViewModel ) ) {
                        xtabRowHeader.setSliceable(false);    
                    } else {
                        xtabRowHeader.setSliceable(isSliceable(true, node));
                    }

                    row.setRowHeader(rowLevelNumber, xtabRowHeader);

                    if (log.isDebugEnabled()) {
                        boolean isExpanded = xtabRowHeader.isExpanded();
                        boolean isExpandable = xtabRowHeader.isExpandable();
                        log.debug(  "-------  Non-LEAF ROW Header '" + label + "' is " 
                                 + ( isExpanded ? "" : "NOT") + " expanded.   Is "
                                 + ( isExpandable ? "" : "NOT") 
                                 + " expandable.");
                    }
                }

                rowNum += span;
                if (rowNum >= rowsDisplayed) break;
            }

            treeLevel = rowTreeLevelShown.nextSetBit(treeLevel + 1);
            rowLevelNumber++;
        }

        
        // initialize some variables that will help us decide how to render the ViewModel
        crosstabState.setNumberOfColumns(crosstabViewModel.getNumberOfColumns());

        // Returns the viewModel field, which initViewModel obtained through getCrosstabViewModel
        // and which the code above filled in.
        return viewModel;
    }

	/**
	 * A header matches the sorter by path equality. Status 0 means not the sort column, 1
	 * ascending and 2 descending.
	 */
	protected void setCrosstabHeaderSortOptions(AdhocUnifiedState state, OLAPCrosstabHeader h) {
        AdhocTableSortField sortField =  state.getCrosstabState().getCrosstabSorter();
        boolean isCrosstabSorter = sortField != null && h.getPath() != null && h.getPath().equals(sortField.getPath());
        int sortStatus = 0;
        if ( isCrosstabSorter ) {
            sortStatus = sortField.isAscending()? 1 : 2;
        }
        h.setSortStatus(sortStatus);
	
	}

	@SuppressWarnings("unchecked")
    protected void setFilteredLevels(List<CrosstabGroup> groups, AdhocDataStrategy strategy) throws Exception {
        Map<String,List<SubFilter>> filterMap = strategy.getFiltersByDimension(getState());
        if (filterMap == null) return;
        
        ExpressionEvaluator eval = strategy.getExpressionEvaluator();
        
        for(CrosstabGroup group:groups) {
            CrosstabLevel level = (CrosstabLevel)group;
            boolean filtered = false;
            List<SubFilter> dimList = filterMap.get(level.getDimensionName());
            if( dimList != null) {
                for(SubFilter filter:dimList) {
                	AdhocLevel ahLevel = ((AdhocUnifiedState) getState()).getFilterLevel(eval, filter);
                	if (ahLevel == null){
                		throw new Exception("Unexpected.  Could not find FilterLevel for SubFilter='" + filter.toString() + "'");
                	}
                	if (ahLevel.getUniqueName().equals(level.getUniqueName())){
                		filtered = true;
                		break;
                	}
                }
            }
            level.setFiltered(filtered);
        }
    }

    /**
     * True only when the row axis has exactly one level and that level is a NullCrosstabLevel.
     */
    private boolean hasDummyRow(CrosstabViewModel crosstabViewModel) {
        if (   crosstabViewModel.getRowLevels().size() == 1  
            && crosstabViewModel.getRowLevels().get(0) instanceof NullCrosstabLevel) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The debug branch works out the same result only for logging. The returned value comes from
     * the branch below.
     */
    protected boolean isExpandable(AdhocDataStrategy strategy, TreeNode node, AxisName axisName, int level){
        if (log.isDebugEnabled()){
            boolean b = 
                autoExpand 
                    ? isAutoExpandable(strategy, node) 
                    : ( isLevelExpandable(strategy, axisName, level) 
                        && isAutoExpandable(strategy, node) );
            log.debug(node.getPath() + ". isExpandable='" + b + "'.    "
                            + "autoExpand='" + autoExpand + "', "
                            + "autoExpandable='" + isAutoExpandable(strategy,node) + "' " + ","
                            + " isNextLevelExpandable='" + isLevelExpandable(strategy, axisName, level ) + "'");
        }
        
        
        if (autoExpand){
            return isAutoExpandable(strategy, node);
        }else{
            return isLevelExpandable(strategy, axisName, level) && isAutoExpandable(strategy, node);
        }
    }

    
    /**
     * Tabular: false for an All member, for a childless node, or when the first child is null or a
     * measure; only the first child is checked. OLAP: a single-value member expands unless it is
     * on the last level, a parent member always expands, and any other member type never does.
     */
    protected boolean isAutoExpandable(AdhocDataStrategy strategy, TreeNode node) {
        if ( strategy.getSourceType().equals(SourceType.TABULAR) ) {
            if (node.getMember().isAll()) {
               return false;
            }
            if ( !node.hasChildren() ) {
                return false;
            }
            TreeNode child = node.getChildren().get(0);
            if ( child == null ) {
                return false;
            }
            if ( child.getMember().isMeasure()) {
                return false;
            }
            return true;
        } else {
            boolean expandable = false;
            switch ( node.getMember().getDimensionMemberType()) {

            case SINGLE_VALUE:
                DimensionMember odm = node.getMember();
                expandable =  !odm.isLastLevel(); 
                break;
            case PARENT:
                expandable = true;
                break;
            default:
                break;
            }
            return expandable;
        }
    }

    /**
     * The null check on nextLevel comes first. A level index past the end also makes level+1 past
     * the end, so a null thisLevel is never dereferenced. OLAP expansion also requires the next
     * level to be in the same dimension and not filtered.
     */
    protected boolean isLevelExpandable(AdhocDataStrategy strategy, AxisName axisName, int level){
          CrosstabLevel thisLevel = getLevel(axisName, level);
          CrosstabLevel nextLevel = getLevel(axisName, level+1);
          if (strategy.getSourceType().equals(SourceType.TABULAR)) {
              return (nextLevel != null) && !nextLevel.isMeasuresLevel();
          }else{
              return (nextLevel != null) && thisLevel.getDimensionName().equals(nextLevel.getDimensionName()) && ! nextLevel.isFiltered();                               
          }
    }



    /**
     * Returns false for a node whose real node is a different object, for All members, and for
     * non-Olap4j timestamp members grouped by second, minute or hour. Otherwise it returns the
     * sliceable bit of the axis at the node's tree depth.
     */
    protected boolean isSliceable(boolean isRow, TreeNode node) {
        if (node != node.getRealNode()) return false; 
        if ( node.getMember() instanceof AllValuesDimensionMember ) return false;
        if ( !(node.getMember().getDimension() instanceof Olap4jDimension) 
             &&  "java.sql.Timestamp".equals( node.getMember().getDimension().getType()) 
             && ( node.getMember().getCategorizer() instanceof SecondCategorizer
                  || node.getMember().getCategorizer() instanceof HourCategorizer
                  || node.getMember().getCategorizer() instanceof MinuteCategorizer)) {
            return false;
        }
        BitSet sliceable = isRow ? rowTreeLevelSliceable : columnTreeLevelSliceable ;
        return sliceable.get( node.getLevel() );
    }

    /**
     * Returns null for an index at or past the end of the axis's level list. A negative index is
     * passed straight to List.get, which throws.
     */
    protected CrosstabLevel getLevel(AxisName axisName, int level){
        CrosstabViewModel xtvm = (CrosstabViewModel) viewModel;
        List<CrosstabGroup> levels = axisName.equals(AxisName.ROWS) ? xtvm.getRowLevels() : xtvm.getColumnLevels();
        if (level >= levels.size()) return null;
        return (CrosstabLevel) levels.get(level);
    }

    private String getMeasureType(TreeNode rowNode, TreeNode columnNode) {
        return "java.lang.Double";
    }
    private String getMeasureMask(TreeNode rowNode, TreeNode columnNode) {
        return "0.00";
    }

    /**
     * Looked up in the engine's message source for the current locale.
     */
    protected String getTotalsLabel() { 

        return getAdhocEngine().getMessages().getMessage(ADHOC_CROSSTAB_TOTAL_KEY, null, locale);
    }

    /**
     * Uses the model's own view type once a model exists. Otherwise the type is derived from the
     * field manager metadata.
     */
    public String getViewType(boolean detailed) {
      if ( getCrosstabViewModel() != null ) {
         return getCrosstabViewModel().getViewType();
      }
      return getViewType(getState().getFieldManager());
    }

    public boolean getIsDesignView(){
      return getViewContext().equals("DESIGNER");
    }

    public void setIsDesignView (boolean isDesignView){
        super.setIsDesignView(isDesignView);
        // The designer and presentation contexts are exclusive. The dashboard setter below changes
        // the context only when given true, so false leaves the previous context in place.
        setViewContext(isDesignView ? "DESIGNER" : "PRESENTATION");
    }

    public boolean isForDashboard(){
      return getViewContext().equals("FOR_DASHBOARD");
    }

    public void setForDashboard (boolean viewAsDashboardFrame){
        super.setForDashboard(viewAsDashboardFrame);
        if (viewAsDashboardFrame) setViewContext("FOR_DASHBOARD");
    }

    public boolean isForTable() {
        return false;
    }

    public boolean isForCrosstab() {
        return false;
    }

    public CrosstabViewModel getCrosstabViewModel() {
        return (CrosstabViewModel) viewModel;
    }
    
    /**
     * Joins the ancestor names that come after firstLevelInDisplayString with " - ". For example,
     * ancestors [A,B,C,D] with 1 give "C - D".
     */
    private String getDisplayValueForMember(Expression expr,int firstLevelInDisplayString) {
        MDXVariable member = (MDXVariable)expr;
        LinkedList<Variable>ancestors = member.getAncestors(true);
        
        StringBuilder label = new StringBuilder();
        for ( int i = firstLevelInDisplayString + 1; i < ancestors.size(); i++ ) {
        	if (label.length() > 0) {
        		label.append(" - ");
        	}
        	label.append(ancestors.get(i).getName());
        }
     	return label.toString();
    }

    /*
     * autoExpand can be set in cases when we want the crosstab tree to be fully expanded
     * at all times.
     */
    public void setAutoExpand(boolean autoExpand){
        this.autoExpand = autoExpand;
    }

    public boolean isAutoExpand(){
        return autoExpand;
    }

    /**
     * Adds exactly one formatted value to the cell for each source type, so each cell carries a
     * single measure.
     */
    protected void addMeasuresToCell(AdhocUnifiedState state, AdhocDataStrategy strategy, DimensionDataSet dds,
                                        TreeNode rowNode, TreeNode columnNode, CrosstabViewModel.CrosstabCell cell, boolean isMeasureInColumn) 
    {
        switch(strategy.getSourceType()){
        case TABULAR:
            // The measure is read from whichever axis holds the measure dimension, by walking up
            // from that axis's node.
            MeasureDimensionMember measureMember = isMeasureInColumn? columnNode.findMeasureAbove() : rowNode.findMeasureAbove();
            ColumnInfo m = measureMember.getMeasure();
            Object measure = dds.getAggregateValue(m, rowNode, columnNode);
            String measureAsString = EMPTY_MEASURE;
            if (measure != null) {
                // Drops the last "_" and everything after it to find the state's measure. For
                // example, "Sales_sum" becomes "Sales". A name with no "_" makes substring throw.
                String denormalizedName = m.getName().substring(0, m.getName().lastIndexOf("_"));
                String mask = state.findMeasure(denormalizedName).getFunctionMaskOrDefault();
                measureAsString = getAdhocEngine().formatValue(measure, mask, m.getType(), locale, clientTimeZone, true);
            }

            cell.addValue(measureAsString);
            log.debug("cell value '" + measureAsString + "' for row " + rowNode.getPath() + ", col " + columnNode.getPath());
            break;
        case OLAP:
            String thisMeasure = null;
            try{
                // The measure cell is looked up column first, then row. A runtime failure shows
                // "err" in the cell instead of ending the whole render.
                thisMeasure = dds.getMeasureCell(columnNode,rowNode).getFormattedValue();
            } catch (RuntimeException e) {
                thisMeasure = "err";
            }
            if (thisMeasure.length() == 0) thisMeasure = EMPTY_MEASURE;
            cell.addValue(thisMeasure);

            log.debug("cell value '" + thisMeasure + "' for row " + rowNode.getPath() + ", col " + columnNode.getPath());
            break;
        // Any source type other than tabular or OLAP stops generation.
        default:
            throw new RuntimeException("unhandled DataSourceType: '" + strategy.getSourceType().toString() + "' !");
        }
    }

    
    
    /**
     * Returns null only in design view when the state uses no data set. In design view the row
     * limit is unbounded for a full data set and the state's maximum otherwise, and it is set
     * before the data set is created.
     */
    public WorkingDataSet initWorkingDataSet(boolean isRuntime) throws Exception{
        WorkingDataSet wds = null;
        if (!state.usingNoDataSet() || !getIsDesignView()) {
            //before instantiating dataset
            if (getIsDesignView()) {
                setMaxReturnedRows(getUnifiedState().usingFullDataSet() ? Integer.MAX_VALUE : getUnifiedState().getMaxRowsValue());   
            }
            wds = super.initWorkingDataSet(isRuntime);
        }
        return wds;
    }
    
    /**
     * The index goes straight into the column group list, so an out-of-range index throws.
     */
    public String getNameForColumnGroup(int index){
        AdhocGroup thisGroup = ((AdhocUnifiedState)getState()).getCrosstabState().getColumnGroups().get(index);
        return thisGroup.getName();        
    }
    
    public String getDisplayNameForColumnGroup(int index){
        AdhocGroup thisGroup = ((AdhocUnifiedState)getState()).getCrosstabState().getColumnGroups().get(index);
        return thisGroup.getLabel();        
    }
    
    protected String getReportPage() {
        throw new IllegalArgumentException("should not be called");
    }
    
    /**
     * OLAP metadata selects the olap_crosstab view type, and everything else selects plain
     * crosstab.
     */
    protected String getViewType(AdhocMetadata metadata) {
        return metadata.isOLAP() ? "olap_crosstab" : "crosstab";
    }

}
