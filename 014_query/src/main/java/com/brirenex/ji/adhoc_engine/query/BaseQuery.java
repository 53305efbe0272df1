/*
 * Holds the parts of a query as mutable fields and derives every field, metadata, parameter and
 * reference view by walking those parts with a visitor. accept visits select, from, group by, each
 * order entry and then where, skipping any null part, so collected results follow that order. Each
 * derived accessor builds a new collection on every call, so results reflect the parts as they are
 * at that moment. findField resolves a name against the query's own fields first and the source's
 * calculated fields second. The two nested visitors are public so other code can run the same
 * collection passes.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.CalculatedField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceCalculatedField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.query.ast.BaseQueryVisitor;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.el.AppQueryAwareFieldVariable;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.field.CommonQueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.DataSourceFieldRef;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryGroupField;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;
import com.brirenex.ji.adhoc_engine.query.field.constraints.CheckQueryLimit;
import com.brirenex.ji.adhoc_engine.query.field.constraints.CheckQueryWhereParameterValues;
import com.brirenex.ji.adhoc_engine.query.group.GroupBy;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.select.FlatSelect;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;
import com.brirenex.ji.adhoc_engine.query.util.AppFieldIdGenerationFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseQuery implements AppQuery {

    /**
     * Built in the field initializer with this query, so every instance has its own id generator
     * before any constructor body runs; generateFieldId delegates to it.
     */
    AppFieldIdGenerationFactory appFieldIdGenerationFactory = new AppFieldIdGenerationFactory(this);
    /**
     * Bean Validation cascades into the select, and into each order entry, when the query is
     * validated.
     */
    @Valid
    private FlatSelect select;
    private GroupBy groupBy;
    private FromSource from;
    @CheckQueryWhereParameterValues
    private Where where;
    @Valid
    private List<? extends Order> order;
    /**
     * Offset is a primitive and defaults to 0, while limit is boxed and stays null unless it is
     * set.
     */
    private int offset;
    @CheckQueryLimit
    private Integer limit;

    public BaseQuery() {
    }

    /**
     * Copies only the select, through FlatSelect's copy constructor; from, group by, where, order,
     * offset and limit keep their defaults (null or 0), and a null select stays null.
     */
    public BaseQuery(BaseQuery query) {
        if (query.getSelect() != null) {
            this.select = new FlatSelect(query.getSelect());
        }
    }

    @Override
    public FlatSelect getSelect() {
        return select;
    }

    public void setSelect(FlatSelect select) {
        this.select = select;
    }

    @Override
    public GroupBy getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupBy groupBy) {
        this.groupBy = groupBy;
    }

    @Override
    public FromSource getFrom() {
        return from;
    }

    public void setFrom(FromSource from) {
        this.from = from;
    }

    @Override
    public Where getWhere() {
        return where;
    }

    public void setWhere(Where where) {
        this.where = where;
    }

    @Override
    public List<? extends Order> getOrder() {
        return order;
    }

    public void setOrder(List<? extends Order> order) {
        this.order = order;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    @Override
    public List<AppField> getUsedFields() {
        // The linked set drops repeated fields while keeping first-visit order, so a field reached
        // twice in the walk appears once, at its first position.
        Set<AppField> fields = new LinkedHashSet<>();

        accept(new UsedQueryFieldsVisitor(fields, this));

        return new ArrayList<>(fields);
    }

    @Override
    public List<AppField> getQueryFields() {
        // Collects only plain, aggregated and group query fields, in visit order and with
        // duplicates kept; order entries, filter variables and calculated fields are not included.
        final List<AppField> fields = new ArrayList<>();
        accept(new BaseQueryVisitor() {
            @Override
            public void visit(QueryField f) {
                fields.add(f);
            }

            @Override
            public void visit(QueryAggregatedField f) {
                fields.add(f);
            }

            @Override
            public void visit(GroupAxisName groupAxisName, QueryGroupField g) {
                fields.add(g);
            }
        });
        return fields;
    }

    @Override
    public List<DataSourceField> getAllMetadataFields() {
        final List<DataSourceField> metadataFields = new ArrayList<>();
        List<AppField> usedFields = getUsedFields();
        // Each used field is reduced to its data source field; a null result is skipped, while a
        // field kind that toDataSourceField does not recognise makes it throw
        // IllegalStateException.
        for (AppField field : usedFields) {
            // these field kinds are not mapped to data source fields
            if (field instanceof CommonQueryGroupField.AllGroup || field instanceof QueryLevel.LevelAggregationsRef) {
                continue;
            }
            DataSourceField dsField = toDataSourceField(field);
            if (dsField != null) {
                metadataFields.add(dsField);
            }
        }

        // Data source calculated fields are appended after the mapped used fields, so the list can
        // hold the same field more than once; getUniqueMetadataFields removes such repeats.
        accept(new BaseQueryVisitor() {
            @Override
            public void visit(CalculatedField cf) {
                if (cf instanceof DataSourceCalculatedField) {
                    metadataFields.add((DataSourceField) cf);
                }
            }
        });

        return metadataFields;
    }

    /**
     * Unwraps references recursively: a SourceFieldRef is replaced by its field and checked again
     * until a DataSourceField or DataSourceFieldRef is reached, and a null anywhere on that chain
     * yields null. The checks run in this order, so a value of several of these types takes the
     * first branch it matches.
     */
    private DataSourceField toDataSourceField(AppField appField) {
        if (appField == null) {
            return null;
        }
        if (appField instanceof DataSourceField) {
            return (DataSourceField) appField;
        }
        if (appField instanceof DataSourceFieldRef) {
            return ((DataSourceFieldRef) appField).getDataSourceField();
        }
        if (appField instanceof SourceFieldRef) {
            AppField sourceField = ((SourceFieldRef) appField).getField();
            return toDataSourceField(sourceField);
        }
        throw new IllegalStateException(String.format("unknown reference type for field %s", appField));
    }

    @Override
    public Set<DataSourceField> getUniqueMetadataFields() {
        // The hash set removes duplicates by equals and hashCode but does not keep the list order.
        return Sets.newHashSet(getAllMetadataFields());
    }

    @Override
    public Map<String, Object> getParameters() {
        // Parameters are keyed by name; if the walk meets the same name twice, the later value
        // replaces the earlier one.
        final HashMap<String, Object> paramsMap = new HashMap<>();
        accept(new BaseQueryVisitor() {
            @Override
            public void visit(String paramName, Object paramValue, Variable variable) {
                paramsMap.put(paramName, paramValue);
            }
        });
        return paramsMap;
    }

    @Override
    public List<SourceFieldRef> getReferences(AppField referenceable) {
        // A null field has no references, so an empty immutable list is returned without walking
        // the query.
        if (referenceable == null) {
            return Collections.emptyList();
        }
        List<SourceFieldRef> refs = getReferences();
        // Each reference matches when the given field equals the field it wraps;
        // Collections2.filter returns a live view, so the result is copied into a new list.
        Collection<SourceFieldRef> refCollection = Collections2.filter(refs, field -> referenceable.equals(field.getField()));
        return new ArrayList<>(refCollection);
    }

    @Override
    public List<SourceFieldRef> getReferences() {
        List<SourceFieldRef> refs = new ArrayList<>();
        accept(new QueryFieldReferencesVisitor(refs, this));
        return refs;
    }

    @Override
    public List<String> getQueryFieldsIds() {
        // Ids are mapped lazily and then copied into a list with nulls dropped; for query fields
        // with ids "a", null and "b" the result is ["a", "b"].
        Iterable<String> queryFieldIds = Iterables.transform(getQueryFields(), new Function<AppField, String>() {
            public String apply(AppField queryField) {
                return queryField.getId();
            }
        });
        return Lists.newArrayList(Iterables.filter(queryFieldIds, Predicates.notNull()));
    }

    @Override
    public AppField findField(String id) {
        // Null or empty input resolves to nothing. Despite the parameter name, the value is
        // compared with each field's name, not its id, and the first match in getQueryFields order
        // wins.
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        List<AppField> queryFields = getQueryFields();
        for (AppField field : queryFields) {
            if (id.equals(field.getName())) {
                return field;
            }
        }
        // fall back to data source calculated fields matched by name
        if (from != null) {
            // Only DataSourceCalculatedField instances qualify here; other calculated fields of
            // the source are ignored even when their names match.
            for (CalculatedField calcField : getFrom().getCalculatedFields()) {
                if ((calcField instanceof DataSourceCalculatedField) && id.equals(calcField.getName())) {
                    return calcField;
                }
            }
        }
        return null;
    }

    @Override
    public String generateFieldId(AppField field) {
        return appFieldIdGenerationFactory.generateId(field);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        // Order entries are not visited through an accept call of their own; each is passed to
        // visitor.visit directly, between group by and where.
        if (select != null) {
            select.accept(visitor);
        }
        if (from != null) {
            from.accept(visitor);
        }
        if (groupBy != null) {
            groupBy.accept(visitor);
        }
        if (order != null) {
            for (Order o : order) {
                visitor.visit(o);
            }
        }
        if (where != null) {
            where.accept(visitor);
        }
    }

    @Override
    public String toString() {
        // Each part is followed by CRLF, so the output spans several lines.
        final StringBuilder sb = new StringBuilder("BaseQuery{");
        sb.append("from=").append(from).append("\r\n");
        sb.append(", select=").append(select).append("\r\n");
        sb.append(", groupBy=").append(groupBy).append("\r\n");
        sb.append(", where=").append(where).append("\r\n");
        sb.append(", order=").append(order).append("\r\n");
        sb.append(", offset=").append(offset).append("\r\n");
        sb.append(", limit=").append(limit).append("\r\n");
        sb.append('}');
        return sb.toString();
    }

    /**
     * Collects references: plain, group and aggregated query fields only when the field they wrap
     * is a SourceFieldRef, and every order entry, filter variable and expandable item without any
     * check. The query is kept so that filter variables can be wrapped with it.
     */
    public static class QueryFieldReferencesVisitor extends BaseQueryVisitor {
        private final Collection<SourceFieldRef> sourceFieldRefs;

        private AppQuery query;

        public QueryFieldReferencesVisitor(Collection<SourceFieldRef> sourceFieldRefs, AppQuery query) {
            this.sourceFieldRefs = sourceFieldRefs;
            this.query = query;
        }

        @Override
        public void visit(QueryField f) {
            if (f.getField() instanceof SourceFieldRef) {
                sourceFieldRefs.add(f);
            }
        }

        @Override
        public void visit(GroupAxisName groupAxisName, QueryGroupField g) {
            if (g.getField() instanceof SourceFieldRef) {
                sourceFieldRefs.add(g);
            }
        }

        @Override
        public void visit(QueryAggregatedField f) {
            if (f.getField() instanceof SourceFieldRef) {
                sourceFieldRefs.add(f);
            }
        }

        @Override
        public void visit(Order o) {
            sourceFieldRefs.add(o);
        }

        @Override
        public void visit(Variable filterVariable) {
            // A new query-aware wrapper is created on each visit, so the same variable reached
            // twice yields two entries.
            sourceFieldRefs.add(new AppQueryAwareFieldVariable(filterVariable, query));
        }

        @Override
        public void visit(GroupAxisName axisName, Expandable e) {
            sourceFieldRefs.add(e);
        }
    }

    /**
     * Unlike the references visitor, it adds the query field objects themselves for select and
     * group entries but adds the wrapped field for order entries and expandable items, skipping
     * those whose field is null.
     */
    public static class UsedQueryFieldsVisitor extends BaseQueryVisitor {
        private final Collection<AppField> fields;
        private AppQuery query;

        public UsedQueryFieldsVisitor(Collection<AppField> fields, AppQuery query) {
            this.fields = fields;
            this.query = query;
        }

        @Override
        public void visit(QueryField f) {
            fields.add(f);
        }

        @Override
        public void visit(QueryAggregatedField f) {
            fields.add(f);
        }

        @Override
        public void visit(GroupAxisName groupAxisName, QueryGroupField g) {
            fields.add(g);
        }

        @Override
        public void visit(Order o) {
            AppField field = o.getField();
            if (field != null) {
                fields.add(field);
            }
        }

        @Override
        public void visit(Variable filterVariable) {
            // Filter variables enter as query-aware wrappers bound to this visitor's query, and
            // getAllMetadataFields later passes them through toDataSourceField.
            fields.add(new AppQueryAwareFieldVariable(filterVariable, query));
        }

        @Override
        public void visit(GroupAxisName axisName, Expandable e) {
            AppField field = e.getField();
            if (field != null) {
                fields.add(field);
            }
        }
    }
}
