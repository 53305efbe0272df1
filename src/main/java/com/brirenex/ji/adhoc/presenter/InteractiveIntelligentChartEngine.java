/*
 * Turns the ad hoc report state into the view model for an interactive chart. generateViewModel
 * first rebuilds the view model and copies the server chart settings into the client chart state.
 * It then builds the query, compiling it only in runtime mode, and loads the dimension data set.
 * From that it writes the axis metadata, converts the row and column trees into client tree nodes,
 * and fills a rows-by-columns array of measure values. For OLAP sources, the All level and hidden
 * levels are left out of the client trees by skipping over them. The leaf counters filled while
 * the trees are built set the size of the data array, so the trees must be built before the data.
 */
package com.brirenex.ji.adhoc.presenter;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DayOfWeekCategorizer;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jAllDimensionMember;
import com.brirenex.commons.dimengine.Olap4jDimensionMember;
import com.brirenex.commons.dimengine.Olap4jPlaceHolderDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.Query;
import com.brirenex.jasperserver.api.JSTimeBalanceException;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabSortingState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.util.IntelligentChartUtils;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel;
import com.brirenex.ji.adhoc.view.IntelligentChartViewModel;
import com.brirenex.ji.adhoc.ViewModel;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.context.i18n.LocaleContextHolder;

public class InteractiveIntelligentChartEngine extends InteractiveCrosstabBaseEngine {

    /**
     * Message key passed to getMessages().getMessage when a day-of-week row value turns up in a
     * time series chart.
     */
    private static String DAY_OF_WEEK_TIIME_SERIES_ERROR = "ADH_1214_ICHARTS_NO_TIME_SERIES_DATA";

    /**
     * Mutable counter shared across the whole recursive walk of one axis, so that leaves get
     * consecutive numbers. It starts at -1, so the first increment yields 0, and after the walk
     * get() + 1 is the leaf count. For example, three leaves get 0, 1 and 2, and the count is 3.
     */
    static class AxisCoordinateCounter {
        int coordinate = -1;

        public int get() {
            return coordinate;
        }

        public void increment() {
            coordinate++;
        }
    }

    /**
     * Depth counter for one axis. It is incremented on entering a node and decremented on leaving,
     * so the root gets level 0 and its direct client children get level 1. Levels that are skipped
     * do not advance it, so the level reflects the collapsed client tree.
     */
    static class LevelCounter {
        int level = -1;

        public int get() {
            return level;
        }

        public void increment() {
            level++;
        }

        public void decrement() {
            level--;
        }
    }

    /**
     * Runtime mode is passed to toAdhocQuery and to DimensionDataSetInitializer, and decides
     * whether the query is compiled and stored.
     */
    private boolean isRuntime = false;
    private AdhocConfiguration adhocConfiguration;

    public void setRuntime(boolean isRuntime) {
        this.isRuntime = isRuntime;
    }

    public void setAdhocConfiguration(AdhocConfiguration adhocConfiguration) {
        this.adhocConfiguration = adhocConfiguration;
    }

    /**
     * Returns null before any view model exists, which getViewType relies on; the cast fails if
     * viewModel holds another view model type.
     */
    public IntelligentChartViewModel getIntelligentChartViewModel() {
        return (IntelligentChartViewModel) viewModel;
    }

    /**
     *
     * @param detailed determines if the detailed view type is returned
     * @return the detailed view type if detailed = true, otherwise the basic view type
     */
    @Override
    public String getViewType(boolean detailed) {
        String basicViewType;
        if (this.getIntelligentChartViewModel() != null) {
            basicViewType = this.getIntelligentChartViewModel().getViewType();
        } else {
            // With no view model yet, the type is derived from the state's field manager rather
            // than from a built model.
            basicViewType = getViewType(this.getState().getFieldManager());
        }
        return detailed ? getDetailedViewType(basicViewType) : basicViewType;
    }

    @Override
    public ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception {
        return generateViewModel(strategy, null);
    }

    @Override
    public ViewModel generateViewModel(AdhocDataStrategy strategy, Map reportParameters) throws Exception {
        // The strategy must be set first, because createStateAdapter below reads it back through
        // getStrategy().
        setStrategy(strategy);

        AdhocUnifiedState state = (AdhocUnifiedState) getState();
        // Replaces the view model, so getIntelligentChartViewModel on the next line returns the
        // fresh instance.
        initViewModel(state, strategy);

        IntelligentChartViewModel intelligentChartViewModel = getIntelligentChartViewModel();
        DimensionDataSetInitializer dimensionDataSetInitializer = new DimensionDataSetInitializer(intelligentChartViewModel, isRuntime);

        Query queryInput = createStateAdapter(state, getStrategy()).toAdhocQuery(isRuntime);
        // Parameters are null when called through the one-argument overload.
        queryInput.setParameters(reportParameters);

        // The compiled query is produced and stored only in runtime mode; otherwise no compile
        // happens here.
        if (isRuntime) {
            CompiledQuery cq = getStrategy().compile(queryInput, reportParameters);
            setCompiledQuery(cq);
        }

        // init must run before getDds and doesQueryHasMeasures, which read what it loaded.
        dimensionDataSetInitializer.init();
        // Sets the time series categorizer name only for a correctly configured time series chart;
        // other charts leave it unset.
        updateViewModelWithCategorizer(state, intelligentChartViewModel.getChartState());

        DimensionDataSet dds = dimensionDataSetInitializer.getDds();
        boolean queryHasMeasures = dimensionDataSetInitializer.doesQueryHasMeasures();

        generateRowLevels(state, state.getCrosstabState(), intelligentChartViewModel, dds);
        generateColumnLevels(state, state.getCrosstabState(), intelligentChartViewModel, dds);

        if (log.isDebugEnabled() && dds != null) {
            printTreeNodeLeaves(dds);
        }

        // Metadata is written even when no data set was produced, so axis levels and measure
        // labels are still sent without data.
        createMetadata(intelligentChartViewModel, state, strategy);

        // Without a data set, the model is returned with no tree nodes and no data array.
        if (dds == null) {
            return intelligentChartViewModel;
        }

        AxisCoordinateCounter rowAxisCoordinateCounter = new AxisCoordinateCounter();
        AxisCoordinateCounter columnAxisCoordinateCounter = new AxisCoordinateCounter();

        createTreeNode(intelligentChartViewModel, strategy, dds, rowAxisCoordinateCounter, columnAxisCoordinateCounter, state.getCrosstabState());
        // Counts are the last coordinate + 1; if an axis tree was null, its counter stays at -1
        // and the count is 0, which makes createDataArray emit an empty array.
        int rowPointsCount = rowAxisCoordinateCounter.get() + 1;
        int columnPointsCount = columnAxisCoordinateCounter.get() + 1;
        createDataArray(intelligentChartViewModel, strategy, dds, rowPointsCount, columnPointsCount, queryHasMeasures);

        return getViewModel();
    }

    /**
     * Replaces the base class's non-breaking-space label with plain spaces so the two placeholder
     * kinds stay distinguishable: two spaces for a node whose last path element is "empty_node"
     * and whose member value is null, one space for any other node with that label.
     */
    @Override
    protected String getLabelForHTML(AdhocDataStrategy.SourceType sourceType, TreeNode node, int axis) {
        String label = super.getLabelForHTML(sourceType, node, axis);

        if (label != null && label.equals("&nbsp;")) {
            TreePath path = node.getPath();
            if (path != null && !path.isEmpty() &&
                    (path.get(path.size()-1).equals("empty_node") && node.getMember().getValue()==null)){
                label = "  ";   //special null node
            } else {
                label = " ";     //nodes with removed column captions
            }
        }

        return label;
    }

    /**
     * Debug-only dump of the leaves of both axis trees.
     */
    private void printTreeNodeLeaves(DimensionDataSet dds) {
        TreeNode rowAxis = dds.getRowAxisNode();
        TreeNode colAxis = dds.getColumnAxisNode();
        if (rowAxis != null) {
            log.debug("Server TreeNode ROWS \n" + rowAxis.printTreeNodeLeavesUnordered(true));
        }
        if (colAxis != null) {
            log.debug("Server TreeNode COLS \n" + colAxis.printTreeNodeLeavesUnordered(true));
        }
    }

    /**
     * Builds the client row tree, then the column tree, and appends them to the query data's tree
     * node list. With both present, the row tree is index 0 and the column tree is index 1; the
     * axis argument 0 or 1 is passed through to label generation. Each axis gets its own
     * LevelCounter, while the coordinate counters come from the caller so it can read the leaf
     * counts afterwards.
     */
    private void createTreeNode(IntelligentChartViewModel intelligentChartViewModel, AdhocDataStrategy strategy,
                                DimensionDataSet dimensionDataSet, AxisCoordinateCounter rowAxisCoordinateCounter,
                                AxisCoordinateCounter columnAxisCoordinateCounter, CrosstabStateDelegate crosstabState) {
        TreeNode rowAxis = dimensionDataSet.getRowAxisNode();
        TreeNode columnAxis = dimensionDataSet.getColumnAxisNode();

        if (log.isDebugEnabled()) {
            printAxes(strategy, rowAxis, columnAxis);
        }

        List<IntelligentChartViewModel.TreeNode> treeNodes = intelligentChartViewModel.getQueryData().getTreeNodes();
        //if !olap - set is empty
        Set<Integer> rowTreeNodeLevelsToExclude = getTreeLevelsToExclude(crosstabState.getRowDimensions(), strategy);
        Set<Integer> columnTreeNodeLevelsToExclude = getTreeLevelsToExclude(crosstabState.getColumnDimensions(), strategy);

        if (rowAxis != null) {
            LevelCounter rowLevelCounter = new LevelCounter();
            treeNodes.add(createClientTreeNode(strategy, rowAxis, 0, rowAxisCoordinateCounter, rowLevelCounter, rowTreeNodeLevelsToExclude));
        }
        if (columnAxis != null) {
            LevelCounter columnLevelCounter = new LevelCounter();
            treeNodes.add(createClientTreeNode(strategy, columnAxis, 1, columnAxisCoordinateCounter, columnLevelCounter, columnTreeNodeLevelsToExclude));
        }
    }

    /**
     * Returns the sequential tree levels to hide for one axis, numbered from 1 across its
     * dimensions in order, as compared with TreeNode.getLevel. Non-OLAP sources get an immutable
     * empty set.
     */
    private Set<Integer> getTreeLevelsToExclude(List<AdhocQueryDimension> dimensions, AdhocDataStrategy strategy) {
        Set<Integer> levelsToExclude;
        if (strategy.isOLAP()) {
            levelsToExclude = new HashSet<Integer>();
            excludeFirstTreeNodeForOlap(dimensions, levelsToExclude);
            excludeNotVisibleTreeNodesForOlap(dimensions, levelsToExclude);
        } else {
            levelsToExclude = Collections.emptySet();
        }
        return levelsToExclude;
    }

    /**
     * Marks each hidden level of the non-measure dimensions, counting only levels no deeper than
     * the dimension's last visible level. Measure dimensions just advance the count by their level
     * count. Example: levels at depths 0 to 4 where only depths 1 and 3 are visible get numbers 1
     * to 4, numbers 1 and 3 are excluded, and depth 4 is not counted.
     */
    private void excludeNotVisibleTreeNodesForOlap(List<AdhocQueryDimension> dimensions, Set<Integer> levelsToExclude) {
        int currentSequentialLevel = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            if (isMeasureDimension(dimension)) {
                currentSequentialLevel += dimension.getLevelsForSelectedHierarchy().size();
                continue;
            }
            AdhocQueryLevel lastVisibleLevel = getLastVisibleLevel(dimension);
            for (AdhocQueryLevel level : dimension.getLevelsForSelectedHierarchy()) {
                //levels deeper than the last visible level are not counted
                if (level.getDepth() <= lastVisibleLevel.getDepth()) {
                    currentSequentialLevel++;
                    if (!level.isVisible()) {
                        levelsToExclude.add(currentSequentialLevel);
                    }
                }
            }
        }
    }

    /**
     * Takes the last visible level in hierarchy list order. A dimension with no visible level
     * throws, which aborts view model generation for OLAP sources.
     */
    private AdhocQueryLevel getLastVisibleLevel(AdhocQueryDimension dimension) {
        AdhocQueryLevel lastVisibleLevel = null;
        for (AdhocQueryLevel level : dimension.getLevelsForSelectedHierarchy()) {
            if (level.isVisible()) {
                lastVisibleLevel = level;
            }
        }
        if (lastVisibleLevel == null) {
            throw new IllegalStateException("Dimension should have at least 1 visible level.");
        }
        return lastVisibleLevel;
    }

    /**
     * Marks the All level of each non-measure dimension as excluded, unless All is that
     * dimension's only visible level. In that case one level is counted and nothing is marked.
     */
    private void excludeFirstTreeNodeForOlap(List<AdhocQueryDimension> dimensions, Set<Integer> levelsToExclude) {
        int currentSequentialLevel = 0;
        for (AdhocQueryDimension dimension : dimensions) {
            if (isMeasureDimension(dimension)) {
                currentSequentialLevel += dimension.getLevelsForSelectedHierarchy().size();
                continue;
            }
            AdhocQueryLevel allLevel = getAllLevel(dimension.getLevelsForSelectedHierarchy());
            if (allLevel != null) {
                if (isAllLevelVisibleOnly(dimension, allLevel)) {
                    currentSequentialLevel++;
                    continue;
                }

                // The All node is the first level of this dimension in the tree, one past the
                // levels counted so far.
                levelsToExclude.add(currentSequentialLevel + 1);

                AdhocQueryLevel lastVisibleLevel = getLastVisibleLevel(dimension);
                // The depth of the last visible level plus one for All gives the levels this
                // dimension spans. For example, All, Year and visible Month at depth 2 mark level
                // 1 and move the count to 3, so the next dimension's All is level 4.
                int numberOfNodes = lastVisibleLevel.getDepth();
                currentSequentialLevel += numberOfNodes + 1;
            }
        }
    }

    private boolean isAllLevelVisibleOnly(AdhocQueryDimension dimension, AdhocQueryLevel allLevel) {
        // True only when All is visible and exactly one level is visible, which means All is shown
        // alone.
        boolean onlyOneLevelIsVisible = dimension.getVisibleLevels().size() == 1;
        return allLevel.isVisible() && onlyOneLevelIsVisible;
    }

    /**
     * Returns the first level flagged as All in list order, or null when none is flagged.
     */
    private AdhocQueryLevel getAllLevel(List<AdhocQueryLevel> levels) {
        for (AdhocQueryLevel level : levels) {
            if (level.isAll()) {
                return level;
            }
        }
        return null;
    }

    /**
     * Recursively converts a server tree node into a client node with its label, All flag and
     * level. When the next level is excluded, it descends past it and adopts the grandchildren,
     * repeating while the newly gathered level is excluded too. A coordinate is taken before
     * recursing, but only when the node has no effective children, so leaves are numbered in
     * pre-order from left to right.
     */
    private IntelligentChartViewModel.TreeNode createClientTreeNode(AdhocDataStrategy strategy, TreeNode treeNode, int axis,
                                                                    AxisCoordinateCounter axisCoordinateCounter, LevelCounter levelCounter,
                                                                    Set<Integer> treeNodeLevelsToExclude) {
        IntelligentChartViewModel.TreeNode clientTreeNode = new IntelligentChartViewModel.TreeNode();
        clientTreeNode.setLabel(getLabelForHTML(strategy.getSourceType(), treeNode, axis));
        clientTreeNode.setAll(isAllTreeNode(treeNode));
        levelCounter.increment();
        clientTreeNode.setLevel(levelCounter.get());

        List<TreeNode> children;

        boolean skipNextLevel = shouldSkipNextLevelTreeNode(strategy, treeNode, treeNodeLevelsToExclude);

        if (skipNextLevel) {
            // Skipping starts from the excluded level's nodes; each loop pass collects all of
            // their children as the candidate level.
            List<TreeNode> skippedLevelNodes = getSortedChildren(treeNode);
            do {
                children = new ArrayList<TreeNode>();

                for (TreeNode skippedLevelNode : skippedLevelNodes) {
                    children.addAll(getSortedChildren(skippedLevelNode));
                }

                // Whether to keep skipping is judged on the first skipped node only, so all nodes
                // of a level are treated alike; running out of children stops the loop.
                skipNextLevel = !children.isEmpty() && shouldSkipNextLevelTreeNode(strategy, skippedLevelNodes.get(0), treeNodeLevelsToExclude);
                skippedLevelNodes = children;
            } while (skipNextLevel);
        } else {
            children = getSortedChildren(treeNode);
        }

        // Nodes that end up with children get -1; only leaves consume a coordinate.
        clientTreeNode.setAxisCoordinate(getAxisCoordinate(!children.isEmpty(), axisCoordinateCounter));

        for (TreeNode childTreeNode : children) {
            clientTreeNode.getChildren().add(createClientTreeNode(strategy, childTreeNode, axis, axisCoordinateCounter, levelCounter, treeNodeLevelsToExclude));
        }
        // Restores the level so the next sibling gets the same level as this node.
        levelCounter.decrement();

        return clientTreeNode;
    }

    /**
     * Returns a node's direct children. When crosstab sorting is applied, they are gathered
     * through iterateLevel(1) instead of getChildren(). The sorting state is read from the current
     * state on every call.
     */
    private List<TreeNode> getSortedChildren(TreeNode treeNode) {
        AdhocUnifiedState state = (AdhocUnifiedState) getState();
        CrosstabSortingState sortingState = state.getCrosstabState().getSortingState();

        List<TreeNode> children;
        if (sortingState == null || !sortingState.isSortingApplied()) {
            children = treeNode.getChildren();
        } else {
            children = new ArrayList<TreeNode>(treeNode.getChildren().size());
            Iterator<TreeNode> childrenIterator = treeNode.iterateLevel(1);
            while (childrenIterator.hasNext()) {
                children.add(childrenIterator.next());
            }
        }
        return children;
    }

    /**
     * A node counts as All when its member is one of the three All or placeholder member types, or
     * an OLAP member whose actual name is "(All)".
     */
    private boolean isAllTreeNode(TreeNode treeNode) {
        return treeNode.getMember() instanceof AllValuesDimensionMember
                || treeNode.getMember() instanceof Olap4jPlaceHolderDimensionMember
                || treeNode.getMember() instanceof Olap4jAllDimensionMember
                || isAllMemberNode(treeNode);
    }

    //an OLAP member whose actual name is "(All)" is treated as an All member
    private boolean isAllMemberNode(TreeNode node) {
        String actualMemberName = null;

        if (node.getMember() instanceof Olap4jDimensionMember) {
            Olap4jDimensionMember olap4jDimensionMember = (Olap4jDimensionMember) node.getMember();
            actualMemberName = olap4jDimensionMember.getActualName();
        }

        return actualMemberName != null && actualMemberName.equals("(All)");
    }

    //we don't care about children sorting for olap here
    private boolean shouldSkipNextLevelTreeNode(AdhocDataStrategy strategy, TreeNode treeNode, Set<Integer> treeNodeLevelsToExclude) {
        // Looks at the raw first child, not the sorted list, and needs an OLAP source; the empty
        // exclusion set for tabular sources would also yield false.
        return strategy.isOLAP() && treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()
                && treeNodeLevelsToExclude.contains(treeNode.getChildren().get(0).getLevel());
    }

    /**
     * Leaves get the next coordinate from the shared counter; nodes with children get -1.
     */
    private int getAxisCoordinate(boolean hasChildren, AxisCoordinateCounter axisCoordinateCounter) {
        if (hasChildren) {
            return -1;
        }
        axisCoordinateCounter.increment();
        return axisCoordinateCounter.get();
    }

    /**
     * Produces an empty 0x0 array when the query has no measures or either axis has no leaves.
     * Otherwise it allocates a rows-by-columns array and fills it. The empty case also prevents
     * fillDataArray from reading a null axis tree.
     */
    private void createDataArray(IntelligentChartViewModel intelligentChartViewModel, AdhocDataStrategy strategy,
                                 DimensionDataSet dimensionDataSet, int rowPointsCount, int columnPointsCount,
                                 boolean queryHasMeasures) {
        boolean isTimeSeries = IntelligentChartUtils.isTimeSeries((AdhocUnifiedState) getState());
        boolean isHeatMapTimeSeries = IntelligentChartUtils.isHeatMapTimeSeries((AdhocUnifiedState) getState());
        IntelligentChartViewModel.Data[][] data;

        // if query doesn't have measures in it - we'll leave data empty
        if (!queryHasMeasures || rowPointsCount == 0 || columnPointsCount == 0) {
            data = createDataArray(0, 0, isTimeSeries || isHeatMapTimeSeries);
        } else {
            data = createDataArray(rowPointsCount, columnPointsCount, isTimeSeries || isHeatMapTimeSeries);
            fillDataArray(strategy, dimensionDataSet, data);
        }

        intelligentChartViewModel.getQueryData().setData(data);
    }

    private IntelligentChartViewModel.Data[][] createDataArray(int rowPointsCount, int columnPointsCount, boolean timeSeries) {
        // The runtime element type is chosen here: TimeSeriesData for time series and heat map
        // time series, CommonData otherwise. Only objects of that type can be stored in the array,
        // and fillDataArray decides from the same flags.
        IntelligentChartViewModel.Data[][] data = timeSeries ? new IntelligentChartViewModel.TimeSeriesData[rowPointsCount][columnPointsCount] :
                new IntelligentChartViewModel.CommonData[rowPointsCount][columnPointsCount];
        return data;
    }

    /**
     * Walks the row leaves in the outer loop and the column leaves in the inner loop, taking
     * leaves at shallower depths along with the deepest ones, and writes one cell per pair at
     * running indexes. Cells are left null for a time series chart whose configuration isn't
     * correct.
     */
    private void fillDataArray(AdhocDataStrategy strategy, DimensionDataSet dimensionDataSet, IntelligentChartViewModel.Data[][] data) {
        TreeNode rowAxis = dimensionDataSet.getRowAxisNode();
        TreeNode columnAxis = dimensionDataSet.getColumnAxisNode();

        boolean isTimeSeries = IntelligentChartUtils.isTimeSeries((AdhocUnifiedState) getState());
        boolean isHeatMapTimeSeries = IntelligentChartUtils.isHeatMapTimeSeries((AdhocUnifiedState) getState());

        int rowIndex = 0;
        Iterator<TreeNode> rowLeavesIterator = rowAxis.iterateLevelWithHigherLeaves(rowAxis.getDeepestLevel());
        while (rowLeavesIterator != null && rowLeavesIterator.hasNext()) {
            TreeNode rowTreeNode = rowLeavesIterator.next();
            int columnIndex = 0;
            Iterator<TreeNode> columnLeavesIterator = columnAxis.iterateLevelWithHigherLeaves(columnAxis.getDeepestLevel());
            while (columnLeavesIterator != null && columnLeavesIterator.hasNext()) {
                TreeNode columnTreeNode = columnLeavesIterator.next();

                Object objectValue;
                // Tabular sources return the measure value directly; OLAP sources wrap it in a
                // cell whose value is read.
                switch (strategy.getSourceType()) {
                    case TABULAR:
                        objectValue = dimensionDataSet.getMeasure(columnTreeNode, rowTreeNode);
                        break;
                    case OLAP:
                        objectValue = dimensionDataSet.getMeasureCell(columnTreeNode, rowTreeNode).getValue();
                        break;
                    default:
                        throw new IllegalStateException("Source type '" + strategy.getSourceType() + "' is unknown.");
                }

                Double value = null;
                // Doubles are used as-is, other values are parsed from their string form, and an
                // unparsable value becomes 0. For example, Integer 5 becomes 5.0 and "n/a" becomes
                // 0.0; a null measure stays null.
                if (objectValue != null) {
                    if (objectValue instanceof Double) {
                        value = (Double) objectValue;
                    } else {
                        try {
                            value = Double.parseDouble(objectValue.toString());
                        } catch (NumberFormatException e) {
                            value = 0d;
                        }
                    }
                }
                //For non-time series charts we just add cell and value to 'queryData'
                if (!isTimeSeries && !isHeatMapTimeSeries) {
                    data[rowIndex][columnIndex] = new IntelligentChartViewModel.CommonData(value);
                }
                //For time series charts we use prepared 'data' array + coordinates along time series axis
                else if ((isTimeSeries && IntelligentChartUtils.isCorrectTimeSeriesConfiguration((AdhocUnifiedState) getState()))       ||
                         (isHeatMapTimeSeries && IntelligentChartUtils.isCorrectTimeSeriesConfiguration((AdhocUnifiedState) getState())) ) {
                    Long timestamp;

                    // The time axis point comes from the row member's value: the Joda local types,
                    // java.sql Timestamp and java.sql Time are turned into epoch milliseconds, and
                    // a null value gives a null timestamp.
                    if (rowTreeNode.getMember().getValue() == null) {
                        timestamp = null;
                    } else if (rowTreeNode.getMember().getValue() instanceof LocalDateTime) {
                        timestamp = ((LocalDateTime)rowTreeNode.getMember().getValue()).toDate().getTime();
                    } else if (rowTreeNode.getMember().getValue() instanceof LocalDate) {
                        timestamp = ((LocalDate)rowTreeNode.getMember().getValue()).toDate().getTime();
                    } else if (rowTreeNode.getMember().getValue() instanceof Timestamp) {
                        timestamp = ((Timestamp)rowTreeNode.getMember().getValue()).getTime();
                    } else if (rowTreeNode.getMember().getValue() instanceof Time) {
                        timestamp = ((Time)rowTreeNode.getMember().getValue()).getTime();
                    } else if(rowTreeNode.getMember().getCategorizer() instanceof DayOfWeekCategorizer &&
                            rowTreeNode.getMember().getValue() instanceof String){ // 'day of week' values are not dates
                            throw new JSTimeBalanceException(getMessages().getMessage(DAY_OF_WEEK_TIIME_SERIES_ERROR, null, getLocale()));
                    } else {
                        throw new IllegalStateException("Unsupported Date type. Type is: " + rowTreeNode.getMember().getValue().getClass().getName());
                    }
                    String formattedTimestamp = null;
                    if (timestamp != null) {
                        // withZoneRetainFields keeps the wall-clock fields of the default-zone
                        // DateTime and moves it into the client zone. The time is therefore sent
                        // as the same local time with the client offset, in ISO format with
                        // milliseconds.
                        formattedTimestamp = new DateTime(timestamp).withZoneRetainFields(DateTimeZone.forTimeZone(clientTimeZone)).toString("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    }
                    data[rowIndex][columnIndex] = new IntelligentChartViewModel.TimeSeriesData(value, formattedTimestamp);
                }
                // Column and row indexes advance even when a cell is left null, so positions stay
                // aligned with the leaf order.
                columnIndex++;
            }
            rowIndex++;
        }

    }

    /**
     * Fills the axis levels, measure labels, measure axis index, OLAP flag, full-data flag and
     * render flag of the shared metadata object.
     */
    private void createMetadata(IntelligentChartViewModel intelligentChartViewModel, AdhocUnifiedState state, AdhocDataStrategy strategy) {
        createAxesMetadata(intelligentChartViewModel, state.getCrosstabState());
        createMeasuresMetadata(intelligentChartViewModel, state);
        IntelligentChartViewModel.Metadata metadata = intelligentChartViewModel.getQueryData().getMetadata();
        metadata.setMeasureAxis(getMeasureAxisIndex(state.getCrosstabState()));
        metadata.setOLAP(strategy.isOLAP());
        metadata.setFullDataQuery(isFullDataQuery(state.getCrosstabState()));
        boolean canRender = IntelligentChartUtils.canRender(state);
        metadata.setCanRender(canRender);
    }

    /**
     * Full data means every visible level on both axes is expanded.
     */
    private boolean isFullDataQuery(CrosstabStateDelegate crosstabState) {
        return areAllLevelsExpanded(crosstabState.getColumnDimensions()) && areAllLevelsExpanded(crosstabState.getRowDimensions());
    }

    private boolean areAllLevelsExpanded(List<AdhocQueryDimension> dimensions) {
        for (AdhocQueryDimension dimension : dimensions) {
            List<AdhocQueryLevel> levels = dimension.getLevelsForSelectedHierarchy();
            if (levels == null || levels.size() == 0) {
                // A dimension without levels is treated as a broken state rather than skipped.
                throw new IllegalStateException("Dimension should have at least one level.");
            }
            for (AdhocQueryLevel level : levels) {
                if (level.isVisible() && !level.isExpanded()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns 1 only when a "Measures" dimension is on the columns and not on the rows; rows, or
     * no Measures dimension at all, give 0. These indexes match the order of the axes list built
     * by createAxesMetadata.
     */
    private int getMeasureAxisIndex(CrosstabStateDelegate crosstabState) {
        int index = 0;
        if (IntelligentChartUtils.containsDimensionWithName(crosstabState.getRowDimensions(), "Measures")) {
            index = 0;
        } else if (IntelligentChartUtils.containsDimensionWithName(crosstabState.getColumnDimensions(), "Measures")) {
            index = 1;
        }
        return index;
    }

    /**
     * Appends the measure labels in the state's measure order to the metadata's existing list.
     */
    private void createMeasuresMetadata(IntelligentChartViewModel intelligentChartViewModel, AdhocUnifiedState state) {
        List<String> measures = intelligentChartViewModel.getQueryData().getMetadata().getMeasures();
        for (AdhocColumn adhocColumn : state.getMeasures()) {
            measures.add(adhocColumn.getLabel());
        }
    }

    /**
     * The lists are attached before they are filled, and rows always come first at index 0, then
     * columns at index 1.
     */
    private void createAxesMetadata(IntelligentChartViewModel intelligentChartViewModel, CrosstabStateDelegate crosstabState) {
        List<IntelligentChartViewModel.Level> rowLevels = new ArrayList<IntelligentChartViewModel.Level>();
        List<IntelligentChartViewModel.Level> columnLevels = new ArrayList<IntelligentChartViewModel.Level>();
        IntelligentChartViewModel.Metadata metadata = intelligentChartViewModel.getQueryData().getMetadata();
        metadata.getAxes().add(rowLevels);
        metadata.getAxes().add(columnLevels);

        createLevels(crosstabState.getRowDimensions(), rowLevels);
        createLevels(crosstabState.getColumnDimensions(), columnLevels);
    }

    /**
     * Adds one entry per visible level, dimension by dimension; the list parameter is used for
     * both row and column axes despite its name.
     */
    private void createLevels(List<AdhocQueryDimension> dimensions, List<IntelligentChartViewModel.Level> columnLevels) {
        for (AdhocQueryDimension dimension : dimensions) {
            for (AdhocQueryLevel level : dimension.getLevelsForSelectedHierarchy()) {
                if (level.isVisible()) {
                    columnLevels.add(createLevel(dimension, level));
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match on the dimension name.
     */
    private boolean isMeasureDimension(AdhocQueryDimension dimension) {
        return "Measures".equals(dimension.getName());
    }

    /**
     * Copies the display name into the label, and the level's original name into the name, along
     * with its dimension's name.
     */
    private IntelligentChartViewModel.Level createLevel(AdhocQueryDimension dimension, AdhocQueryLevel level) {
        IntelligentChartViewModel.Level clientLevel = new IntelligentChartViewModel.Level();
        clientLevel.setLabel(level.getDisplay());
        clientLevel.setDimension(dimension.getName());
        clientLevel.setName(level.getOriginalName());
        return clientLevel;
    }

    @Override
    public CrosstabBaseViewModel initViewModel(AdhocUnifiedState state, AdhocDataStrategy strategy) throws Exception {
        // The previous model is captured before createViewModel replaces it, so its generic data
        // can be carried over, and commonViewModelInit is told whether a previous model existed.
        ViewModel oldViewModel = viewModel;
        createViewModel();

        IntelligentChartViewModel intelligentChartViewModel = getIntelligentChartViewModel();
        if (oldViewModel != null) {
            intelligentChartViewModel.copyGenericDataFromOldViewModel(oldViewModel);
        }

        intelligentChartViewModel.setViewType(getViewType(state.getFieldManager()));

        IntelligentChartViewModel.ChartState clientChartState = intelligentChartViewModel.getChartState();

        IntelligentChartStateDelegate serverChartState = state.getIntelligentChartState();
        // Chart type is sent as the server type's string form; the remaining settings are copied
        // one to one, except the selected levels, which are converted to client level objects.
        clientChartState.setChartType(serverChartState.getType().toString());
        clientChartState.setShowMeasureOnValueAxis(serverChartState.getShowMeasureOnValueAxis());
        clientChartState.setShowXAxisLabels(serverChartState.isShowXAxisLabels());
        clientChartState.setXAxisStep(serverChartState.getXAxisStep());
        clientChartState.setShowYAxisLabels(serverChartState.isShowYAxisLabels());
        clientChartState.setYAxisStep(serverChartState.getYAxisStep());
        clientChartState.setLabelOffset(serverChartState.getLabelOffset());
        clientChartState.setXAxisRotation(serverChartState.getXAxisRotation());
        clientChartState.setRotateAllLevels(serverChartState.isRotateAllLevels());
        clientChartState.setYAxisRotation(serverChartState.getYAxisRotation());
        clientChartState.setThousandSeparator(serverChartState.getThousandSeparator());
        clientChartState.setDecimalPoint(serverChartState.getDecimalPoint());
        clientChartState.setInvertedAxis(serverChartState.isInvertedAxis());
        clientChartState.setShowDataPoints(serverChartState.getShowDataPoints());
        clientChartState.setShowLabels(serverChartState.isShowLabels());
        clientChartState.setRotation(serverChartState.getRotation());
        clientChartState.setAlignment(serverChartState.getAlignment());
        clientChartState.setSingleAxisComboChart(serverChartState.isSingleAxisComboChart());
        clientChartState.setDonnutInnerSize(serverChartState.getDonnutInnerSize());
        clientChartState.setLegend(serverChartState.getLegend());
        clientChartState.setLegendBorder(serverChartState.isLegendBorder());
        clientChartState.setShowSingleMeasuresLabels(serverChartState.isShowSingleMeasuresLabels());
        clientChartState.setAutoScaleFonts(serverChartState.isAutoScaleFonts());
        clientChartState.setSeriesColors(serverChartState.getSeriesColors());
        clientChartState.setChartBackgroundColor(serverChartState.getChartBackgroundColor());
        clientChartState.setPlotBackgroundColor(serverChartState.getPlotBackgroundColor());
        clientChartState.setGaugesMinValue(serverChartState.getGaugesMinValue());
        clientChartState.setGaugesMaxValue(serverChartState.getGaugesMaxValue());
        clientChartState.setGaugesDecimalPlaces(serverChartState.getGaugesDecimalPlaces());
        clientChartState.setColor1Stop(serverChartState.getColor1Stop());
        clientChartState.setColor2Stop(serverChartState.getColor2Stop());
        clientChartState.setColor3Stop(serverChartState.getColor3Stop());
        clientChartState.setColor4Stop(serverChartState.getColor4Stop());
        clientChartState.setGaugeStopColors(serverChartState.getGaugeStopColors());
        clientChartState.setGaugesLayout(serverChartState.getGaugesLayout());
        clientChartState.setGaugesSuffixLabel(serverChartState.getGaugesSuffixLabel());
        clientChartState.setColumnsSelectedLevels(toClientLevels(serverChartState.getColumnsSelectedLevels()));
        clientChartState.setRowsSelectedLevels(toClientLevels(serverChartState.getRowsSelectedLevels()));
        // Month labels are resolved for each build from the current locale.
        clientChartState.setShortMonths(getShortMonths());
        clientChartState.setAdvancedProperties(serverChartState.getAdvancedProperties());
        clientChartState.setShowScatterLine(serverChartState.isShowScatterLine());

        commonViewModelInit(oldViewModel != null);

        return intelligentChartViewModel;
    }

    /**
     * The categorizer name comes from the first level of the first row dimension, which acts as
     * the time axis.
     */
    private void updateViewModelWithCategorizer(AdhocUnifiedState state, IntelligentChartViewModel.ChartState clientChartState) {
        if(IntelligentChartUtils.isTimeSeries(state) && IntelligentChartUtils.isCorrectTimeSeriesConfiguration(state)){
            AdhocQueryDimension dimension = state.getCrosstabState().getRowDimensions().get(0);
            AdhocQueryLevel level         = dimension.getLevelsForSelectedHierarchy().get(0);
            String catName = getQueryLevelCategorizerOrDefault(level);
            clientChartState.setTimeSeriesCategorizerName(catName);
        }
    }

    private String[] getShortMonths() {
        // Uses the locale bound to the current thread through LocaleContextHolder. It returns
        // twelve labels, January through December, from the message source, and the keys must
        // exist in the bundle exactly as written.
        Locale locale = LocaleContextHolder.getLocale();
        return new String[]{
                messageSource.getMessage("monts.label.jan", null, locale),
                messageSource.getMessage("monts.label.feb", null, locale),
                messageSource.getMessage("monts.label.mar", null, locale),
                messageSource.getMessage("monts.label.apr", null, locale),
                messageSource.getMessage("monts.label.may", null, locale),
                messageSource.getMessage("monts.label.jun", null, locale),
                messageSource.getMessage("monts.label.jul", null, locale),
                messageSource.getMessage("monts.label.aug", null, locale),
                messageSource.getMessage("monts.label.sep", null, locale),
                messageSource.getMessage("monts.label.oct", null, locale),
                messageSource.getMessage("monts.label.nov", null, locale),
                messageSource.getMessage("monts.label.dec", null, locale)
        };
    }

    /**
     * Each level is labeled with its own query dimension, so levels from different dimensions can
     * be mixed in one list.
     */
    private List<IntelligentChartViewModel.Level> toClientLevels(List<AdhocQueryLevel> levels) {
        List<IntelligentChartViewModel.Level> clientLevels = new ArrayList<IntelligentChartViewModel.Level>(levels.size());
        for (AdhocQueryLevel level : levels) {
            clientLevels.add(createLevel(level.getQueryDimension(), level));
        }
        return clientLevels;
    }


    @Override
    protected String getReportPage() {
        return getResponsePage("intelligentChartReport");
    }

    @Override
    protected String getViewType(AdhocMetadata metadata) {
        // OLAP metadata gives "olap_ichart"; any other source gives "ichart".
        return metadata.isOLAP() ? "olap_ichart" : "ichart";
    }

}
