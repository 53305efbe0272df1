package com.brirenex.ji.adhoc.presenter;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.QueryKey;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.service.AdHocFormattingServiceImpl;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.view.TableViewModel;
import com.brirenex.ji.adhoc.ViewModel;
import com.brirenex.ji.adhoc.ViewModelEmptyTableCellMember;
import com.brirenex.ji.adhoc.ViewModelMember;
import com.brirenex.ji.adhoc.ViewModelSortField;
import com.brirenex.ji.adhoc.ViewModelTableCellMember;
import com.brirenex.ji.adhoc.ViewModelTableColumn;
import com.brirenex.ji.adhoc.ViewModelTableGroup;
import com.brirenex.ji.adhoc.ViewModelTableGroupMember;
import com.brirenex.ji.adhoc.ViewModelTableRowMember;
import com.brirenex.ji.adhoc.ViewModelTableSpacerCellMember;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * A presentation logic that generates the table view model
 *
 */

public class InteractiveTableEngine extends InteractiveDataLayoutEngine {

    private int groupRowCount = 0;
    private String lastGroupLabel;
    private boolean isGroupPresent;
    private int quitRow;

    @Override
    public String getViewType(boolean detailed) {
        return detailed ? getDetailedViewType("table") : "table";
    }

    @Override
    public void setLocale(Locale locale) {
        super.setLocale(locale);
    }

    @Override
    public void setTimeZone(TimeZone timeZone) {
        super.setTimeZone(timeZone);
    }

    private TableViewModel getTableViewModel() {
        return (TableViewModel) viewModel;
    }

    /**
     * Generates the Table View Model
     *
     * @throws Exception
     */
    private void populateViewModel() throws Exception {
        populateViewModel(true);
    }

    private void populateViewModel(boolean cleanCache) throws Exception {

        AdhocUnifiedState tableState = getUnifiedState();

        ViewModel oldViewModel = viewModel;
        viewModel = new TableViewModel();
        TableViewModel tableViewModel = getTableViewModel();

        if (oldViewModel != null) {
            tableViewModel.copyGenericDataFromOldViewModel(oldViewModel);
        }

        // Told whether an earlier model existed, after its generic data has already been copied.
        commonViewModelInit(oldViewModel != null);

        WorkingDataSet wds = initWorkingDataSet(false);

        tableState.setIsCleanStart(cleanCache);

        // no working data set although a resolved data set is in use: nothing to render
        if (wds == null &&
                !getState().usingNoDataSet() && !RefSets.hasUnresolved(getState().getDependentReferences())
                ) {
            return;
        }

        viewModel.setTitle(tableState.getTitle());
        viewModel.incrementDepth();

        setCurrentRow(0);
        groupRowCount = 0;
        // On an append request (start row above zero) group headers are suppressed until the walk
        // reaches the group whose label matches lastGroupLabel, the last header already sent, so
        // that header is not repeated.
        isGroupPresent = getStartDataRow() > 0;
        int totalColWidth = 0;
        // MAX_VALUE means no early stop has been chosen yet. It is lowered at most once during the
        // walk.
        quitRow = Integer.MAX_VALUE;

        // Add column headings as the column header row
        ViewModelTableRowMember thisColumnHeader = new ViewModelTableRowMember();
        tableViewModel.setColumnHeaderRow(thisColumnHeader);

        for (AdhocColumn c : getUnifiedState().getMeasures()) {
            ViewModelTableColumn thisColumn = new ViewModelTableColumn(c.getIsSpacer());

            // Spacer widths count toward the total as well.
            totalColWidth = totalColWidth + c.getWidth();
            if (c.getIsSpacer()) {
                thisColumnHeader.addChildMember(new ViewModelTableSpacerCellMember(c.getLabel()));
            } else if (!c.hasLabel()) {
                if (getIsDesignView()) {
                    //This isn't really part of the view model
                    //It's just for this case, to display a hint.
                    thisColumnHeader.addChildMember(new ViewModelEmptyTableCellMember());
                } else {
                    thisColumnHeader.addChildMember(new ViewModelTableCellMember("", false));
                }
            } else {
                thisColumnHeader.addChildMember(new ViewModelTableCellMember(c.getLabel(),c.isNumeric()));
            }

            // Spacers share one fixed name instead of their own.
            thisColumn.setName(c.getIsSpacer() ? "_spacer" : c.getName());
            thisColumn.setFieldName(c.getFieldName());
            thisColumn.setType(c.getType());
            thisColumn.setKind(c.getField().getKind().name());
            thisColumn.setDefaultDisplayName(c.getFieldDisplay());
            thisColumn.setCurrentDisplayName(c.getLabel());
            thisColumn.setWidth(c.getWidth());
            thisColumn.setSummaryFunction(c.getFunction());
            thisColumn.setSummaryTimeFunction(c.getAggregateFirstLevelFunction());
            thisColumn.setShowSummary(c.isShowSummary());
            thisColumn.setMask(c.getMask());
            thisColumn.setMeasure(c.isMeasure());
            thisColumn.setCustomField(c.getField().isCalculated());

            tableViewModel.addColumn(thisColumn);
        }

        /*
        * fill view model with sort fields
        */
        for (AdhocTableSortField sortField : getUnifiedState().getSortFields()) {
            ViewModelSortField thisField = new ViewModelSortField();

            thisField.setName(sortField.getFieldName());
            thisField.setAscending(sortField.isAscending());
            tableViewModel.addSortField(thisField);
        }

        tableViewModel.setShowTableDetails(tableState.getShowTableDetails());
        tableViewModel.setShowTableTotals(tableState.isShowTableTotals());
        tableViewModel.setShowDistinctRowValues(tableState.isShowDistinctRowValues());

        // The table is never narrower than the content area. With content width 600 and columns of
        // 200 and 250, the width is 600.
        tableState.setActualTableWidth(Math.max(state.getContentWidth(), totalColWidth));

        int levelCounter = 0;
        for (AdhocGroup g : getUnifiedState().getGroups()) {
            tableViewModel.addGroupFromState(g);
            // Groups are added in state order with their index as level, so
            // getGroups().get(groupLevel) in the walk finds the matching group.
            tableViewModel.addGroup(createViewModelGroup(levelCounter, g));
            levelCounter++;
        }

        tableViewModel.setTitleHeight(getDefaultTitleHeight());
        tableViewModel.setTableWidth(tableState.getActualTableWidth());
        tableViewModel.setHeaderHeight(getDefaultHeaderHeight());
        tableViewModel.setPageOrientation(state.getPageOrientation());
        tableViewModel.setPaperSize(state.getPaperSize());

        if (wds != null) {
            if (cleanCache) {
                // A clean start discards cached aggregates. Appending rows passes false so the
                // cached totals are reused.
                wds.flushAggregateCache();
            }

            DataSetIterator gi = wds.getTopLevelIterator();
            DataSetIterator dataSetIterator;

            // skip top level if the top group is used
            if (getUnifiedState().isUsingTopGroup()) {
                // When configured, we should skip the top grouping level
                // get the sub iterator to the first group
                gi.next();
                dataSetIterator = gi.getSubIterator();
            } else {
                dataSetIterator = gi;
            }

            if (isFullTotalsOnlyMode()) {
                /* adjusting maximum rows value */
                setEndDataRow(wds.getFullRowCount());
            }

            //Recursively add iterator values to  View Model members, grouped by group row
            recurseGroupsAndRowsForFlattenedViewModel(dataSetIterator, 0, new LinkedList<String>());

            //The Summary Row on the bottom of a table, if needed
            if (shouldAddSummary()) {

                ViewModelTableRowMember thisSummaryRow = new ViewModelTableRowMember();
                for (AdhocColumn c : getUnifiedState().getMeasures()) {
                    String aggregateColumn = c.getAggregateColumnName();
                    if (c.isShowSummary() && aggregateColumn != null) {
                        // Grand totals come from the top-level iterator, even when the walk used
                        // its sub-iterator.
                        ColumnInfo aggregateInfo = gi.getColumnInfo(aggregateColumn);
                        if (aggregateInfo != null) {
                            if (isFullTotalsOnlyMode()) {
                                // Lets the grand-total aggregate cover all rows rather than only
                                // the limited result.
                                aggregateInfo.getDataSet().setMaxRows(wds.getFullRowCount());
                            }
                            Object val = gi.getObject(aggregateColumn);
                            /**
                             * Changing the type of the mask, according to the type of the value
                             * being formatted.  For example a "Count" target type may return a
                             * long for us to format with a NumberMask.
                             */
                            String mask = c.getFunctionMaskOrDefault();
                            if (val != null && !c.getAggregateType().equals(val.getClass().getName())) {
                                mask = ((AdHocFormattingServiceImpl) getAdHocFormattingService()).getConvertedMask(c.getAggregateType(), mask, val.getClass().getName(), locale);
                            }

                            String cellValue = getAdHocFormattingService().formatValue(val, mask, c.getAggregateType(), locale, clientTimeZone, true);
                            thisSummaryRow.addChildMember(new ViewModelTableCellMember(cellValue, c.isNumeric()));
                        } else {
                            // A summary was requested but its aggregate cannot be read, so this
                            // fails rather than render a misaligned row.
                            throw new IllegalStateException(
                                String.format("Cannot find column info for aggregate column \"%s\"",aggregateColumn));
                        }
                    } else {
                        // An empty cell keeps the summary row at exactly one cell per measure.
                        thisSummaryRow.addChildMember(new ViewModelEmptyTableCellMember());
                    }
                }

                tableViewModel.setSummaryRow(thisSummaryRow);
            }        
        }
        // If no data set, the current row will be one and should always be sent back at zero
        // It isn't if no details is on.
        setCurrentRow(getCurrentRow() - 1);


        tableViewModel.setLastCalcFieldAddedName(null);
        tableViewModel.setLastCalcFieldAddedName(tableState.getLastCalcFieldAddedName());

        // Cache the tree node of queries with date/time aggregates
        if (wds != null && wds.getExecutionQuery() != null && wds.getExecutionQuery().containsDateTimeAggregate()) {
            // Caches the tree node under the query key so that date/time aggregates can reuse it.
            QueryKey q = new QueryKey(wds.getExecutionQuery().getKey());
            getAdhocEngine().getTreeNodeCacheStore().putTreeNode(q, wds.getTreeNode());
        }
    }

    private void addToViewModel(ViewModelMember member) {
        getTableViewModel().getFlattenedData().add(member);
    }

    /**
     * Walks the data set iterators recursively, adding group headers, group footers
     * and detail rows of the current row window to the flattened view model data.
     */
    private boolean recurseGroupsAndRowsForFlattenedViewModel(DataSetIterator i, int groupLevel, Deque<String> groupLabels)
            throws Exception {

        TableViewModel tableViewModel = getTableViewModel();
        // Starts at -1 so the first group at each level gets index 0.
        int counter = -1;
        int groupSize = tableViewModel.getGroups().size();
        int lastShownGroupIndex = groupSize - 1;
        // With details hidden the innermost group is not given headers, only footers.
        if (!tableViewModel.getShowTableDetails()) {
            // optimized version for details=false
            lastShownGroupIndex--;
        }

        // The loop stops once the counter passes the scrollbar cutoff or the window's end row.
        while (i != null && i.next() && getCurrentRow() <= quitRow && getCurrentRow() <=
                getEndDataRow()) {
            viewModel.incrementDepth();
            counter++;

            DataSetIterator subi = i.getSubIterator();

            boolean isGroupLevel = groupLevel < groupSize;
            // A node with a sub-iterator at a configured group level is a group. Anything else is
            // treated as a detail row.
            if (subi != null && isGroupLevel) {
                //We're in the groups
                ViewModelTableGroup viewModelGroup = tableViewModel.getGroups().get(groupLevel);
                String formattedValue = getAdHocFormattingService().
                        formatValue(i.getObject(0), viewModelGroup.getMask(), viewModelGroup.getType(), locale, clientTimeZone, true);

                groupLabels.add(formattedValue);

                // Headers are emitted only at the last shown level, labelled with every enclosing
                // group value, e.g. "East, Books". With details hidden and a single group this
                // index is -1, so only footers are produced.
                if (groupLevel == lastShownGroupIndex) {
                    String label = StringUtils.join(groupLabels, ", ");

                    if (!isGroupPresent) {
                        addToViewModel(createViewModelMember(label, viewModelGroup, 0));
                        incrementGroupRowCounter();
                        lastGroupLabel = label;
                    }

                    //reset isGroupPresent
                    if (label.equals(lastGroupLabel)) {
                        isGroupPresent = false;
                    }
                }

                recurseGroupsAndRowsForFlattenedViewModel(subi, groupLevel + 1, groupLabels);
                // Must pair with the add above so that sibling groups do not inherit this group's
                // label.
                groupLabels.removeLast();

                //See if adding an Closing Group Row
                if (getCurrentRow() >= getStartDataRow() && getCurrentRow() <= getEndDataRow()) {
                    if (tableViewModel.isShowTableTotals()) {
                        ViewModelTableGroupMember groupFooter =
                                createViewModelMember(formattedValue, viewModelGroup, counter);
                        groupFooter.setIsFooter(true);

                        ViewModelTableRowMember thisSummaryRow = new ViewModelTableRowMember();
                        if (tableViewModel.getHasColumns()) {
                            // One cell per measure keeps the footer aligned with the column
                            // header. A table without columns gets a single empty cell.
                            for (int j = 0; j < getUnifiedState().getMeasures().size(); j++) {
                                AdhocColumn thisColumn = getUnifiedState().getMeasures().get(j);
                                if (thisColumn.isShowSummary() && thisColumn.hasFunction()) {
                                    // Aggregates are read from this group's iterator, so the
                                    // footer shows per-group totals rather than grand totals.
                                    Object val = i.getObject(thisColumn.getAggregateColumnName());
                                    String mask = thisColumn.getFunctionMaskOrDefault();
                                    if (val != null && !thisColumn.getAggregateType().equals(val.getClass().getName())) {
                                        mask = ((AdHocFormattingServiceImpl) getAdHocFormattingService()).getConvertedMask(thisColumn.getAggregateType(), mask, val.getClass().getName(), locale);
                                    }

                                    String cellValue = getAdHocFormattingService().formatValue(val, mask, thisColumn.getAggregateType(), locale, clientTimeZone, true);
                                    thisSummaryRow.addChildMember(new ViewModelTableCellMember(cellValue, thisColumn.isNumeric()));
                                } else {
                                    thisSummaryRow.addChildMember(new ViewModelEmptyTableCellMember());
                                }
                            }
                        } else {
                            thisSummaryRow.addChildMember(new ViewModelEmptyTableCellMember());
                        }

                        groupFooter.setGroupSummaryRow(thisSummaryRow);

                        addToViewModel(groupFooter);
                    }

                    //We've filled our VM with enough rows to draw scroll bars, let's not
                    //draw too many since they won't show anyhow.
                    if (showAllData(state)
                            && groupLevel == 0
                            && getGroupRowCount() > tableViewModel.getRowSizeToTriggerScrollbar()
                            && quitRow == Integer.MAX_VALUE) {
                        quitRow = getCurrentRow();
                        setEndDataRow(getCurrentRow());

                    }
                }
            } else {
                //We're in the leaf detail nodes, hopefully
                if (!getUnifiedState().skipDetails()) {
                    // Rows are numbered from 1, so a window with start 0 and end 100 holds rows 1
                    // to 100.
                    setCurrentRow(getCurrentRow() + 1);
                    // If we are in the window, add the row.
                    if (getStartDataRow() <= getCurrentRow() &&
                            getCurrentRow() <= getEndDataRow()) {
                        ViewModelMember thisRow = new ViewModelTableRowMember();
                        addToViewModel(thisRow);

                        for (AdhocColumn c : getUnifiedState().getMeasures()) {
                            if (c.getIsSpacer()) {
                                thisRow.addChildMember(new ViewModelTableSpacerCellMember());
                            } else {
                                Object value = i.getObject(c.getName());
                                thisRow.addChildMember(new ViewModelTableCellMember(
                                        getAdHocFormattingService().formatValue(
                                                value, c.getMask(), c.getType(), locale,clientTimeZone, true),
                                        c.isNumeric()));
                            }
                        }
                    } else {
                        // Return false if we are past the window, all done!
                        if (getCurrentRow() >= getEndDataRow()) {
                            return false;
                        }
                    }
                }
            }
        } // end of while loop
        // Every path returns false, and the callers ignore the result.
        return false;
    }

    private ViewModelTableGroupMember createViewModelMember(String value, ViewModelTableGroup thisGroup, int counter) throws DataSetException {
        ViewModelTableGroupMember thisGroupMember = new ViewModelTableGroupMember();
        thisGroupMember.setGroup(thisGroup);
        thisGroupMember.setIndex(counter);
        thisGroupMember.setFormattedValue(value);
        return thisGroupMember;
    }

    private ViewModelTableGroup createViewModelGroup(int groupLevel, AdhocGroup stateGroup) {
        ViewModelTableGroup thisGroup = new ViewModelTableGroup();
        thisGroup.setLevel(groupLevel);
        thisGroup.setType(stateGroup.getType());
        thisGroup.setMask(stateGroup.getMask());
        thisGroup.setName(stateGroup.getName());
        thisGroup.setFieldName(stateGroup.getFieldName());
        thisGroup.setDefaultDisplayName(stateGroup.getFieldDisplay());
        thisGroup.setCurrentDisplayName(stateGroup.getLabel());
        return thisGroup;
    }

    /**
     * Evaluates whether summary row should added at the bottom of the table
     * according if the current row is within start and end row and if visible
     * summary fields exists.
     *
     * @return true if summary row will be added to the view model, false
     *         otherwise.
     */
    private boolean shouldAddSummary() {
        if (getUnifiedState().hasVisibleSummaries()) {
            return
                    (getCurrentRow() <= getEndDataRow() && getCurrentRow() >= getStartDataRow()) ||
                    (isFullTotalsOnlyMode() && getTableViewModel().getGroups().size() == 0);
        } else {
            return false;
        }
    }

    private boolean isFullTotalsOnlyMode() {
        return showAllData(state) && !getTableViewModel().getShowTableDetails();
    }


    @Override
    public ViewModel generateViewModel(final AdhocDataStrategy strategy) throws Exception {
        return generateViewModel(strategy, true);
    }

    /**
     * @return the populated table view model.
     * @throws Exception
     */
    public ViewModel generateViewModel(final AdhocDataStrategy strategy, boolean cleanCache) throws Exception {
        setStrategy(strategy);
        populateViewModel(cleanCache);
        return getViewModel();
    }

    /**
     * @return a ModelAndView object with a table view model.
     *         Used by the ajax call to get more data from the data store.
     */
    public ModelAndView getInteractiveReportRows(final AdhocDataStrategy strategy) throws Exception {
        // When every row has already been sent, a cleared model is returned instead of running the
        // query again.
        ViewModel newViewModel = initForAppendingRows() ?
                generateViewModel(strategy, false) :
                getTableViewModel().clear();
        return new ModelAndView(getReportRowsPage(), "viewModel", newViewModel);
    }

    /**
     * Set up our working data set
     *
     * @throws Exception
     */
    @Override
    public WorkingDataSet initWorkingDataSet(boolean isRuntime) throws Exception {

        WorkingDataSet wds = null;

        // In full-data mode the data set is built even without a resolved data set.
        if ((!state.usingNoDataSet() && !RefSets.hasUnresolved(state.getDependentReferences())) || showAllData(state)) {

            AdhocUnifiedState state = (AdhocUnifiedState) getState();

            if (showAllData(state))
            {
                if(isAllDataRequired(getUnifiedState())){
                    // Totals-only tables and groups without measures need every row, so the row
                    // limit is lifted completely.
                    getUnifiedState().setMaxRows(String.valueOf(Integer.MAX_VALUE));
                    updateEndDataRow(Integer.MAX_VALUE);
                }
                else {
                    // Otherwise the window holds getMaxViewModelRows() rows from the start, e.g.
                    // start 101 and 100 rows give end 200; rows are numbered from 1, so the first
                    // window (start 0) ends at 100.
                    setEndDataRow(Math.max(getStartDataRow(), 1) + state.getMaxViewModelRows() - 1);
                }

                // Don't apply the max rows limit to aggregate queries
                getStrategy().setApplyMaxRowsToAggregates(false);

            } else {
                updateEndDataRow(Integer.MAX_VALUE);
            }

            // Ask super to execute the DataSet
            wds = super.initWorkingDataSet(isRuntime);
        }
        return wds;
    }

    /**
     * Determines if we should show all data.
     *
     * @param state AdhocState
     * @return boolean
     */
    public boolean showAllData(AdhocState state) {
        // True for a full data set or for any view other than the design view.
        return state.usingFullDataSet() || !getIsDesignView();
    }

    public boolean isAllDataRequired(AdhocUnifiedState state){
        return showOnlyTotals(state) || showOnlyGroupDetails(state);
    }

	/**
	 * Return if the table contains groups without details
	 */
	private boolean showOnlyGroupDetails(AdhocUnifiedState state) {			
		// True when details are shown and the table has groups but no measures.
		return state.getShowTableDetails() && (state.hasGroup() && !state.hasMeasures());
	}
    
	/**
	 * Return if the table is in the "Grand Totals Only" mode
	 */
	private boolean showOnlyTotals(AdhocUnifiedState state) {
		return state.isShowTableTotals() && !state.getShowTableDetails();		
	}	

    /**
     * Prepares appending the next rows after the current row.
     *
     * @return true - if the start data row was moved past the current row
     *         false - if all data has already been fetched
     */
    public boolean initForAppendingRows() {
        /* the end row was not reached, so there are no more rows */
        if (getEndDataRow() > getCurrentRow()) {
            // indicate that all necessary data was fetched
            getTableViewModel().setAllDataFetched(true);
            return false;
        }

        /* continue with the row after the current one */
        setStartDataRow(getCurrentRow() + 1);
        return true;
    }

    @Override
    public void updateRowState(InteractiveDataLayoutEngine engine) {
        super.updateRowState(engine);

        // The cast requires the source engine to be an InteractiveTableEngine. The label is
        // carried over so the next append can tell which group header the client already has.
        lastGroupLabel = ((InteractiveTableEngine) engine).lastGroupLabel;
    }

    public void resetScroll() {
        lastGroupLabel = null;
    }

    private int incrementGroupRowCounter() {
        return ++groupRowCount;
    }

    public int getGroupRowCount() {
        return groupRowCount;
    }

    @Override
    protected String getReportPage() {
        return getResponsePage("tableReport");
    }

    protected String getReportRowsPage() {
        return getResponsePage("tableRows");
    }
}
