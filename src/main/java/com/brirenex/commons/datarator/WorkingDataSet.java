package com.brirenex.commons.datarator;

import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.GenericDataSet;
import com.brirenex.commons.dataset.GroupDefinition;
import com.brirenex.commons.dataset.LevelDefinition;
import com.brirenex.commons.dataset.SortColumn;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.DimensionDataSetImpl;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.query.Query;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ClassUtils;

/**
 * The in-memory view of cached rows that views work on. On top of the cached columns it adds
 * computed columns, a filter, a sort order and a row limit; it groups the rows into levels (an
 * all-rows level, group levels, details) and computes the level aggregates (sum, count, count all,
 * distinct count, average, lowest, highest) over the rows of each group; a time balance measure's groups above the
 * date group take their earliest or latest date member's value.
 */
public class WorkingDataSet extends AbstractDataSet {

    private static final String ALL_LEVEL_NAME = "top";

    private CachedData data;
    private transient GenericDataSet source;
    private DataSetExpressionEvaluator expressionEvaluator;
    private Map<String, Expression> columnExpressions = new HashMap<String, Expression>();
    private String filterString;
    private transient Expression filter;
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private List<GroupDefinition> groupList = new ArrayList<GroupDefinition>();
    private Map<String, Categorizer> categorizers = new HashMap<String, Categorizer>();
    private List<LevelDefinition> levelList = new ArrayList<LevelDefinition>();
    private Map<String, Boolean> levelAscending = new HashMap<String, Boolean>();
    private Map<String, List<LevelColumn>> levelColumns = new LinkedHashMap<String, List<LevelColumn>>();
    private boolean includeDetailLevel = true;
    private boolean rowLimitExceeded;
    private boolean applyMaxRowsToAggregates;
    private boolean displayNullAsZeroForAggregateValue;
    private Locale locale;
    private transient Query executionQuery;
    private transient TreeNode treeNode;
    private transient List<Object[]> rows;
    private transient List<Object[]> allRows;
    private transient boolean rowsCut;
    private transient int fullRowCount;

    /**
     * An aggregate column of a level.
     */
    protected static class LevelColumn implements java.io.Serializable {
        final String name;
        final String expression;
        final String type;
        final String firstLevelFunction;
        transient Expression parsed;

        LevelColumn(String name, String expression, String type, String firstLevelFunction) {
            this.name = name;
            this.expression = expression;
            this.type = type;
            this.firstLevelFunction = firstLevelFunction;
        }
    }

    public WorkingDataSet(CachedData data) {
        this.data = data;
        for (ColumnInfo ci : data.getColumnInfoList()) {
            super.addColumnInfo((ColumnInfo) ci.clone());
        }
    }

    protected WorkingDataSet(WorkingDataSet from) {
        this.data = from.data;
        this.source = from.source;
        this.expressionEvaluator = from.expressionEvaluator;
        this.columnExpressions = new HashMap<String, Expression>(from.columnExpressions);
        this.filterString = from.filterString;
        this.filter = from.filter;
        this.sortColumns = new ArrayList<SortColumn>(from.sortColumns);
        this.groupList = new ArrayList<GroupDefinition>(from.groupList);
        this.categorizers = new HashMap<String, Categorizer>(from.categorizers);
        this.levelList = new ArrayList<LevelDefinition>();
        for (LevelDefinition l : from.levelList) {
            LevelDefinition level = new LevelDefinition(l.getName());
            level.setDetailLevel(l.isDetailLevel());
            level.getGroupColumns().addAll(l.getGroupColumns());
            level.getAggregateColumns().addAll(l.getAggregateColumns());
            if (!levelList.isEmpty()) levelList.get(levelList.size() - 1).setNextLevel(level);
            levelList.add(level);
        }
        this.levelAscending = new HashMap<String, Boolean>(from.levelAscending);
        this.levelColumns = new LinkedHashMap<String, List<LevelColumn>>();
        for (Map.Entry<String, List<LevelColumn>> e : from.levelColumns.entrySet()) {
            this.levelColumns.put(e.getKey(), new ArrayList<LevelColumn>(e.getValue()));
        }
        this.includeDetailLevel = from.includeDetailLevel;
        this.rowLimitExceeded = from.rowLimitExceeded;
        this.rowsCut = from.rowsCut;
        this.applyMaxRowsToAggregates = from.applyMaxRowsToAggregates;
        this.displayNullAsZeroForAggregateValue = from.displayNullAsZeroForAggregateValue;
        this.locale = from.locale;
        this.executionQuery = from.executionQuery;
        this.treeNode = from.treeNode;
        setMaxRows(from.getMaxRows());
        for (ColumnInfo ci : from.getColumnInfoList()) {
            super.addColumnInfo(ci);
        }
    }

    // ---- columns

    /**
     * Adds a column; with an expression (given or on the column) its values are computed per row.
     */
    public void addColumnInfo(ColumnInfo info, Expression expression) {
        ColumnInfo existing = getColumnInfo(info.getName());
        if (existing != null) {
            getColumnInfoList().remove(existing);
        }
        super.addColumnInfo(info);
        Expression e = expression;
        if (e == null && info.getExpression() != null && data.getColumnIndex(info.getName()) < 0) {
            e = parse(info.getExpression());
        }
        if (e != null) {
            columnExpressions.put(info.getName(), e);
        }
        invalidate();
    }

    @Override
    public void addColumnInfo(ColumnInfo info) {
        addColumnInfo(info, null);
    }

    /**
     * @return a copy whose columns are renamed by the map (old name to new name); the new names
     * can be used as well as the old ones
     */
    public WorkingDataSet mapColumns(Map<String, String> columnMap) {
        WorkingDataSet copy = new WorkingDataSet(this);
        if (columnMap != null) {
            for (Map.Entry<String, String> e : columnMap.entrySet()) {
                if (e.getValue() == null || e.getValue().equals(e.getKey()) || copy.getColumnInfo(e.getValue()) != null) continue;
                ColumnInfo ci = copy.getColumnInfo(e.getKey());
                if (ci != null) {
                    ColumnInfo renamed = (ColumnInfo) ci.clone();
                    renamed.setName(e.getValue());
                    copy.getColumnInfoList().add(renamed);
                    copy.columnExpressions.put(e.getValue(), parseVariable(e.getKey()));
                }
            }
        }
        copy.invalidate();
        return copy;
    }

    public DataColumn getColumn(int index) {
        return getColumn(getColumnInfo(index).getName());
    }

    public DataColumn getColumn(String name) {
        final int index = getColumnIndex(name);
        if (index < 0) return null;
        final ColumnInfo ci = getColumnInfo(index);
        return new BaseColumnAdapter() {
            public Object get(int row) {
                return getRows().get(row)[index];
            }

            public Class getType() {
                return typeOf(ci.getType());
            }

            public int size() {
                return getRows().size();
            }
        };
    }

    // ---- rows

    public Object getObject(int row, int column) {
        return getRows().get(row)[column];
    }

    public Object getObject(int row, String column) {
        int index = getColumnIndex(column);
        return index < 0 ? null : getRows().get(row)[index];
    }

    /**
     * @return the rows after filter, sort and row limit
     */
    public int getRowCount() {
        return getRows().size();
    }

    public int getSize() {
        return getRowCount();
    }

    /**
     * @return the rows that pass the filter, before the row limit
     */
    public int getFullRowCount() {
        getRows();
        return fullRowCount;
    }

    /**
     * @return the rows held in the cache, before filter and row limit
     */
    public int getCachedDataRowCount() {
        return data.getRowCount();
    }

    public long getBytesUsed() {
        return data.getBytesUsed();
    }

    public boolean hasRows() {
        return getRowCount() > 0;
    }

    /**
     * Computes the rows: the cached rows with the computed columns and the group columns' categories, kept when they
     * pass the filter, sorted by the groups then the sort columns, cut at the row limit.
     */
    protected synchronized List<Object[]> getRows() {
        if (rows != null) return rows;
        List<ColumnInfo> columns = getColumnInfoList();
        int[] sourceIndex = new int[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            sourceIndex[i] = columnExpressions.containsKey(columns.get(i).getName()) ? -1 : data.getColumnIndex(columns.get(i).getName());
        }
        Expression f = getFilter();
        List<Object[]> result = new ArrayList<Object[]>();
        for (Object[] src : data.getRows()) {
            Object[] row = new Object[columns.size()];
            Map<String, Object> named = data.toMap(src);
            for (int i = 0; i < columns.size(); i++) {
                if (sourceIndex[i] >= 0) {
                    row[i] = src[sourceIndex[i]];
                } else {
                    Expression e = columnExpressions.get(columns.get(i).getName());
                    row[i] = e == null ? null : getExpressionEvaluator().evaluate(e, named);
                }
                named.put(columns.get(i).getName(), row[i]);
                Categorizer categorizer = categorizers.get(columns.get(i).getName());
                if (categorizer != null) row[i] = categorizer.categorize(row[i]);
            }
            if (f == null || Boolean.TRUE.equals(getExpressionEvaluator().evaluate(f, named))) {
                result.add(row);
            }
        }
        final List<SortColumn> order = new ArrayList<SortColumn>();
        for (GroupDefinition g : groupList) order.add(g.getSortInfo());
        for (LevelDefinition l : levelList) {
            for (String g : l.getGroupColumns()) order.add(new SortColumn(g, isGroupAscending(g)));
        }
        order.addAll(sortColumns);
        if (!order.isEmpty()) {
            Collections.sort(result, rowComparator(order));
        }
        fullRowCount = result.size();
        allRows = result;
        rowsCut = getMaxRows() >= 0 && result.size() > getMaxRows();
        if (rowsCut) {
            result = new ArrayList<Object[]>(result.subList(0, getMaxRows()));
        }
        rows = result;
        return rows;
    }

    private boolean isGroupAscending(String column) {
        for (GroupDefinition g : groupList) {
            if (column.equals(g.getColumnName())) return g.isAscending();
        }
        return !Boolean.FALSE.equals(levelAscending.get(column));
    }

    protected Comparator<Object[]> rowComparator(final List<SortColumn> order) {
        final int[] index = new int[order.size()];
        for (int i = 0; i < order.size(); i++) index[i] = getColumnIndex(order.get(i).getColumnName());
        return new Comparator<Object[]>() {
            public int compare(Object[] r1, Object[] r2) {
                for (int i = 0; i < index.length; i++) {
                    if (index[i] < 0) continue;
                    int c = compareValues(r1[index[i]], r2[index[i]]);
                    if (c != 0) return order.get(i).isAscending() ? c : -c;
                }
                return 0;
            }
        };
    }

    protected void invalidate() {
        rows = null;
    }

    // ---- filter, sort, groups, levels

    public DataSetExpressionEvaluator getExpressionEvaluator() {
        if (expressionEvaluator == null) {
            expressionEvaluator = new DataSetExpressionEvaluator();
            expressionEvaluator.setDataSet(this);
        }
        return expressionEvaluator;
    }

    public void setExpressionEvaluator(DataSetExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
        this.filter = null;
        invalidate();
    }

    public String getFilterString() {
        return filterString;
    }

    public Expression getFilter() {
        if (filter == null && filterString != null && filterString.trim().length() > 0) {
            filter = parse(filterString);
        }
        return filter;
    }

    public void setFilter(Expression filter) {
        this.filter = filter;
        this.filterString = filter == null ? null : filter.toString();
        invalidate();
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void setSortColumns(List<SortColumn> sortColumns) {
        this.sortColumns = sortColumns == null ? new ArrayList<SortColumn>() : new ArrayList<SortColumn>(sortColumns);
        invalidate();
    }

    public void setSortList(List<SortColumn> sortList) {
        setSortColumns(sortList);
    }

    public void addSortOrder(String columnName, boolean ascending) {
        sortColumns.add(new SortColumn(columnName, ascending));
        invalidate();
    }

    public boolean hasSorting() {
        return !sortColumns.isEmpty();
    }

    public List<GroupDefinition> getGroupList() {
        return groupList;
    }

    public void setGroupList(List<GroupDefinition> groupList) {
        this.groupList = groupList == null ? new ArrayList<GroupDefinition>() : new ArrayList<GroupDefinition>(groupList);
        invalidate();
    }

    public void addGroup(String columnName, boolean ascending) {
        groupList.add(new GroupDefinition(this, columnName, ascending));
        invalidate();
    }

    public void addGroup(String columnName, boolean ascending, int maxMembers) {
        GroupDefinition g = new GroupDefinition(this, columnName, ascending);
        g.setMaxMembers(maxMembers);
        groupList.add(g);
        invalidate();
    }

    /**
     * Puts the values of a group column into the categorizer's categories (e.g. dates into the first days of their
     * months), which the rows are then grouped by; the filter still sees the values themselves.
     */
    public void setCategorizer(String columnName, Categorizer categorizer) {
        categorizers.put(columnName, categorizer);
        invalidate();
    }

    public boolean hasGrouping() {
        return !groupList.isEmpty() || !levelList.isEmpty();
    }

    /**
     * Adds the level holding one row for all rows (grand totals).
     */
    public void addAllLevel() {
        addLevel(ALL_LEVEL_NAME, true, Collections.<String>emptyList());
    }

    /**
     * Adds a level grouping the rows by the given columns (on top of the groups of the levels
     * above).
     */
    public void addLevel(String name, boolean ascending, List<String> groupColumns) {
        LevelDefinition level = new LevelDefinition(name);
        if (groupColumns != null) {
            for (String g : groupColumns) {
                if (!isGroupedAbove(g)) {
                    level.getGroupColumns().add(g);
                    levelAscending.put(g, ascending);
                }
            }
        }
        if (!levelList.isEmpty()) {
            levelList.get(levelList.size() - 1).setNextLevel(level);
        }
        levelList.add(level);
        invalidate();
    }

    private boolean isGroupedAbove(String column) {
        for (LevelDefinition l : levelList) {
            if (l.getGroupColumns().contains(column)) return true;
        }
        return false;
    }

    public List<LevelDefinition> getLevelList() {
        return levelList;
    }

    /**
     * Adds an aggregate computed on the given level, from a DomEL aggregate expression such as
     * Sum("amount").
     */
    public void addLevelColumn(String levelName, String columnName, String aggregateExpression, String type,
                               String firstLevelExpression, String firstLevelFunction) {
        List<LevelColumn> cols = levelColumns.get(levelName);
        if (cols == null) {
            cols = new ArrayList<LevelColumn>();
            levelColumns.put(levelName, cols);
        }
        cols.add(new LevelColumn(columnName, aggregateExpression, type, firstLevelFunction));
        for (LevelDefinition l : levelList) {
            if (l.getName().equals(levelName)) l.getAggregateColumns().add(columnName);
        }
    }

    public void addLevelColumn(String levelName, String columnName, String aggregateExpression, String type) {
        addLevelColumn(levelName, columnName, aggregateExpression, type, null, null);
    }

    /**
     * Drops the level aggregates (which belong to the view, not to the cached data).
     */
    public void resetAggregateColumns() {
        levelColumns.clear();
        for (LevelDefinition l : levelList) l.getAggregateColumns().clear();
    }

    public void flushAggregateCache() {
        invalidate();
    }

    public boolean isIncludeDetailLevel() {
        return includeDetailLevel;
    }

    public void setIncludeDetailLevel(boolean includeDetailLevel) {
        this.includeDetailLevel = includeDetailLevel;
    }

    // ---- aggregates

    /**
     * @return the aggregate expression computed over all rows
     */
    public Object getAggregateValue(String aggregateExpression, String type) {
        List<Object[]> limited = getRows();
        return aggregate(parse(aggregateExpression), applyMaxRowsToAggregates ? limited : allRows);
    }

    /**
     * Computes an aggregate expression over rows: aggregate functions take their operand over all
     * rows, other operators combine the aggregated operands, plain values come from the first row.
     * A column the base query aggregated per group (such as Sum(ORDERS.QUANTITY)) rolls up over
     * several rows with its own function, counts adding up, and keeps the column's type.
     */
    protected Object aggregate(Expression e, List<Object[]> groupRows) {
        ColumnInfo ci = e instanceof Variable && groupRows.size() > 1 ? getColumnInfo(((Variable) e).getName()) : null;
        String rollUp = ci == null || ci.getExpression() == null ? "" : ci.getExpression().replaceAll("(?s)^\\s*(\\w+)\\s*\\(.*$", "$1");
        if (AggregateFactory.supportsFunction(rollUp)) {
            return typed(aggregate(getExpressionEvaluator().getOperator(rollUp.toLowerCase().contains("count") ? "Sum" : rollUp, e), groupRows), ci.getType());
        }
        if (e instanceof Operator) {
            Operator op = (Operator) e;
            String fn = op.getName() == null ? "" : op.getName().toLowerCase();
            if (fn.equals("lookupvalue")) {
                // a union query's value of the level: on the row of the fewest groups (the rows of
                // coarser levels were left out when the rows were split)
                Map<String, Object> levelRow = null;
                int least = Integer.MAX_VALUE;
                for (Object[] row : groupRows) {
                    Map<String, Object> named = toMap(row);
                    int groups = groupCount(getExpressionEvaluator().evaluate(op.getOperand(1), named));
                    if (groups < least) {
                        least = groups;
                        levelRow = named;
                    }
                }
                return levelRow == null ? null : getExpressionEvaluator().evaluate(op.getOperand(0), levelRow);
            }
            if (AggregateFactory.supportsFunction(fn)) {
                Expression arg = op.getOperandCount() > 0 ? op.getOperand(0) : null;
                List<Object> values = new ArrayList<Object>(groupRows.size());
                for (Object[] row : groupRows) {
                    values.add(arg == null ? row : getExpressionEvaluator().evaluate(arg, toMap(row)));
                }
                Object result = AggregateFactory.compute(fn, values);
                if (result == null && displayNullAsZeroForAggregateValue) result = 0;
                return result;
            }
            Operator copy = (Operator) op.clone();
            for (int i = 0; i < copy.getOperandCount(); i++) {
                copy.setOperand(i, getExpressionEvaluator().getLiteral(aggregate(op.getOperand(i), groupRows)));
            }
            return getExpressionEvaluator().evaluate(copy, null);
        }
        return groupRows.isEmpty() ? null : getExpressionEvaluator().evaluate(e, toMap(groupRows.get(0)));
    }

    /**
     * The value in the type its column declares (an aggregate computed in memory or read as another type).
     */
    protected static Object typed(Object value, String type) {
        return value == null || type == null ? value : DefaultConversionService.getSharedInstance().convert(value, ClassUtils.resolveClassName(type, null));
    }

    /**
     * @return the aggregate expression computed over the rows of the given indexes
     */
    public Object getAggregateValue(Expression aggregate, BitSet rowIndexes) {
        List<Object[]> all = getRows();
        List<Object[]> selected = new ArrayList<Object[]>();
        for (int i = rowIndexes.nextSetBit(0); i >= 0 && i < all.size(); i = rowIndexes.nextSetBit(i + 1)) {
            selected.add(all.get(i));
        }
        return aggregate(aggregate, selected);
    }

    protected Map<String, Object> toMap(Object[] row) {
        Map<String, Object> m = new HashMap<String, Object>();
        List<ColumnInfo> cols = getColumnInfoList();
        for (int i = 0; i < cols.size() && i < row.length; i++) m.put(cols.get(i).getName(), row[i]);
        return m;
    }

    // ---- iterators

    /**
     * @return every row, ungrouped
     */
    public DataSetIterator getAllGroupIterator() {
        return new RowIterator(getRows(), null, null);
    }

    @Override
    public DataSetIterator getIterator() {
        return getAllGroupIterator();
    }

    /**
     * @return one row per member of the groups (set with addGroup or setGroupList), with the rows of
     * the member in the sub-iterator
     */
    public DataSetIterator getGroupIterator() {
        List<String> cols = new ArrayList<String>();
        for (GroupDefinition g : groupList) cols.add(g.getColumnName());
        LevelDefinition level = new LevelDefinition("groups");
        level.getGroupColumns().addAll(cols);
        return new LevelIterator(level, getRows());
    }

    /**
     * @return the rows of the first level; each group row leads to the level below, the rows of the
     * last level lead to the detail rows (empty when the detail level is not included). Without
     * levels, the group rows, or the detail rows themselves when there are no groups either
     */
    public DataSetIterator getTopLevelIterator() {
        if (levelList.isEmpty()) {
            return groupList.isEmpty() ? getAllGroupIterator() : getGroupIterator();
        }
        return new LevelIterator(levelList.get(0), getRows());
    }

    /**
     * Iterates detail rows, or the rows of a level when given the aggregates per row.
     */
    protected class RowIterator implements DataSetIterator {
        private final List<Object[]> list;
        private final List<Map<String, Object>> aggregates;
        private final List<DataSetIterator> subIterators;
        private int position = -1;

        RowIterator(List<Object[]> list, List<Map<String, Object>> aggregates, List<DataSetIterator> subIterators) {
            this.list = list;
            this.aggregates = aggregates;
            this.subIterators = subIterators;
        }

        public boolean next() {
            if (position + 1 >= list.size()) {
                position = list.size();
                return false;
            }
            position++;
            return true;
        }

        public Object getObject(String name) throws DataSetException {
            if (aggregates != null && aggregates.get(position).containsKey(name)) {
                return aggregates.get(position).get(name);
            }
            int index = getColumnIndex(name);
            if (index < 0) throw new DataSetException("no column " + name);
            return list.get(position)[index];
        }

        public Object getObject(int index) {
            return list.get(position)[index];
        }

        public DataSetIterator getSubIterator() {
            return subIterators == null ? null : subIterators.get(position);
        }

        public List<ColumnInfo> getColumnInfoList() {
            return WorkingDataSet.this.getColumnInfoList();
        }

        public ColumnInfo getColumnInfo(String name) {
            ColumnInfo ci = WorkingDataSet.this.getColumnInfo(name);
            if (ci == null && aggregates != null) {
                for (List<LevelColumn> cols : levelColumns.values()) {
                    for (LevelColumn c : cols) {
                        if (c.name.equals(name)) return new ColumnInfo(c.name, c.type, c.expression);
                    }
                }
            }
            return ci;
        }

        public ColumnInfo getColumnInfo(int index) {
            return WorkingDataSet.this.getColumnInfo(index);
        }

        public int getColumnIndex(String name) {
            return WorkingDataSet.this.getColumnIndex(name);
        }

        public TreeNode getTreeNode() {
            return treeNode;
        }

        public void close() {
        }

        public void rewind() {
            position = -1;
        }
    }

    /**
     * One row per member of a level (by the level's group columns), with the level aggregates.
     */
    protected class LevelIterator extends RowIterator {
        private final LevelDefinition level;

        LevelIterator(LevelDefinition level, List<Object[]> levelRows) {
            this(level, split(level, levelRows), true);
        }

        private LevelIterator(LevelDefinition level, List<List<Object[]>> members, boolean split) {
            super(firstRows(members), aggregates(level, members), subIterators(level, members));
            this.level = level;
        }

        /**
         * An index within the level's group columns answers that group column (the level's value), not the
         * row's column at that index.
         */
        @Override
        public Object getObject(int index) {
            return super.getObject(index < level.getGroupColumns().size() ? getColumnIndex(level.getGroupColumns().get(index)) : index);
        }
    }

    private List<List<Object[]>> split(LevelDefinition level, List<Object[]> levelRows) {
        List<List<Object[]>> members = new ArrayList<List<Object[]>>();
        int[] index = new int[level.getGroupColumns().size()];
        for (int i = 0; i < index.length; i++) index[i] = getColumnIndex(level.getGroupColumns().get(i));
        // the rows of a union query name the groups they are grouped by: those of coarser levels stay out
        int discriminator = getDiscriminatorIndex();
        int depth = 0;
        for (int i = 0; i <= levelList.indexOf(level); i++) depth += levelList.get(i).getGroupColumns().size();
        Object[] previous = null;
        for (Object[] row : levelRows) {
            if (discriminator >= 0 && groupCount(row[discriminator]) < depth) continue;
            if (previous == null || !sameMember(previous, row, index)) {
                members.add(new ArrayList<Object[]>());
            }
            members.get(members.size() - 1).add(row);
            previous = row;
        }
        if (members.isEmpty() && index.length == 0) {
            members.add(new ArrayList<Object[]>());
        }
        return members;
    }

    private int getDiscriminatorIndex() {
        return source instanceof AbstractGenericDataSet ? getColumnIndex(((AbstractGenericDataSet) source).getDiscriminatorColumnName()) : -1;
    }

    /**
     * @return the row and column groups a union query's row is grouped by (its discriminator, "rows|columns"), or
     * null for the rows of other queries
     */
    public int[] getGroupCounts(int row) {
        int discriminator = getDiscriminatorIndex();
        return discriminator < 0 ? null : groupCounts(getRows().get(row)[discriminator]);
    }

    private static int[] groupCounts(Object discriminator) {
        String[] parts = String.valueOf(discriminator).split("\\|");
        int[] counts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) counts[i] = Integer.parseInt(parts[i].trim());
        return counts;
    }

    /**
     * @return the number of groups a union query's discriminator names
     */
    private static int groupCount(Object discriminator) {
        int count = 0;
        for (int n : groupCounts(discriminator)) count += n;
        return count;
    }

    private static boolean sameMember(Object[] r1, Object[] r2, int[] index) {
        for (int i : index) {
            if (i >= 0 && !equalsWithNull(r1[i], r2[i])) return false;
        }
        return true;
    }

    private List<Object[]> firstRows(List<List<Object[]>> members) {
        List<Object[]> result = new ArrayList<Object[]>();
        int width = getColumnInfoList().size();
        for (List<Object[]> m : members) result.add(m.isEmpty() ? new Object[width] : m.get(0));
        return result;
    }

    private List<Map<String, Object>> aggregates(LevelDefinition level, List<List<Object[]>> members) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        List<LevelColumn> cols = levelColumns.get(level.getName());
        for (List<Object[]> m : members) {
            Map<String, Object> values = new HashMap<String, Object>();
            if (cols != null) {
                for (LevelColumn c : cols) {
                    if (c.parsed == null) c.parsed = parse(c.expression);
                    boolean timeBalance = "TimeBalanceFirst".equals(c.firstLevelFunction) || "TimeBalanceLast".equals(c.firstLevelFunction);
                    values.put(c.name, typed(timeBalance ? timeBalance(c, levelList.indexOf(level), m) : aggregate(c.parsed, m), c.type));
                }
            }
            result.add(values);
        }
        return result;
    }

    /**
     * A time balance measure (TimeBalanceFirst, TimeBalanceLast) over the rows of a member of the level at the index:
     * a member of the date group's level (or below) keeps the measure's summary of its rows; a member of the level
     * directly above takes the value of its earliest or latest date member; a member of a higher level (or the totals)
     * combines the values of its members on the level below with the measure's summary function.
     */
    private Object timeBalance(LevelColumn c, int index, List<Object[]> memberRows) {
        int dateLevel = -1;
        String dateColumn = null;
        for (int i = 0; i < levelList.size() && dateColumn == null; i++) {
            for (String g : levelList.get(i).getGroupColumns()) {
                ColumnInfo ci = getColumnInfo(g);
                if (ci != null && java.util.Date.class.isAssignableFrom(typeOf(ci.getType()))) {
                    dateLevel = i;
                    dateColumn = g;
                }
            }
        }
        if (index < 0 || index >= dateLevel || memberRows.isEmpty()) {
            return aggregate(c.parsed, memberRows);
        }
        List<List<Object[]>> members = split(levelList.get(index + 1), memberRows);
        if (index == dateLevel - 1) {
            int dateIndex = getColumnIndex(dateColumn);
            List<Object> dates = new ArrayList<Object>();
            for (List<Object[]> m : members) dates.add(m.get(0)[dateIndex]);
            return aggregate(c.parsed, members.get(timeBalanceMember(c.firstLevelFunction, dates)));
        }
        List<Object> values = new ArrayList<Object>();
        for (List<Object[]> m : members) values.add(timeBalance(c, index + 1, m));
        return AggregateFactory.compute(c.parsed instanceof Operator ? ((Operator) c.parsed).getName() : "Sum", values);
    }

    /**
     * @return the index of the earliest (TimeBalanceFirst) or latest (TimeBalanceLast) of the date members' dates
     */
    private static int timeBalanceMember(String function, List<Object> dates) {
        int chosen = 0;
        for (int i = 1; i < dates.size(); i++) {
            int c = compareValues(dates.get(i), dates.get(chosen));
            if ("TimeBalanceLast".equals(function) ? c > 0 : c < 0) chosen = i;
        }
        return chosen;
    }

    private List<DataSetIterator> subIterators(LevelDefinition level, List<List<Object[]>> members) {
        List<DataSetIterator> result = new ArrayList<DataSetIterator>();
        for (List<Object[]> m : members) {
            if (level.getNextLevel() != null) {
                result.add(new LevelIterator(level.getNextLevel(), m));
            } else {
                result.add(new RowIterator(includeDetailLevel ? m : Collections.<Object[]>emptyList(), null, null));
            }
        }
        return result;
    }

    // ---- crosstab

    /**
     * @return the rows grouped into row and column axes by the groups, with the level aggregates
     * as measures
     */
    public DimensionDataSetImpl getDimensionDataSet() {
        DimensionDataSetImpl dds = new DimensionDataSetImpl(this);
        dds.setExecutionQuery(executionQuery);
        return dds;
    }

    // ---- plain properties

    public GenericDataSet getSource() {
        return source;
    }

    public void setSource(GenericDataSet source) {
        this.source = source;
    }

    public CachedData getCachedData() {
        return data;
    }

    public Query getExecutionQuery() {
        return executionQuery;
    }

    public void setExecutionQuery(Query executionQuery) {
        this.executionQuery = executionQuery;
    }

    public boolean isRowLimitExceeded() {
        return rowLimitExceeded || rowsCut;
    }

    public void setRowLimitExceeded(boolean rowLimitExceeded) {
        this.rowLimitExceeded = rowLimitExceeded;
    }

    @Override
    public void setMaxRows(int maxRows) {
        super.setMaxRows(maxRows);
        invalidate();
    }

    public boolean isApplyMaxRowsToAggregates() {
        return applyMaxRowsToAggregates;
    }

    public void setApplyMaxRowsToAggregates(boolean applyMaxRowsToAggregates) {
        this.applyMaxRowsToAggregates = applyMaxRowsToAggregates;
    }

    public boolean isDisplayNullAsZeroForAggregateValue() {
        return displayNullAsZeroForAggregateValue;
    }

    public void setDisplayNullAsZeroForAggregateValue(boolean displayNullAsZeroForAggregateValue) {
        this.displayNullAsZeroForAggregateValue = displayNullAsZeroForAggregateValue;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public TreeNode getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(TreeNode treeNode) {
        this.treeNode = treeNode;
    }

    // ---- helpers

    protected Expression parse(String text) {
        try {
            return getExpressionEvaluator().parseExpression(text);
        } catch (DomELParsingException e) {
            throw new IllegalArgumentException("cannot parse '" + text + "'", e);
        }
    }

    private Expression parseVariable(String name) {
        return getExpressionEvaluator().getVariable(name);
    }

    static Class typeOf(String javaType) {
        try {
            return javaType == null ? Object.class : Class.forName(javaType);
        } catch (ClassNotFoundException e) {
            return Object.class;
        }
    }

    /**
     * @return names of all columns, including level aggregates
     */
    public Set<String> getAllColumnNames() {
        Set<String> names = new HashSet<String>(getColumnNames());
        for (List<LevelColumn> cols : levelColumns.values()) {
            for (LevelColumn c : cols) names.add(c.name);
        }
        return names;
    }
}
