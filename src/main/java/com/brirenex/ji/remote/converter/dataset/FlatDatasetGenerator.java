/*
 * Builds a flat, table-like client dataset from one page of a flat query result. getDataset
 * fetches the page from the pager using the client offset and page size, and derives a field list
 * from the page's column info. It then describes the columns from the query's group-by and select
 * parts, and formats every row of the page into strings. The page and the field list are held in
 * fields, so the page must be fetched before the field list is built, and the field list must
 * exist before rows are formatted. Data set errors surface as JSException and paging errors as
 * ErrorDescriptorException.
 */
package com.brirenex.ji.remote.converter.dataset;

import com.google.common.base.Strings;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.PagedDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dimengine.formatting.FormatFactory;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientFlatDataset;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientFlatDatasetFieldReference;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientFlatDatasetFieldReference.FlatDatasetFieldKind;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.jasperserver.dto.executions.ClientFlatQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientQueryParams;
import com.brirenex.ji.adhoc.strategy.FlattenedWorkingDataSet;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.execution.paging.PagingException;
import com.brirenex.ji.adhoc_engine.execution.paging.ResultPager;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.field.CommonQueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryIgnoredAggregate;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class FlatDatasetGenerator implements DatasetGenerator<ClientFlatQueryResultData> {
    private PagedDataSet dataset;
    /**
     * Fields built from the current page's column info; their order decides the order of the
     * values in each row.
     */
    private List<AdhocField> measures;

    private ResultPager<PagedDataSet> resultPager;
    private AppMultiLevelQuery query;
    private ClientQueryParams queryParams;
    private FormatFactory formatFactory;

    public FlatDatasetGenerator(ResultPager<PagedDataSet> resultPager, ClientQueryParams queryParams,
                                FormatFactory formatter){
        this.resultPager = resultPager;
        this.queryParams = queryParams;
        this.formatFactory = formatter;
        // The pager's query must be a multi-level query, because getColumns reads its group-by and
        // select parts.
        this.query = (AppMultiLevelQuery) resultPager.getQuery();
    }

    @Override
    public ClientFlatQueryResultData getDataset(){
        try {
            // The client's offset and page size arrays are passed as given; the counts below read
            // only index 0 of the page and pager size arrays.
            this.dataset = resultPager.getPage(queryParams.getOffset(), queryParams.getPageSize());
            fillMeasures();
            // The page must be a FlattenedWorkingDataSet; both this cast and fillMeasures depend
            // on it.
            DataSetIterator iterator = ((FlattenedWorkingDataSet)dataset).getIterator();
            ClientFlatDataset clientDataset = new ClientFlatDataset();
            clientDataset.setCounts(dataset.getPageSizes()[0]);
            clientDataset.setFields(getColumns());
            fillData(iterator, clientDataset);
            // The total count and the truncation flag are read from the pager, while the count set
            // above comes from the page itself.
            return (ClientFlatQueryResultData) ((ClientFlatQueryResultData) new ClientFlatQueryResultData(clientDataset)
                    .setTotalCounts(resultPager.getSizes()[0]).setQueryParams(queryParams))
                    .setTruncated(resultPager.isTruncated());
        } catch (DataSetException e) {
            throw new JSException(e.getMessage(), e);
        } catch (PagingException e){
            throw new ErrorDescriptorException(e.getErrorDescriptor());
        }
    }

    private void fillData(DataSetIterator iterator, ClientFlatDataset clientDataset) throws DataSetException {
        // Each successful next() positions the iterator on a row, which addRowData then reads.
        while(iterator.next()) {
            addRowData(iterator, clientDataset);
        }
    }

    private void fillMeasures() {
        measures = new ArrayList<AdhocField>();
        List<ColumnInfo> columnInfos = ((FlattenedWorkingDataSet)dataset).getColumnInfoList();
        for (ColumnInfo column : columnInfos) {
          AdhocField field = new AdhocField(column.getName(), column.getType());
          field.setPropertyMap(column.getPropertyMap());
          measures.add(field);
        }
    }

    private List<ClientFlatDatasetFieldReference> getColumns() throws DataSetException {
        List<ClientFlatDatasetFieldReference> result = new ArrayList<ClientFlatDatasetFieldReference>();
        // Without grouping, each aggregation yields one reference and no group reference is set.
        if (query.getGroupBy().getGroupItems().isEmpty()) {
            for (QueryAggregatedField field : query.getSelect().getAggregations()) {
                result.add(createReference(field, FlatDatasetFieldKind.AGGREGATION_KIND));
            }
        } else {
            // With grouping, the group columns come first, skipping the All group, followed by the
            // aggregations repeated once per group. For groups [All, region] and the aggregation
            // sum, the list is region (group), sum (no group ref), sum (group ref region).
            for (QueryGroupField group : query.getGroupBy().getGroupItems()) {
                if (group instanceof CommonQueryGroupField.AllGroup) {
                    continue;
                }
                result.add(createReference(group, FlatDatasetFieldKind.GROUP_KIND));
            }
            for (QueryGroupField group : query.getGroupBy().getGroupItems()) {
                if (group instanceof CommonQueryGroupField.AllGroup) {
                    for (QueryAggregatedField field : query.getSelect().getAggregations()) {
                        result.add(createReference(field, FlatDatasetFieldKind.AGGREGATION_KIND));
                    }
                } else {
                    for (QueryAggregatedField field : query.getSelect().getAggregations()) {
                        result.add(createReference(field, FlatDatasetFieldKind.AGGREGATION_KIND, group.getName()));
                    }
                }
            }
        }
        // Detail fields follow in select order in both branches.
        for (QueryField field : query.getSelect().getFields()) {
            result.add(createReference(field, FlatDatasetFieldKind.DETAIL_KIND));
        }
        // An empty list is reported as null, so the client sees no fields rather than an empty
        // array.
        return result.isEmpty() ? null: result;
    }

    private ClientFlatDatasetFieldReference createReference(AppField field, ClientFlatDatasetFieldReference.FlatDatasetFieldKind kind) {
        return createReference(field, kind, null);
    }
    private ClientFlatDatasetFieldReference createReference(AppField field, FlatDatasetFieldKind kind, String groupName) {
        ClientFlatDatasetFieldReference reference = new ClientFlatDatasetFieldReference();
        reference.setReference(field.getName());
        reference.setKind(kind.toString());
        reference.setGroupRef(groupName);
        // Ignored aggregates carry no type alias.
        if (!(field instanceof QueryIgnoredAggregate)) {
            reference.setType(JavaAliasConverter.toAlias(field.getType()));
        }
        return reference;
    }

    private void addRowData(DataSetIterator iterator, ClientFlatDataset dataset) throws DataSetException {
        List<String> data = getFormattedData(iterator);
        if (CollectionUtils.isNotEmpty(data)) {
            // The rows list is created on the first non-empty row, so a page without rows leaves
            // rows null.
            if(dataset.getRows() == null) {
                dataset.setRows(new ArrayList<String[]>());
            }
            dataset.getRows().add(data.toArray(new String[data.size()]));
        }
    }

    private List<String> getFormattedData(DataSetIterator iterator) throws DataSetException {
        List<String> data = new ArrayList<String>();
        for(Field queryField: (List<Field>) (List) measures)  {
            // The iterator is read by field id when one is set, and otherwise by name.
            String queryFieldName = Strings.isNullOrEmpty(queryField.getId()) ? queryField.getName() : queryField.getId();
            // The value is formatted by a formatter chosen for the field's type, so each row holds
            // one string per entry of measures, in that order.
            String strValue = formatFactory.createByType(queryField.getType()).format(iterator.getObject(queryFieldName));
            data.add(strValue);
        }
        return data;
    }
}
