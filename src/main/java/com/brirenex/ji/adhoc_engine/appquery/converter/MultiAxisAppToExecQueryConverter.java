/*
 * Turns a multi-axis app query into an AdhocMultiAxisQuery. After the shared query parts and the
 * hide-empty-rows flag are copied, each group-by axis is transformed into a query axis. The
 * transformer is an OLAP or a non-OLAP one, chosen from the metadata, and it receives the
 * converted measures and the axis orderings. Sort fields are then read back from the built axes,
 * so the axes must be set first.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.google.common.collect.Collections2;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.query.Query;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.query.AdhocMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.ToOlapQueryAxisTransformer;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.ToQueryAxisTransformer;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.group.MultiAxisGroupBy;
import com.brirenex.ji.adhoc_engine.query.sorting.AxisTransformationOrder;
import com.brirenex.ji.adhoc_engine.query.util.OlapDimensionIdGenerationStrategy;
import com.brirenex.ji.adhoc_engine.query.util.UniqueDimensionIdGenerationStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.core.convert.converter.Converter;

public class MultiAxisAppToExecQueryConverter extends BaseAppToExecQueryConverter implements Converter<AppMultiAxisQuery, Query> {
    /**
     * Both factories are handed to every axis transformer.
     */
    private CategorizerFactory categorizerFactory;
    private PathConverterFactory pathConverterFactory;

    public MultiAxisAppToExecQueryConverter(AdhocMetadata metadata,
                                            AppExpressionEvaluator expressionEvaluator,
                                            CategorizerFactory categorizerFactory,
                                            PathConverterFactory pathConverterFactory,
                                            FilterTimezoneTransformerFactory filterTimezoneTransformerFactory) {
        super(metadata, expressionEvaluator, filterTimezoneTransformerFactory);
        this.categorizerFactory = categorizerFactory;
        this.pathConverterFactory = pathConverterFactory;
    }

    @Override
    public Query convert(AppMultiAxisQuery appQuery) {
        AdhocMultiAxisQuery query = new AdhocMultiAxisQuery();
        convertCommonQuery(appQuery, query);
        query.setHideEmptyRows(appQuery.getHideEmptyRows());

        query.setAxes(convertToAxes(appQuery.getGroupBy(), appQuery.getSelect().getAggregations(), appQuery.getOrder()));
        // Reads the row and column axes of the query, so it must follow setAxes.
        query.setSortFields(convertToSortFields(query));
        return query;
    }

    /**
     * Row-axis entries come before column-axis entries, and dimension order is kept within each
     * axis.
     */
    protected List<AdhocTableSortField> convertToSortFields(AdhocMultiAxisQuery query) {
        List<AdhocTableSortField> sortFields = new ArrayList<AdhocTableSortField>();
        sortFields.addAll(getSortingByAxis(query.getRowAxis()));
        sortFields.addAll(getSortingByAxis(query.getColumnAxis()));
        return sortFields;
    }

    private List<AdhocTableSortField> getSortingByAxis(QueryAxis axis) {
        // A missing axis contributes no sort entries.
        if (axis == null) {
            return Collections.emptyList();
        } else {
            // Measure dimensions are skipped, and every other dimension sorts by its field name in
            // its own direction. The axis must be an AdhocQueryAxis.
            return ((AdhocQueryAxis) axis).getDimensions().stream()
                    .filter(dim -> !dim.isMeasureDimension())
                    .map(dim -> new AdhocTableSortField(dim.getFieldName(), dim.isAscending()))
                    .collect(Collectors.toList());
        }
    }

    private List<QueryAxis> convertToAxes(MultiAxisGroupBy groupBy, List<QueryAggregatedField> aggregatedFields, List<AxisTransformationOrder> xformOrderings) {
        // The measures are built once and shared by every axis transformer.
        List<AdhocColumn> measures = convertToMeasures(aggregatedFields);
        boolean isOLAP = getAdhocMetadata().isOLAP();
        // OLAP metadata uses the OLAP id strategy and anything else the unique one. A null
        // group-by yields no axes.
        Collection<QueryAxis> axes = groupBy != null ? Collections2.transform(
                groupBy.getAxes(),
                isOLAP?
                    new ToOlapQueryAxisTransformer(this, categorizerFactory, pathConverterFactory, measures, xformOrderings, new OlapDimensionIdGenerationStrategy())
                   :new ToQueryAxisTransformer(this, categorizerFactory, pathConverterFactory, measures, xformOrderings, new UniqueDimensionIdGenerationStrategy())
        ) : Collections.<QueryAxis>emptyList();

        // Collections2.transform returns a lazy view that reapplies the transformer on each
        // iteration, so copying into an ArrayList runs it once per axis and fixes the result.
        return new ArrayList<QueryAxis>(axes);
    }

}
