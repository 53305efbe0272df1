/*
 * Keeps the crosstab layout of an adhoc report: row groups live in the unified state, while column
 * groups, expanded-node path sets, display flags, a sorting state and per-axis transformations
 * live here. Inserts on either axis look the field up in the unified state and make group and
 * level names unique across both axes. Query axes are rebuilt on each request from the current
 * groups, node set and the transformation stored under the axis name. Setters for node sets and
 * transformations URL-decode their input, and updateSortModel or initAxisTransformations then bind
 * the loaded transformations to axes and levels.
 */
package com.brirenex.ji.adhoc;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSTimeBalanceException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the crosstab-specific part of the adhoc state: row and column groups,
 * uncollapsed nodes, sorting state and axis transformations.
 */
@EasyXML.MapByDefault
public class CrosstabStateDelegate implements Serializable, Cloneable {

    protected final Logger log = LogManager.getLogger(this.getClass());

    /**
     * Owning state that supplies row groups, fields, measures, sort fields and the mode string;
     * most methods dereference it, so it must be set before use (the no-argument constructor
     * leaves it null).
     */
    private AdhocUnifiedState unifiedState;

    /**
     * Column groups in axis order; index 0 is the first position and -1 passed to the private
     * insert means append.
     */
    private List<AdhocGroup> crosstabColumnGroups = new ArrayList();
    /**
     * Row node paths; collapseRowNode adds a path, expandRowNode removes it, and the set is handed
     * to every row axis built by getAxis.
     */
    private Set<String> uncollapsedRowNodes  = new HashSet<String>();
    private Set<String> uncollapsedColumnNodes = new HashSet<String>();
    /**
     * Read only by getActualCrosstabWidth to size the layout.
     */
    private int numberOfColumns;
    private boolean showLabels = true;
    private boolean safeRowMode = true;
    private boolean safeColumnMode = true;
    /**
     * Holds a back-reference to this delegate, which setSortingState and clone re-establish.
     */
    private CrosstabSortingState sortingState;
    
    private boolean mergeCrosstabCells = true;

    public static final int DEFAULT_CELL_WIDTH = 100;

    // move this to messages or whatever when we get a chance
    public static final String MEASURES = "Measures";

    /**
     * Set by the deprecated collapsed-node setters, which only run when old saved state supplies
     * those properties.
     */
    private boolean upgradeForAdhocBefore37 = false;
    
    /**
     * Binds a new sorting state to this instance; unifiedState stays null until the other
     * constructor or setUnifiedState provides it.
     */
    public CrosstabStateDelegate() {
    	sortingState = new CrosstabSortingState(this);	
    }

    public CrosstabStateDelegate(AdhocUnifiedState adhocUnifiedState) {
    	this();	
    	this.unifiedState = adhocUnifiedState;
    }
    
    @EasyXML.ParentProperty
    public AdhocUnifiedState getUnifiedState() {
        return unifiedState;
    }

    public List<AdhocGroup> getColumnGroups() {
        return crosstabColumnGroups;
    }

    /**
     * Groups that are not query dimensions are wrapped in new AdhocQueryDimension objects, so the
     * result can hold objects that are not in the column group list.
     */
    public List<AdhocQueryDimension> getColumnDimensions() {

        List<AdhocQueryDimension> dims = new ArrayList();

        for (AdhocGroup g : getColumnGroups()) {
            if (g instanceof AdhocQueryDimension)
                dims.add((AdhocQueryDimension) g);
            else {
                AdhocQueryDimension qd = new AdhocQueryDimension(g, null);
                dims.add(qd);
            }
        }

        return dims;
    }

    /**
     * @param index 0-based index
     * @return
     */
    public AdhocGroup getColumnGroup(int index) {
        return crosstabColumnGroups.get(index);
    }
    
    /**
     * Linear search returning the first group whose name equals the argument exactly, or null when
     * none does.
     */
    public AdhocGroup getColumnGroup(String name) {
        for (AdhocGroup g : getColumnGroups()) {
            if (g.getName().equals(name))
                return g;
        }
        return null;
    }
    
    public AdhocGroup getRowGroup(String name) {
        for (AdhocGroup g : getRowGroups()) {
            if (g.getName().equals(name))
                return g;
        }
        return null;
    }

    /**
     * Resets the list first, then appends each group through the private insert, so every group is
     * field-checked and renamed if needed; names only clash with row groups or earlier groups in
     * the input, e.g. two groups named Region become Region and Region_1.
     */
    public void setColumnGroups(List<AdhocGroup> columnGroups) {

        clearColumnGroups();
        for (AdhocGroup g : columnGroups) {
            insertColumnGroup(g, -1);
        }
    }

    public void clearColumnGroups() {
        this.crosstabColumnGroups = new ArrayList<AdhocGroup>();
    }

    public void clearRowGroups() {
        unifiedState.clearGroups();
    }

    public boolean hasColumnGroups() {
        return crosstabColumnGroups != null && !crosstabColumnGroups.isEmpty();
    }

    public int getNumberOfColumnGroups() {
        return getColumnGroups().size();
    }

  
    /**
     * Never returns false: either passes or throws when a date or timestamp dimension is added
     * while a measure has a non-default first-level aggregate.
     */
    private boolean checkIfInsertLegal(AdhocDimension ad) throws JSException
    {
    	if (hasTimeBalanceAggregate() && (TypeUtil.isDateType(ad.getType()) || TypeUtil.isTimestampType(ad.getType())))
    		throw new JSTimeBalanceException("query.timebalance.multiple.datefield");
    	return true;
    }

    /**
     * insert the group at the indicated position. If the position is -1 then
     * the group will be added to the end.
     *
     * @param fieldName fieldName is a dimension identifier
     * @param position
     * @return
     */
    public AdhocGroup insertColumnGroup(String fieldName, int position, String catName, String labelOverride) {

        // get the field, then create an AdhocGroup with it.
        // unified state will have some field factory thingy to get the args
        // grouping doesn't know where fields come from.

        AdhocDimension d = (AdhocDimension) unifiedState.findField(fieldName,
                                               Field.Kind.DIMENSION);

        // An unknown field name fails here, before the column list or sorting state is touched.
        if (d == null)
            throw new IllegalArgumentException("adding group with unknown field: " + fieldName);

        AdhocQueryDimension qd = new AdhocQueryDimension(d);

        // On an empty list any position becomes 0, e.g. a requested 5 would otherwise make
        // List.add throw IndexOutOfBoundsException.
        if (getColumnGroups().size() == 0)
            position = 0; // the first group added to the crosstab always goes to position 0

        qd.setCategorizerName(catName);

        qd.setLabelOverride(labelOverride);

        // After the insert, column sorting is cleared and measure sorting on the rows is
        // revalidated, since the column layout it depends on has changed.
        insertColumnGroup(qd, position);
        sortingState.clearColumnSorting(); // when we change anything in the
		// crosstab model we reset all sorting
        validateMeasureSort(AxisName.ROWS);

        return qd;
    }

    /**
     * insert the group at the indicated position. If the position is -1 then
     * the group will be added to the end.
     *
     */
    private void insertColumnGroup(AdhocGroup group, int position) {

        // -1 maps to the current size (append); any other value goes straight to List.add, which
        // throws when it is negative or beyond the size.
        if (position == -1)
            position = crosstabColumnGroups.size();

        // A group without a field name is assumed to be named after its field, and that name is
        // what the lookup below uses.
        if (group.getFieldName() == null)
            group.setFieldName(group.getName());

        // Without a field manager the group is accepted without checking its field.
        if (unifiedState.getFieldManager() != null) {
            AdhocDimension d = (AdhocDimension) unifiedState.findField(group.getFieldName(),
                                                   Field.Kind.DIMENSION);
            if (d == null)
                throw new IllegalArgumentException("adding group with unknown field: "
                        + group.getFieldName());
        }

        // The group is not in either list yet, so a group that was removed and is being reinserted
        // (as in moveColumnGroup) keeps its own name.
        group.setName(getUniqueGroupName(group.getName()));

        ensureUniqueLevelName(group);

        crosstabColumnGroups.add(position, group);
    }

    /**
     * Acts only when the new group is a query dimension with exactly one level and every existing
     * row and column group is one too; any other group makes it return unchanged. It collects all
     * existing level names and renames the new level on a clash.
     */
    void ensureUniqueLevelName(AdhocGroup newGroup) {
        if (!(newGroup instanceof AdhocQueryDimension))
            return;

        AdhocQueryDimension qd = (AdhocQueryDimension) newGroup;

        if (qd.getLevels() == null || qd.getLevels().size() != 1)
            return;

        Set<String> levelNames = new HashSet();

        for (AdhocGroup g : getRowGroups()) {
            if (!(g instanceof AdhocQueryDimension))
                return;

            AdhocQueryDimension qd2 = (AdhocQueryDimension) g;

            if (qd2.getLevels() == null || qd2.getLevels().size() != 1)
                return;

            levelNames.add(qd2.getLevels().get(0).getName());
        }

        for (AdhocGroup g : getColumnGroups()) {
            if (!(g instanceof AdhocQueryDimension))
                return;

            AdhocQueryDimension qd2 = (AdhocQueryDimension) g;

            if (qd2.getLevels() == null || qd2.getLevels().size() != 1)
                return;

            levelNames.add(qd2.getLevels().get(0).getName());
        }

        // Example: existing levels {Year}, new group Year_1 whose level is Year: Year_1 is not a
        // level name, so the level becomes Year_1.
        AdhocQueryLevel theLevel = qd.getLevels().get(0);
        if (levelNames.contains(theLevel.getName())) {
            // When the group name is also taken as a level name, suffixes without underscore are
            // tried; i=0 always clashes, so for levels {Year} and group Year the level becomes
            // Year1.
            if (levelNames.contains(qd.getName())) {
                // Find a unique name.
                int i = 0;
                while (true) {
                    String newName =
                        i == 0 ? theLevel.getName() : theLevel.getName() + i;
                    if (!levelNames.contains(newName)) {
                        theLevel.setName(newName);
                        break;
                    }
                    i += 1;
                }
            } else {
                theLevel.setName(qd.getName());
            }
            // Called after a rename so the dimension's level lookup reflects the new level name.
            qd.resetLevelMap();
        }
    }

    /**
     * Checks row groups first, then column groups, by exact name match.
     */
    public boolean groupAlreadyExists(String groupName) {

        for (AdhocGroup g : getRowGroups()) {
            if (g.getName().equals(groupName))
                return true;
        }

        for (AdhocGroup g : getColumnGroups()) {
            if (g.getName().equals(groupName))
                return true;
        }
        return false;
    }

    /**
     * Appends _1, _2 and so on until free; e.g. with Region and Region_1 taken, Region_2 is
     * returned. The loop ends because there are finitely many groups.
     */
    public String getUniqueGroupName(String proposedName) {
        int i = 0;
        while (true) {
            String groupName = (i == 0 ? proposedName : proposedName + "_" + i);
            if (!groupAlreadyExists(groupName))
                return groupName;
            i++;
        }
    }

    /**
     * c2 is an index into the list after removal, and -1 appends; the removed group keeps its name
     * on reinsertion. Page dimensions are recalculated and column sorting reset afterwards.
     */
    public void moveColumnGroup(int c1, int c2) throws Exception {
        AdhocGroup o1 = crosstabColumnGroups.remove(c1);
        insertColumnGroup(o1, c2);
        ensureInnerColumnGroupsHaveSummaries();
        unifiedState.calculatePageDimensions();
        sortingState.clearColumnSorting(); // when we change anything in the
		// crosstab model we reset all sorting
        validateMeasureSort(AxisName.ROWS);
    }

    // remove column group at position index (0 based)
    public AdhocGroup removeColumnGroup(int c, boolean recalc) {
        AdhocGroup bye = crosstabColumnGroups.remove(c);
        if (recalc)
	        unifiedState.calculatePageDimensions();
        return bye;
    }

    /**
     * ArrayList.remove(-1) throws IndexOutOfBoundsException, so this needs at least one column
     * group.
     */
    public void removeInnermostColumnGroup() {
        crosstabColumnGroups.remove(crosstabColumnGroups.size() - 1);
    }

    public void ensureInnerColumnGroupsHaveSummaries() {
    }

    public List<AdhocGroup> getRowGroups() {
        return unifiedState.getGroups();
    }

    /**
     * Casts every row group, so a row group that is not a query dimension raises
     * ClassCastException.
     */
    public List<AdhocQueryDimension> getRowDimensions() {

        List<AdhocQueryDimension> dims = new ArrayList();

        for (AdhocGroup g : getRowGroups()) {
            dims.add((AdhocQueryDimension) g);
        }

        return dims;
    }

    public void setRowGroups(List<AdhocGroup> rowGroups) {
        unifiedState.setGroups(rowGroups);
    }

    /**
     * @param index 0-based index
     * @return
     */
    public AdhocGroup getRowGroup(int index) {
        return unifiedState.getGroup(index);
    }

    /**
     * Insertion, field lookup and naming are delegated to the unified state; the categorizer and
     * label override are applied to the returned group.
     */
    public AdhocGroup insertRowGroup(String fieldName, int position, String catName, String labelOverride) {

        AdhocGroup group = unifiedState.insertGroup(fieldName, position);

        group.setCategorizerName(catName);
        group.setLabelOverride(labelOverride);

        return group;
    }

    /**
     * Package-private overload that inserts an existing group object, used when moving groups
     * between axes.
     */
    void insertRowGroup(AdhocGroup g, int position) {
        unifiedState.insertGroup(g, position);
    }

    public void moveRowGroup(int g1, int g2) throws Exception {
        unifiedState.moveGroup(g1, g2);
        ensureInnerRowGroupsHaveSummaries();
        unifiedState.calculatePageDimensions();
    }

    public void removeInnermostRowGroup() {
        unifiedState.removeLastGroup();
    }

    // remove the row group at the indicated position (0 based)
    public AdhocGroup removeRowGroup(int c, boolean recalc) {
        AdhocGroup bye = unifiedState.removeGroup(c);
        if (recalc)
            unifiedState.calculatePageDimensions();
        if (getAxisTransform(AxisName.ROWS) != null)
            getAxisTransform(AxisName.ROWS).setAxis(getAxis(AxisName.ROWS));
        return bye;
    }

    public int getNumberOfRowGroups() {
        return unifiedState.getNumberOfGroups();
    }

    public void ensureInnerRowGroupsHaveSummaries() {
    }

    public AdhocQueryAxis getRowAxis() {
        return getAxis(AxisName.ROWS);
    }

    public AdhocQueryAxis getColumnAxis() {
        return getAxis(AxisName.COLUMNS);
    }

	/**
	 * Keyed by AxisName.toString(); each axis has at most one top-level transformation, which may
	 * be composite and is walked with MultiTransform.visit.
	 */
	private Map<String, AxisTransformation> axisTransforms = new HashMap<String, AxisTransformation>();

    @EasyXML.MapToElement
	public Map<String, AxisTransformation> getAxisTransforms() {
		return axisTransforms;
	}
	
	/**
	 * decode mutates the transformations in place and returns the same map, so the caller's map is
	 * stored; a null map fails while iterating.
	 */
	public void setAxisTransforms(Map<String, AxisTransformation> axisTransforms) {
		this.axisTransforms = decode(axisTransforms);
	}

	public AxisTransformation getAxisTransform(AxisName axis) {
        return axisTransforms == null ? null : axisTransforms.get(axis.toString());
	}

	/**
	 * A null transform is stored under the key, so getAxisTransform then returns null; a non-null
	 * transform lacking an axis, or bound to the other axis, is bound to a newly built axis for
	 * this name.
	 */
	public void setAxisTransform(AxisName axis, AxisTransformation transform) {
		if (axisTransforms == null)
			axisTransforms = new HashMap<String, AxisTransformation>();
		axisTransforms.put(axis.toString(), transform);
        if (transform == null)
            return;
        if (transform.getAxis() == null || !transform.getAxis().getAxisName().equals(axis)){

            transform.setAxis(getAxis(axis));
        }
	}

    /**
     * Builds a new axis on each call from the live group list, node set and stored transformation,
     * so two calls never return the same object.
     */
    public AdhocQueryAxis getAxis(AxisName axis) {
        return new AdhocQueryAxis(axis, axis.equals(AxisName.ROWS) ? getRowGroups() : getColumnGroups(), axis
                .equals(AxisName.ROWS) ? getUncollapsedRowNodes() : getUncollapsedColumnNodes(), getAxisTransform(axis));
    }

    /**
     * Columns come first, then rows.
     */
    public List<AdhocQueryAxis> getAxes() {
        List<AdhocQueryAxis> axes = new ArrayList<AdhocQueryAxis>();
        axes.add(getColumnAxis());
        axes.add(getRowAxis());
        return axes;
    }

    /**
     * Returns a query axis for the given dimension.
     */
	public AdhocQueryAxis getAxisForDimension(AdhocQueryDimension qd)
	{
		// Uses List.contains, so the dimension is matched by equals; rows are checked before
		// columns.
		if (getRowGroups().contains(qd))
			return getRowAxis();
		
		if (getColumnGroups().contains(qd))
			return getColumnAxis();
		
		throw new IllegalArgumentException("dimension " + qd.getName() + " not found");
	}

    public boolean hasAnyGroups() {
        return hasColumnGroups() || unifiedState.hasGroup();
    }

    /*
	 * Probably adhoc should have its own cellset implementation.
	 */
    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public void setNumberOfColumns(int numberOfColumns) {
        this.numberOfColumns = numberOfColumns;
    }

    /**
     * Adds two cells to the column count, e.g. 5 columns give (5 + 2) * 100 = 700.
     */
    public int getActualCrosstabWidth() {
        return (this.getNumberOfColumns() + 2) * DEFAULT_CELL_WIDTH;
    }

    public void setUnifiedState(AdhocUnifiedState unifiedState) {
        this.unifiedState = unifiedState;
    }

    public Set<String> getUncollapsedRowNodes() {
        return uncollapsedRowNodes;
    }

    /**
     * Decodes each path while keeping encoded slashes, and copies the result into a new set.
     */
    public void setUncollapsedRowNodes(Set<String> expandedRowNodes) {
        this.uncollapsedRowNodes = new HashSet(decodeListOfPaths(expandedRowNodes));
    }


    @Deprecated
    public void setCollapsedRowNodes(Set<String> collapsedRowNodes) {
        this.uncollapsedRowNodes.addAll(decodeListOfPaths(collapsedRowNodes));
        upgradeForAdhocBefore37 = true;
    }

    /**
     * Left for backward compatibility
     * @param collapsedColumnNodes
     */
    @Deprecated
    public void setCollapsedColumnNodes(Set<String> collapsedColumnNodes) {
        this.uncollapsedColumnNodes.addAll(decodeListOfPaths(collapsedColumnNodes));
        upgradeForAdhocBefore37 = true;
    }

    /**
     * Returns every index from 0 to count - 1 whatever the node state, e.g. 3 column groups give
     * [0, 1, 2].
     */
    public List<Integer> getColunmGroupsWithCollapsedNodes() {
        List<Integer> uncollapsedNodeIndices = new ArrayList();
        int totalNumberOfColumnGroups = this.getNumberOfColumnGroups();
        for (int index = 0; index < totalNumberOfColumnGroups; index++) {
            uncollapsedNodeIndices.add(index);
        }
        return uncollapsedNodeIndices;
    }

    public List<Integer> getRowGroupsWithCollapsedNodes() {
        List<Integer> uncollapsedNodeIndices = new ArrayList();
        int totalNumberofRowGroups = this.getNumberOfRowGroups();
        for (int index = 0; index < totalNumberofRowGroups; index++) {
            uncollapsedNodeIndices.add(index);
        }
        return uncollapsedNodeIndices;
    }

    /**
     * Counts slashes and subtracts one, e.g. "/A/B" gives 2 - 1 = 1 and an empty path gives -1.
     */
    public int getGroupLevel(String path) {
        int level = path.replaceAll("[^/]", "").length();
        return level - 1;
    }

    public Set<String> getUncollapsedColumnNodes() {
        return uncollapsedColumnNodes;
    }

    public void setUncollapsedColumnNodes(Set<String> uncollapsedColumnNodes) {
        this.uncollapsedColumnNodes = new HashSet(decodeListOfPaths(uncollapsedColumnNodes));
    }

    public void toggleLabels() {
        showLabels = !showLabels;
    }

    public boolean getShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void expandRowNode(String path) {
        uncollapsedRowNodes.remove(path);
    }

    public void collapseRowNode(String path) {
        uncollapsedRowNodes.add(path);
    }

    /**
     * Set.remove reports whether the path was present; only an absent path is added back, so each
     * call flips membership.
     */
    public void toggleRowNode(String path, int index) throws Exception {
        if (!uncollapsedRowNodes.remove(path))
            uncollapsedRowNodes.add(path);
    }

    public void expandColumnNode(String path) {
        uncollapsedColumnNodes.remove(path);
    }

    public void collapseColumnNode(String path) {
        uncollapsedColumnNodes.add(path);
    }

    public void toggleColumnNode(String path, int index) throws Exception {
        if (!uncollapsedColumnNodes.remove(path))
            uncollapsedColumnNodes.add(path);
    }

    /**
     * The clone is taken before the move to keep the group's level sorting map for
     * updateAxisTransformersPosition. The group leaves the rows without recalculation, is appended
     * to the columns, pages are recalculated once, and header sorts move from rows to columns. A
     * row group that is not a query dimension raises ClassCastException.
     */
    public void switchToColumnGroup(int index) throws Exception {

        AdhocQueryDimension thisGroup = (AdhocQueryDimension)getRowGroup(index);
        AdhocQueryDimension oldQueryDimension = thisGroup.clone();
        removeRowGroup(index,false);
        insertColumnGroup(thisGroup, -1);
        unifiedState.calculatePageDimensions();
        sortingState.clearColumnSorting(); // when we change anything in the crosstab model we reset all sorting
        updateAxisTransformersPosition(oldQueryDimension, AxisName.ROWS, AxisName.COLUMNS);

        validateMeasureSort(AxisName.ROWS);
    }

    /**
     * Mirror of switchToColumnGroup that appends to the rows; it does not clear column sorting or
     * revalidate measure sorting.
     */
    public void switchToRowGroup(int index) throws Exception {


        AdhocQueryDimension thisGroup = (AdhocQueryDimension)getColumnGroup(index);
        AdhocQueryDimension oldQueryDimension = thisGroup.clone();
        removeColumnGroup(index,false);
        insertRowGroup(thisGroup, -1);
        unifiedState.calculatePageDimensions();
        updateAxisTransformersPosition(oldQueryDimension, AxisName.COLUMNS, AxisName.ROWS);
    }

    /**
     * If groupName is found at position from of the source axis, move it to position to of the
     * target axis and return it. Otherwise, in OLAP crosstab mode, if groupName is not used yet,
     * create a new group, insert it and return it. Returns null in all other cases.
     *
     * @param groupName
     * @param from
     * @param to
     * @param moveToRow
     * @param isSwitch
     * @return the moved or inserted group, or null
     * @throws Exception
     */
    public AdhocGroup moveOrInsertGroupByName(String groupName, int from, int to, boolean moveToRow, boolean isSwitch)
            throws Exception {

        AdhocGroup groupToMove = null;
        // The source list is rows when exactly one of moveToRow and isSwitch is true, e.g.
        // moveToRow with isSwitch false reorders rows, while moveToRow with isSwitch true takes a
        // column group to the rows.
        List<AdhocGroup> fromGroups = moveToRow ^ isSwitch? getRowGroups() : getColumnGroups();

        // most of the time we are moving to itself. Make this the fastest case
        // to discover.
        if (fromGroups.get(from).getName().equals(groupName)) {
            // Removes straight from the live list, bypassing removeRowGroup and removeColumnGroup,
            // so no page recalculation or transformation rebinding happens here; an out-of-range
            // from throws.
            groupToMove = fromGroups.remove(from);
        }
        else if (unifiedState.getMode().equals("olap_crosstab")
                && getGroupByName(groupName) == null){
            // or we may be adding a new group
            AdhocField f = unifiedState.findField(groupName, Field.Kind.DIMENSION);
            groupToMove = new AdhocQueryDimension((AdhocDimension) f);
        }
        if (groupToMove == null)
            return null;

        // Row insertion goes through the unified state; column insertion uses the private insert
        // with its field check and renaming.
        if (moveToRow){
            insertRowGroup(groupToMove, to);
        } else
            insertColumnGroup(groupToMove, to);

        return groupToMove;
    }

    private void validateMeasureSort(AxisName axisName) {
        sortingState.validateMeasureSort(axisName);
    }

	public void validateMeasureSort(boolean isRow) {
		sortingState.validateMeasureSort(isRow ? AxisName.ROWS : AxisName.COLUMNS);
	}

	/**
	 * Searches rows before columns. Before removing the group at index i, node paths with more
	 * than i separators are dropped, since they refer to that level or deeper; removing index 1
	 * drops "/A/B" (2) and keeps "/A" (1).
	 */
	public AdhocGroup removeGroupByName(String groupName) {
		if (groupName == null)
			return null;

		int groupCount = getRowGroups().size();
		for (int i = 0; i < groupCount; i++) {
			if (getRowGroup(i).getName().equals(groupName)) {
				if (uncollapsedRowNodes.size() > 0) {
					// Iterating over an array copy lets the set be modified inside the loop
					// without ConcurrentModificationException.
					for (Object o : uncollapsedRowNodes.toArray()) {
						String uncollapsedRowNode = (String) o;
						int pathLength = countSlashes(uncollapsedRowNode);
						if (pathLength > i) {
							uncollapsedRowNodes.remove(o);
						}
					}
				}

				return removeRowGroup(i, false);
			}
		}

		groupCount = getColumnGroups().size();
		for (int i = 0; i < groupCount; i++) {
			if (getColumnGroup(i).getName().equals(groupName)) {
				if (uncollapsedColumnNodes.size() > 0) {
					for (Object o : uncollapsedColumnNodes.toArray()) {
						String uncollapsedColumnNode = (String) o;
						int pathLength = countSlashes(uncollapsedColumnNode);
						if (pathLength > i) {
							uncollapsedColumnNodes.remove(o);
						}
					}
				}
				return removeColumnGroup(i, false);
			}
		}

		return null;
	}

    /**
     * Counts split segments minus one rather than literal slashes: "/A/B" splits into ["", "A",
     * "B"] giving 2, while trailing empty segments are dropped, so "A//" gives 0. Null or empty
     * gives 0.
     */
    private int countSlashes(String s) {

        if (s == null || s.length() <= 0)
            return 0;

        String[] array = s.split("/");

        return array.length - 1;
    }

    // return the AdhocGroup with the given name or null
	public AdhocGroup getGroupByName(String groupName) {
		for (AdhocGroup g : getRowGroups()) {
			if (g.getName().equals(groupName))
				return g;
		}

		for (AdhocGroup g : getColumnGroups()) {
			if (g.getName().equals(groupName))
				return g;
		}

		return null;
	}

    // check if groupName is in use in this crosstab model
	public boolean isGroupUsed(String groupName) {
		return getGroupByName(groupName) != null;
	}

   
    public boolean isSafeRowMode() {
        return safeRowMode;
    }

    public void setSafeRowMode(boolean safeRowMode) {
        this.safeRowMode = safeRowMode;
    }

    public boolean isSafeColumnMode() {
        return safeColumnMode;
    }

    public void setSafeColumnMode(boolean safeColumnMode) {
        this.safeColumnMode = safeColumnMode;
    }

    /**
     * Compares against the first sort field only.
     */
    public boolean isCrosstabSorter(AdhocColumn measure) {
        AdhocTableSortField sorter = this.getCrosstabSorter();
        if (sorter == null)
            return false;
        return measure.getName().equals(sorter.getFieldName());
    }

    public AdhocTableSortField getCrosstabSorter() {

    	//TODO: support multiple sorting fields 
        List sortFields = unifiedState.getSortFields();
        return sortFields.isEmpty() ? null : unifiedState.getSortFields().get(0);
    }

    /**
     * Removes property from the levels of given row and grouping.
     * @param propertyName
     */
    public void resetLevelPropertyInRowGroups(String propertyName) {
        this.resetLevelPropertyInGroups(getRowGroups(), propertyName);
    }

    /**
     * Removes property from the levels of given column and grouping.
     * @param propertyName
     */
    public void resetLevelPropertyInColumnGroups(String propertyName) {
        this.resetLevelPropertyInGroups(getColumnGroups(), propertyName);
    }

    /**
     * Casts every group to AdhocQueryDimension and removes the property from each of its levels.
     */
    private void resetLevelPropertyInGroups(List<AdhocGroup> groups, String propertyName) {
        for (AdhocGroup group : groups) {
            for (AdhocQueryLevel level : ((AdhocQueryDimension)group).getLevels()) {
                level.removeProperty(propertyName);
            }
        }
    }

    @EasyXML.MapToElement
    public CrosstabSortingState getSortingState() {
        return sortingState;
    }

    /**
     * Rebinds the back-reference of the supplied state to this delegate, so a null argument fails.
     */
    public void setSortingState(CrosstabSortingState sortingState) {
        this.sortingState = sortingState;
        this.sortingState.setCrosstabState(this);
        
    }

   
    public AdhocGroup getMeasuresDimension() {
        return this.getGroupByName(MEASURES);
    }
    
    /**
     * When no valid measures remain after the removal, header sorting on the Measures dimension is
     * cleared and then that dimension is removed from whichever axis holds it.
     */
    public void removeMeasure(int index) throws Exception {
        unifiedState.removeMeasure(index);

        //REMOVE MEASURES DIMENSION
        if(getMeasures().isEmpty()){
            removeMeasureAxisTransformer((AdhocQueryDimension) getGroupByName(MEASURES));
            removeGroupByName(MEASURES);   // TODO We may want put into some undo buffer...
        }
    }

    /**
     * Finds the axis holding the dimension and sets the header sort of its last visible level to
     * none on that axis.
     */
    private void removeMeasureAxisTransformer(AdhocQueryDimension measureDimension) {
        boolean isColumn = getAxisForDimension(measureDimension).getAxisName().isColumn();
        AdhocQueryLevel measureLevel = (AdhocQueryLevel) measureDimension.getLastVisibleLevel();
        getSortingState().setHeaderSorting(measureLevel, CrosstabSortingState.SortingStatus.none, isColumn);
    }

	public List<AdhocColumn> getMeasures() {
	    return unifiedState.getValidMeasures();
	}

    /**
     * Index among valid measures only; null when no valid measure has that name.
     */
    public Integer getMeasureIndex(String name) {
        int index = 0;
        for (AdhocColumn measure : unifiedState.getValidMeasures()) {
            if (name.equals(measure.getName()))
                return index;
            index++;
        }
        return null;
    }

    public boolean isMergeCrosstabCells() {
        return mergeCrosstabCells;
    }

    public void setMergeCrosstabCells(boolean mergeCrosstabCells) {
        this.mergeCrosstabCells = mergeCrosstabCells;
    }

    public boolean isUpgradeForAdhocBefore37() {
        return upgradeForAdhocBefore37;
    }

    //TODO: improve ahx evolution support
    public void updateSortModel(boolean isInitFromXml) {

        if (axisTransforms != null && !axisTransforms.isEmpty()){
            initAxisTransformations();
            return;
        }

        AxisTransformation sortRowsByColumn = null;
		for (AdhocTableSortField sortField : getUnifiedState().getSortFields()) {
			String pathAsString = sortField.getPath();
            if (pathAsString == null)
                continue;
            if (isInitFromXml)
                pathAsString = decodeListOfPaths(Arrays.asList(pathAsString)).get(0);
			TreePath path = new TreePath(pathAsString);
			sortRowsByColumn = new SortAxisByMeasure(path, sortField.isAscending(), sortingState.getMeasureLevels(AxisName.ROWS));
            setAxisTransform(AxisName.ROWS, sortRowsByColumn); //First transformation applies only to axis. set it only once
            break;
		}
        sortingState.convertOldHeaderSortsToTransformations(AxisName.ROWS);
        sortingState.convertOldHeaderSortsToTransformations(AxisName.COLUMNS);
    }

    /**
     * Each initializer does its work in its constructor; the instances are not kept.
     */
    public void initAxisTransformations(){
        if (axisTransforms == null || axisTransforms.isEmpty())
            return;
        new AxisTransformationInitializer(AxisName.ROWS);
        new AxisTransformationInitializer(AxisName.COLUMNS);
    }

    /**
     * Walks each transformation of one axis, including nested ones, giving every transformation
     * without an axis a lazily built axis, filling empty measure-sort levels from the sorting
     * state, and resolving header-sort levels by name.
     */
    class AxisTransformationInitializer implements  MultiTransform.TransformationVisitor {
        private final AxisName axisName;
        private QueryAxis axis;

        AxisTransformationInitializer(AxisName name) {
            this.axisName = name;
            MultiTransform.visit(getAxisTransform(axisName), this);
        }

        public void visit(AxisTransformation axisTransformation) {
            // The axis is built at most once per initializer and shared by every transformation
            // that lacks one.
            if (axisTransformation.getAxis() == null && axis == null)
                axis = CrosstabStateDelegate.this.getAxis(axisName);
            if (axisTransformation.getAxis() == null)
                axisTransformation.setAxis(axis);
            if (axisTransformation instanceof SortAxisByMeasure){
                visitToSetLevels((SortAxisByMeasure) axisTransformation);
            }
            if (axisTransformation instanceof SortAxisByHeader){
                visitToSetLevel((SortAxisByHeader) axisTransformation);
            }
        }
        // A header sort read from XML has its level's name alone; its level is found on the axis.
        private void visitToSetLevel(SortAxisByHeader xform){
            if (xform.getQueryLevel() == null)
                xform.setQueryLevel(CrosstabStateDelegate.this.getAxis(axisName).findLevel(xform.getLevelName()));
        }
        private void visitToSetLevels(SortAxisByMeasure xform){
            List<? extends QueryLevel> measureLevels = sortingState.getMeasureLevels(xform.getAxis().getAxisName());
            if (xform.getLevels().isEmpty()) // set only if nothing stored by xml.
                xform.getLevels().addAll(measureLevels);
        }
    }

    /**
     * Only the rows are checked, and nothing happens when there are no row dimensions;
     * CollectionUtils.find returns the first Measures dimension or null.
     */
    public void validateAxisTransformations(){
        List<AdhocQueryDimension> dimensions = getAxis(AxisName.ROWS).getDimensions();
        if (dimensions == null || dimensions.size() <= 0)
            return;
        AdhocQueryDimension measuresDimension = (AdhocQueryDimension) CollectionUtils.find(dimensions, new Predicate() {
            public boolean evaluate(Object object) {
                return MEASURES.equals(((AdhocQueryDimension) object).getName());
            }
        });
        // top/bottom transformations are removed from the rows when measures are on the rows
        if (measuresDimension != null )
            getSortingState().removeAxisTransform(AxisName.ROWS, new CrosstabSortingState.TransformationFilter() {
                @Override
                public boolean filter(AxisTransformation xform) {
                    return xform instanceof TopOrBottomN;
                }
            });
    }

    /**
     * For each level with a nonzero sort status, the sort is cleared on the source axis and the
     * same status set on the target axis. The map is copied first, so changes made through
     * setHeaderSorting cannot disturb the loop.
     */
    public void updateAxisTransformersPosition(AdhocQueryDimension dimension, AxisName axisFrom, AxisName axisTo) {

        Map<String, Integer> oldLevelSortingMap = new HashMap(dimension.getLevelSortingMap());
        for (Map.Entry<String, Integer> entry : oldLevelSortingMap.entrySet()) {
            Integer sortStatus = entry.getValue();
            if (sortStatus == 0) {
                continue;
            }
            AdhocQueryLevel level = dimension.getLevel(entry.getKey());
            getSortingState().setHeaderSorting(level, CrosstabSortingState.SortingStatus.none, axisFrom.isColumn());
            getSortingState().setHeaderSorting(level, CrosstabSortingState.SortingStatus.fromInt(sortStatus), axisTo.isColumn());
        }
    }

    /**
     * Node sets and the map are copied and column groups cloned one by one, but the
     * transformations themselves and the unified state are shared with the original; the sorting
     * state is rebuilt from its constructor, bound to the new instance.
     */
    @Override
     public CrosstabStateDelegate clone() throws CloneNotSupportedException {
         CrosstabStateDelegate newState = (CrosstabStateDelegate) super.clone();
         newState.uncollapsedColumnNodes = new HashSet(uncollapsedColumnNodes);
         newState.uncollapsedRowNodes = new HashSet(uncollapsedRowNodes);
         newState.crosstabColumnGroups = new ArrayList();
         for (AdhocGroup crosstabColumnGroup : crosstabColumnGroups) {
            newState.crosstabColumnGroups.add((AdhocGroup)crosstabColumnGroup.clone());
         }
         newState.sortingState = new CrosstabSortingState(newState);
         newState.axisTransforms = new HashMap(axisTransforms);
         return newState;
     }

    
	/**
	 * 
	 * @param hierarchyName
	 * @param dimensionNames
	 * @param axisName
	 * @param pos
	 *            on pos==-1 dimensions will be added to the end of axis
	 */
	public void addDimensions(String hierarchyName, List<String> dimensionNames, AxisName axisName, int pos) {
	
		// With a hierarchy, a dimension name repeated in the list is processed only once, e.g. [A,
		// A, B] handles A and B; without one, duplicates are processed again. pos advances after
		// each name so the names keep their list order, and -1 keeps appending.
		Map<String, String> dimensionHierarchyMap = new HashMap();
		
		boolean hierarchyIsNotEmpty = StringUtils.isNotEmpty(hierarchyName); 
		
		for (String dimName : dimensionNames) {
			
			if (hierarchyIsNotEmpty) {
				if (dimensionHierarchyMap.get(dimName) != null) {
					log.debug(dimensionHierarchyMap.get(dimName) + " hierarchy is used in " + dimName + " dimension.  " + hierarchyName + "hierarchy will be ignored.");
					continue;
				}
				dimensionHierarchyMap.put(dimName, hierarchyName);
			}
			
			AdhocQueryDimension qDim = getQueryDimension(dimName, pos, axisName);
			
			// hierarchy is empty. show all levels
			if (StringUtils.isEmpty(hierarchyName)) {
	            qDim.setAllLevelsVisibility(true);
			} else { // hierarchy is not empty. show just visible levels 
				qDim.setAllLevelsVisibility(false);
				qDim.setSelectedHierarchyLevelsVisibility(true, hierarchyName);
			}
			
			if (pos != -1) {
				pos++;
			}
		}
	}

	/**
	 * Measures reuses the existing Measures group; OLAP modes reuse a group of that name on the
	 * target axis and remove it from the other axis; other modes with pos >= 0 pick the group at
	 * that index.
	 */
	public AdhocQueryDimension getQueryDimension(String queryDimName, int pos, AxisName axis) {
		
		AdhocQueryDimension qDim = null;
		
		String mode = unifiedState.getMode();
		
		boolean isOlap = "olap_crosstab".equals(mode) || "olap_ichart".equals(mode);
		
		if (MEASURES.equals(queryDimName)) {
			qDim = (AdhocQueryDimension) getMeasuresDimension();
		} else if (isOlap) {
			qDim = (AdhocQueryDimension) (axis.equals(AxisName.COLUMNS) ? getColumnGroup(queryDimName) : getRowGroup(queryDimName));
			if (qDim == null && ((axis.equals(AxisName.COLUMNS) && getRowGroup(queryDimName) != null) || (axis.equals(AxisName.ROWS) && getColumnGroup(queryDimName) != null))) {
				removeGroupByName(queryDimName);
			}
		} else if (pos >= 0) {
			List<AdhocGroup> groups = axis.isRow() ? getRowGroups() : getColumnGroups(); 
			if (pos < groups.size()) {
				qDim = (AdhocQueryDimension)groups.get(pos);
			}
		}
		
		// we don't do separate insert procedure for different modes
		boolean insertDimension = true;
		// Outside OLAP, insertion happens even when a group was found by position, except for
		// Measures in crosstab or ichart mode; e.g. mode crosstab, Region at pos 0 inserts a new
		// Region at 0.
		if (isOlap || (("crosstab".equals(mode) || "ichart".equals(mode)) && MEASURES.equals(queryDimName))) {		
			insertDimension = (qDim == null);
		}
		
		if (insertDimension) {
			return insertQueryDimension(queryDimName, pos, axis);
		}
		
		return qDim;
	}

	protected AdhocQueryDimension insertQueryDimension(String queryDimName, int pos, AxisName axis) {
		
		AdhocDimension d = (AdhocDimension) getUnifiedState().findField(queryDimName, Field.Kind.DIMENSION);
		// Throws before any change when the insert would add a date dimension while a measure has
		// a non-default first-level aggregate.
		checkIfInsertLegal(d);
		
		final AdhocQueryDimension qDim;
		if (axis.isRow()) {
			// -1 or a position past the end is clamped to the count, e.g. 2 row groups and pos 7
			// give 2; other negative values pass through.
			if (pos > getNumberOfRowGroups() || pos == -1) {
				pos = getNumberOfRowGroups();
			}
			qDim = (AdhocQueryDimension) insertRowGroup(queryDimName, pos, null, null);
		} else {
			if (pos > getNumberOfColumnGroups() || pos == -1) {
				pos = getNumberOfColumnGroups();
			}
			qDim = (AdhocQueryDimension) insertColumnGroup(queryDimName, pos, null, null);
		}
		return qDim;
	}
	
	/**
	 * URL-decodes the path elements of all sort-by-measure transformations.
	 */
	private Map<String, AxisTransformation> decode(Map<String, AxisTransformation> axisTransforms) {
		
		// Transformations are changed in place; only measure sorts have their path elements
		// decoded, at any nesting depth.
		for (AxisTransformation at : axisTransforms.values()) {
			MultiTransform.visit(at, new MultiTransform.TransformationVisitor() {
				public void visit(AxisTransformation xform) {
					if (xform instanceof SortAxisByMeasure) {
						SortAxisByMeasure sortAxisByMeasure = (SortAxisByMeasure) xform;
						sortAxisByMeasure.setPathElements(decode(sortAxisByMeasure.getPathElements()));
					}
				}
			});
		}

		return axisTransforms;
	}

	/**
	 * URL-decodes each string of the collection.
	 */
	private List<String> decode(Collection<String> stringList) {
		return FluentIterable
						.from(stringList)
						.transform(new Function<String, String>() {
							@Override
							public String apply(String node) {
								return decode(node);
							}
						})
						.toList();
	}

	/**
	 * URL-decodes each path of the collection, keeping encoded slashes encoded.
	 */
	private List<String> decodeListOfPaths(Collection<String> stringList)
    {
		return FluentIterable
						.from(stringList)
						.transform(new Function<String, String>() {
							@Override
							public String apply(String path) {
								// Example: "/A%2FB/C" becomes "/A%252FB/C", which decodes to
								// "/A%2FB/C", so the segments stay "A%2FB" and "C".
								path = path.replaceAll("%2[fF]", "%252F"); //encode /%2F followed by / again to prevent it from be replaced during decode
								return decode(path);
							}
						})
						.toList();
	}

	/**
	 * URL-decodes the string, returning it unchanged if it is not a valid encoded string.
	 */
	private String decode(String str) {
        // URLDecoder also turns + into a space; UTF-8 is always supported, so the second catch
        // cannot occur in practice.
        try {
            return URLDecoder.decode(str, "UTF-8");
        } catch (IllegalArgumentException e) {
        	// Malformed escapes such as a trailing "50%" raise IllegalArgumentException, and the
        	// raw input is returned.
        	log.warn("attempted to decode non-encoded string: " + str + " returning raw value");
            return str;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Error occured during decoding '" + str + "'", e);
         }
    }

    public boolean hasTimeBalanceAggregate()
    {
    	for (AdhocColumn c : getMeasures())
    	{
    		// Returns true as soon as any valid measure has a first-level aggregate function other
    		// than TimeBalanceDefault; measures without one are ignored.
    		if (c.getAggregateFirstLevelFunction() != null && !c.getAggregateFirstLevelFunction().equals("TimeBalanceDefault")) {
    			return true;
            }
    	}
    	return false;
    }

}
