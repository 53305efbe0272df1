/*
 * Holds the crosstab layout of an ad hoc view: column groups live in this object's own list, while
 * row groups, fields, measures and sort fields are reached through the owning AdhocUnifiedState.
 * It also keeps two sets of node paths changed by the expand, collapse and toggle calls, the label
 * and safe-mode flags, and a CrosstabSortingState that points back at this object. Column groups
 * added through setColumnGroups, switchToColumnGroup, moveColumnGroup, moveOrInsertGroupByName and
 * the public insertColumnGroup pass through the private insertColumnGroup. There the field is
 * checked, the name is made unique across both axes and level-name clashes with other groups are
 * resolved. Moves between or within axes remove first, reinsert, then recalculate page dimensions
 * once and often clear column sorting.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@EasyXML.MapByDefault
public class CrosstabStateDelegate implements Serializable, Cloneable {
    /**
     * Owner of the row groups and of the field lookup; null after the no-argument constructor, so
     * any method touching it fails until setUnifiedState or the other constructor supplies it.
     */
    private AdhocUnifiedState unifiedState;
    /**
     * Column groups in display order, outermost first; clearColumnGroups swaps in a new list, so a
     * list obtained earlier from getColumnGroups keeps the old contents.
     */
    private List<AdhocGroup> crosstabColumnGroups = new ArrayList<AdhocGroup>();

    /**
     * Paths added by collapseRowNode and removed by expandRowNode; getAxis hands this live set to
     * the row axis.
     */
    private Set<String> uncollapsedRowNodes = new HashSet<String>();
    private Set<String> uncollapsedColumnNodes = new HashSet<String>();

    /**
     * Only stored and read here; getActualCrosstabWidth derives a pixel width from it.
     */
    private int numberOfColumns;
    private boolean showLabels = true;
    private boolean safeRowMode = true;
    private boolean safeColumnMode = true;

    /**
     * Created in the constructor with a back reference to this object; setSortingState and clone
     * keep that link.
     */
    private CrosstabSortingState sortingState;

    /**
     * Name of the group that holds measures; removeMeasure drops that group once no valid measure
     * remains.
     */
    public static final String MEASURES = "Measures";


    /**
     * Set only by the deprecated collapsed-node setters, so it marks state loaded through those
     * older property names.
     */
    private boolean upgradeForAdhocBefore37 = false;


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
     * Returns a new list; groups that are already AdhocQueryDimension are added as they are, and
     * any other group is wrapped in a fresh AdhocQueryDimension on each call.
     */
    public List<AdhocQueryDimension> getColumnDimensions() {
        List<AdhocQueryDimension> dims = new ArrayList<AdhocQueryDimension>();

        for (AdhocGroup g : getColumnGroups()) {
            if (g instanceof AdhocQueryDimension) {
                dims.add((AdhocQueryDimension) g);
            } else {
                AdhocQueryDimension qd = new AdhocQueryDimension(g, null);
                dims.add(qd);
            }
        }

        return dims;
    }

    public AdhocGroup getColumnGroup(int index) {
        return crosstabColumnGroups.get(index);
    }

    public AdhocGroup getColumnGroup(String name) {
        for (AdhocGroup g : getColumnGroups()) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    public AdhocGroup getRowGroup(String name) {
        for (AdhocGroup g : getRowGroups()) {
            if (g.getName().equals(name)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Each group goes through the private insert, so every group is appended, checked against the
     * field manager and possibly renamed, just as a single insert would be.
     */
    public void setColumnGroups(List<AdhocGroup> columnGroups) {
        clearColumnGroups();
        for (AdhocGroup g : columnGroups) {
            insertColumnGroup(g, -1);
        }
    }

    public void clearColumnGroups() {
        crosstabColumnGroups = new ArrayList<AdhocGroup>();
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
     * Throws IllegalArgumentException when no dimension field has this name; the group is created
     * from the field, so its name starts as the field's.
     */
    public AdhocGroup insertColumnGroup(String fieldName, int position, String catName, String labelOverride) {
        AdhocDimension d = (AdhocDimension) this.unifiedState.findField(fieldName, Field.Kind.DIMENSION);
        if (d == null) {
            throw new IllegalArgumentException("adding group with unknown field: " + fieldName);
        }
        AdhocQueryDimension qd = new AdhocQueryDimension(d);
        // With no column groups the requested position is ignored; on an empty list, position 3
        // would otherwise make ArrayList.add throw IndexOutOfBoundsException.
        if (getColumnGroups().size() == 0) {
            position = 0;
        }
        qd.setCategorizerName(catName);
        qd.setLabelOverride(labelOverride);
        insertColumnGroup(qd, position);

        // A new column group changes the column headers, so any column sort is dropped.
        sortingState.clearColumnSorting();
        return qd;
    }

    private void insertColumnGroup(AdhocGroup group, int position) {
        // -1 means append; any other value is used as an ArrayList index, so it must lie between 0
        // and the current size.
        if (position == -1) {
            position = crosstabColumnGroups.size();
        }

        if (group.getFieldName() == null) {
            group.setFieldName(group.getName());
        }

        // the field can only be validated once a field manager is available
        if (unifiedState.getFieldManager() != null) {
            AdhocDimension d = (AdhocDimension) unifiedState.findField(group.getFieldName(), Field.Kind.DIMENSION);
            if (d == null) {
                throw new IllegalArgumentException("adding group with unknown field: " + group.getFieldName());
            }
        }

        // The name is made unique before the level check, because ensureUniqueLevelName compares
        // level names against this final group name.
        group.setName(getUniqueGroupName(group.getName()));
        ensureUniqueLevelName(group);
        crosstabColumnGroups.add(position, group);
    }

    /**
     * Search for conflicts between row and column hierarchy level names.  When
     * we find one, rename the level/dimension conditionally.  Note the we're
     * okay with duplicated level names/properties between separate hierarchies,
     * which is why this is a rare and special fix.
     */
    void ensureUniqueLevelName(AdhocGroup newGroup) {
        if (!(newGroup instanceof AdhocQueryDimension)) {
            return;
        }
        AdhocQueryDimension qd = (AdhocQueryDimension) newGroup;
        if (qd.getLevels() == null || qd.getLevels().size() != 1) {
            return;
        }
        Set<String> levelNames = new HashSet<String>();
        for (AdhocGroup g : getRowGroups()) {
            if (!(g instanceof AdhocQueryDimension)) {
                return;
            }
            AdhocQueryDimension qd2 = (AdhocQueryDimension) g;
            if (qd2.getLevels() == null || qd2.getLevels().size() != 1) {
                return;
            }
            levelNames.add(qd2.getLevels().get(0).getName());
        }
        for (AdhocGroup g : getColumnGroups()) {
            if (!(g instanceof AdhocQueryDimension)) {
                return;
            }
            AdhocQueryDimension qd2 = (AdhocQueryDimension) g;
            if (qd2.getLevels() == null || qd2.getLevels().size() != 1) {
                return;
            }
            levelNames.add(qd2.getLevels().get(0).getName());
        }

        AdhocQueryLevel theLevel = qd.getLevels().get(0);

        if (levelNames.contains(theLevel.getName())) {

            if (levelNames.contains(qd.getName())) {
                int i = 0;
                while (true) {
                    String newName;
                    // The unsuffixed name is already known to clash, so the loop first succeeds at
                    // a suffix of 1 or higher.
                    if (i == 0) {
                        newName = theLevel.getName();
                    } else {
                        newName = theLevel.getName() + i;
                    }

                    if (!levelNames.contains(newName)) {
                        theLevel.setName(newName);
                        break;
                    }
                    i++;
                }

            } else {
                theLevel.setName(qd.getName());
            }

            // Called after a rename, so the dimension's lookup by level name matches the new name.
            qd.resetLevelMap();
        }
    }

    /**
     * Compares by exact name across row groups and then column groups, so a name taken on either
     * axis counts.
     */
    public boolean groupAlreadyExists(String groupName) {
        for (AdhocGroup g : getRowGroups()) {
            if (g.getName().equals(groupName)) {
                return true;
            }
        }

        for (AdhocGroup g : getColumnGroups()) {
            if (g.getName().equals(groupName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Tries the proposed name, then appends 1, 2, … until groupAlreadyExists is false; "Store"
     * with "Store" and "Store1" taken returns "Store2".
     */
    public String getUniqueGroupName(final String proposedName) {
        for (int i = 0; ; i++) {
            String groupName;
            if (i == 0) {
                groupName = proposedName;
            } else {
                groupName = proposedName + i;
            }

            if (!groupAlreadyExists(groupName)) {
                return groupName;
            }
        }
    }

    /**
     * c2 is read after c1 is removed: for [A, B, C], moving 0 to 2 gives [B, C] and then [B, C,
     * A]. Removing first also keeps the group's own name from forcing a rename.
     */
    public void moveColumnGroup(int c1, int c2) throws Exception {

        AdhocGroup o1 = crosstabColumnGroups.remove(c1);
        insertColumnGroup(o1, c2);

        ensureInnerColumnGroupsHaveSummaries();
        unifiedState.calculatePageDimensions();
        sortingState.clearColumnSorting();
    }

    /**
     * Pass recalc false when the group will be reinserted, so page dimensions are recalculated
     * once by the caller.
     */
    public AdhocGroup removeColumnGroup(int c, boolean recalc) {
        AdhocGroup bye = crosstabColumnGroups.remove(c);
        if (recalc) {
            unifiedState.calculatePageDimensions();
        }
        return bye;
    }

    /**
     * Throws IndexOutOfBoundsException when there are no column groups, since the index is then
     * -1.
     */
    public void removeInnermostColumnGroup() {
        crosstabColumnGroups.remove(crosstabColumnGroups.size() - 1);
    }


    public void ensureInnerColumnGroupsHaveSummaries() {
    }

    public List<AdhocGroup> getRowGroups() {
        return this.unifiedState.getGroups();
    }

    /**
     * Casts every row group, so a row group that is not an AdhocQueryDimension causes
     * ClassCastException.
     */
    public List<AdhocQueryDimension> getRowDimensions() {
        List<AdhocQueryDimension> dims = new ArrayList<AdhocQueryDimension>();

        for (AdhocGroup g : getRowGroups()) {
            dims.add((AdhocQueryDimension) g);
        }

        return dims;
    }

    public void setRowGroups(List<AdhocGroup> rowGroups) {
        this.unifiedState.setGroups(rowGroups);
    }


    public AdhocGroup getRowGroup(int index) {
        return this.unifiedState.getGroup(index);
    }

    /**
     * Unlike the column version, creation and placement are left to the unified state; only the
     * categorizer and label override are set here.
     */
    public AdhocGroup insertRowGroup(String fieldName, int position, String catName, String labelOverride) {
        AdhocGroup group = this.unifiedState.insertGroup(fieldName, position);
        group.setCategorizerName(catName);
        group.setLabelOverride(labelOverride);
        return group;
    }


    void insertRowGroup(AdhocGroup g, int position) {
        this.unifiedState.insertGroup(g, position);
    }


    /**
     * Same remove-then-insert move as for columns, done by the unified state, followed by a
     * page-dimension recalculation; column sorting is left unchanged.
     */
    public void moveRowGroup(int g1, int g2) throws Exception {
        this.unifiedState.moveGroup(g1, g2);
        ensureInnerRowGroupsHaveSummaries();
        this.unifiedState.calculatePageDimensions();
    }

    public void removeInnermostRowGroup() {
        this.unifiedState.removeLastGroup();
    }

    public AdhocGroup removeRowGroup(int c, boolean recalc) {
        AdhocGroup bye = this.unifiedState.removeGroup(c);
        if (recalc) {
            this.unifiedState.calculatePageDimensions();
        }
        return bye;
    }

    public int getNumberOfRowGroups() {
        return this.unifiedState.getNumberOfGroups();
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
     * Builds a new axis on each call from the live group list and node set, so changes made
     * through the axis reach this state.
     */
    public AdhocQueryAxis getAxis(AxisName axis) {
        return new AdhocQueryAxis(this, axis,
                axis.equals(AxisName.ROWS) ? getRowGroups() : getColumnGroups(),
                axis.equals(AxisName.ROWS) ? getUncollapsedRowNodes() : getUncollapsedColumnNodes());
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
     * Row groups are searched before column groups, using equals; a dimension on neither axis
     * raises IllegalArgumentException.
     */
    public AdhocQueryAxis getAxisForDimension(AdhocQueryDimension qd) {
        if (getRowGroups().contains(qd)) {
            return getRowAxis();
        }

        if (getColumnGroups().contains(qd)) {
            return getColumnAxis();
        }

        throw new IllegalArgumentException("dimension " + qd.getName() + " not found");
    }

    public boolean hasAnyGroups() {
        return hasColumnGroups() || this.unifiedState.hasGroup();
    }

    public int getNumberOfColumns() {
        return numberOfColumns;
    }

    public void setNumberOfColumns(int numberOfColumns) {

        this.numberOfColumns = numberOfColumns;
    }

    /**
     * Adds two to the column count and multiplies by 100: three columns give 500.
     */
    public int getActualCrosstabWidth() {
        return (getNumberOfColumns() + 2) * 100;
    }

    public void setUnifiedState(AdhocUnifiedState unifiedState) {
        this.unifiedState = unifiedState;
    }

    public Set<String> getUncollapsedRowNodes() {
        return uncollapsedRowNodes;
    }

    public void setUncollapsedRowNodes(Set<String> expandedRowNodes) {
        this.uncollapsedRowNodes = expandedRowNodes;
    }

    /**
     * Adds the given paths to the uncollapsed set, rather than replacing it, and records the
     * upgrade flag.
     */
    @Deprecated
    public void setCollapsedRowNodes(Set<String> collapsedRowNodes) {
        uncollapsedRowNodes.addAll(collapsedRowNodes);
        upgradeForAdhocBefore37 = true;
    }

    @Deprecated
    public void setCollapsedColumnNodes(Set<String> collapsedColumnNodes) {
        uncollapsedColumnNodes.addAll(collapsedColumnNodes);
        upgradeForAdhocBefore37 = true;
    }

    /**
     * Returns every column group index in order, regardless of node state: three groups give [0,
     * 1, 2].
     */
    public List<Integer> getColunmGroupsWithCollapsedNodes() {
        List<Integer> uncollapsedNodeIndices = new ArrayList<Integer>();
        int totalNumberOfColumnGroups = getNumberOfColumnGroups();
        for (int index = 0; index < totalNumberOfColumnGroups; index++) {
            uncollapsedNodeIndices.add(index);
        }
        return uncollapsedNodeIndices;
    }


    public List<Integer> getRowGroupsWithCollapsedNodes() {
        List<Integer> uncollapsedNodeIndices = new ArrayList<Integer>();
        int totalNumberofRowGroups = getNumberOfRowGroups();
        for (int index = 0; index < totalNumberofRowGroups; index++) {
            uncollapsedNodeIndices.add(index);
        }
        return uncollapsedNodeIndices;
    }


    public int getGroupLevel(String path) {
        // the level is the number of '/' separators in the path, minus one
        int level = path.replaceAll("[^/]", "").length();
        return level - 1;
    }

    public Set<String> getUncollapsedColumnNodes() {
        return uncollapsedColumnNodes;
    }

    public void setUncollapsedColumnNodes(Set<String> uncollapsedColumnNodes) {
        this.uncollapsedColumnNodes = uncollapsedColumnNodes;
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
     * Set.remove reports whether the path was present: a present path is removed and an absent one
     * is added.
     */
    public void toggleRowNode(String path, int index) throws Exception {
        if (!uncollapsedRowNodes.remove(path)) {
            uncollapsedRowNodes.add(path);
        }
    }

    public void expandColumnNode(String path) {
        uncollapsedColumnNodes.remove(path);
    }

    public void collapseColumnNode(String path) {
        uncollapsedColumnNodes.add(path);
    }

    public void toggleColumnNode(String path, int index) throws Exception {
        if (!uncollapsedColumnNodes.remove(path)) {
            uncollapsedColumnNodes.add(path);
        }
    }

    /**
     * Removes the group from the rows without recalculating, appends it to the columns through the
     * checking insert, which may rename it, and then recalculates once.
     */
    public void switchToColumnGroup(int index) throws Exception {
        AdhocGroup thisGroup = getRowGroup(index);
        removeRowGroup(index, false);
        insertColumnGroup(thisGroup, -1);

        unifiedState.calculatePageDimensions();
        sortingState.clearColumnSorting();
    }

    /**
     * Appends the group to the rows; column sorting is kept, unlike in switchToColumnGroup.
     */
    public void switchToRowGroup(int index) throws Exception {
        AdhocGroup thisGroup = getColumnGroup(index);
        removeColumnGroup(index, false);
        insertRowGroup(thisGroup, -1);

        unifiedState.calculatePageDimensions();
    }


    /**
     * The row search stops at the first removal, so shifted indices do not matter, and columns are
     * searched only if rows had no match. A name found on neither axis is built from a field only
     * in olap_crosstab mode; in other modes the call does nothing. Page dimensions are not
     * recalculated here.
     */
    public void moveOrInsertGroupByName(String groupName, boolean moveToRow, int index) throws Exception {
        AdhocGroup groupToMove = null;

        for (int i = 0; i < getRowGroups().size() && groupToMove == null; i++) {
            if (getRowGroup(i).getName().equals(groupName)) {
                groupToMove = removeRowGroup(i, false);
            }
        }
        boolean foundInRow = (groupToMove != null);

        for (int i = 0; i < getColumnGroups().size() && groupToMove == null; i++) {

            if (getColumnGroup(i).getName().equals(groupName)) {
                groupToMove = removeColumnGroup(i, false);
            }
        }

        if (groupToMove == null) {
            // new groups can only be created from fields in OLAP crosstab mode
            if (!unifiedState.getMode().equals("olap_crosstab")) {
                return;
            }

            AdhocField f = unifiedState.findField(groupName, Field.Kind.DIMENSION);
            groupToMove = new AdhocQueryDimension((AdhocDimension) f);

        }

        if (moveToRow) {
            insertRowGroup(groupToMove, index);
        } else {
            insertColumnGroup(groupToMove, index);
        }

        // Column sorting survives only when a group taken from the rows goes back to the rows; a
        // new group, a column group, or a move onto the columns clears it.
        if (!foundInRow || !moveToRow) {
            sortingState.clearColumnSorting();
        }
    }

    /**
     * Removes only the first match, rows before columns, without recalculating page dimensions; an
     * unknown name changes nothing.
     */
    public void removeGroupByName(String groupName) throws Exception {
        for (int i = 0; i < getRowGroups().size(); i++) {
            if (getRowGroup(i).getName().equals(groupName)) {
                removeRowGroup(i, false);
                return;
            }
        }

        for (int i = 0; i < getColumnGroups().size(); i++) {

            if (getColumnGroup(i).getName().equals(groupName)) {
                removeColumnGroup(i, false);
                return;
            }
        }
    }

    public AdhocGroup getGroupByName(String groupName) {
        for (AdhocGroup g : getRowGroups()) {
            if (g.getName().equals(groupName)) {
                return g;
            }
        }

        for (AdhocGroup g : getColumnGroups()) {
            if (g.getName().equals(groupName)) {
                return g;
            }
        }

        return null;
    }


    public boolean isGroupUsed(String groupName) {
        return null != getGroupByName(groupName);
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


    public boolean isCrosstabSorter(AdhocColumn measure) {
        AdhocTableSortField sorter = getCrosstabSorter();

        if (sorter == null) {
            return false;
        }

        return measure.getName().equals(sorter.getFieldName());
    }


    /**
     * The first sort field counts as the crosstab sorter; an empty list gives null.
     */
    public AdhocTableSortField getCrosstabSorter() {
        List sortFields = this.unifiedState.getSortFields();
        return sortFields.isEmpty() ? null : (AdhocTableSortField) this.unifiedState.getSortFields().get(0);
    }

    /**
     * This should be called if the dimension/level set for this crosstab is changed, such that the existing
     * hierarchies might gather more or fewer members.  Currently, this doesn't do any checking to see whether
     * the currently set levels are still available.
     */
    public void resetLevelPropertyInRowGroups(String propertyName) {
        resetLevelPropertyInGroups(getRowGroups(), propertyName);
    }

    public void resetLevelPropertyInColumnGroups(String propertyName) {
        resetLevelPropertyInGroups(getColumnGroups(), propertyName);
    }


    /**
     * Casts every group to AdhocQueryDimension and removes the property from each of its levels.
     */
    private void resetLevelPropertyInGroups(List<AdhocGroup> groups, String propertyName) {
        for (AdhocGroup group : groups) {
            for (AdhocQueryLevel level : ((AdhocQueryDimension) group).getLevels()) {
                level.removeProperty(propertyName);
            }
        }
    }

    @EasyXML.MapToElement
    public CrosstabSortingState getSortingState() {
        return sortingState;
    }

    /**
     * Points the new sorting state back at this delegate, as the constructor does for the default
     * one.
     */
    public void setSortingState(CrosstabSortingState sortingState) {
        this.sortingState = sortingState;
        this.sortingState.setCrosstabState(this);
    }

    public AdhocGroup getMeasuresDimension() {
        return getGroupByName(MEASURES);
    }

    /**
     * Once no valid measure remains, the Measures group is removed from whichever axis holds it.
     */
    public void removeMeasure(int index) throws Exception {
        this.unifiedState.removeMeasure(index);
        if (getMeasures().isEmpty()) {
            removeGroupByName(MEASURES);
        }
    }


    public List<AdhocColumn> getMeasures() {
        return this.unifiedState.getValidMeasures();
    }

    /**
     * Returns the position among valid measures only, or null when the name is absent; a null name
     * throws NullPointerException.
     */
    public Integer getMeasureIndex(String name) {
        int index = 0;
        for (AdhocColumn measure : this.unifiedState.getValidMeasures()) {
            if (name.equals(measure.getName())) {
                return index;
            }
            index++;
        }
        return null;
    }

    public boolean isUpgradeForAdhocBefore37() {
        return upgradeForAdhocBefore37;
    }

    /**
     * super.clone shares the unified state with the original. The node sets are copied and each
     * column group is cloned, so edits to the copy do not reach them. The copy starts with a fresh
     * sorting state, so the original's sort settings are not carried over.
     */
    public CrosstabStateDelegate clone() throws CloneNotSupportedException {
        CrosstabStateDelegate newState = (CrosstabStateDelegate) super.clone();
        newState.uncollapsedColumnNodes = new HashSet<String>(uncollapsedColumnNodes);
        newState.uncollapsedRowNodes= new HashSet<String>(uncollapsedRowNodes);
        newState.crosstabColumnGroups = new ArrayList<AdhocGroup>();
        for (AdhocGroup crosstabColumnGroup : crosstabColumnGroups) {
            newState.crosstabColumnGroups.add((AdhocGroup) crosstabColumnGroup.clone());
        }
        newState.sortingState = new CrosstabSortingState(newState);
        return newState;
    }
}
