/*
 * Converts a client multi-level query into a SimpleFlatQuery: detail fields and aggregations
 * become one list of flat fields, detail fields first, and group-by groups become groups. Guava's
 * Lists.transform maps the items through the three inner function classes.
 */
package com.brirenex.ji.remote.converter.simpleQuery;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brirenex.commons.commonQuery.BaseGroup;
import com.brirenex.commons.commonQuery.BaseQueryField;
import com.brirenex.commons.commonQuery.CommonGroup;
import com.brirenex.commons.commonQuery.CommonQueryField;
import com.brirenex.commons.commonQuery.DomELQueryField;
import com.brirenex.commons.commonQuery.SimpleAggregatedQueryField;
import com.brirenex.commons.commonQuery.detached.SimpleFlatQuery;
import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiLevelQuery;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryAggregatedField;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryField;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryGroup;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientQueryGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.select.ClientSelect;

import java.util.Collections;
import java.util.List;

public class ClientFlatQueryToSimpleQueryConverter {
    public SimpleFlatQuery convert(ClientMultiLevelQuery query) {
        // A null query throws NullPointerException at this point.
        Preconditions.checkNotNull(query);

        SimpleFlatQuery.Builder builder = new SimpleFlatQuery.Builder();
        builder.setFields(convert(query.getSelect()));
        builder.setGroups(convert(query.getGroupBy()));

        return builder.getQuery();
    }

    private List<CommonQueryField<String>> convert(ClientSelect select) {
        // A missing select gives an empty field list.
        if (select == null) {
            return Collections.emptyList();
        }
        List<CommonQueryField<String>> detailsList = Lists.transform(select.getFields(), new ToCommonQueryField());
        List<CommonQueryField<String>> aggregationsList = Lists.transform(select.getAggregations(), new ToCommonQueryAggregatedField());
        // Lists.transform returns lazy views; newArrayList copies the joined result, so each
        // function runs once here.
        return Lists.newArrayList(Iterables.concat(detailsList, aggregationsList));
    }

    private List<CommonGroup<String>> convert(ClientQueryGroupBy groupBy) {
        // A missing group-by or a null group list gives no groups.
        if (groupBy == null || groupBy.getGroups() == null) {
            return Collections.emptyList();
        }
        // Returned as a lazy view, so the mapping runs again on each access.
        return Lists.transform(groupBy.getGroups(), new ToCommonQueryGroup());
    }

    private class ToCommonQueryField implements Function<ClientQueryField, CommonQueryField<String>> {
        @Override
        public CommonQueryField<String> apply(ClientQueryField clientQueryField) {
            // Detail fields keep their id and field name.
            return new DomELQueryField(clientQueryField.getId(), clientQueryField.getFieldName());
        }
    }

    private class ToCommonQueryAggregatedField implements Function<ClientQueryAggregatedField, CommonQueryField<String>> {
        @Override
        public CommonQueryField<String> apply(ClientQueryAggregatedField clientQueryAggregatedField) {
            // Aggregations use the field reference rather than the field name, and their one
            // aggregate argument goes into a one-element list.
            return new SimpleAggregatedQueryField(
                    clientQueryAggregatedField.getId(),
                    clientQueryAggregatedField.getFieldReference(),
                    clientQueryAggregatedField.getAggregateFunction(),
                    Collections.singletonList(clientQueryAggregatedField.getAggregateArg()));
        }
    }

    private class ToCommonQueryGroup implements Function<ClientQueryGroup, CommonGroup<String>> {
        @Override
        public CommonGroup<String> apply(ClientQueryGroup clientQueryGroup) {
            // Every group is sorted ascending, whatever the client query holds.
            return new BaseGroup(new BaseQueryField(clientQueryGroup.getId(), clientQueryGroup.getFieldName()), CommonGroup.Sort.ASCENDING);
        }
    }
}
