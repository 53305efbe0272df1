/*
 * Turns one page of a multi-axis (columns by rows) query result into a client dataset with axis
 * trees, per-level metadata and a grid of formatted cells. The constructor fetches the page once,
 * using the offset and page size from the query parameters. getDataset builds the column axis and
 * then the row axis. Each createAxis call replaces memberLevels with the members a tree visitor
 * collected for that axis, and then generateLevels reads them by level position. Because of this
 * shared state, the levels of an axis must be generated right after its own visitor runs and
 * before the other axis is visited.
 */
package com.brirenex.ji.remote.converter.dataset;

import com.google.common.primitives.Ints;
import com.brirenex.commons.datarator.PagedMultidimensionalDataset;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.formatting.FormatFactory;
import com.brirenex.commons.dimengine.formatting.IsoCategorizationFormatter;
import com.brirenex.commons.query.AxisName;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientAxis;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientAxisNode;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetFieldReference;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisAggregationLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisDataset;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisDatasetLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisGroupLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiAxisLevelReference;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.jasperserver.dto.executions.ClientMultiAxisQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientQueryParams;
import com.brirenex.ji.adhoc_engine.execution.paging.PagingException;
import com.brirenex.ji.adhoc_engine.execution.paging.ResultPager;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.LinkedQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryIgnoredAggregate;
import com.brirenex.ji.adhoc_engine.query.group.MultiAxisGroupBy;
import com.brirenex.ji.adhoc_engine.query.group.axis.Axis;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiAxisDatasetGenerator implements DatasetGenerator<ClientMultiAxisQueryResultData> {

    /**
     * Set once from the fetched page. If fetching fails, the constructor throws, so a built
     * generator always has a page.
     */
    private final boolean hasRows;
    private PagedMultidimensionalDataset executionDataset;
    //each Map<String, Integer> - for one level, may have several aggregations
    private List<Map<String, Integer>> memberLevels = new ArrayList<>(); //key - member
    /**
     * Stays null until getDataset reads it from the query, and createClientAggregationLevel
     * depends on it being set.
     */
    private List<QueryAggregatedField> aggregations;

    // Query parameters (e.g. paging).
    private ClientQueryParams queryParams;
    private ResultPager<PagedMultidimensionalDataset> resultPager;
    private FormatFactory formatFactory;
    private IsoCategorizationFormatter categorizationFormatter;

    public MultiAxisDatasetGenerator(ResultPager<PagedMultidimensionalDataset> resultPager, ClientQueryParams queryParams,
                                     IsoCategorizationFormatter categorizationFormatter) {
        this.queryParams = queryParams;
        this.resultPager = resultPager;
        try {
            // A PagingException is rethrown with its error descriptor, while a DataSetException is
            // wrapped in an unchecked exception.
            executionDataset = resultPager.getPage(queryParams.getOffset(), queryParams.getPageSize());
            hasRows = executionDataset.hasRows();
        } catch (PagingException e) {
            throw new ErrorDescriptorException(e.getErrorDescriptor());
        } catch (DataSetException e) {
            throw new RuntimeException(e);
        }
        // generateData uses this factory to pick a formatter for each cell value.
        formatFactory = categorizationFormatter.getFormatFactory();
        this.categorizationFormatter = categorizationFormatter;
    }

    @Override
    public ClientMultiAxisQueryResultData getDataset() {
        ClientMultiAxisDataset clientDataset = new ClientMultiAxisDataset();
        clientDataset.setCounts(Ints.asList(executionDataset.getPageSizes()));
        // This must run before createAxis, because generating aggregation levels loops over these
        // fields.
        aggregations = resultPager.getQuery().getSelect().getAggregations();
        // The column axis is built first, so its levels are generated while memberLevels still
        // holds column members. The row axis then overwrites them.
        ClientAxis column = createAxis(AxisName.COLUMNS, getLevelSize(GroupAxisName.COLUMNS));
        ClientAxis row = createAxis(AxisName.ROWS, getLevelSize(GroupAxisName.ROWS));
        // The list keeps the order [column, row], and either entry may be null when only the other
        // axis exists. If both are null, no axes are set at all.
        if (row != null || column != null) {
            clientDataset.setAxes(Arrays.asList(column, row));
        }
        if (hasData()) {
            clientDataset.setData(generateData());
        }
        // The cast is needed because the setter chain returns the base result type. Total counts
        // come from the pager as a whole, not from this page.
        return (ClientMultiAxisQueryResultData) new ClientMultiAxisQueryResultData(clientDataset)
                .setQueryParams(queryParams)
                .setTotalCounts(Ints.asList(resultPager.getSizes()))
                .setTruncated(resultPager.isTruncated());
    }

    private int getLevelSize(GroupAxisName axisName) {
        AppMultiAxisQuery query = (AppMultiAxisQuery) resultPager.getQuery();
        LevelAxis axis = query.getGroupBy().getAxis(axisName);
        // An axis the query does not group on counts as zero levels. For example, a query with
        // only column groups gives 0 for ROWS.
        return axis == null ? 0 : ((Axis) axis).getItems().size();
    }

    /**
     * Returns FALSE if there is no measure or at least one given axis has no result items(nodes)
     */
    private boolean hasData() {
        DimensionDataSet.Status status = executionDataset.getStatus();
        if (status.equals(DimensionDataSet.Status.MISSING_MEASURE_DIMENSION) ||
                status.equals(DimensionDataSet.Status.EMPTY_RESULT_AXIS)) {
            return false;
        }
        // Even with a usable status, a page without rows reports no data.
        return hasRows;
    }

    private ClientAxis createAxis(AxisName axisName, int levelSize) {
        TreeNode axisRootNode = executionDataset.getAxisRootNode(axisName);
        // No Axis
        if(!axisRootNode.hasChildren() && !hasData()) return null;
        ClientTreeNodeVisitor visitor = new ClientTreeNodeVisitor(levelSize, hasData(), categorizationFormatter);
        final ClientAxisNode clientRootNode = visitor.createClientTreeNodeAxis(axisRootNode);
        // From here until the next createAxis call, memberLevels describes this axis.
        memberLevels = visitor.getMemberLevels();
        ClientAxis clientAxis = new ClientAxis();
        clientAxis.setLevels(generateLevels(axisName));
        clientAxis.setAxisNode(clientRootNode);
        return clientAxis;
    }

    /**
     * Extracts client level options from the query's level items: aggregation references or
     * group fields ({@link QueryLevel} for OLAP)
     *
     * @param axis - axis name: columns or row
     * @return list with one client level per axis item
     */
    private List<ClientMultiAxisDatasetLevel> generateLevels(AxisName axis) {
        List<ClientMultiAxisDatasetLevel> result = new ArrayList<>();
        LinkedQuery linkedQuery = resultPager.getLinkedQuery();
        boolean isOLAP = linkedQuery.getDataSource().getAdhocMetadata().isOLAP();
        MultiAxisGroupBy groupBy = (MultiAxisGroupBy) linkedQuery.getAppQuery().getGroupBy();
        // Only COLUMNS selects the column axis. Any other axis name falls through to ROWS.
        LevelAxis axis1 = axis == AxisName.COLUMNS ? groupBy.getAxis(GroupAxisName.COLUMNS) : groupBy.getAxis(GroupAxisName.ROWS);
        if (axis1 == null) return result;
        List<QueryGroupField> items = ((Axis) axis1).getItems();
        // levelIdex is both the position in items and the index into memberLevels, so the visitor
        // must have produced one member map per item.
        for (int levelIdex = 0; levelIdex < items.size(); levelIdex++) {
            QueryGroupField level = items.get(levelIdex);
            if (level instanceof QueryLevel.LevelAggregationsRef) {
                result.add(createClientAggregationLevel(levelIdex));
            } else {
                result.add(createClientGroupLevel(isOLAP, level, levelIdex));
            }
        }
        return result;
    }

    private ClientMultiAxisDatasetLevel createClientAggregationLevel(int levelIdex) {
        ClientMultiAxisAggregationLevel result = new ClientMultiAxisAggregationLevel();
        // The members are the keys of this level's map, in that map's iteration order. Each member
        // is then matched against the aggregations by field reference.
        result.setMembers(new ArrayList<>(memberLevels.get(levelIdex).keySet()));
        for (String member : result.getMembers()) {
            for (QueryAggregatedField field : aggregations) {
                if (field.getFieldReference().equals(member)) {
                    ClientDatasetFieldReference ref = new ClientDatasetFieldReference();
                    ref.setReference(field.getFieldReference());
                    // Only a function literally named None counts as having no function.
                    // Aggregated fields that are not QueryAggregateFunction are treated as having
                    // one.
                    boolean isNotNoneFunction = field instanceof QueryAggregateFunction ?
                            !((QueryAggregateFunction) field).getAggregateFunction().equals(AggregateCreator.Function.None.toString())
                            : true;
                    // Ignored aggregates and None functions get a reference without a type. For
                    // example, a field "Sales" with function None yields a reference "Sales" and a
                    // null type.
                    if (!(field instanceof QueryIgnoredAggregate) && isNotNoneFunction) {
                        ref.setType(JavaAliasConverter.toAlias(field.getType()));
                    }
                    // Every aggregation whose reference matches adds its own entry, so two
                    // aggregations sharing a reference produce two entries.
                    result.getFields().add(ref);
                }
            }
        }
        return result;
    }

    private ClientMultiAxisDatasetLevel createClientGroupLevel(boolean isOLAP, QueryGroupField item, int levelIdex) {
        ClientMultiAxisGroupLevel result = new ClientMultiAxisGroupLevel();
        ClientMultiAxisLevelReference reference = new ClientMultiAxisLevelReference();
        reference.setName(item.getName());
        // Dimension and hierarchy are filled only for OLAP data sources whose item is a
        // QueryLevel. Otherwise the reference carries just the name.
        if (isOLAP && item instanceof QueryLevel) {
            QueryLevel level = (QueryLevel) item;
            reference.setDimension(level.getDimensionName());
            reference.setHierarchy(level.getHierarchyName());
        }
        result.setMembers(new ArrayList<>(memberLevels.get(levelIdex).keySet()));
        result.setReferenceObject(reference);
        result.setType(JavaAliasConverter.toAlias(item.getType()));
        return result;
    }

    private List<String[]> generateData() {
        // The pager's total sizes, index 0 for columns and index 1 for rows, serve only as initial
        // list capacities.
        int columnSize = resultPager.getSizes()[0];
        int rowSize = resultPager.getSizes()[1];
        List<String[]> columns = new ArrayList<>(columnSize);
        TreeNode rowAxis = executionDataset.getRowAxisNode();
        TreeNode columnAxis = executionDataset.getColumnAxisNode();
        // Each leaf yielded at the deepest column level becomes one array in the result. For
        // example, 2 column leaves and 3 row leaves give 2 arrays of 3 strings. A null iterator
        // yields no columns.
        Iterator<TreeNode> columnLeavesIterator = columnAxis.iterateLevelWithHigherLeaves(columnAxis.getDeepestLevel());
        while (columnLeavesIterator != null && columnLeavesIterator.hasNext()) {
            TreeNode columnTreeNode = columnLeavesIterator.next();
            List<String> rows = new ArrayList<>(rowSize); //fill row
            // A fresh row iterator is needed for each column, because the previous one is already
            // exhausted.
            Iterator<TreeNode> rowLeavesIterator = rowAxis.iterateLevelWithHigherLeaves(rowAxis.getDeepestLevel());
            while (rowLeavesIterator != null && rowLeavesIterator.hasNext()) {
                TreeNode rowTreeNode = rowLeavesIterator.next();
                // The cell value is looked up by the pair of column leaf and row leaf.
                Object objectValue = executionDataset.getMeasure(columnTreeNode, rowTreeNode);
                // The factory picks a formatter for the runtime value of each cell.
                String formattedValue = formatFactory.create(objectValue).format(objectValue);
                rows.add(formattedValue);
            }
            columns.add(rows.toArray(new String[0]));
        }
        return columns;
    }

}
