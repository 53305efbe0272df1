package com.brirenex.ji.adhoc;

import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.ModelAndView;

/**
 * Layout engine that builds the view model for interactive tables.
 */
public class InteractiveTableEngine extends InteractiveDataLayoutEngine {

  /**
   * Group headers emitted in this pass; reset in populateViewModel and compared against the
   * scrollbar threshold.
   */
  private int groupRowCount = 0;

  /**
   * Label of the last group header emitted; shared across batches.
   */
  private String lastGroupLabel;

  private boolean isGroupPresent;

  /**
   * If we've scrolled past the first group then just stop.
   */
  private int quitRow;

  public String getViewType(boolean detailed) {
    return detailed ? getDetailedViewType("table") : "table";
  }

  /**
   * Don't clear the newly formatted rows here
   */
  public void setLocale(Locale locale) {
    super.setLocale(locale);
  }

  public void setTimeZone(TimeZone timeZone) {
    super.setTimeZone(timeZone);
  }

  private TableViewModel getTableViewModel() {
    return (TableViewModel) viewModel;
  }

  /**
   * Populate the view model with what to show.
   * 
   * @throws Exception
   */
  private void populateViewModel() throws Exception {
    AdhocUnifiedState tableState = getUnifiedState();
    // we need to hold onto the old view model to reproduce things like the
    // current row, white space, etc.
    ViewModel oldViewModel = viewModel;
    viewModel = new TableViewModel();
    // a common gotcha here--need to cast viewModel AFTER you re-create it
    TableViewModel tableViewModel = getTableViewModel();

    if(oldViewModel != null) {
      tableViewModel.copyGenericDataFromOldViewModel(oldViewModel);
    }

    // must call after creating viewModel & copyGenericDataFromOldViewModel() on sucessive calls.
    commonViewModelInit(oldViewModel != null);

    WorkingDataSet wds = initWorkingDataSet(false);
    // Without a data set the model keeps only the generic data copied above. The one exception is
    // no-data-set mode, which still builds headers and columns.
    if (wds == null && !getState().usingNoDataSet()) {
      // no data set available, nothing more to populate
      return;
    }

    viewModel.setTitle(tableState.getTitle());
    viewModel.incrementDepth();

    setCurrentRow(0);// needs to display first group by default, reset whenever
    // populateViewModel is called
    groupRowCount = 0;
    // A start row above 0 means this is an appended batch whose first group may already have a
    // header on screen.
    isGroupPresent = (getStartDataRow() > 0) ? true : false;

    int totalColWidth = 0;
    quitRow = Integer.MAX_VALUE;
    
    ViewModelTableRowMember thisColumnHeader = new ViewModelTableRowMember();
    tableViewModel.setColumnHeaderRow(thisColumnHeader);
    for (AdhocColumn c : getUnifiedState().getMeasures()) {
      ViewModelTableColumn thisColumn = new ViewModelTableColumn(c.getIsSpacer());
      totalColWidth += c.getWidth();
      if (c.getIsSpacer()) {
        thisColumnHeader.addChildMember(new ViewModelTableSpacerCellMember(c.getLabel()));
      } else {
        if(!c.hasLabel()) {
          // Unlabeled columns get a placeholder in design view and a blank text cell otherwise.
          if(getIsDesignView()) {
            thisColumnHeader.addChildMember(new ViewModelEmptyTableCellMember());
          }
          else {
            thisColumnHeader.addChildMember(new ViewModelTableCellMember("", false));
          }
        }
        else {
          thisColumnHeader.addChildMember(new ViewModelTableCellMember(c.getLabel(), c.isNumeric()));
        }
      }
      thisColumn.setName(c.getIsSpacer() ? "_spacer" : c.getName());
      thisColumn.setFieldName(c.getFieldName());
      thisColumn.setType(c.getType());
      thisColumn.setDefaultDisplayName(c.getFieldDisplay());
      thisColumn.setCurrentDisplayName(c.getLabel());
      thisColumn.setWidth(c.getWidth());
      thisColumn.setSummaryFunction(c.getFunction());
      thisColumn.setShowSummary(c.isShowSummary());
      thisColumn.setMask(c.getMask());
      thisColumn.setMeasure(c.isMeasure());
      thisColumn.setCustomField(c.getField().isCalculated());
      tableViewModel.addColumn(thisColumn);
    }

    for (AdhocTableSortField sortField : getUnifiedState().getSortFields()) {
      ViewModelSortField thisField = new ViewModelSortField();
      thisField.setName(sortField.getFieldName());
      thisField.setAscending(sortField.isAscending());
      tableViewModel.addSortField(thisField);
    }

    tableViewModel.setShowTableDetails(tableState.getShowTableDetails());
    tableViewModel.setShowTableTotals(tableState.isShowTableTotals());

    // The table is never narrower than the content area. For example, content 800 with columns 300
    // + 600 gives 900.
    tableState.setActualTableWidth(Math.max(state.getContentWidth(), totalColWidth));

    int levelCounter = 0;
    for (AdhocGroup g : getUnifiedState().getGroups()) {
      tableViewModel.addGroupFromState(g);
      tableViewModel.addGroup(createViewModelGroup(levelCounter, g));
      levelCounter++;
    }

    tableViewModel.setTitleHeight(getDefaultTitleHeight());
    tableViewModel.setTableWidth(tableState.getActualTableWidth());
    tableViewModel.setHeaderHeight(getDefaultHeaderHeight());
    tableViewModel.setPageOrientation(state.getPageOrientation());
    tableViewModel.setPaperSize(state.getPaperSize());

    if (wds != null) {
      DataSetIterator gi = wds.getGroupIterator();
      // The first entry's sub-iterator holds the top grouping level. The entry's own aggregate
      // values feed the overall summary row below.
      gi.next();
      if (isFullTotalsOnlyMode()) {// If in full totals only mode, pull endDataRow in as far as possible
        // With details hidden, every footer must fall in range, so the end row is widened to the
        // full row count.
        setEndDataRow(wds.getFullRowCount());
      }
      recurseGroupsAndRowsForFlattenedViewModel(gi.getSubIterator(), 0, new LinkedList<String>());

      if (shouldAddSummary()) {

        ViewModelTableRowMember thisSummaryRow = new ViewModelTableRowMember();

        for (AdhocColumn c : getUnifiedState().getMeasures()) {
          String aggregateColumn = c.getAggregateColumnName();
          if (c.isShowSummary() && aggregateColumn != null) {
            ColumnInfo aggregateInfo = gi.getColumnInfo(aggregateColumn);
            if (isFullTotalsOnlyMode()) {// If in full totals only mode, summarize the whole set
              // Lifts the row cap on the aggregate's data set so the total covers all rows, not
              // just the fetched batch.
              aggregateInfo.getDataSet().setMaxRows(wds.getFullRowCount());
            }
            String cellValue = getAdhocEngine().formatValue(gi.getObject(aggregateColumn), c.getFunctionMaskOrDefault(), aggregateInfo.getType(), locale, clientTimeZone, true);
            thisSummaryRow.addChildMember(new ViewModelTableCellMember(cellValue, c.isNumeric()));
          } else {
            thisSummaryRow.addChildMember(new ViewModelEmptyTableCellMember());
          }
        }

        tableViewModel.setSummaryRow(thisSummaryRow);
      }
    }

    /*
     * After we're done make the current row the last row in the output so the next pass will start full. 
     */
    setCurrentRow(getCurrentRow() - 1);

    tableViewModel.setLastCalcFieldAddedName(null); // cleared first, then set to the current value
    tableViewModel.setLastCalcFieldAddedName(tableState.getLastCalcFieldAddedName());

  }

  private void addToViewModel(ViewModelMember member) {
    getTableViewModel().getFlattenedData().add(member);
  }

  /**
   * Builds up the flattened table version of the model. Everything gets dumped into one big, flat list of groups and rows. You need to indent based off of how many group members are back-to-back to
   * get a tree-like feel if you need it.
   * 
   * @param i
   * @param groupLevel
   * @param groupLabels
   * @throws Exception
   */
  private boolean recurseGroupsAndRowsForFlattenedViewModel(DataSetIterator i, int groupLevel, Deque<String> groupLabels) throws Exception {
    TableViewModel tableViewModel = getTableViewModel();

    // Starts at -1 so the first child at this level gets index 0.
    int counter = -1;
    //Keep track of when we are at the last group. If the details are hidden, we are actually at the second to last group.
    int lastShownGroupIndex = tableViewModel.getGroups().size() - 1;
    if (!tableViewModel.getShowTableDetails()) {
      lastShownGroupIndex--;
    }

    // The loop also stops once the current row passes quitRow. quitRow stays at Integer.MAX_VALUE
    // until the footer check below sets it, so until then only the iterator running out ends the
    // loop.
    while (
        i.next() &&
        getCurrentRow() <= quitRow
        ) {
      viewModel.incrementDepth();

      counter++;
      DataSetIterator subi = i.getSubIterator();

      // this is a child group, iterate more!
      if (subi != null) {
        ViewModelTableGroup viewModelGroup = tableViewModel.getGroups().get(groupLevel);
        String formattedValue = getAdhocEngine().formatValue(i.getObject(0), viewModelGroup.getMask(), viewModelGroup.getType(), locale, clientTimeZone, true);
        groupLabels.add(formattedValue);

        // Headers are emitted only at the deepest shown level, with ancestor labels joined. For
        // example, groups "West" then "CA" give the header "West, CA".
        if (groupLevel == lastShownGroupIndex) {
          // Don't bother with the string join until you have to
          String label = StringUtils.join(groupLabels, ", ");
          
          // On an append pass (start row > 0) headers are skipped until the label last headed in
          // the previous batch comes round again. That label is carried over by updateRowState.
          // From then on every label gets a header.
          if (!isGroupPresent) {
            // add a header
            addToViewModel(createViewModelMember(label, viewModelGroup, 0));
            incrementGroupRowCounter();
            lastGroupLabel = label;
          }
          
          if(label.equals(lastGroupLabel)) {
            isGroupPresent = false;
          }
        }
        recurseGroupsAndRowsForFlattenedViewModel(subi, groupLevel + 1, groupLabels);
        // Pops this level's label so the deque again matches the path of the enclosing groups.
        groupLabels.removeLast();

        // this is a group footer, it needs a special group footer based on how far in nested we are
        // respect the nested group rules
        // only add group footers in range
        if (getCurrentRow() >= getStartDataRow() && getCurrentRow() <= getEndDataRow()) {
          // If Show Table Totals is ON, render footer summary
          if ( tableViewModel.isShowTableTotals() ) {
            ViewModelTableGroupMember groupFooter = createViewModelMember(formattedValue, viewModelGroup, counter);
            groupFooter.setIsFooter(true);

            ViewModelTableRowMember thisSummaryRow = new ViewModelTableRowMember();
            if (tableViewModel.getHasColumns()) {
              for (int j = 0; j < getUnifiedState().getMeasures().size(); j++) {
                AdhocColumn thisColumn = getUnifiedState().getMeasures().get( j );
                if (thisColumn.isShowSummary() && thisColumn.hasFunction()) {
                  String cellValue = getAdhocEngine().formatValue(i.getObject(thisColumn.getAggregateColumnName()), thisColumn.getFunctionMaskOrDefault(), thisColumn.getAggregateType(), locale, clientTimeZone, true);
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
          // make sure we don't run to ends of the earth - stop once enough group rows are produced.
          if(showAllData(state) && 
              groupLevel == 0 && 
              getGroupRowCount() > tableViewModel.getRowSizeToTriggerScrollbar() &&
              quitRow == Integer.MAX_VALUE) {
            // This is set only once per pass, on a top-level footer after more group headers than
            // the scrollbar threshold. Pinning both quitRow and the end row to the current row
            // ends every level of recursion and keeps later footers and the summary in range.
            quitRow = getCurrentRow();
            setEndDataRow(getCurrentRow());
          }
        }
      } else {
        // Detail rows advance the counter even when details are skipped. Start and end rows are
        // therefore counted in detail rows, and footers are tested against the counter after their
        // children.
        setCurrentRow(getCurrentRow()  + 1);  // row counter advances for each detail row
        if (!getUnifiedState().skipDetails() && 
            getStartDataRow() <= getCurrentRow() && 
            getCurrentRow() <= getEndDataRow() ) {
          ViewModelMember thisRow = new ViewModelTableRowMember();
          addToViewModel(thisRow);
          for (AdhocColumn c : getUnifiedState().getMeasures()) {
            if (c.getIsSpacer()) {
              thisRow.addChildMember(new ViewModelTableSpacerCellMember());
            } else {
              Object value = i.getObject(c.getName());
              thisRow.addChildMember(new ViewModelTableCellMember(getAdhocEngine().formatValue(value,
                  c.getMask(),
                  c.getType(),
                  locale, clientTimeZone, true),
                  c.isNumeric()));
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * @param value
   * @param thisGroup
   * @param counter
   * @return
   * @throws DataSetException
   */
  private ViewModelTableGroupMember createViewModelMember(String value, ViewModelTableGroup thisGroup, int counter) throws DataSetException {
    ViewModelTableGroupMember thisGroupMember = new ViewModelTableGroupMember();
    thisGroupMember.setGroup(thisGroup);
    thisGroupMember.setIndex(counter);
    thisGroupMember.setFormattedValue(value);
    return thisGroupMember;
  }

  /**
   * @param groupLevel
   * @param stateGroup
   * @return
   */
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

  private boolean shouldAddSummary() {
    if(getUnifiedState().hasVisibleSummaries()) {
      // The summary row appears when the last counted row is in range. In full-totals-only mode it
      // also appears when there are no groups.
      return (getCurrentRow() <= getEndDataRow() && getCurrentRow() >= getStartDataRow()) || isFullTotalsOnlyMode() && getTableViewModel().getGroups().size() == 0;
    }
    return false;
  }
  
  private boolean isFullTotalsOnlyMode() {
    return showAllData(state) && !getTableViewModel().getShowTableDetails();
  }

  public ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception {
    this.setStrategy(strategy);
    populateViewModel();
    return getViewModel();
  }

  /**
   * Fetches the next batch of rows, or an emptied view model when all data has been fetched.
   */
  public ModelAndView getInteractiveReportRows(AdhocDataStrategy strategy) throws Exception {
    // Once all data is fetched the cleared model is returned, so the page receives no new rows.
    ViewModel newViewModel = initForAppendingRows() ? generateViewModel(strategy) : getTableViewModel().clear();
    return new ModelAndView(getReportRowsPage(), "viewModel", newViewModel);
  }

  /* (non-Javadoc)
   * @see com.brirenex.ji.adhoc.InteractiveDataLayoutEngine#initWorkingDataSet(boolean)
   */
  public WorkingDataSet initWorkingDataSet(boolean isRuntime) throws Exception {
    WorkingDataSet wds = null;

    if(!state.usingNoDataSet() || showAllData(state)) {
    if (showAllData(state)) {
        //Full data set or not in design view
        if(getUnifiedState().isShowTableTotals() && !getUnifiedState().getShowTableDetails()) {
          // Totals without details need every row so that the aggregates are complete, so no row
          // cap applies.
          setMaxReturnedRows(Integer.MAX_VALUE);
          updateEndDataRow(Integer.MAX_VALUE);
        }
        else { //The rest of rules for either showTableTotals or showTableDetails is the same
          // The cap reaches past the rows already fetched, e.g. start 200 plus 100 view rows
          // fetches up to 300.
          setMaxReturnedRows(getStartDataRow() + getUnifiedState().getMaxViewModelRows());
          updateEndDataRow(getUnifiedState().getMaxViewModelRows());
        }
        // Aggregates are computed over the whole set, not just the returned rows.
        getStrategy().setApplyMaxRowsToAggregates(false);
    } else {
      //Designer
      setMaxReturnedRows(getUnifiedState().getMaxRowsValue());
      updateEndDataRow(Integer.MAX_VALUE);
    }

      // The compiled query's working data set comes with the state's groups applied.
      wds = super.initWorkingDataSet(isRuntime);
  }
    return wds;
  }

  /**
   * @param state
   * @return True if using the full data set or not in design view
   */
  public boolean showAllData(AdhocState state) {
    return state.usingFullDataSet() || !getIsDesignView();
  }

  /**
   * Moves the start row past the current row, or marks all data as fetched.
   */
  public boolean initForAppendingRows() {
    // A pass that stopped short of its end row ran out of data, so no further batch is fetched.
    if(getEndDataRow() > getCurrentRow()) {
      getTableViewModel().setAllDataFetched(true);
      return false; // no more rows
    }
    setStartDataRow(getCurrentRow() + 1);
    return true;
  }

  /**
   * Updates some basic row state. Currently used to handle the "hide repeated groups" feature for new rows.
   * 
   * @param engine
   */
  public void updateRowState(InteractiveDataLayoutEngine engine) {
    super.updateRowState(engine);
    // Carries the last header label across engines so the next batch can tell whether its first
    // group is already headed.
    lastGroupLabel = ((InteractiveTableEngine) engine).lastGroupLabel;
  }

  /**
   * After updates the current group label member needs to be looked again.
   */
  public void resetScroll() {
    // With no remembered label, the next append pass shows no group headers until a header is
    // emitted.
    lastGroupLabel = null;
  }

  private int incrementGroupRowCounter() {
    return ++groupRowCount;
  }

  public int getGroupRowCount() {
    return groupRowCount;
  }

  protected String getReportPage() {
    return getResponsePage("tableReport");
  }

  protected String getReportRowsPage() {
    return getResponsePage("tableRows");
  }

}
