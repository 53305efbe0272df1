package com.brirenex.commons.dimengine;

import com.brirenex.commons.datarator.AggregateFactory;
import com.brirenex.commons.datarator.CachedData;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dimengine.axistransform.AxisTransformer;
import com.brirenex.commons.dimengine.axistransform.AxisTransformerFactory;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.olap4j.Cell;

/**
 * The crosstab form of a working data set. Each axis is built from the visible levels of a query
 * axis: under every node, the rows of the node are put into the categories of the next level
 * (sorted ascending; an "all" total follows where the level includes it), or into the measures on
 * the measures level. A cell is the measure's aggregate over the rows both of its nodes cover (a
 * time balance measure's off the date group: see getTimeBalanceValue).
 * It is itself a working data set (a copy of the one it is made from; empty when made from none),
 * so that it can stand where the result of a query is a working data set.
 */
public class DimensionDataSetImpl extends WorkingDataSet implements DimensionDataSet, DataDiscriminator {

    private transient WorkingDataSet workingDataSet;
    private transient Query executionQuery;
    private transient ExpressionEvaluator expressionEvaluator;
    private transient AxisTransformerFactory axisTransformerFactory;
    private transient CategorizerFactory categorizerFactory = new CategorizerFactory();
    private final Map<String, ColumnInfo> measures = new LinkedHashMap<String, ColumnInfo>();
    private final transient Map<String, Expression> measureExpressions = new HashMap<String, Expression>();
    private final transient Map<String, Object> cells = new HashMap<String, Object>();
    private final Map<AxisName, TreeNode> axisNodes = new HashMap<AxisName, TreeNode>();
    private final transient Map<AxisName, List<QueryLevel>> axisLevels = new HashMap<AxisName, List<QueryLevel>>();
    private boolean rowLimitExceeded;
    private boolean hideAllForSingleMember;
    private int maxRows = -1;
    private String discriminatorKey;
    private transient boolean buildingColumns;
    private transient java.util.Set<String> toggledNodes;
    private transient QueryAxis untransformedAxis;

    public DimensionDataSetImpl() {
        super(new CachedData(null));
    }

    public DimensionDataSetImpl(WorkingDataSet workingDataSet) {
        super(workingDataSet);
        this.workingDataSet = workingDataSet;
    }

    public WorkingDataSet getWorkingDataSet() {
        return workingDataSet;
    }

    public Query getExecutionQuery() {
        return executionQuery;
    }

    public void setExecutionQuery(Query executionQuery) {
        this.executionQuery = executionQuery;
    }

    public boolean isRowLimitExceeded() {
        return rowLimitExceeded;
    }

    public void setRowLimitExceeded(boolean rowLimitExceeded) {
        this.rowLimitExceeded = rowLimitExceeded;
    }

    public int getFullRowCount() {
        return workingDataSet == null ? 0 : workingDataSet.getFullRowCount();
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public boolean isHideAllForSingleMember() {
        return hideAllForSingleMember;
    }

    public void setHideAllForSingleMember(boolean hideAllForSingleMember) {
        this.hideAllForSingleMember = hideAllForSingleMember;
    }

    public String getDiscriminatorKey() {
        return discriminatorKey;
    }

    public void setDiscriminatorKey(String discriminatorKey) {
        this.discriminatorKey = discriminatorKey;
    }

    public void setExpressionEvaluator(ExpressionEvaluator expressionEvaluator) {
        this.expressionEvaluator = expressionEvaluator;
    }

    public AxisTransformerFactory getAxisTransformerFactory() {
        if (axisTransformerFactory == null) {
            axisTransformerFactory = new AxisTransformerFactory();
        }
        return axisTransformerFactory;
    }

    public void setAxisTransformerFactory(AxisTransformerFactory axisTransformerFactory) {
        this.axisTransformerFactory = axisTransformerFactory;
    }

    public CategorizerFactory getCategorizerFactory() {
        return categorizerFactory;
    }

    public void setCategorizerFactory(CategorizerFactory categorizerFactory) {
        this.categorizerFactory = categorizerFactory;
    }

    // ---- measures

    /**
     * Adds a measure computed by an aggregate expression such as Sum("amount").
     */
    public void addMeasure(String name, String expression, String type, String firstLevelExpression, String firstLevelFunction) {
        ColumnInfo measure = new ColumnInfo(name, type, expression);
        if (firstLevelFunction != null) {
            measure.setAggregateType(firstLevelFunction);
        }
        measures.put(name, measure);
        measureExpressions.remove(name);
        cells.clear();
    }

    /**
     * A measure named as its field with a suffix ("sales_m0") takes the label of "sales" when it
     * has none of its own.
     */
    public void setMeasureDisplayNames(Map<String, String> measureDisplayNames) {
        for (ColumnInfo measure : measures.values()) {
            String name = measure.getName();
            String display = measureDisplayNames.get(name);
            if (display == null && name.lastIndexOf('_') > 0) {
                display = measureDisplayNames.get(name.substring(0, name.lastIndexOf('_')));
            }
            if (display != null) {
                measure.setDisplay(display);
            }
        }
    }

    public List<ColumnInfo> getMeasures() {
        return new ArrayList<ColumnInfo>(measures.values());
    }

    public ColumnInfo getMeasure(String name) {
        return measures.get(name);
    }

    // ---- axes

    public TreeNode getRowAxisNode() {
        return getAxisRootNode(AxisName.ROWS);
    }

    public TreeNode getColumnAxisNode() {
        return getAxisRootNode(AxisName.COLUMNS);
    }

    public TreeNode getAxisRootNode(AxisName axisName) {
        TreeNode root = axisNodes.get(axisName);
        if (root == null) {
            root = new TreeNodeImpl(new AllValuesDimensionMember(), allRows());
            axisNodes.put(axisName, root);
        }
        return root;
    }

    /**
     * @return the root of the axis of the given ordinal (0 columns, 1 rows)
     */
    public TreeNode getAxisNode(int ordinal) {
        return getAxisRootNode(ordinal == 0 ? AxisName.COLUMNS : AxisName.ROWS);
    }

    protected void setAxisRootNode(AxisName axisName, TreeNode root) {
        axisNodes.put(axisName, root);
        cells.clear();
    }

    public TreeNode getNodeByPath(AxisName axisName, String path) {
        return getNodeByPath(axisName, TreePath.parsePath(path));
    }

    public TreeNode getNodeByPath(AxisName axisName, List<String> path) {
        TreeNode node = getAxisRootNode(axisName);
        for (String name : path) {
            TreeNode next = null;
            for (TreeNode child : node.getChildren()) {
                if (name.equals(child.getPathNodeName())) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                return null;
            }
            node = next;
        }
        return node;
    }

    /**
     * Builds the tree of the axis from its visible levels, marks the toggled nodes and applies the
     * axis transformation: the first axis's once the other is built, whose nodes a sort by a measure reads.
     */
    public void initAxis(QueryAxis axis) {
        List<QueryLevel> levels = axis.getVisibleLevels() == null ? Collections.<QueryLevel>emptyList() : axis.getVisibleLevels();
        TreeNodeImpl root = new TreeNodeImpl(new AllValuesDimensionMember(), allRows());
        buildingColumns = axis.getAxisName() == AxisName.COLUMNS;
        toggledNodes = axis.getToggledNodes() == null ? Collections.<String>emptySet() : axis.getToggledNodes();
        build(root, levels, 0, false);
        axisLevels.put(axis.getAxisName(), levels);
        for (ColumnInfo measure : measures.values()) {
            if (measure.isTimeBalance()) {
                root.getTimeBalanceColumnSet().add(measure.getName());
            }
        }
        setAxisRootNode(axis.getAxisName(), root);
        if (!axisLevels.containsKey(axis.getAxisName().other())) {
            untransformedAxis = axis;
            return;
        }
        for (QueryAxis a : new QueryAxis[] {untransformedAxis, axis}) {
            if (a != null && a.getTransformation() != null) {
                AxisTransformer transformer = getAxisTransformerFactory().getTransformer(a.getTransformation());
                transformer.setDimensionDataSet(this);
                transformer.setAxis(a);
                transformer.transformRecursively(getAxisRootNode(a.getAxisName()));
                cells.clear();
            }
        }
        untransformedAxis = null;
    }

    private void build(TreeNodeImpl node, List<QueryLevel> levels, int index, boolean underTotal) {
        if (index > 0) {
            node.setLevelExpanded(levels.get(index - 1).isExpanded());
            node.setExpansionToggled(toggledNodes.contains(node.getPath().toString()));
            // a collapsed member (of a collapsed level, or toggled) is a leaf: it folds away the deeper levels' members,
            // which it keeps (they mark it expandable), not its own measures, which it shows (as expanded, if it folds none)
            int folded = index;
            while (!node.isExpanded() && index < levels.size() && !levels.get(index).isMeasuresLevel()) {
                index++;
            }
            if (index > folded) {
                buildMembers(node, levels, folded, underTotal);
                node.foldChildren();
            }
            if (index == folded && index < levels.size() && levels.get(index).isMeasuresLevel()) {
                node.setLevelExpanded(!node.isExpansionToggled());
            }
        }
        buildMembers(node, levels, index, underTotal);
    }

    private void buildMembers(TreeNodeImpl node, List<QueryLevel> levels, int index, boolean underTotal) {
        if (index >= levels.size()) {
            return;
        }
        QueryLevel level = levels.get(index);
        if (level.isMeasuresLevel()) {
            for (ColumnInfo measure : measures.values()) {
                TreeNodeImpl child = new TreeNodeImpl(new MeasureDimensionMember(measure), node.getRows());
                node.addChild(child);
                build(child, levels, index + 1, underTotal);
            }
            return;
        }
        Dimension dimension = getDimension(level);
        if (underTotal) {
            TreeNodeImpl total = new TreeNodeImpl(new AllValuesDimensionMember(dimension), node.getRows());
            node.addChild(total);
            build(total, levels, index + 1, true);
            return;
        }
        int column = getColumnIndex(level);
        Categorizer categorizer = getCategorizer(level);
        Map<Object, BitSet> categories = new HashMap<Object, BitSet>();
        BitSet rows = node.getRows();
        // a union query's rows of fewer groups on this axis than its levels down to this one belong to the totals only
        int depth = 0;
        for (int i = 0; i <= index; i++) {
            if (!levels.get(i).isMeasuresLevel()) depth++;
        }
        for (int row = rows.nextSetBit(0); row >= 0; row = rows.nextSetBit(row + 1)) {
            int[] groups = workingDataSet == null ? null : workingDataSet.getGroupCounts(row);
            if (groups != null && groups[buildingColumns ? 1 : 0] < depth) continue;
            Object value = column < 0 ? null : workingDataSet.getObject(row, column);
            Object category = categorizer == null ? value : categorizer.categorize(value);
            BitSet categoryRows = categories.get(category);
            if (categoryRows == null) {
                categoryRows = new BitSet();
                categories.put(category, categoryRows);
            }
            categoryRows.set(row);
        }
        List<Object> keys = new ArrayList<Object>(categories.keySet());
        Collections.sort(keys, VALUE_ORDER);
        if (level.getMaxMembers() > 0 && keys.size() > level.getMaxMembers()) {
            keys = keys.subList(0, level.getMaxMembers());
        }
        for (Object key : keys) {
            TreeNodeImpl child = new TreeNodeImpl(new RangeDimensionMember(key, categorizer, dimension), categories.get(key));
            node.addChild(child);
            build(child, levels, index + 1, false);
        }
        if (level.isIncludeAll() && !(hideAllForSingleMember && keys.size() == 1)) {
            TreeNodeImpl total = new TreeNodeImpl(new AllValuesDimensionMember(dimension), node.getRows());
            node.addChild(total);
            build(total, levels, index + 1, true);
        }
    }

    private int getColumnIndex(QueryLevel level) {
        if (workingDataSet == null) {
            return -1;
        }
        int index = workingDataSet.getColumnIndex(level.getName());
        if (index < 0 && level.getField() != null) {
            index = workingDataSet.getColumnIndex(level.getField().getName());
        }
        return index;
    }

    private Categorizer getCategorizer(QueryLevel level) {
        return categorizerFactory.getCategorizer(getType(level), level.getCategorizerName());
    }

    private static String getType(QueryLevel level) {
        return level.getType() != null ? level.getType() : (level.getField() == null ? null : level.getField().getType());
    }

    private static Dimension getDimension(QueryLevel level) {
        String name = level.getField() != null ? level.getField().getName() : level.getName();
        return new ColumnBasedDimensionImpl(name, getType(level));
    }

    private BitSet allRows() {
        BitSet rows = new BitSet();
        if (workingDataSet != null) {
            int count = workingDataSet.getRowCount();
            if (maxRows >= 0 && count > maxRows) {
                count = maxRows;
                rowLimitExceeded = true;
            }
            rows.set(0, count);
        }
        return rows;
    }

    // ---- cells

    public Object getMeasure(TreeNode columnNode, TreeNode rowNode) {
        ColumnInfo measure = findMeasure(rowNode);
        if (measure == null) {
            measure = findMeasure(columnNode);
        }
        if (measure == null && measures.size() == 1) {
            measure = measures.values().iterator().next();
        }
        return measure == null ? null : getAggregateValue(measure, rowNode, columnNode);
    }

    /**
     * @return null: the crosstab is made from rows, not from an OLAP cell set
     */
    public Cell getMeasureCell(TreeNode columnNode, TreeNode rowNode) {
        return null;
    }

    /**
     * @return 0: a level made from a column is the only level of its dimension
     */
    public int getDimensionDepth(AxisName axisName, int dimIndex) {
        return 0;
    }

    private static ColumnInfo findMeasure(TreeNode node) {
        for (TreeNode n = node; n != null; n = n.getParent()) {
            if (n.getMember() instanceof MeasureDimensionMember) {
                return ((MeasureDimensionMember) n.getMember()).getMeasure();
            }
        }
        return null;
    }

    public Object getObject(String measureName, TreeNode rowNode, TreeNode columnNode) {
        ColumnInfo measure = getMeasure(measureName);
        return measure == null ? null : getAggregateValue(measure, rowNode, columnNode);
    }

    public Object getAggregateValue(ColumnInfo measure, TreeNode rowNode, TreeNode columnNode) {
        TreeNode row = rowNode instanceof TreeNodeImpl ? ((TreeNodeImpl) rowNode).getRealNode() : rowNode;
        TreeNode column = columnNode instanceof TreeNodeImpl ? ((TreeNodeImpl) columnNode).getRealNode() : columnNode;
        String key = measure.getName() + "\u0000" + System.identityHashCode(row) + "\u0000" + System.identityHashCode(column);
        Object[] hit = (Object[]) cells.get(key);
        if (hit != null && hit[0] == row && hit[1] == column) {
            return hit[2];
        }
        Object value = null;
        Expression e = workingDataSet == null ? null : getMeasureExpression(measure);
        if (e != null && workingDataSet != null) {
            BitSet rows = (BitSet) rowsOf(row).clone();
            rows.and(rowsOf(column));
            value = typed(workingDataSet.getAggregateValue(e, rows), measure.getType());
            if (measure.isTimeBalance()) {
                value = getTimeBalanceValue(measure, e, row, column, rows, value);
            }
        }
        cells.put(key, new Object[] {row, column, value});
        return value;
    }

    /**
     * A time balance measure (TimeBalanceFirst, TimeBalanceLast) in a cell that is not of one member of the date group:
     * the cell's rows are split by the groups above the date group (those of the other axis, and those before the date
     * group on its own axis); each part takes the value of its earliest or latest date member, and the parts' values are
     * combined with the measure's summary function. A cell of one date member keeps the value of its rows.
     */
    private Object getTimeBalanceValue(ColumnInfo measure, Expression e, TreeNode row, TreeNode column, BitSet rows, Object value) {
        AxisName dateAxis = null;
        QueryLevel dateLevel = null;
        int dateIndex = -1;
        for (AxisName axisName : new AxisName[] {AxisName.ROWS, AxisName.COLUMNS}) {
            List<QueryLevel> levels = axisLevels.containsKey(axisName) ? axisLevels.get(axisName) : Collections.<QueryLevel>emptyList();
            for (int i = 0; i < levels.size(); i++) {
                String type = CategorizerFactory.getCategorizerType(getType(levels.get(i)));
                if (!levels.get(i).isMeasuresLevel() && (type.equals(CategorizerFactory.TYPE_DATE) || type.equals(CategorizerFactory.TYPE_TIMESTAMP))) {
                    dateAxis = axisName;
                    dateLevel = levels.get(i);
                    dateIndex = i;
                }
            }
        }
        if (dateAxis == null) {
            return value;
        }
        TreeNode dateNode = dateAxis == AxisName.ROWS ? row : column;
        for (TreeNode n = dateNode; n != null && n.getLevel() > dateIndex; n = n.getParent()) {
            if (n.getLevel() == dateIndex + 1 && n.getMember() instanceof RangeDimensionMember) {
                return value;
            }
        }
        List<QueryLevel> groupsAbove = new ArrayList<QueryLevel>(axisLevels.get(dateAxis).subList(0, dateIndex));
        List<QueryLevel> otherLevels = axisLevels.get(dateAxis == AxisName.ROWS ? AxisName.COLUMNS : AxisName.ROWS);
        if (otherLevels != null) {
            groupsAbove.addAll(otherLevels);
        }
        boolean last = "TimeBalanceLast".equals(measure.getAggregateType());
        Map<List<Object>, Object> dates = new LinkedHashMap<List<Object>, Object>();
        Map<List<Object>, BitSet> dateRows = new HashMap<List<Object>, BitSet>();
        for (int r = rows.nextSetBit(0); r >= 0; r = rows.nextSetBit(r + 1)) {
            List<Object> part = new ArrayList<Object>();
            for (QueryLevel level : groupsAbove) {
                if (!level.isMeasuresLevel()) {
                    part.add(getCategory(level, r));
                }
            }
            Object date = getCategory(dateLevel, r);
            if (!dates.containsKey(part) || VALUE_ORDER.compare(date, dates.get(part)) * (last ? 1 : -1) > 0) {
                dates.put(part, date);
                dateRows.put(part, new BitSet());
            }
            if (VALUE_ORDER.compare(date, dates.get(part)) == 0) {
                dateRows.get(part).set(r);
            }
        }
        if (dates.isEmpty()) {
            return value;
        }
        List<Object> values = new ArrayList<Object>();
        for (List<Object> part : dates.keySet()) {
            values.add(workingDataSet.getAggregateValue(e, dateRows.get(part)));
        }
        String function = e instanceof Operator ? ((Operator) e).getName() : null;
        return typed(AggregateFactory.compute(AggregateFactory.supportsFunction(function) && !function.toLowerCase().contains("count") ? function : "Sum", values), measure.getType());
    }

    private Object getCategory(QueryLevel level, int row) {
        int column = getColumnIndex(level);
        Object value = column < 0 ? null : workingDataSet.getObject(row, column);
        Categorizer categorizer = getCategorizer(level);
        return categorizer == null ? value : categorizer.categorize(value);
    }

    private BitSet rowsOf(TreeNode node) {
        BitSet rows = node instanceof TreeNodeImpl ? ((TreeNodeImpl) node).getRows() : null;
        return rows == null ? allRows() : rows;
    }

    private Expression getMeasureExpression(ColumnInfo measure) {
        if (measure.getExpression() == null) {
            return null;
        }
        Expression e = measureExpressions.get(measure.getName());
        if (e == null) {
            try {
                e = (expressionEvaluator != null ? expressionEvaluator : workingDataSet.getExpressionEvaluator()).parseExpression(measure.getExpression());
            } catch (DomELParsingException ex) {
                throw new IllegalArgumentException("cannot parse measure " + measure.getName(), ex);
            }
            measureExpressions.put(measure.getName(), e);
        }
        return e;
    }

    public Status getStatus() {
        return measures.isEmpty() ? Status.MISSING_MEASURE_DIMENSION : Status.OK;
    }

    public boolean hasRows() {
        if (workingDataSet != null) {
            return workingDataSet.getRowCount() > 0;
        }
        return getRowAxisNode().hasChildren() || getColumnAxisNode().hasChildren();
    }

    /**
     * Nulls first, then values of one kind in their natural order, others by their text.
     */
    @SuppressWarnings("unchecked")
    static final Comparator<Object> VALUE_ORDER = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            if (o1 == o2) return 0;
            if (o1 == null) return -1;
            if (o2 == null) return 1;
            if (o1 instanceof Comparable && o1.getClass().isInstance(o2)) {
                return ((Comparable<Object>) o1).compareTo(o2);
            }
            if (o1 instanceof Number && o2 instanceof Number) {
                return Double.compare(((Number) o1).doubleValue(), ((Number) o2).doubleValue());
            }
            return String.valueOf(o1).compareTo(String.valueOf(o2));
        }
    };

    public static Comparator<Object> getValueOrder() {
        return VALUE_ORDER;
    }
}
