/*
 * Converts a server multi-axis query into a client multi-axis query. The group-by is walked axis
 * by axis. Each axis's levels map to client levels by subtype, and its expansions map to level or
 * member expansions. Server orders become top or bottom N orders, measure path orders or header
 * orders. Path elements are matched by position against the column axis levels, and elements whose
 * level has a date-time categorizer are reformatted in the time zone from the options.
 */
package com.brirenex.ji.remote.converter;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.brirenex.commons.dimengine.CategorizerByTypeEnum;
import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceField;
import com.brirenex.jasperserver.dto.adhoc.datasource.ClientDataSourceLevel;
import com.brirenex.jasperserver.dto.adhoc.query.ClientMultiAxisQuery;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientExpandable;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientLevelExpansion;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientMemberExpansion;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryLevel;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientMultiAxisGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientGroupAxisEnum;
import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientLevelAxis;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientGenericOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientPathOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientTopOrBottomNOrder;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.expansion.LevelExpansion;
import com.brirenex.ji.adhoc_engine.query.expansion.MemberExpansion;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.GroupBy;
import com.brirenex.ji.adhoc_engine.query.group.MultiAxisGroupBy;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;
import com.brirenex.ji.adhoc_engine.query.sorting.SortAxisByHeaderOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.SortByMeasureOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.TopOrBottomNOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

@Service
public class AppQueryToClientMultiAxisQueryConverter extends BaseAppToClientQueryConverter<AppMultiAxisQuery, ClientMultiAxisQuery, ToClientConversionOptions> {

    @Override
    public ClientMultiAxisQuery toClient(AppMultiAxisQuery serverQuery, ToClientConversionOptions options) {
        // The base conversion runs first; group-by and order-by are set afterwards from this
        // class's converters.
        ClientMultiAxisQuery clientQuery = super.toClient(serverQuery, options);
        clientQuery.setGroupBy(convert(serverQuery.getGroupBy(), options));
        clientQuery.setOrderBy(convertToOrder(serverQuery.getOrder(), options));
        return clientQuery;
    }

    @Override
    protected ClientMultiAxisGroupBy convert(GroupBy serverGroupBy, ToClientConversionOptions options) {
        // The group-by must be a non-null MultiAxisGroupBy; another type fails the cast, and null
        // fails at getAxesNames().
        MultiAxisGroupBy mdGroupBy = (MultiAxisGroupBy) serverGroupBy;
        ClientMultiAxisGroupBy clientGroupBy = new ClientMultiAxisGroupBy();
        for (GroupAxisName axisEnum : mdGroupBy.getAxesNames()) {
            // Axes are matched by index, so a server axis with index 1 maps to whatever
            // ClientGroupAxisEnum.fromIndex(1) returns.
            ClientGroupAxisEnum clientGroupAxisEnum = ClientGroupAxisEnum.fromIndex(axisEnum.getIndex());
            ClientLevelAxis clientLevelAxis = convert(mdGroupBy.getAxis(axisEnum), options);
            clientGroupBy.addAxis(clientGroupAxisEnum, clientLevelAxis);
        }
        return clientGroupBy;
    }

    /**
     * Null-safe level conversion: null in gives null out, otherwise the field part is converted
     * and the dimension name is added on top.
     */
    protected ClientDataSourceLevel convert(DataSourceLevel field) {
        if (field == null) {
            return null;
        }
        // The cast makes Java pick the convert(DataSourceField) overload instead of calling this
        // method again.
        ClientDataSourceField clientDataSourceField = convert((DataSourceField) field);
        return new ClientDataSourceLevel()
                .setClientDataSourceField(clientDataSourceField)
                .setDimensionName(field.getDimensionName());
    }

    protected ClientLevelAxis convert(LevelAxis levelAxis, final ToClientConversionOptions options) {
        ClientLevelAxis clientLevelAxis = new ClientLevelAxis();
        // A null or empty item list leaves the client axis items untouched rather than setting an
        // empty list.
        if (!CollectionUtils.isEmpty(levelAxis.getItems())) {
            List<ClientQueryLevel> clientItems = new ArrayList<ClientQueryLevel>();
            for (QueryLevel queryLevel : levelAxis.getItems()) {
                // The explicit casts pick the private overload for each subtype, since the loop
                // variable's static type is QueryLevel; anything that is neither an AllLevel nor a
                // LevelAggregationsRef goes to the generic level conversion.
                if (queryLevel instanceof QueryLevel.AllLevel)
                    clientItems.add(convert((QueryLevel.AllLevel) queryLevel));
                else if (queryLevel instanceof QueryLevel.LevelAggregationsRef)
                    clientItems.add(convert((QueryLevel.LevelAggregationsRef) queryLevel));
                else
                    clientItems.add(convert(queryLevel));
            }
            clientLevelAxis.setItems(clientItems);
        }

        if (!CollectionUtils.isEmpty(levelAxis.getExpansions())) {
            // Guava's Lists.transform returns a lazy view, so copying it into a new list converts
            // every expansion once, here, instead of on each later access.
            List<ClientExpandable> clientExpandables = Lists.newArrayList(Lists.transform(levelAxis.getExpansions(), new Function<Expandable, ClientExpandable>() {
                @Override
                public ClientExpandable apply(Expandable expandable) {
                    return convert(levelAxis, expandable, options);
                }
            }));
            clientLevelAxis.setExpansions(clientExpandables);
        }
        return clientLevelAxis;
    }

    /**
     * The level axis is needed only for member expansions, whose path elements are formatted
     * against that axis's level categorizers.
     */
    protected ClientExpandable convert(LevelAxis levelAxis, Expandable expandable, ToClientConversionOptions options) {
        if (expandable instanceof LevelExpansion) {
            LevelExpansion level = (LevelExpansion) expandable;
            // A level named exactly "Measures" is sent with a null level reference; every other
            // level is sent by its name.
            return new ClientLevelExpansion()
                    .setLevelReference(level.getLevel().getName().equals("Measures") ? null : level.getLevel().getName())
                    .setExpanded(expandable.isExpanded())
                    .setAggregationLevel(level.isAggregationLevel());
        } else if (expandable instanceof MemberExpansion) {
            return new ClientMemberExpansion()
                    .setPath(convert(((MemberExpansion) expandable).getPath(), levelAxis, options))
                    .setExpanded(expandable.isExpanded());
        } else {
            // Only level and member expansions are supported; any other Expandable subtype raises
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unsupported expandable type");
        }
    }

    /**
     * includeAll is sent as true or null, never false, so the client field is absent unless the
     * level includes all.
     */
    private ClientQueryLevel convert(QueryLevel level) {
        return new ClientQueryLevel()
                .setId(level.getId())
                .setFieldName(level.getFieldName())
                .setDimension(level.getDimensionName())
                .setHierarchyName(level.getHierarchyName())
                .setCategorizer(level.getCategorizer())
                .setIncludeAll(level.isIncludeAll() ? true : null)
                .setDataSourceField(convert(level.getDataSourceField()));
    }

    /**
     * Same field mapping as the generic level, but built as a ClientAllLevel so the client can
     * tell the all-level apart.
     */
    private ClientQueryLevel convert(QueryLevel.AllLevel level) {
        return new ClientQueryLevel.ClientAllLevel()
                .setId(level.getId())
                .setFieldName(level.getFieldName())
                .setDimension(level.getDimensionName())
                .setHierarchyName(level.getHierarchyName())
                .setCategorizer(level.getCategorizer())
                .setIncludeAll(level.isIncludeAll() ? true : null)
                .setDataSourceField(convert(level.getDataSourceField()));
    }

    /**
     * An aggregations reference carries only its field name; no id, dimension or data source field
     * is sent.
     */
    private ClientQueryLevel convert(QueryLevel.LevelAggregationsRef level) {
        return new ClientQueryLevel.ClientLevelAggregationsRef()
                .setFieldName(level.getFieldName());
    }

    @Override
    protected ClientOrder convert(Order order, ToClientConversionOptions options) {
        // Order types not matched below leave this null, so the method returns null for them.
        ClientOrder clientOrder = null;

        // The order must belong to an AppMultiAxisQuery. Its column axis is the reference for
        // converting the path elements of both top/bottom N and measure orders.
        AppMultiAxisQuery query = (AppMultiAxisQuery) order.getQuery();
        LevelAxis columnLevels = query.getGroupBy().getAxis(GroupAxisName.COLUMNS);

        if (order instanceof TopOrBottomNOrder) {
            TopOrBottomNOrder nOrder = (TopOrBottomNOrder) order;

            // Ascending maps to a bottom N order and descending to a top N order; limit,
            // other-bucket and limit-all-levels flags are copied as they are.
            clientOrder = (nOrder.isAscending() ? new ClientTopOrBottomNOrder.ClientBottomNOrder() : new ClientTopOrBottomNOrder.ClientTopNOrder())
                    .setLimit(nOrder.getLimit())
                    .setCreateOtherBucket(nOrder.isCreateOtherBucket())
                    .setPath(convert(nOrder.getPathElements(), columnLevels, options))
                    .setLimit(nOrder.getLimit())
                    .setLimitAllLevels(((TopOrBottomNOrder) order).isLimitAllLevels());

        } else if (order instanceof SortByMeasureOrder) {
            SortByMeasureOrder measureOrder = (SortByMeasureOrder) order;

            clientOrder = new ClientPathOrder()
                    .setPath(convert(measureOrder.getPathElements(), columnLevels, options))
                    .setAscending(order.isAscending());

        } else if (order instanceof SortAxisByHeaderOrder){
            ClientGenericOrder clientGenericOrder = new ClientGenericOrder()
                    .setAscending(order.isAscending());

            SortAxisByHeaderOrder headerOrder = (SortAxisByHeaderOrder) order;
            // A header sort on the "Measures" dimension becomes an aggregation sort with no field
            // reference. Any other dimension is sorted by a reference to its level.
            if("Measures".equals(headerOrder.getLevel().getDimensionName())){
                clientGenericOrder.setAggregation(true);
            } else {
                clientGenericOrder.setFieldReference(getFieldReference(headerOrder.getLevel()));

            }
            clientOrder = clientGenericOrder;
        }
        return clientOrder;
    }

    @Override
    protected ClientMultiAxisQuery newClientQuery() {
        return new ClientMultiAxisQuery();
    }

    /**
     * Walks path and axis items together and stops at the shorter one. For example, a
     * three-element path against a two-level axis yields two elements. Elements are kept in order,
     * and only those whose level has a date-time categorizer are reformatted.
     */
    protected List<String> convert(List<String> path, LevelAxis levelAxis, ToClientConversionOptions options) {
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < path.size() && i < levelAxis.getItems().size(); i++) {
            String categorizer = levelAxis.get(i).getCategorizer();
            String pathElement = path.get(i);
            if (CategorizerByTypeEnum.isCategorizerTypeOf(categorizer, CategorizerByTypeEnum.Type.DATE_TIME)) {
                pathElement = formatTimestampPathWithTimezone(pathElement, categorizer, options);
            }
            result.add(pathElement);
        }
        return result;
    }

    /**
     * Parses the element with the Joda DateTime string constructor in the options' time zone, then
     * prints it with the categorizer's pattern. An element Joda cannot parse is returned
     * unchanged.
     */
    private String formatTimestampPathWithTimezone(String pathElement, String categorizer, ToClientConversionOptions options) {
        String pattern = CategorizationFormatFactory.getPattern(categorizer);
        try {
            return new DateTime(pathElement, DateTimeZone.forTimeZone(options.getTimeZone())).toString(pattern);
        } catch (IllegalArgumentException e) {            //cannot parse string that doesn't have neither time nor date
            return pathElement;
        }
    }

    /**
     * Type name under which this converter's client resource is identified.
     */
    public String getClientResourceType() {
        return "multiAxisQuery";
    }

}
