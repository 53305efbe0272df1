/*
 * Collects the data-source fields a ClientQuery needs and returns them as metadata in dependency
 * order. getMetadata resets two maps that all steps share, then walks select, group-by, order-by
 * and the where filter in that order. Each step builds an OnDemandFieldResolver over the shared
 * data-source map, so a field named in several parts is created once. Select runs first and
 * records client field ids with their dependencies, which later resolvers given the client map
 * follow to the underlying field. Finally data-source infos and custom-id client infos pass
 * through TarjansTopologicalSorted, and the data-source fields become ShallowDataSourceMetadata.
 */
package com.brirenex.ji.remote.query.analyzer;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.jasperserver.dto.adhoc.query.ClientField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientFieldReference;
import com.brirenex.jasperserver.dto.adhoc.query.ClientIdentifiable;
import com.brirenex.jasperserver.dto.adhoc.query.ClientQuery;
import com.brirenex.jasperserver.dto.adhoc.query.ClientWhere;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpression;
import com.brirenex.jasperserver.dto.adhoc.query.el.ClientExpressionContainer;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientExpandable;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientLevelExpansion;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryAggregatedField;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryField;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryGroup;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryLevel;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientAxis;
import com.brirenex.jasperserver.dto.adhoc.query.group.axis.ClientLevelAxis;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientGenericOrder;
import com.brirenex.jasperserver.dto.adhoc.query.order.ClientOrder;
import com.brirenex.jasperserver.dto.adhoc.query.select.ClientSelect;
import com.brirenex.ji.adhoc_engine.appquery.converter.FilterProcessingException;
import com.brirenex.ji.adhoc_engine.model.DataSourceMetadataProvider;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.ImmutableDataSourceMetadata;
import com.brirenex.ji.adhoc_engine.model.datasource.ShallowDataSourceMetadata;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.remote.query.ClientExpressionToDomELTransformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Traverses query form one or more ClientQuery{...} entities and collects all metadata cross datasource fields
 * resolving any depended fields.
 */
@Service
@Scope(value = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
@Lazy
public class DataSourceMetadataCollector implements DataSourceMetadataProvider<ClientQuery> {
    /**
     * Receives each resolved field as a variable and parses aggregate expressions. It must be
     * supplied through the one-argument constructor, because the resolving steps and buildMetadata
     * call it.
     */
    private AppExpressionEvaluator evaluator;

    /**
     * Maps a client field id to the client field and the ids it depends on. Select, group-by and
     * aggregate handling fill it, and later resolvers read it so a reference to an id reaches its
     * data-source field.
     */
    private Map<String, ResolvedClientFieldFieldInfo> resolvedClientFields;
    /**
     * Maps keys to data-source infos and is handed to each resolver as its common map, so every
     * part of the query reuses one instance per key. Keys are field names or unique level names.
     */
    private Map<String, ResolvedDataSourceFieldInfo> resolvedDataSourceFields;

    public DataSourceMetadataCollector() {
    }

    /**
     * Constructor with specified evaluator
     */
    public DataSourceMetadataCollector(final AppExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    /**
     * Returns absent only for a null query; otherwise it returns a present result or throws. Both
     * maps are rebuilt on each call. Because of the prototype scope with a class-based proxy, each
     * call through an injected proxy is served by a new instance.
     */
    @Override
    public Optional<ImmutableDataSourceMetadata> getMetadata(final ClientQuery query) {
        if (query == null) {
            return Optional.absent();
        }
        resolvedClientFields = new HashMap<>();
        resolvedDataSourceFields = new HashMap<>();

        process(query.getSelect());
        process(query.getGroupBy());
        process(query.getOrderBy());
        processFilters(query);

        return analyzeAndBuild();
    }

    private Optional<ImmutableDataSourceMetadata> analyzeAndBuild() {
        try {
            // Example: id "total" on field "amount" is kept together with its dependency list. A
            // null id, or a client info without a field, is also kept.
            List<ResolvedClientFieldFieldInfo> clintFieldsWithCustomId = new ArrayList<>();
            for (Map.Entry<String, ResolvedClientFieldFieldInfo> entry : resolvedClientFields.entrySet()) {
                String fieldId = entry.getKey();
                ResolvedClientFieldFieldInfo fieldInfo = entry.getValue();

                // Don't register client fields where id is equal to the field name
                if (fieldId == null || !fieldInfo.field().isPresent() || !fieldId.equals(fieldInfo.field().get().getName())) {
                    clintFieldsWithCustomId.add(fieldInfo);
                }
            }
            // Construction can raise CyclicDependencyException, which is rethrown unchecked, so a
            // cycle never produces an absent result.
            Deque<ResolvedFieldInfo> analyzedFields = new TarjansTopologicalSorted(Lists.newArrayList(Iterables.concat(resolvedDataSourceFields.values(), clintFieldsWithCustomId)));
            ShallowDataSourceMetadata metadata = buildMetadata(analyzedFields);
            return Optional.of(metadata);
        } catch (CyclicDependencyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Resolves selected, distinct and aggregated fields. This resolver gets no client map, so
     * plain fields are keyed only by their names, while aggregates use their own resolver. A field
     * without a name yields missing info, which fails the whole select.
     */
    private List<ResolvedFieldInfo> process(ClientSelect select) {
        List<ResolvedFieldInfo> infos = new ArrayList<>();

        OnDemandFieldResolver resolver = new OnDemandFieldResolver(resolvedDataSourceFields);
        if (select == null) {
            return infos;
        }
        List<ClientQueryField> selectFields = select.getFields();
        if (selectFields != null && !selectFields.isEmpty()) {
            for (ClientQueryField field : selectFields) {
                infos.add(processField(field, resolver));
            }
        }

        List<ClientQueryField> distinctFields = select.getDistinctFields();
        if (distinctFields != null && !distinctFields.isEmpty()) {
            for (ClientQueryField field : distinctFields) {
                infos.add(processField(field, resolver));
            }
        }

        List<ClientQueryAggregatedField> aggregations = select.getAggregations();
        if (aggregations != null && !aggregations.isEmpty()) {
            for (ClientQueryAggregatedField aggregatedField : aggregations) {
                infos.addAll(processAggregate(aggregatedField));
            }
        }
        checkMissingMetadata(infos);

        return infos;
    }

    /**
     * Throws once and lists every missing-field representation, with a null representation shown
     * as an empty string, so one error names all offenders.
     */
    private void checkMissingMetadata(List<ResolvedFieldInfo> infos) {
        List<String> ids = new ArrayList<>(10);
        for (ResolvedFieldInfo info : infos) {
            if (info instanceof ResolvedMissingFieldInfo) {
                String fieldInfo = ((ResolvedMissingFieldInfo) info).fieldRepresentation;
                ids.add(Strings.nullToEmpty(fieldInfo));
            }
        }
        if (!ids.isEmpty()) {
            throw new RuntimeException(String.format("Found fields with missing fieldName: %s", ids));
        }
    }

    /**
     * Only a present field is registered with the evaluator and linked to a client id. Missing
     * infos are returned untouched so checkMissingMetadata can report them.
     */
    private ResolvedDataSourceFieldInfo markAsResolved(ClientField field, ResolvedDataSourceFieldInfo resolverField) {
        if (resolverField.field().isPresent()) {
            evaluator.setVariable(resolverField.field().get());
            resolveClientFieldIfIdentifiable(field, resolverField);
        }
        return resolverField;
    }

    private ResolvedDataSourceFieldInfo processField(final ClientField field, final OnDemandFieldResolver resolver) {
        ResolvedDataSourceFieldInfo resolverField = resolver.findField(field);
        return markAsResolved(field, resolverField);
    }

    private ResolvedDataSourceFieldInfo processField(final ClientQueryLevel level, final OnDemandFieldResolver resolver) {
        ResolvedDataSourceFieldInfo resolverLevel = resolver.findField(level);
        return markAsResolved(level, resolverLevel);

    }

    private ResolvedFieldInfo processAggregationLevel(final ClientQueryLevel.ClientLevelAggregationsRef level, final OnDemandFieldResolver resolver) {
        ResolvedDataSourceFieldInfo resolverLevel = resolver.findField(level);
        return markAsResolved(level, resolverLevel);
    }

    /**
     * Records the client id with a one-item dependency list holding the resolved info's id. A
     * later field with the same id replaces the entry, and non-identifiable fields or null ids are
     * not recorded.
     */
    private void resolveClientFieldIfIdentifiable(ClientField field, ResolvedDataSourceFieldInfo resolverField) {
        if (field instanceof ClientIdentifiable<?>) {
            String id = (String) ((ClientIdentifiable<?>) field).getId();
            if (id != null) {
                resolvedClientFields.put(id, new ResolvedClientFieldFieldInfo(field, (ImmutableList.of(resolverField.getId()))));
            }
        }
    }

    /**
     * The resolver is installed as the evaluator's field resolver, so parsing an expression calls
     * findField(String) and records each name it meets. When the measured field is missing,
     * nothing after it is processed.
     */
    private List<ResolvedDataSourceFieldInfo> processAggregate(final ClientQueryAggregatedField aggregatedField) {
        ImmutableList.Builder<ResolvedDataSourceFieldInfo> resultListBuilder = new ImmutableList.Builder<>();
        final OnDemandFieldResolver resolver = new OnDemandFieldResolver(resolvedDataSourceFields, resolvedClientFields);
        evaluator.setFieldResolver(resolver);

        ResolvedDataSourceFieldInfo resolverField = resolver.findField((ClientFieldReference) aggregatedField);
        resultListBuilder.add(resolverField);
        if (resolverField.field().isPresent()) {
            evaluator.setVariable(resolverField.field().get());

            String secondAggregateField = aggregatedField.getSecondAggregateField();
            // A second field that is already known as a client id is not resolved again.
            if (!Strings.isNullOrEmpty(secondAggregateField) && !resolvedClientFields.containsKey(secondAggregateField)) {
                ResolvedDataSourceFieldInfo secondResolverField = resolver.findField(new ClientQueryField().setFieldName(secondAggregateField));
                resultListBuilder.add(secondResolverField);
                if (secondResolverField.field().isPresent()) {
                    evaluator.setVariable(secondResolverField.field().get());
                }
            }
            // When both forms are given, the container's result replaces the parsed string. The
            // string is still parsed, though, so its names are still recorded.
            Expression expression = null;
            String aggregateExpression = aggregatedField.getAggregateExpression();
            if (!Strings.isNullOrEmpty(aggregateExpression)) {
                expression = evaluator.parseExpression(aggregateExpression);
            }

            ClientExpressionContainer container = aggregatedField.getExpressionContainer();
            if (container != null && container.getObject() != null) {
                expression = ClientExpressionToDomELTransformer.transformUsing(evaluator, container.getObject());
            }
            // Adds every field this resolver touched, which can repeat the first and second
            // fields. Without an expression, only those two are returned.
            if (expression != null) {
                resultListBuilder.addAll(resolver.getResolvedFields());
            }
            resolveAggregatedField(aggregatedField, resolver);
        }
        return resultListBuilder.build();
    }

    /**
     * Dependencies are this resolver's recorded names. A field reached through a client id never
     * enters that record, so it is not among them.
     */
    private void resolveAggregatedField(final ClientQueryAggregatedField field, final OnDemandFieldResolver resolver) {
        if (!Strings.isNullOrEmpty(field.getId())) {
            resolvedClientFields.put(field.getId(), new ResolvedClientFieldFieldInfo(field, ImmutableList.copyOf(resolver.getResolvedNames())));
        }
    }

    /**
     * Its resolver sees client ids, so an expansion that refers to a select id maps to that field.
     * The result is the resolver's own list; the collected infos serve only the missing-field
     * check.
     */
    private List<ResolvedDataSourceFieldInfo> process(final ClientGroupBy<ClientAxis> groupBy) {
        final OnDemandFieldResolver resolver = new OnDemandFieldResolver(resolvedDataSourceFields, resolvedClientFields);
        if (groupBy != null) {
            List<ResolvedFieldInfo> infos = new ArrayList<>();
            for (ClientAxis axis : groupBy.getAxes()) {
                if (axis != null) {
                    for (Object field : axis.getItems()) {
                        // Items are matched by type or by reserved id. The all-group is skipped,
                        // aggregation references become a measure level, levels are keyed by
                        // unique level name and other client fields by name. Anything else,
                        // including null, throws.
                        if (field instanceof ClientQueryGroup.ClientAllGroup
                                || field instanceof ClientIdentifiable<?> && "__allGroup__".equals(((ClientIdentifiable<?>) field).getId())) {
                            // the all-group placeholder needs no metadata
                        } else if (field instanceof ClientQueryLevel.ClientLevelAggregationsRef
                                || field instanceof ClientIdentifiable<?> && "__levelAggregations__".equals(((ClientIdentifiable<?>) field).getId())) {
                            infos.add(processAggregationLevel((ClientQueryLevel.ClientLevelAggregationsRef) field, resolver));
                        } else if (field instanceof ClientQueryLevel.ClientAllLevel
                                || field instanceof ClientQueryLevel) {
                            infos.add(processField((ClientQueryLevel) field, resolver));
                        } else if (field instanceof ClientField) {
                            infos.add(processField((ClientField) field, resolver));
                        } else {
                            throw new RuntimeException(String.format("Unknown field type %s", field == null ? "null" : field.getClass().getName()));
                        }
                    }
                }
            }
            for (ClientAxis axis : groupBy.getAxes()) {
                if (axis instanceof ClientLevelAxis) {
                    List<ClientExpandable> expansions = ((ClientLevelAxis) axis).getExpansions();
                    if (expansions != null) {
                        for (ClientExpandable expandable : expansions) {
                            if (expandable instanceof ClientLevelExpansion) {
                                if (!((ClientLevelExpansion) expandable).isAggregationLevel()) {
                                    infos.add(resolver.findField((ClientLevelExpansion) expandable));
                                }
                            }
                        }
                    }
                }
            }
            checkMissingMetadata(infos);
        }
        return resolver.getResolvedFields();
    }

    /**
     * Returns an empty list when there is no filter expression. A string filter is parsed by an
     * evaluator derived for this query, whose resolver collects names through findField(String).
     * Otherwise the expression tree is handed to ClientELDataSourceMetadataCollector with the same
     * resolver.
     */
    private List<ResolvedDataSourceFieldInfo> processFilters(final ClientQuery query) {
        ClientWhere where = query.getWhere();
        if (where != null && where.getFilterExpression() != null) {
            final OnDemandFieldResolver resolver = new OnDemandFieldResolver(resolvedDataSourceFields, resolvedClientFields);
            if (Strings.isNullOrEmpty(where.getFilterExpression().getString())) {
                // If null - string represented expression walking ClientExpression tree
                new ClientELDataSourceMetadataCollector(resolver).visit((ClientExpression) where.getFilterExpression().getObject());
            } else {
                AppExpressionEvaluator filtersEvaluator = evaluator.getDerivedEvaluator(query);
                filtersEvaluator.setFieldResolver(resolver);
                try {
                    filtersEvaluator.parseExpression(where.getFilterExpression().getString());
                } catch (DomELParsingException e) {
                    throw new FilterProcessingException(String.format("The filter expression \"%s\" is not valid",
                            where.getFilterExpression()), where.getFilterExpression().getString(), e);
                }
            }
            return resolver.getResolvedFields();
        }
        return Collections.emptyList();
    }

    /**
     * Only generic orders are resolved. With no client map, each reference is looked up as a
     * data-source key.
     */
    private List<ResolvedDataSourceFieldInfo> process(final List<ClientOrder> orderBy) {
        if (orderBy != null && !orderBy.isEmpty()) {
            final OnDemandFieldResolver resolver = new OnDemandFieldResolver(resolvedDataSourceFields);
            for (ClientOrder order : orderBy) {
                if (order instanceof ClientGenericOrder) {
                    ClientGenericOrder genericOrder = ((ClientGenericOrder) order);
                    /*
                    Workaround to discover "__levelAggregations__" fields.
                     */
                    if (genericOrder.isAggregationLevel()) {
                        // Changes the order object inside the query itself; the reserved reference
                        // is then keyed like any field name.
                        genericOrder.setFieldReference("__levelAggregations__");
                    }
                    ResolvedDataSourceFieldInfo resolverField = resolver.findField(genericOrder);
                    // An unresolved order fails only when its reference is empty.
                    if (resolverField.field().isPresent()) {
                        evaluator.setVariable(resolverField.field().get());
                    } else {
                        if (Strings.isNullOrEmpty(genericOrder.getFieldReference())) {
                            throw new RuntimeException("Missing filed id or name to order by.");
                        }
                    }
                }
            }
            return resolver.getResolvedFields();
        }
        return Collections.emptyList();
    }

    /**
     * Reads the deque from its tail and keeps only data-source infos that carry a field, so client
     * infos affect only the order. The capacity is an upper bound on the result.
     */
    private ShallowDataSourceMetadata buildMetadata(Deque<ResolvedFieldInfo> fields) {
        List<DataSourceField> result = Lists.newArrayListWithCapacity(resolvedDataSourceFields.size());
        for (Iterator<ResolvedFieldInfo> it = fields.descendingIterator(); it.hasNext(); ) {
            ResolvedFieldInfo info = it.next();
            if (info.field().isPresent() && info instanceof ResolvedDataSourceFieldInfo) {
                result.add(((ResolvedDataSourceFieldInfo) info).field().get());
            }
        }
        return new ShallowDataSourceMetadata(evaluator, result);
    }


}
