/*
 * Holds a plain select clause: a list of plain fields, a separately validated list of aggregated
 * fields, a regular or distinct mode, and the owning query. Setters replace null lists with empty
 * ones and pass the query reference to the given list, so the query has to be set before fields or
 * aggregations, as each constructor does. The copy constructor builds a fresh copy of each field
 * and aggregate by its concrete type. accept visits plain fields before aggregates.
 */
package com.brirenex.ji.adhoc_engine.query.select;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.AppQueryAware;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.field.QueryAggregatedField;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFormula;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryAggregateFunction;
import com.brirenex.ji.adhoc_engine.query.field.aggregates.QueryCustomAggregate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.validation.Valid;

/**
 * Represents a regular select.
 * <p>
 * Example:
 * <p>
 * SELECT [State], [City], Sum([Sales]) FROM [...]
 */
public class FlatSelect implements Select<QueryField> {
    private AppQuery query;
    private List<QueryField> fields;
    private SelectType type = SelectType.REGULAR;
    @Valid
    private List<QueryAggregatedField> aggregations;

    public FlatSelect(AppQuery query) {
        setQuery(query);
        // Both lists start as mutable empty lists, which the copy constructor then appends into.
        setFields(new ArrayList<QueryField>());
        setAggregations(new ArrayList<QueryAggregatedField>());
    }

    public FlatSelect(List<QueryField> fields, AppQuery query) {
        setQuery(query);
        setFields(new ArrayList<QueryField>(fields));
        // Fields are copied, but aggregations become an immutable empty list, so adding to it
        // throws until setAggregations supplies a mutable list.
        setAggregations(Collections.<QueryAggregatedField>emptyList());
    }

    public FlatSelect(List<QueryField> fields,
                      List<QueryAggregatedField> aggregations,
                      AppQuery query) {
        this(fields, SelectType.REGULAR, aggregations, query);
    }

    public FlatSelect(List<QueryField> fields,
                      SelectType selectType,
                      List<QueryAggregatedField> aggregations,
                      AppQuery query) {
        setQuery(query);
        // Both lists are stored as given, not copied, so later changes made by the caller show
        // through.
        setFields(fields);
        setAggregations(aggregations);
        setType(selectType);
    }

    public FlatSelect(FlatSelect select) {
        // Delegating gives fresh mutable lists. The copy points to the same query object as the
        // source.
        this(select.getQuery());
        if (select.getFields() != null) {
            for (QueryField field : select.getFields()) {
                fields.add(new QueryField(field));
            }
        }
        if (select.getAggregations() != null) {
            for (QueryAggregatedField field : select.getAggregations()) {
                // Aggregates are copied by concrete type. Anything that is neither a function nor
                // a custom aggregate is cast to a formula, so any other subtype throws
                // ClassCastException.
                if (field instanceof QueryAggregateFunction) {
                    aggregations.add(new QueryAggregateFunction((QueryAggregateFunction) field));
                } else if (field instanceof QueryCustomAggregate) {
                    aggregations.add(new QueryCustomAggregate((QueryCustomAggregate) field));
                } else {
                    aggregations.add(new QueryAggregateFormula((QueryAggregateFormula) field));
                }
            }
        }
    }

    @Override
    public QueryField getField(int index) {
        // An index outside the list throws IndexOutOfBoundsException.
        return fields.get(index);
    }

    @Override
    public Optional<QueryField> getField(final String id) {
        // A null id finds nothing, even if some fields have null ids.
        if (id == null) {
            return Optional.absent();
        }
        // Returns the first field whose id equals the given one, and later duplicates are ignored.
        return Iterators.tryFind(fields.iterator(), new Predicate<QueryField>() {
            @Override
            public boolean apply(QueryField field) {
                return id.equals(field.getId());
            }
        });
    }

    @Override
    public List<QueryField> getFields() {
        // Returns the live list, so changes made through it alter this select.
        return fields;
    }

    public void setFields(List<QueryField> fields) {
        this.fields = fields != null ? fields : new ArrayList<QueryField>();
        AppQueryAwareHelper.setQuery(fields, query);
    }

    public List<QueryAggregatedField> getAggregations() {
        return aggregations;
    }

    public void setAggregations(List<QueryAggregatedField> aggregations) {
        this.aggregations = aggregations != null ? aggregations : new ArrayList<QueryAggregatedField>();
        AppQueryAwareHelper.setQuery(aggregations, query);
    }

    public SelectType getType() {
        return type;
    }

    public FlatSelect setType(SelectType type) {
        this.type = type;
        return this;
    }

    public boolean hasFields() {
        return fields != null && !fields.isEmpty();
    }

    public boolean hasAggregations() {
        return aggregations != null && !aggregations.isEmpty();
    }

    @Override
    public void accept(QueryVisitor visitor) {
        if (hasFields()) {
            for (QueryField f : fields) {
                visitor.visit(f);
            }
        }
        if (hasAggregations()) {
            for (QueryAggregatedField f : aggregations) {
                visitor.visit(f);
            }
        }
    }

    @Override
    public AppQuery getQuery() {
        return query;
    }

    @Override
    public void setQuery(AppQuery query) {
        this.query = query;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FlatSelect{");
        sb.append("aggregations=").append(aggregations).append("\r\n");
        sb.append(", fields=").append(fields).append("\r\n");
        sb.append(", type=").append(type).append("\r\n");
        sb.append('}');
        return sb.toString();
    }
}
