/*
 * Turns the ad hoc query state into the view model an intelligent chart client renders.
 * initViewModel builds a fresh view model and copies every chart setting from the server chart
 * state into it. generateViewModel then prepares the dimension data set, adds row and column
 * levels and metadata, and turns the row and column axis trees into client trees. Leaves get
 * sequential axis coordinates, and the leaf counts size a two-dimensional array of measure values.
 * For OLAP sources, tree levels for an All level or a hidden level are left out by lifting their
 * children up. Coordinate and level counters are shared across the recursive tree build, so the
 * tree must be built before the data array.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.Olap4jAllDimensionMember;
import com.brirenex.commons.dimengine.Olap4jDimensionMember;
import com.brirenex.commons.dimengine.Olap4jPlaceHolderDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.ji.adhoc.config.AdhocConfiguration;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.util.IntelligentChartUtils;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel;
import com.brirenex.ji.adhoc.view.IntelligentChartViewModel;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Intelligent Chart specific engine implementation.
 */
public class InteractiveIntelligentChartEngine extends InteractiveCrosstabBaseEngine {

	/**
	 * isAllMemberNode compares an OLAP member's actual name against this value to flag it as an
	 * All node, even when its class is not one of the All member types.
	 */
	public static final String ALL_MEMBER_ACTUAL_NAME = "(All)";

	/**
	 * Shared by every recursive createClientTreeNode call on one axis. It starts at -1 so the
	 * first leaf gets coordinate 0. After traversal, get() + 1 is the number of leaves; three
	 * leaves leave it at 2, which gives 3 points.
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
	 * Tracks depth in the client tree. It goes up on entering a node and down on leaving it, so
	 * the root is level 0 and its children are level 1. When levels are skipped, a lifted
	 * grandchild is still reported one level below its client parent.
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
	 * Passed to DimensionDataSetInitializer when generateViewModel prepares the data set.
	 */
	private boolean isRuntime = false;
	protected AdhocConfiguration adhocConfiguration;

	public void setRuntime(boolean isRuntime) {
		this.isRuntime = isRuntime;
	}

	public void setAdhocConfiguration(AdhocConfiguration adhocConfiguration) {
		this.adhocConfiguration = adhocConfiguration;
	}

	public IntelligentChartViewModel getIntelligentChartViewModel() {
		return (IntelligentChartViewModel) viewModel;
	}

	/**
	 * A view type already stored on the view model wins; only without a view model is it derived
	 * again from the field manager.
	 */
	@Override
	public String getViewType(boolean detailed) {
		String basicViewType;
		if (getIntelligentChartViewModel() != null) {
			basicViewType = getIntelligentChartViewModel().getViewType();
		} else {
			basicViewType = getViewType(getState().getFieldManager());
		}

		return detailed ? getDetailedViewType(basicViewType) : basicViewType;
	}

	@Override
	public ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception {
		setStrategy(strategy);

		// initViewModel must run first: it creates the view model that
		// getIntelligentChartViewModel reads on the next lines.
		AdhocUnifiedState state = (AdhocUnifiedState) getState();
		initViewModel(state, strategy);

		IntelligentChartViewModel intelligentChartViewModel = getIntelligentChartViewModel();

		// prepare dimension data set
		DimensionDataSetInitializer dimensionDataSetInitializer = new DimensionDataSetInitializer(intelligentChartViewModel, isRuntime);
		// init must run before getDds and doesQueryHasMeasures, which read what it prepared.
		dimensionDataSetInitializer.init();


		// set time series categorizer
		updateViewModelWithCategorizer(state, intelligentChartViewModel.getChartState());

		DimensionDataSet dds = dimensionDataSetInitializer.getDds();
		boolean queryHasMeasures = dimensionDataSetInitializer.doesQueryHasMeasures();

		// generate visible dimensions
		generateRowLevels(state, state.getCrosstabState(), intelligentChartViewModel, dds);
		generateColumnLevels(state, state.getCrosstabState(), intelligentChartViewModel, dds);

		if (log.isDebugEnabled()) {
			if (dds != null)
				printTreeNodeLeaves(dds);
		}

		createMetadata(intelligentChartViewModel, state, strategy);

		// Without a data set the model goes back with metadata only, and with no tree nodes and no
		// data array.
		if (dds == null)
			return intelligentChartViewModel;

		// If an axis has no tree, its counter stays at -1 and that axis counts 0 points, which
		// later yields a 0x0 data array.
		AxisCoordinateCounter rowAxisCoordinateCounter = new AxisCoordinateCounter();
		AxisCoordinateCounter columnAxisCoordinateCounter = new AxisCoordinateCounter();

		// create tree nodes
		createTreeNode(intelligentChartViewModel, strategy, dds, rowAxisCoordinateCounter, columnAxisCoordinateCounter, state.getCrosstabState());
		int rowPointsCount = rowAxisCoordinateCounter.get() + 1;
		int columnPointsCount = columnAxisCoordinateCounter.get() + 1;

		// create data array
		createDataArray(intelligentChartViewModel, strategy, dds, rowPointsCount, columnPointsCount, queryHasMeasures);
		return getViewModel();
	}

	/**
	 * Swaps the HTML non-breaking-space entity for a plain space, so the chart client receives
	 * text rather than entity markup.
	 */
	@Override
	protected String getLabelForHTML(AdhocDataStrategy.SourceType sourceType, TreeNode node, int axis) {
		String label = super.getLabelForHTML(sourceType, node, axis);
		if (label != null && label.equals("&nbsp;"))
			label =  " ";
		return label;
	}

	/**
	 * Debug output only; either axis may be absent.
	 */
	private void printTreeNodeLeaves(DimensionDataSet dds) {
		TreeNode rowAxis = dds.getRowAxisNode();     // axisLevel=0
		TreeNode colAxis = dds.getColumnAxisNode();  // axisLevel=1

		if (rowAxis != null)
			log.debug("Server TreeNode ROWS \n" + rowAxis.printTreeNodeLeavesUnordered(true));
		if (colAxis != null)
			log.debug("Server TreeNode COLS \n" + colAxis.printTreeNodeLeavesUnordered(true));
	}

	/**
	 * The row tree is added before the column tree, so a list with both holds rows at index 0 and
	 * columns at index 1. If the row axis is null, the column tree becomes the only element, at
	 * index 0.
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
	 * Exclusion applies only to OLAP. The numbers in the set are compared with TreeNode.getLevel
	 * of a node's first child, and the first level of the first dimension is 1. Both OLAP passes
	 * add to the same set, but each keeps its own level count.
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
	 * Levels are numbered in sequence across every dimension on the axis. A measure dimension
	 * advances the number by all of its levels. Other dimensions count only levels no deeper than
	 * their last visible level. For example, levels at depths 0..4 with visibility hidden,
	 * visible, hidden, visible, hidden get numbers 1..4 and exclude 1 and 3; depth 4 is not
	 * counted.
	 */
	private void excludeNotVisibleTreeNodesForOlap(List<AdhocQueryDimension> dimensions, Set<Integer> levelsToExclude) {
		int currentSequentialLevel = 0;
		for (AdhocQueryDimension dimension: dimensions) {
			if (isMeasureDimension(dimension)) {
				currentSequentialLevel += dimension.getLevelsForSelectedHierarchy().size();
				continue;
			}

			AdhocQueryLevel lastVisibleLevel = getLastVisibleLevel(dimension);
			for (AdhocQueryLevel level: dimension.getLevelsForSelectedHierarchy()) {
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
	 * Returns the last visible level in hierarchy order. A dimension with no visible level fails
	 * here with IllegalStateException.
	 */
	private AdhocQueryLevel getLastVisibleLevel(AdhocQueryDimension dimension) {
		AdhocQueryLevel lastVisibleLevel = null;
		for (AdhocQueryLevel level: dimension.getLevelsForSelectedHierarchy()) {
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
	 * When a dimension has an All level that is not its only visible level, that dimension's first
	 * sequential level is excluded. The count then advances by the last visible depth + 1. From a
	 * count of 0 with a last visible depth of 2, level 1 is excluded and the next dimension starts
	 * at 4. A lone visible All advances the count by 1. Dimensions without an All level leave the
	 * count unchanged.
	 */
	private void excludeFirstTreeNodeForOlap(List<AdhocQueryDimension> dimensions, Set<Integer> levelsToExclude) {
		int currentSequentialLevel = 0;
		for (AdhocQueryDimension dimension: dimensions) {
			if (isMeasureDimension(dimension)) {
				currentSequentialLevel += dimension.getLevelsForSelectedHierarchy().size();
				continue;
			}

			AdhocQueryLevel allLevel = getAllLevel(dimension.getLevelsForSelectedHierarchy());
			if (allLevel != null) {
				if (isAllLevelVisibleOnly(dimension, allLevel)) {
					currentSequentialLevel++;
				} else {
					levelsToExclude.add(currentSequentialLevel + 1);
					AdhocQueryLevel lastVisibleLevel = getLastVisibleLevel(dimension);
					int numberOfNodes = lastVisibleLevel.getDepth();
					currentSequentialLevel += numberOfNodes + 1;
				}
			}
		}
	}

	/**
	 * True only when the All level is visible and is the dimension's single visible level.
	 */
	private boolean isAllLevelVisibleOnly(AdhocQueryDimension dimension, AdhocQueryLevel allLevel) {
		boolean onlyOneLevelIsVisible = dimension.getVisibleLevels().size() == 1;
		return allLevel.isVisible() && onlyOneLevelIsVisible;
	}

	/**
	 * Returns the first level flagged as All, or null.
	 */
	private AdhocQueryLevel getAllLevel(List<AdhocQueryLevel> levels) {
		for (AdhocQueryLevel level: levels) {
			if (level.isAll()) {
				return level;
			}
		}
		return null;
	}

	/**
	 * Builds the client subtree recursively. When the children's level is excluded, the node takes
	 * its nearest non-excluded descendants as its children instead. Only nodes left with no
	 * children get an axis coordinate, in depth-first order. So every leaf, including one reached
	 * only by skipping, is a chart point.
	 */
	private IntelligentChartViewModel.TreeNode createClientTreeNode(AdhocDataStrategy strategy,
																	TreeNode treeNode,
																	int axis,
																	AxisCoordinateCounter axisCoordinateCounter,
																	LevelCounter levelCounter,
																	Set<Integer> treeNodeLevelsToExclude) {
		IntelligentChartViewModel.TreeNode clientTreeNode = new IntelligentChartViewModel.TreeNode();
		clientTreeNode.setLabel(getLabelForHTML(strategy.getSourceType(), treeNode, axis));
		clientTreeNode.setAll(isAllTreeNode(treeNode));

		levelCounter.increment();
		clientTreeNode.setLevel(levelCounter.get());

		List<TreeNode> children;

		boolean skipNextLevel = shouldSkipNextLevelTreeNode(strategy, treeNode, treeNodeLevelsToExclude);
		if (skipNextLevel) {
			// Example with levels 1 and 2 excluded: the root's children are at level 1, so level-2
			// nodes are gathered. A level-1 node's children are at level 2 and also excluded, so
			// level-3 nodes are gathered. A level-2 node's children are at level 3 and not
			// excluded, so the loop stops and the level-3 nodes become the children.
			List<TreeNode> skippedLevelNodes = getSortedChildren(treeNode);
			do {
				children = new ArrayList<TreeNode>();
				for (TreeNode skippedLevelNode : skippedLevelNodes) {
					children.addAll(getSortedChildren(skippedLevelNode));
				}
				// Only the first node of the layer just expanded is checked, so all nodes in one
				// layer are treated as sharing a level. An empty layer ends the loop.
				skipNextLevel = !children.isEmpty() && shouldSkipNextLevelTreeNode(strategy, skippedLevelNodes.get(0), treeNodeLevelsToExclude);
				skippedLevelNodes = children;
			} while (skipNextLevel);
		} else {
			children = getSortedChildren(treeNode);
		}

		clientTreeNode.setAxisCoordinate(getAxisCoordinate(!children.isEmpty(), axisCoordinateCounter));
		for (TreeNode childTreeNode : children) {
			clientTreeNode.getChildren().add(createClientTreeNode(strategy, childTreeNode, axis,
					axisCoordinateCounter, levelCounter, treeNodeLevelsToExclude));
		}

		// Restores the depth so sibling subtrees start from the same level.
		levelCounter.decrement();
		return clientTreeNode;
	}

	/**
	 * When sorting state applies, children come in the order iterateLevel(1) yields them.
	 * Otherwise the result is what getChildren returns. Callers only read the list.
	 */
	private List<TreeNode> getSortedChildren(TreeNode treeNode) {
		AdhocUnifiedState state = (AdhocUnifiedState) getState();
		CrosstabSortingState sortingState = state.getCrosstabState().getSortingState();
		List<TreeNode> children;
		if (sortingState != null && sortingState.isSortingApplied()) {
			children = new ArrayList<TreeNode>(treeNode.getChildren().size());
			Iterator<TreeNode> childrenIterator = treeNode.iterateLevel(1);
			while (childrenIterator.hasNext()) {
				children.add(childrenIterator.next());
			}
		} else {
			children = treeNode.getChildren();
		}
		return children;
	}

	/**
	 * An All node is any of the three All or placeholder member types, or an OLAP member named
	 * like the All member.
	 */
	private boolean isAllTreeNode(TreeNode treeNode) {
		return treeNode.getMember() instanceof AllValuesDimensionMember
			|| treeNode.getMember() instanceof Olap4jPlaceHolderDimensionMember
			|| treeNode.getMember() instanceof Olap4jAllDimensionMember
			|| isAllMemberNode(treeNode);
	}

	/**
	 * Only OLAP members carry an actual name; any other member type gives false.
	 */
	private boolean isAllMemberNode(TreeNode node) {
		String actualMemberName = null;
		if (node.getMember() instanceof Olap4jDimensionMember) {
			Olap4jDimensionMember olap4jDimensionMember = (Olap4jDimensionMember)node.getMember();
			actualMemberName = olap4jDimensionMember.getActualName();
		}
		return actualMemberName != null && actualMemberName.equals(ALL_MEMBER_ACTUAL_NAME);
	}

	/**
	 * Decides from the first child alone, and never for non-OLAP sources or childless nodes.
	 */
	private boolean shouldSkipNextLevelTreeNode(AdhocDataStrategy strategy,
												TreeNode treeNode,
												Set<Integer> treeNodeLevelsToExclude) {
		return strategy.isOLAP()
			&& treeNode.getChildren() != null
			&& !treeNode.getChildren().isEmpty()
			&& treeNodeLevelsToExclude.contains(treeNode.getChildren().get(0).getLevel());
	}

	/**
	 * Inner nodes get -1; each leaf takes the next counter value.
	 */
	private int getAxisCoordinate(boolean hasChildren,
								  AxisCoordinateCounter axisCoordinateCounter) {
		if (hasChildren) {
			return -1;
		} else {
			axisCoordinateCounter.increment();
			return axisCoordinateCounter.get();
		}
	}

	/**
	 * A zero-size array is built when the query has no measures or either axis has no leaves.
	 * Otherwise the array is leaf rows by leaf columns.
	 */
	private void createDataArray(IntelligentChartViewModel intelligentChartViewModel, AdhocDataStrategy strategy,
								 DimensionDataSet dimensionDataSet, int rowPointsCount, int columnPointsCount, boolean queryHasMeasures) {
		boolean isTimeSeries = IntelligentChartUtils.isTimeSeries((AdhocUnifiedState) getState());
		boolean isHeatMapTimeSeries = IntelligentChartUtils.isHeatMapTimeSeries((AdhocUnifiedState)getState());
		IntelligentChartViewModel.Data[][] data;
		if (!queryHasMeasures || rowPointsCount == 0 || columnPointsCount == 0) {
			data = createDataArray(0, 0, isTimeSeries || isHeatMapTimeSeries);
		} else {
			data = createDataArray(rowPointsCount, columnPointsCount, isTimeSeries || isHeatMapTimeSeries);
			fillDataArray(strategy, dimensionDataSet, data);
		}
		intelligentChartViewModel.getQueryData().setData(data);
	}

	/**
	 * The element type is TimeSeriesData or CommonData. fillDataArray tests the same flags, so the
	 * objects it stores match the array type; a mismatch would raise ArrayStoreException. Cells
	 * start null.
	 */
	private IntelligentChartViewModel.Data[][] createDataArray(int rowPointsCount, int columnPointsCount, boolean timeSeries) {
		IntelligentChartViewModel.Data[][] data = timeSeries
			? new IntelligentChartViewModel.TimeSeriesData[rowPointsCount][columnPointsCount]
			: new IntelligentChartViewModel.CommonData[rowPointsCount][columnPointsCount];
		return data;
	}

	/**
	 * This runs only when both point counts are positive, which needs both axis trees to exist.
	 * Row leaves form the outer loop and column leaves the inner one. Each visited leaf advances
	 * its index, so a cell's position comes from leaf order alone.
	 */
	private void fillDataArray(AdhocDataStrategy strategy, DimensionDataSet dimensionDataSet, IntelligentChartViewModel.Data[][] data) {
		TreeNode rowAxis = dimensionDataSet.getRowAxisNode();
		TreeNode columnAxis = dimensionDataSet.getColumnAxisNode();
		boolean isTimeSeries = IntelligentChartUtils.isTimeSeries((AdhocUnifiedState) getState());
		boolean isHeatMapTimeSeries = IntelligentChartUtils.isHeatMapTimeSeries((AdhocUnifiedState)getState());

		int rowIndex = 0;
		Iterator<TreeNode> rowLeavesIterator = rowAxis.iterateLevelWithHigherLeaves(rowAxis.getDeepestLevel());
		while (rowLeavesIterator != null && rowLeavesIterator.hasNext()) {
			TreeNode rowTreeNode = rowLeavesIterator.next();
			int columnIndex = 0;

			Iterator<TreeNode> columnLeavesIterator = columnAxis.iterateLevelWithHigherLeaves(columnAxis.getDeepestLevel());
			while (columnLeavesIterator != null && columnLeavesIterator.hasNext()) {
				TreeNode columnTreeNode = columnLeavesIterator.next();
				Object objectValue;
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
				// A null measure stays null and a Double is used as is. Anything else is parsed
				// from its text, so "12.5" gives 12.5, while text that cannot be parsed gives 0.0.
				Double value = null;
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
				if (!isTimeSeries && !isHeatMapTimeSeries) {
					data[rowIndex][columnIndex] = new IntelligentChartViewModel.CommonData(value);
				} else {
					// When the time series configuration is not correct, the cell stays null but
					// the indexes still advance.
					if ((isTimeSeries && IntelligentChartUtils.isCorrectTimeSeriesConfiguration((AdhocUnifiedState)getState()))
							|| (isHeatMapTimeSeries && IntelligentChartUtils.isCorrectTimeSeriesConfiguration((AdhocUnifiedState)getState()))) {
                        String type = null;
                        Long timestamp;
                        // The type string is chosen by the row member's value class and decides
                        // the time zone below. A LocalDate counts as "java.sql.Date"; any other
                        // non-null class fails with IllegalStateException.
                        if (rowTreeNode.getMember().getValue() == null) {
                            timestamp = null;
                        } else if (rowTreeNode.getMember().getValue() instanceof LocalDateTime) {
                            timestamp = ((LocalDateTime) rowTreeNode.getMember().getValue()).toDate().getTime();
                            type = "java.sql.Timestamp";
                        } else if (rowTreeNode.getMember().getValue() instanceof LocalDate) {
                            timestamp = ((LocalDate) rowTreeNode.getMember().getValue()).toDate().getTime();
                            type = "java.sql.Date";
                        } else if (rowTreeNode.getMember().getValue() instanceof Timestamp) {
                            timestamp = ((Timestamp) rowTreeNode.getMember().getValue()).getTime();
                            type = "java.sql.Timestamp";
                        } else if (rowTreeNode.getMember().getValue() instanceof Time) {
                            timestamp = ((Time) rowTreeNode.getMember().getValue()).getTime();
                            type = "java.sql.Time";
                        } else {
                            throw new IllegalStateException("Unsupported Date type. Type is: " + rowTreeNode.getMember().getValue().getClass().getName());
                        }

						// Adds the zone's offset at that instant to the epoch millis. A zone at
						// UTC+2 adds 7,200,000 ms, so the value shows that zone's wall-clock time
						// as if it were UTC. The client zone is used only when the engine says the
						// type needs client time zone formatting.
						if (timestamp != null) {
							TimeZone typeDependentTimeZone = getAdhocEngine().toApplyDateClientTimezoneFormatting(type) ?
									clientTimeZone : TimeZone.getDefault();
							int destTimeZone = typeDependentTimeZone.getOffset(timestamp);
							timestamp += destTimeZone;
						}
						data[rowIndex][columnIndex] = new IntelligentChartViewModel.TimeSeriesData(value, timestamp == null ? null : timestamp.toString());
					}
					else {
						//ignore incorrect time series configuration
					}
				}

				++columnIndex;
			}
			++rowIndex;
		}
	}

	/**
	 * Fills the client metadata: axis levels, measure labels, which axis holds measures, the OLAP
	 * flag, whether every visible level is expanded, and whether the chart can render.
	 */
	private void createMetadata(IntelligentChartViewModel intelligentChartViewModel, AdhocUnifiedState state,
								AdhocDataStrategy strategy) {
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
	 * A query counts as full data only when every visible level on both axes is expanded.
	 */
	private boolean isFullDataQuery(CrosstabStateDelegate crosstabState) {
		return areAllLevelsExpanded(crosstabState.getColumnDimensions())
				&& areAllLevelsExpanded(crosstabState.getRowDimensions());
	}

	/**
	 * Hidden levels are ignored. A dimension without levels fails with IllegalStateException
	 * rather than counting as expanded.
	 */
	private boolean areAllLevelsExpanded(List<AdhocQueryDimension> dimensions) {
		for (AdhocQueryDimension dimension: dimensions) {
			List<AdhocQueryLevel> levels = dimension.getLevelsForSelectedHierarchy();
			if (levels == null || levels.size() == 0) {
				throw new IllegalStateException("Dimension should have at least one level.");
			} else {
				for (AdhocQueryLevel level: levels) {
					if (level.isVisible() && !level.isExpanded()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Rows take precedence over columns. If neither axis holds the dimension named "Measures", the
	 * result is still 0.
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
	 * Measure labels are appended in the state's measure order.
	 */
	private void createMeasuresMetadata(IntelligentChartViewModel intelligentChartViewModel, AdhocUnifiedState state) {
		List<String> measures = intelligentChartViewModel.getQueryData().getMetadata().getMeasures();
		for (AdhocColumn adhocColumn: state.getMeasures()) {
			measures.add(adhocColumn.getLabel());
		}
	}

	/**
	 * Axis 0 holds the row levels and axis 1 the column levels. The lists are added before they
	 * are filled, and the metadata keeps them.
	 */
	private void createAxesMetadata(IntelligentChartViewModel intelligentChartViewModel,
									CrosstabStateDelegate crosstabState) {
		List<IntelligentChartViewModel.Level> rowLevels = new ArrayList<IntelligentChartViewModel.Level>();
		List<IntelligentChartViewModel.Level> columnLevels = new ArrayList<IntelligentChartViewModel.Level>();

		IntelligentChartViewModel.Metadata metadata = intelligentChartViewModel.getQueryData().getMetadata();
		metadata.getAxes().add(rowLevels);
		metadata.getAxes().add(columnLevels);

		createLevels(crosstabState.getRowDimensions(), rowLevels);
		createLevels(crosstabState.getColumnDimensions(), columnLevels);
	}

	/**
	 * Appends visible levels in dimension order, then hierarchy order, to whichever list is passed
	 * in, for both rows and columns.
	 */
	private void createLevels(List<AdhocQueryDimension> dimensions, List<IntelligentChartViewModel.Level> columnLevels) {
		for (AdhocQueryDimension dimension: dimensions) {
			for (AdhocQueryLevel level: dimension.getLevelsForSelectedHierarchy()) {
				if (level.isVisible()) {
					columnLevels.add(createLevel(dimension, level));
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive name match.
	 */
	private boolean isMeasureDimension(AdhocQueryDimension dimension) {
		return "Measures".equals(dimension.getName());
	}

	/**
	 * The label comes from the level's display text and the name from its original name.
	 */
	private IntelligentChartViewModel.Level createLevel(AdhocQueryDimension dimension, AdhocQueryLevel level) {
		IntelligentChartViewModel.Level clientLevel = new IntelligentChartViewModel.Level();
		clientLevel.setLabel(level.getDisplay());
		clientLevel.setDimension(dimension.getName());
		clientLevel.setName(level.getOriginalName());
		return clientLevel;
	}

    /**
     * The previous model is kept only to copy its generic data into the new one.
     * commonViewModelInit is told whether such a previous model existed.
     */
    @Override
	public CrosstabBaseViewModel initViewModel(AdhocUnifiedState state, AdhocDataStrategy strategy) throws Exception {
		ViewModel oldViewModel = viewModel;
		createViewModel();
		IntelligentChartViewModel intelligentChartViewModel = getIntelligentChartViewModel();
		if (oldViewModel != null)
			intelligentChartViewModel.copyGenericDataFromOldViewModel(oldViewModel);

		// fill in tree view model with data
		intelligentChartViewModel.setViewType(getViewType(state.getFieldManager()));

		IntelligentChartViewModel.ChartState clientChartState = intelligentChartViewModel.getChartState();
		IntelligentChartStateDelegate serverChartState = state.getIntelligentChartState();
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
		//pie charts specific
		clientChartState.setRotation(serverChartState.getRotation());
		clientChartState.setAlignment(serverChartState.getAlignment());
		clientChartState.setSingleAxisComboChart(serverChartState.isSingleAxisComboChart());
		clientChartState.setDonnutInnerSize(serverChartState.getDonnutInnerSize());
		clientChartState.setLegend(serverChartState.getLegend());
		clientChartState.setLegendBorder(serverChartState.isLegendBorder());
		clientChartState.setShowSingleMeasuresLabels(serverChartState.isShowSingleMeasuresLabels());
		clientChartState.setAutoScaleFonts(serverChartState.isAutoScaleFonts());
		clientChartState.setGaugesMinValue(serverChartState.getGaugesMinValue());
		clientChartState.setGaugesMaxValue(serverChartState.getGaugesMaxValue());
		clientChartState.setColor1Stop(serverChartState.getColor1Stop());
		clientChartState.setColor2Stop(serverChartState.getColor2Stop());
		clientChartState.setColor3Stop(serverChartState.getColor3Stop());
		// Each selected level is converted with its own query dimension as its dimension name.
		clientChartState.setColumnsSelectedLevels(toClientLevels(serverChartState.getColumnsSelectedLevels()));
		clientChartState.setRowsSelectedLevels(toClientLevels(serverChartState.getRowsSelectedLevels()));
		clientChartState.setShortMonths(getShortMonths());

		commonViewModelInit(oldViewModel != null);

		return intelligentChartViewModel;
	}

	/**
	 * Set only for a correctly configured time series. The categorizer name is read from the first
	 * row dimension.
	 */
	private void updateViewModelWithCategorizer(AdhocUnifiedState state , IntelligentChartViewModel.ChartState clientChartState) {
		if(IntelligentChartUtils.isTimeSeries(state) && IntelligentChartUtils.isCorrectTimeSeriesConfiguration(state)) {
			clientChartState.setTimeSeriesCategorizerName(state.getCrosstabState().getRowDimensions().get(0).getCategorizerName());
		}

	}

	/**
	 * Returns twelve month labels for the current locale, January at index 0 through December at
	 * index 11. Keys are looked up in the message source exactly as spelled.
	 */
	private String[] getShortMonths() {
		Locale locale = LocaleContextHolder.getLocale();
		String[] months = new String[] {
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
		return months;
	}

	/**
	 * Each level supplies its own query dimension, since these selected levels are not grouped by
	 * dimension.
	 */
	private List<IntelligentChartViewModel.Level> toClientLevels(List<AdhocQueryLevel> levels) {
		List<IntelligentChartViewModel.Level> clientLevels = new ArrayList<IntelligentChartViewModel.Level>(levels.size());
		for (AdhocQueryLevel level: levels) {
			clientLevels.add(createLevel(level.getQueryDimension(), level));
		}
		return clientLevels;
	}

	@Override
	protected String getReportPage() {
		return getResponsePage("intelligentChartReport");
	}

	/**
	 * OLAP metadata gives "olap_ichart"; any other gives "ichart".
	 */
	@Override
	protected String getViewType(AdhocMetadata metadata) {
		return metadata.isOLAP() ? "olap_ichart" : "ichart";
	}
}
