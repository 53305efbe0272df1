/*
 * Turns one page of an unrolled dimension result into a flat client result of column references
 * and formatted string rows. getDataset asks the pager for the page at the offset and page size in
 * the query parameters, builds one measure field per page column, then lists column references and
 * walks the page row by row. The page and the measure list are instance state: prepareDataset or
 * setDataset must fill them before getColumns, getFormattedData or getType run. Total counts and
 * truncation come from the pager, not from the page.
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
import com.brirenex.jasperserver.dto.executions.ClientFlatQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientQueryParams;
import com.brirenex.ji.adhoc.strategy.UnrolledDimensionDataSet;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.execution.paging.PagingException;
import com.brirenex.ji.adhoc_engine.execution.paging.ResultPager;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryCustomField;
import com.brirenex.ji.adhoc_engine.query.field.QueryCustomGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryIgnoredAggregate;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnrolledDimensionDatasetGenerator implements DatasetGenerator<ClientFlatQueryResultData> {

    /**
     * Every read casts this to UnrolledDimensionDataSet, so the pager must return that type or a
     * ClassCastException follows.
     */
    private PagedDataSet dataset;
    /**
     * One field per page column, in column order; this order fixes both the leading column
     * references and the order of values in each row.
     */
    private List<AdhocField> measures;
    private ResultPager<PagedDataSet> resultPager;

    private AppMultiAxisQuery query;
    private ClientQueryParams queryParams;
    private FormatFactory formatFactory;

    protected final static Log log = LogFactory.getLog(UnrolledDimensionDatasetGenerator.class);

    public UnrolledDimensionDatasetGenerator(ResultPager<PagedDataSet> resultPager, ClientQueryParams queryParams, FormatFactory formatter) {
        this.resultPager = resultPager;
        this.queryParams = queryParams;
        this.formatFactory = formatter;
        // A pager whose query is not an AppMultiAxisQuery fails here with a ClassCastException,
        // before any data is read.
        this.query = (AppMultiAxisQuery) resultPager.getQuery();
    }

    @Override
    public ClientFlatQueryResultData getDataset() {
        try {
            prepareDataset();

            // The iterator is bounded by the page's own offset and size, not by the values in
            // queryParams.
            final DataSetIterator iterator =
                    ((UnrolledDimensionDataSet) dataset).getIterator(
                            ((UnrolledDimensionDataSet) dataset).getOffset(),
                            ((UnrolledDimensionDataSet) dataset).getPageSize());

            final ClientFlatDataset clientDataset = new ClientFlatDataset();
            // Only the first entry of each size array is used: the page's for the row count here,
            // the pager's for the total below.
            clientDataset.setCounts(dataset.getPageSizes()[0]);
            clientDataset.setFields(getColumns());
            fillData(iterator, clientDataset);

            // The setters return a more general type, so the chain is cast back to
            // ClientFlatQueryResultData twice.
            return (ClientFlatQueryResultData) ((ClientFlatQueryResultData) new ClientFlatQueryResultData(clientDataset)
                    .setTotalCounts(resultPager.getSizes()[0])
                    .setQueryParams(queryParams))
                    .setTruncated(resultPager.isTruncated());
        } catch (DataSetException e) {
            // Data set errors keep their message and cause; paging errors instead pass on only
            // their error descriptor.
            throw new JSException(e.getMessage(), e);
        } catch (PagingException e) {
            throw new ErrorDescriptorException(e.getErrorDescriptor());
        }
    }

    protected void prepareDataset() {
        // This replaces any page and measures given earlier through setDataset.
        dataset = resultPager.getPage(queryParams.getOffset(), queryParams.getPageSize());
        fillMeasures();
    }

    private void fillData(DataSetIterator iterator, ClientFlatDataset clientDataset) throws DataSetException {
        while (iterator.next()) {
            addRowData(iterator, clientDataset);
        }
    }

    private void fillMeasures() {
        measures = new ArrayList<AdhocField>();
        List<ColumnInfo> columnInfos = ((UnrolledDimensionDataSet) dataset).getColumnInfoList();
        for (ColumnInfo column : columnInfos) {
            // The property map is kept so that getType can match the measure and level properties
            // of each column.
            AdhocField field = new AdhocField(column.getName(), column.getType());
            field.setPropertyMap(column.getPropertyMap());
            measures.add(field);
        }
    }

    private List<ClientFlatDatasetFieldReference> getColumns() throws DataSetException {
        List<ClientFlatDatasetFieldReference> result = new ArrayList<ClientFlatDatasetFieldReference>();

        for (final AdhocField adhocField : measures) {
            result.add(createReference(adhocField, FlatDatasetFieldKind.DETAIL_KIND));
        }

        // Select fields follow all measures, so their references come after the measure columns in
        // the list.
        for (final QueryField field : query.getSelect().getFields()) {
            result.add(createReference(field, FlatDatasetFieldKind.DETAIL_KIND));
        }

        // With no measures and no select fields, fields are set to null rather than to an empty
        // list.
        return result.isEmpty() ? null : result;
    }

    private ClientFlatDatasetFieldReference createReference(final AppField field, final FlatDatasetFieldKind kind) {
        return createReference(field, kind, null);
    }

    private ClientFlatDatasetFieldReference createReference(final AppField field, final FlatDatasetFieldKind kind,
                                                            final String groupName) {
        final ClientFlatDatasetFieldReference reference = new ClientFlatDatasetFieldReference();
        // getName drops the runtime expression prefix from custom field names, so references match
        // the names users gave.
        reference.setReference(getName(field));
        reference.setKind(kind.toString());
        reference.setGroupRef(groupName);
        if (!(field instanceof QueryIgnoredAggregate)) {
        }
        return reference;
    }

    /**
     * A measure reference carries the name and type taken from its page column, plus the given kind.
     */
    private ClientFlatDatasetFieldReference createReference(final AdhocField field, final FlatDatasetFieldKind kind) {
        final ClientFlatDatasetFieldReference reference = new ClientFlatDatasetFieldReference();
        reference.setReference(field.getName());
        reference.setKind(kind.toString());
        reference.setType(field.getType());
        return reference;
    }

    private void addRowData(DataSetIterator iterator, ClientFlatDataset dataset) throws DataSetException {
        final List<String> data = getFormattedData(iterator);
        if (CollectionUtils.isNotEmpty(data)) {
            // The rows list is created on the first non-empty row, so a page with no rows leaves
            // rows null.
            if (dataset.getRows() == null) {
                dataset.setRows(new ArrayList<String[]>());
            }
            // An empty value list, as when there are no measures, adds no row at all.
            dataset.getRows().add(data.toArray(new String[data.size()]));
        }
    }

    @SuppressWarnings("unchecked")
    protected List<String> getFormattedData(DataSetIterator iterator) throws DataSetException {
        List<String> data = new ArrayList<String>();
        // The raw-list cast lets AdhocField entries be read as Field; each element must really be
        // a Field or iteration throws.
        for (Field queryField : (List<Field>) (List) measures) {
            // A non-empty id wins over the name as the column key; otherwise the name is used.
            String queryFieldName = (Strings.isNullOrEmpty(queryField.getId())) ? queryField.getName() : queryField.getId();
            Object objValue = iterator.getObject(queryFieldName);

            String strValue = null;
            // A raw-suffixed column of Comparable type holding a java.sql.Time is printed as
            // hours, minutes, seconds and milliseconds, for example 14:05:09.250, instead of going
            // through the type formatter.
            if (queryFieldName.endsWith(((UnrolledDimensionDataSet) dataset).getRawSuffix()) && queryField.getType().equals(Comparable.class.getName()) && objValue != null
                    && objValue instanceof Time) {
                strValue = new SimpleDateFormat("HH:mm:ss.SSS").format(objValue);
            } else if (queryFieldName.equals("Measures")) {
                // In the Measures column each value is a measure name: it is formatted, then
                // swapped for its label, keeping the formatted text when the map has no entry.
                strValue = formatFactory.createByType(queryField.getType()).format(objValue);
                strValue = ((UnrolledDimensionDataSet) dataset).getMeasueFieldNameToLabel().getOrDefault(strValue, strValue);
            } else {
                strValue = formatFactory.createByType(queryField.getType()).format(objValue);
            }

            data.add(strValue);
        }
        return data;
    }

    /**
     * For custom fields, the first measure whose properties match wins. A QueryCustomField named
     * profit matches a measure property of FIELD_RUNTIME_EXP_profit, or a level property of
     * GROUPBY_RUNTIME_EXP_profit or FIELD_RUNTIME_EXP_profit. A QueryCustomGroupField matches only
     * a GROUPBY level. With no match, the field's own type is returned.
     */
    protected String getType(AppField field) {
        if (field instanceof QueryCustomField || field instanceof QueryCustomGroupField) {
            for (AdhocField measure : measures) {
                if (field instanceof QueryCustomField) {
                    if (measure.getProperty("measure") != null && measure.getProperty("measure").equals("FIELD_RUNTIME_EXP_" + field.getName()))
                        return measure.getType();
                    if (measure.getProperty("level") != null && (
                            measure.getProperty("level").equals("GROUPBY_RUNTIME_EXP_" + field.getName()) ||
                                    measure.getProperty("level").equals("FIELD_RUNTIME_EXP_" + field.getName())))
                        return measure.getType();
                    log.debug("Can't resolve type for QueryCustomField[" + field.getName() + "] from existing measures");
                } else if (field instanceof QueryCustomGroupField) {
                    if (measure.getProperty("level") != null && measure.getProperty("level").equals("GROUPBY_RUNTIME_EXP_" + field.getName()))
                        return measure.getType();
                    log.debug("Can't resolve type for QueryCustomGroupField[" + field.getName() + "] from existing measures");
                }
            }
        }

        return field.getType();
    }

    protected String getName(AppField field) {
        String name = field.getName();
        // A name of FIELD_RUNTIME_EXP_total becomes total; replace strips every occurrence of the
        // prefix, not only the leading one.
        if (field instanceof QueryCustomField && name.startsWith("FIELD_RUNTIME_EXP_")) {
            return name.replace("FIELD_RUNTIME_EXP_", "");
        } else {
            return name;
        }
    }

    /**
     * Sets page and measures directly, without the pager, for callers that use the row and type
     * helpers; getDataset still overwrites both through prepareDataset.
     */
    protected void setDataset(UnrolledDimensionDataSet unrolledDimensionDataSet, List<AdhocField> measures) {
        dataset = unrolledDimensionDataSet;
        this.measures = measures;
    }
}
