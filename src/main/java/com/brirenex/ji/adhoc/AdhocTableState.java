/*
 * Holds the editable layout of a tabular ad hoc report: an ordered list of columns, an ordered
 * list of groups, a list of sort fields, a summary label and a chart state created on first use.
 * Editing methods turn field names into columns or groups through the inherited findField lookup.
 * Most changes to column count, order or width then call calculatePageDimensions. Adding a group
 * drops a matching sort field, and resort rebuilds the sort list from the text form that
 * appendSortFieldList writes. Chart options are stored as string properties of the inherited state
 * and read back as booleans.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.AdhocTreeFieldSet;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdhocTableState extends AdhocState implements AdhocChartStateContainer {
    /**
     * Captures everything between the first '[' and the next ']' in the sort options text, so
     * group 1 is the comma-joined list of sort entries.
     */
    private static final Pattern PATTERN_SORT_FIELDS = Pattern.compile("\\[([^\\]]*)\\]");

    /**
     * Matches one entry in the shape appendSortFieldList writes. For example,
     * {"name":"amount","isAsc":false} gives group 1 "amount" and group 2 "false".
     */
    private static final Pattern PATTERN_ONE_SORT_FIELD = Pattern.compile("\\{\"name\":\"([^\"]*)\",\"isAsc\":([^\\}]*)\\}");

    // ---- Report Attributes ----
    protected List columns;

    /**
     * AdhocGroup entries, in the order they are inserted or moved.
     */
    protected List groups;

    /**
     * AdhocTableSortField entries, in the order they were added or parsed by resort.
     */
    protected List sortFields;

    protected String summaryLabel;

    //========================================================================================
    // ADHOCSTATEINTERFACE CHART SETTINGS
    private AdhocChartState chartState;

    /**
     * Keys into the inherited property map; within this class only HAS_CHART is read or written.
     */
    public static final String CHART_TYPE = "chartType";
    public static final String CHART_TITLE = "chartTitle";
    public static final String CHART_WIDTH = "chartWidth";
    public static final String CHART_HEIGHT = "chartHeight";
    public static final String DISPLAY_LEGEND = "displayLegend";
    public static final String DISPLAY_X_AXIS_LABEL = "displayXAxisLabel";
    public static final String DISPLAY_Y_AXIS_LABEL = "displayYAxisLabel";
    public static final String DISPLAY_POINTS_IN_LINE_PLOTS = "displayPointsInLinePlots";
    public static final String STACK_AREA_PLOTS = "stackAreaPlots";
    public static final String STACK_BAR_PLOTS = "stackBarPlots";
    public static final String BAR_CHART_3D = "barChart3D";
    public static final String PIE_CHART_3D = "pieChart3D";
    public static final String BAR_CHART_VERTICAL = "barChartVertical";

    public static final String HAS_CHART = "hasChart";

    public static final int STANDARD_HEADER_BAND_HEIGHT = 25;
    public static final int SHORTER_HEADER_BAND_HEIGHT = 20;
    //========================================================================================

    public AdhocTableState() {
        super();
        // Marks this state as the table layout in the inherited mode field.
        mode = "table";
        columns = new ArrayList();
        groups = new ArrayList();
        sortFields = new ArrayList();
    }

    /**
     * names is comma-separated and not trimmed. Each accepted entry goes directly after the
     * previous one, so "a,_spacer,b" at position 2 puts a at 2, the spacer at 3 and b at 4. A name
     * with no matching field is skipped and takes no slot. position must lie between 0 and the
     * column count, or List.add throws IndexOutOfBoundsException.
     */
    public void insertColumn(String names, int position) {
        String[] nameArray = names.split(",");
        int added = 0;
        for (int i = 0; i < nameArray.length; i++) {
            String name = nameArray[i];
            if (name.equals("_spacer")) {
                columns.add(position + added++, new AdhocColumnSpacer());
            } else if (name.equals("_artificial")) {
                columns.add(position + added++, new AdhocArtificialColumn());
            } else {
                AdhocField f = findField(name);
                if (f != null) {
                    columns.add(position + added++, new AdhocColumn(f));
                }
            }
        }
    }

    public void addColumn(AdhocColumn column) {
        columns.add(column);
        calculatePageDimensions();
    }

    /**
     * True only for a column that is not a spacer and whose name matches exactly. Every entry is
     * cast to AdhocColumn.
     */
    public boolean columnAlreadyExists(String name) {
        Iterator it = columns.iterator();
        while (it.hasNext()) {
            AdhocColumn thisColumn = (AdhocColumn) it.next();
            thisColumn.getName();
            if (thisColumn.getName().equals(name) && !thisColumn.getIsSpacer()) {
            	return true;
            }
        }
        return false;
    }

    /**
     * Keeps a spacer between a right-aligned column and a following left-aligned one, around the
     * column at the given index. If the previous column is Right and this one is Left, the spacer
     * goes at the index, which pushes this column one place on, and the next pair is not checked.
     * Otherwise, a Right column followed by a Left one gets a spacer after it. A spacer at the
     * index needs nothing.
     */
    private void addSpacerIfRequired(int indexOfLastAddition) {

        AdhocColumn previousCol = indexOfLastAddition > 0 ? (AdhocColumn) columns.get(indexOfLastAddition - 1) : null;
        AdhocColumn thisCol = (AdhocColumn) columns.get(indexOfLastAddition);
        AdhocColumn nextCol = indexOfLastAddition < columns.size() - 1 ? (AdhocColumn) columns.get(indexOfLastAddition + 1) : null;

        boolean needSpacerBefore = false;
        boolean needSpacerAfter = false;

        if (thisCol instanceof AdhocColumnSpacer) return;

        if (previousCol != null && previousCol.getAlignment().equals("Right") && thisCol.getAlignment().equals("Left")) {
            columns.add(indexOfLastAddition, new AdhocColumnSpacer());
            return;
        }

        if (nextCol != null && thisCol.getAlignment().equals("Right") && nextCol.getAlignment().equals("Left")) {
            columns.add(indexOfLastAddition + 1, new AdhocColumnSpacer());
        }
    }

    /**
     * Sorts the caller's array in place. A negative offset is applied lowest index first and a
     * positive one highest first, so each removal still finds its original column. Example:
     * [A,B,C,D] with c={1,2} and offset -1 gives [B,A,C,D], then [B,C,A,D]. Every target index
     * must stay within the list bounds.
     */
    public void moveColumn(int[] c, int offset) {
        Arrays.sort(c);
        if (offset < 0) {
            for (int i = 0; i < c.length; i++) {
                Object o1 = columns.remove(c[i]);
                columns.add(c[i] + offset, o1);
            }
        }
        else {
            for (int i = c.length - 1; i >= 0; i--) {
                Object o1 = columns.remove(c[i]);
                columns.add(c[i] + offset, o1);
            }
        }
        calculatePageDimensions();
    }


    /**
     * Removes from the highest index down so earlier removals do not shift the later ones. For
     * example, {0,2} on [A,B,C] removes C, then A, and leaves [B]. A null or empty array changes
     * nothing and skips the recalculation.
     */
    public void removeColumn(int[] c) {
        if (c != null && c.length > 0) {
            Arrays.sort(c);
            for (int i = c.length - 1; i >= 0; i--) {
                columns.remove(c[i]);
            }
            calculatePageDimensions();
        }
    }

    /**
     * Returns the first column whose name matches, spacers included, or null when none does.
     */
    public AdhocColumn findColumn(String name) {
        Iterator i = columns.iterator();
        while (i.hasNext()) {
            AdhocColumn f = (AdhocColumn) i.next();
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    @EasyXML.MapToElement
    public List getColumns() {
        return columns;
    }

    /**
     * Return a collection of columns with associated summary functions from
     * this statement
     *
     */
    public List getColumnsWithSummaries() {
        List result = new ArrayList();
        for (int i = 0; i < columns.size(); i++) {
            AdhocColumn column = (AdhocColumn) columns.get(i);
            if (column.hasFunction()) {
                result.add(column);
            }
        }
        return result;
    }

    /**
     * Keeps the passed list itself, not a copy, so later changes made through the caller's
     * reference show up here.
     */
    public void setColumns(List columns) {
        this.columns = columns;
        calculatePageDimensions();
    }

    public AdhocColumn getColumn(int index) {
        return (AdhocColumn) columns.get(index);
    }

    public AdhocColumn getColumn(String name) {
        AdhocColumn column = null;
        for (int i = 0; i < columns.size(); i++) {
            column = (AdhocColumn) columns.get(i);
            if (column.getName().equals(name)) {
                return column;
            }
        }

        return null;
    }

    public AdhocGroup getGroup(int index) {
    	// Returns null only when there are no groups; any other out-of-range index throws.
    	if (groups.isEmpty()) return null;
        return (AdhocGroup) groups.get(index);
    }

    /**
     * A position of -1 appends. An unknown name throws IllegalArgumentException before anything is
     * changed, and the first sort field with the same name is then removed.
     */
    public void insertGroup(String colName, int position) {
        
        if(position == -1) {
        	position = groups.size();
        }
        
        AdhocField f = findField(colName);
        if (f == null) {
            throw new IllegalArgumentException("trying to insert group for non existent column " + colName);
        }

        AdhocGroup g = new AdhocGroup(f);
        groups.add(position, g);
        removeSortField(colName);
    }
    
    public void addGroup(AdhocGroup group) {
        groups.add(group);
        removeSortField(group.getName());
    }
    
    /**
     * Removes at most the first sort field whose name matches; a null list is tolerated.
     */
    protected void removeSortField(String fieldName) {
        if (sortFields != null) {
            Iterator iter = sortFields.iterator();
            while (iter.hasNext()) {
                AdhocTableSortField sf = (AdhocTableSortField) iter.next();
                if(sf.getFieldName().equals(fieldName)) {
                    iter.remove();
                    return;
                }
            }
        }
    }

    public void removeGroup(int g) {
        groups.remove(g);
    }

    public void removeAllGroups() {
      groups = new ArrayList();
    }

    /**
     * g2 indexes the list after the removal. For example, [A,B,C] with moveGroup(0,2) becomes
     * [B,C], then [B,C,A].
     */
    public void moveGroup(int g1, int g2) {
        Object o1 = groups.remove(g1);
        groups.add(g2, o1);
    }

    @EasyXML.MapToElement
    public List getGroups() {
        return groups;
    }

    public void setGroups(List groups) {
        this.groups = groups;
    }

    /**
     * Set the label override associated with the indicated group.
     *
     * @param groupPosition
     * @param label
     */
    public void setGroupLabel(int groupPosition, String label) {
        getGroup(groupPosition).setLabelOverride(label);
    }

    /**
     * Appends without checking for duplicates or for an existing field, unlike resort.
     */
    public void addSortField(String fieldName, boolean isAscending) {
        sortFields.add(new AdhocTableSortField(fieldName, isAscending));
    }

    @EasyXML.MapToElement
    public List getSortFields() {
        return sortFields;
    }

    public void setSortFields(List sortFields) {
        this.sortFields = sortFields;
    }

    public void removeSortField(int index) {
        sortFields.remove(index);
    }

    /**
     * An index at or past the end is ignored; a negative index throws.
     */
    public void setSortDirection(int index, boolean isAscending) {
        if (index < sortFields.size()) {
            AdhocTableSortField sf = (AdhocTableSortField) sortFields.get(index);
            sf.setAscending(isAscending);
        }
    }

    @EasyXML.MapToElement
    public String getSummaryLabel() {
        return summaryLabel;
    }

    public void setSummaryLabel(String summaryLabel) {
        this.summaryLabel = summaryLabel;
    }

    public void setHasChart(boolean hasChart) {
        // Stored as the string "true" or "false".
        setProperty(HAS_CHART, hasChart+"");
    }

    public boolean hasChart() {
        return getBooleanProperty(HAS_CHART);
    }

    public boolean showsChart() {
        return hasChart();
    }

    public boolean printsChart() {
        // Needs both the flag and the chart state's own print setting; getChartState creates the
        // chart state if it does not exist yet.
        return hasChart() && getChartState().printsChart();
    }

    /**
     * Rebinds only the first column with the field's name, and only when the field is not null.
     */
    public void updateColumn(AdhocField field) {
        if (field != null) {
            AdhocColumn column = getColumn(field.getName());
            if (column != null) {
                column.setField(field);
            }
        }
    }

    public void setColumnWidth(int columnPosition, int width) {
        getColumn(columnPosition).setWidth(width);
        calculatePageDimensions();
    }

    public void setColumnFunction(String function, int columnPosition) {
        getColumn(columnPosition).setFunction(function);
    }

    public void setColumnMask(String mask, int columnPosition) {
        getColumn(columnPosition).setMask(mask);
    }

    public void setGroupMask(String mask, int groupPosition) {
        getGroup(groupPosition).setMask(mask);
    }

    public void setColumnLabel(String label, int columnPosition) {
        getColumn(columnPosition).setLabelOverride(label);
    }

    public void setColumnHeader(int i, String title, int newWidth) {
        getColumn(i).setLabelOverride(title);
        // A width below 0 keeps the current width and skips the page recalculation.
        if (newWidth > -1) {
            getColumn(i).setWidth(newWidth);
            calculatePageDimensions();
        }
    }

    /**
     * After the inherited manager is replaced, rebinds each column and group to the field now
     * found under its name. Entries whose name is no longer found keep their old field.
     */
    public void setFieldManager(AdhocMetadata fieldManager) {
        super.setFieldManager(fieldManager);
        Iterator ci = columns.iterator();
        while (ci.hasNext()) {
            AdhocColumn col = (AdhocColumn) ci.next();
            AdhocField f = findField(col.getName());
            if (f != null) {
                col.setField(f);
            }
        }
        Iterator gi = groups.iterator();
        while (gi.hasNext()) {
            AdhocGroup g = (AdhocGroup) gi.next();
            AdhocField f = findField(g.getName());
            if (f != null) {
                g.setField(f);
            }
        }
    }

    public Set getFieldUsers() {
        // Adds every column, group and sort field to the inherited set, so equal entries collapse
        // into one.
        Set users = super.getFieldUsers();
        users.addAll(getColumns());
        users.addAll(getGroups());
        users.addAll(getSortFields());
        return users;
    }

    protected void deleteFieldUser(FieldUser u) {
        // Tries the columns first, then the groups, then the sort fields, stopping at the first
        // list that removes the user, and removes only its first occurrence there.
        boolean removed = columns.remove(u)
                || groups.remove(u)
                || sortFields.remove(u);
    }

    /**
     * As deleteFieldUser, the reference is removed only from the first list that contains it.
     */
    public void deleteReference(ReferenceDescriptor r) {
        boolean removed = columns.remove(r)
                || groups.remove(r)
                || sortFields.remove(r);
    }

    /**
     * The table keeps no filters of its own: the filters live in its data strategy.
     */
    public void applyFilters() {
    }

    /**
     * A table has no crosstab axes or levels for the strategy to normalize.
     */
    public void normalizeState(AdhocDataStrategy dataStrategy) {
    }

    public List getAvailableFields() {
        // Copies the field list and appends a freshly built spacer field, so the spacer always
        // comes last.
        List result = new ArrayList(getFieldList());
        result.add(getSpacer());
        return result;
    }

    public AdhocTreeFieldSet getTreeFields() {
        AdhocTreeFieldSet fieldSet = getTreeFieldSet();
        BaseField spacer = getSpacer();
        // Adds the spacer only when no field with its name is already in the map.
        if (!fieldSet.getAllFieldsAsMap().containsKey(spacer.getName())){
            fieldSet.getFields().add(spacer);
        }

        return fieldSet;

    }

    /**
     * Builds a plain field that carries a new spacer column's name and title, so the spacer can be
     * offered beside real fields.
     */
    private BaseField getSpacer() {
        AdhocField f = new AdhocField();
        AdhocColumn sp = new AdhocColumnSpacer();
        f.setName(sp.getName());
        f.setDisplay(sp.getFieldTitle());
        return f;
    }

    public boolean anyColumnFunctionSet() {
        Iterator columnsIt = columns.iterator();
        while (columnsIt.hasNext()) {
            AdhocColumn thisColumn = (AdhocColumn)columnsIt.next();
            if (thisColumn.hasFunction()) return true;
        }
        return false;
    }

    public void toggleChart() {
        setHasChart(!hasChart());
    }

    /**
     * Writes "title":[...] with one {"name":...,"isAsc":...} object per sort field and no
     * escaping. For example, one descending sort on amount under title "sort" gives
     * "sort":[{"name":"amount","isAsc":false}], and an empty list gives "sort":[].
     */
    protected StringBuffer appendSortFieldList(StringBuffer sb, String title, List list) {

        sb.append("\"").append(title).append("\":[");

        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            AdhocTableSortField sf = (AdhocTableSortField) iter.next();
            String name = sf.getFieldName();
            boolean isAsc = sf.isAscending();
            sb.append("{\"name\":\"")
                    .append(name)
                    .append("\",\"isAsc\":")
                    .append(isAsc)
                    .append('}');
            if (iter.hasNext()) sb.append(',');
        }

        sb.append(']');
        return sb;
    }

    /**
     * Null text, or text with no bracketed part, leaves the sort list as it is. Once a bracket is
     * found the list is cleared first, so "[]" removes all sorting. Entries naming unknown fields
     * are dropped. isAsc counts as ascending only when its trimmed, lower-cased text equals
     * "true"; "TRUE " is ascending, "1" is descending.
     */
    public void resort(String sortOptions) {
        if (sortOptions != null) {
            Matcher msf = PATTERN_SORT_FIELDS.matcher(sortOptions);
            if (msf.find()) {
                sortFields.clear();

                String listStr = msf.group(1);
                if (listStr != null) {
                    Matcher m = PATTERN_ONE_SORT_FIELD.matcher(listStr);
                    while (m.find()) {
                        String name = m.group(1);
                        String isAsc = m.group(2);
                        if (name != null && isAsc != null && findField(name) != null) {
                            boolean asc = isAsc.trim().toLowerCase().equals("true");
                            AdhocTableSortField sf = new AdhocTableSortField(name, asc);
                            sortFields.add(sf);
                        }
                    }
                }
            }
        }
    }


    /**
     * After the inherited removal, drops at most the first sort field with that name.
     */
    public void deleteField(String name) {
        super.deleteField(name);
        if (sortFields != null) {
            Iterator iter = sortFields.iterator();
            while (iter.hasNext()) {
                AdhocTableSortField sf = (AdhocTableSortField) iter.next();
                if(sf.getFieldName().equals(name)) {
                    iter.remove();
                    return;
                }
            }
        }
    }

    /**
     * For each affected name, replaces every matching column with a new column for the field now
     * found under that name. Only the summary function is carried over, so width, mask and label
     * override come from the new column's defaults. Matching groups are replaced by new groups and
     * carry nothing over.
     */
    protected void updateView(BaseField updatedField, List affectedFieldNames) {
        Iterator fi = affectedFieldNames.iterator();
        while (fi.hasNext()) {
            String fieldName = (String) fi.next();
            AdhocField f = findField(fieldName);
            if (columns != null) {
                for (int i = 0; i < columns.size(); i++) {
                    AdhocColumn c = (AdhocColumn) columns.get(i);
                    if (c.getName().equals(fieldName)) {
                        AdhocColumn nc = new AdhocColumn(f);
                        AdhocColumn oc = (AdhocColumn) columns.set(i, nc);
                        nc.setFunction(oc.getFunction());
                    }
                }
            }
            if (groups != null) {
                for (int i = 0; i < groups.size(); i++) {
                    AdhocGroup c = (AdhocGroup) groups.get(i);
                    if (c.getName().equals(fieldName)) {
                        AdhocGroup ng = new AdhocGroup(f);
                        groups.set(i, ng);
                    }
                }
            }
        }
    }
    
    public static int getStandardHeaderBandHeight() {
        return STANDARD_HEADER_BAND_HEIGHT;
    }

    public AdhocChartState getChartState() {
		// Created on first call and bound to this table; later calls return the same object.
		if(chartState == null){
			chartState = new AdhocChartForTableState(this);
		}
		return chartState;
	}

}
