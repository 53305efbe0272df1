/*
 * Records a crosstab's sorting choices and turns them into a SortingState for the dimension
 * engine. Two kinds of sorting coexist: one column sort field kept in the unified state's sort
 * fields, which orders rows by the values under one column path, and header sorting kept as status
 * codes on row and column groups and their levels. The setters keep the two apart on the rows
 * axis: a column sort clears header sorting on the last row group, and a row header sort on that
 * group's last visible level clears the column sort. Every method except the constructors and
 * setter reads the delegate, so it must be set first.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.dimengine.AxisSorter;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.SortingState;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CrosstabSortingState implements Serializable {
	
	/**
	 * Constant names are the sortType strings callers pass; valueOf throws
	 * IllegalArgumentException for any other string, including a different case. toInt gives the
	 * codes stored on groups and levels.
	 */
	public static enum SortingStatus {
		asc(1), desc(2), none(0);
		
		private int sortStatus;
		
		private SortingStatus(int sortStatus) {
			this.sortStatus = sortStatus;
		}
		
		public int toInt() {
			return sortStatus;
		}
		
		public boolean isAscending() {
			return this == asc;
		}
		
		public boolean isNone() {
			return this == none;
		}
	}
	
	private static Logger log = Logger.getLogger(CrosstabSortingState.class);
	
	private CrosstabStateDelegate crosstabState;
	
	public CrosstabSortingState() {
		
	}
	
	public CrosstabSortingState(CrosstabStateDelegate crosstabState) {
		this();
		this.crosstabState = crosstabState;
	}
	
	/**
	 * Any previous column sort is always dropped, so "none" only clears. Otherwise the last row
	 * group's header sort is reset, because both sorts end up on the rows axis in toSortingState.
	 * For example, ("L", "a/b", "desc") leaves one field on path "a/b" with ascending false.
	 */
	public void setColumnSorting(String levelName, String path, String sortType) {
		SortingStatus status = SortingStatus.valueOf(sortType);
		
		clearColumnSorting();
		if (status.isNone())
			return;
		
		clearAxisHeaderSorting(crosstabState.getRowGroups());
		
		AdhocTableSortField field = new AdhocTableSortField(levelName, path, status.isAscending());
		crosstabState.getUnifiedState().addSortField(field);
	}
	
	/**
	 * Paths hold URL-encoded component names, so the renamed measure is matched and written in
	 * encoded form by replacePathComponent.
	 */
	public void updateMeasureSortingAfterAggregationChange(String oldMeasureName, String newMeasureName) {
		if (hasColumnSorting()) {
			AdhocTableSortField sortingField = getColumnSortingField();
			String newPath = replacePathComponent(sortingField.getPath(), oldMeasureName, newMeasureName);
			sortingField.setPath(newPath);
		}		
	}
	
	
	/**
	 * The column sort is cleared only for a non-none row header sort on the last visible level of
	 * the last row group, the level whose order would compete with it on the rows axis.
	 */
	public void setHeaderSorting(String dimensionName, String levelName, String sortType, boolean isColumn) {
		SortingStatus sortingStatus = SortingStatus.valueOf(sortType);
		
		if (!isColumn && !sortingStatus.isNone()) {
			if (isLastLevelInRow(dimensionName, levelName)) {
				clearColumnSorting();
			}
		}
		
		AdhocGroup dimension = isColumn ? 
				crosstabState.getColumnGroup(dimensionName) : crosstabState.getRowGroup(dimensionName);
		
		// Level sorting is tried first; a null levelName, or setLevelSortingMap returning false,
		// puts the status on the whole group instead.
		if (levelName != null && dimension.setLevelSortingMap(levelName, sortingStatus.toInt())) {
			return;
		}
		
		dimension.setSortStatus(sortingStatus.toInt());		
	}
	
	/**
	 * Any sortType other than "asc" gives factor -1, but valueOf below throws unless the string is
	 * a SortingStatus name. The unified state's measure list is reordered in place by label.
	 */
	public void sortMeasureHeaders(String sortType, boolean isRow) {
		final int sortDirectionFactor = "asc".equals(sortType) ? 1 : -1;
		
		if (isRow)
			clearColumnSorting();
		
		AdhocQueryDimension measuresDimension = (AdhocQueryDimension)crosstabState.getMeasuresDimension();
		measuresDimension.setMeasuresSorting(SortingStatus.valueOf(sortType).toInt());
		List<AdhocColumn> measures = crosstabState.getUnifiedState().getMeasures();
		Collections.sort(measures, new MeasureComparator<String>(sortDirectionFactor) {
			@Override
			public String valueToCompare(AdhocColumn m) {
				return m.getLabel();
			}
		});
	}
	
	public void clearMeasureHeaderSorting() {
		AdhocQueryDimension measuresDimension = (AdhocQueryDimension)crosstabState.getMeasuresDimension();
		if (measuresDimension != null) {
			measuresDimension.setMeasuresSorting(SortingStatus.none.toInt());
		}
	}
	
	/**
	 * The order of steps matters: with no measures the column sort is dropped before it is
	 * checked. A column sort path is looked up on the COLUMNS axis but its sorter orders ROWS. The
	 * row header sorter is given that column sorter, null if there is none, while the column
	 * header sorter always gets null.
	 */
	public SortingState toSortingState(DimensionDataSet dds) {
		SortingState sortingState = new SortingState();
		AxisSorter sorter = null;
		
		if (crosstabState.getMeasures().isEmpty()) {
			clearColumnSorting();
		}
		
		if (hasColumnSorting()) {
			AdhocTableSortField sortField = getColumnSortingField();
			// sorting field can be non-existing, so we do a safety check
			// and change internal state accordingly (remove wrong field)
			if (dds.getNodeByPath(AxisName.COLUMNS, sortField.getPath()) != null) {
				sorter = dds.createAxisSorter(dds, sortField.getPath(), sortField.isAscending(), sortField.getMeasureIndex());
				sortingState.addSorter(sorter, AxisName.ROWS);
			} else {
				clearColumnSorting();
			}
		}

		if (hasAxisHeaderSorting(crosstabState.getRowGroups())) {
			sortingState.addSorter(
					dds.createAxisHeaderSorter(convertDimensionsToMap(crosstabState.getRowGroups()), sorter), AxisName.ROWS);
		}
		if (hasAxisHeaderSorting(crosstabState.getColumnGroups())) {
			sortingState.addSorter(
					dds.createAxisHeaderSorter(convertDimensionsToMap(crosstabState.getColumnGroups()), null), AxisName.COLUMNS);
		}
		
		return sortingState;
	}
	
	public boolean isSortingApplied() {
		return hasColumnSorting() || hasAxisHeaderSorting(crosstabState.getRowGroups()) 
				|| hasAxisHeaderSorting(crosstabState.getColumnGroups());
	}
	
	public boolean hasColumnSorting() {
		return !getUnifiedState().getSortFields().isEmpty();
	}
	
	public void clearColumnSorting() {
		getUnifiedState().clearSorting();
	}
	
	/**
	 * Only the last group and its last visible level are reset; an empty list is a no-op.
	 */
	private void clearAxisHeaderSorting(List<AdhocGroup> dimensions) {
		if (!dimensions.isEmpty()) {
			AdhocGroup lastDimension = dimensions.get(dimensions.size() - 1);
			lastDimension.setSortStatus(SortingStatus.none.toInt());
			AdhocLevel lastLevelFromLastDimension = lastDimension.getLastVisibleLevel();
			if (lastLevelFromLastDimension != null) {
				lastDimension.setLevelSortingMap(lastLevelFromLastDimension.getName(), SortingStatus.none.toInt());
			}
		}
	}
	
	/**
	 * A group counts as sorted if either its own status is not none or any of its levels holds a
	 * sorting entry.
	 */
	private boolean hasAxisHeaderSorting(List<AdhocGroup> dimensions) {
		for (AdhocGroup dim: dimensions) {
			if (dim.getSortStatus() != SortingStatus.none.toInt()) {
				return true;
			}

			if (dim.containsLevelSorting()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A last group with no visible level, or a null levelName meaning a group-level sort, is
	 * treated as the last level.
	 */
	private boolean isLastLevelInRow(String groupName, String levelName) {
		AdhocGroup rowGroup = crosstabState.getRowGroup(crosstabState.getRowGroups().size() - 1);
		AdhocLevel lastLevelFromLastDimension = rowGroup.getLastVisibleLevel();
		if (!groupName.equals(rowGroup.getName())) {
			return false;
		}
		if (lastLevelFromLastDimension == null) {
			return true;
		}
		return levelName == null || levelName.equals(lastLevelFromLastDimension.getName());
	}
	
	/**
	 * Only the first matching component is replaced; a missing one returns the path unchanged, as
	 * does an encoding error. For example "East/Sum+Qty" with "Sum Qty" renamed to "Avg Qty"
	 * becomes "East/Avg+Qty".
	 */
	private String replacePathComponent(String path, String component, String newComponent) {
		String[] components = path.split("/");
		try {
			int pos = ArrayUtils.indexOf(components, URLEncoder.encode(component, "UTF-8"));
			if (pos < 0)
				return path;
			components[pos] = URLEncoder.encode(newComponent, "UTF-8");
			return StringUtils.join(components, "/");
		} catch (UnsupportedEncodingException e) {
			log.error("Error when trying to encode column name: ", e);
			return path;
		}
	}
	
	public AdhocUnifiedState getUnifiedState() {
		return crosstabState.getUnifiedState();
	}
	
	@EasyXML.ParentProperty
	public CrosstabStateDelegate getCrosstabState() {
		return crosstabState;
	}
	
	public void setCrosstabState(CrosstabStateDelegate crosstabState) {
		this.crosstabState = crosstabState;
	}
	
	/**
	 * Only the first sort field is used; callers check hasColumnSorting first, since get(0) throws
	 * on an empty list.
	 */
	public AdhocTableSortField getColumnSortingField() {
		return (AdhocTableSortField)getUnifiedState().getSortFields().get(0);
	}
	
	/**
	 * The groups fill one shared map in list order; each setupSortingMap result replaces the map
	 * passed to the next group.
	 */
	private Map<String, Integer> convertDimensionsToMap(List<AdhocGroup> dimensions) {
		Map<String, Integer> headersSortingMap = new HashMap<String, Integer>(dimensions.size());
		for (AdhocGroup d: dimensions) {
			headersSortingMap = d.setupSortingMap(headersSortingMap);  
		}
		return headersSortingMap;
	}
}
