/*
 * Holds the parts of a query (select, source, grouping, filter, ordering, offset and limit) and
 * answers questions about it by walking those parts with visitors. accept is the single traversal:
 * it visits select, then the source's calculated fields, then groupBy, then each order entry, and
 * finally where, skipping any part that is null. Each collecting method builds a fresh visitor
 * over a new collection and runs accept, so results reflect the parts as they are set at call
 * time. init relies on getUsedFields and getAllMetadataFields to find the fields that need
 * post-initialization against an evaluator.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.CalculatedField;
import com.brirenex.ji.adhoc_engine.model.QueryPostInitialize;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseQuery implements AppQuery, Serializable {
    private static final long serialVersionUID = -3964719314477812951L;

    /**
     * Transient, so it is null after deserialization; generateFieldId recreates it on demand
     * before use.
     */
    transient AppFieldIdGenerationFactory appFieldIdGenerationFactory = new AppFieldIdGenerationFactory(this);
    
    @Valid
    private FlatSelect select;
    private GroupBy groupBy;

    private FromSource from;
    @CheckQueryWhereParameterValues
    private Where where;

    @Valid
    private List<? extends Order> order;
    private int offset;

    @CheckQueryLimit
    private Integer limit;

    public BaseQuery() {
    }

    /**
     * Only the select is copied, as a new FlatSelect; from, groupBy, where, order and limit stay
     * null and offset stays 0.
     */
    public BaseQuery(BaseQuery query) {
        if (query.getSelect() != null)
            select = new FlatSelect(query.getSelect());
    }

    public FlatSelect getSelect() {
        return select;
    }

    public void setSelect(FlatSelect select) {
        this.select = select;
    }

    public GroupBy getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupBy groupBy) {
        this.groupBy = groupBy;
    }

    public FromSource getFrom() {
        return from;
    }

    public void setFrom(FromSource from) {
        this.from = from;
    }

    public Where getWhere() {
        return where;
    }

    public void setWhere(Where where) {
        this.where = where;
    }

    public List<? extends Order> getOrder() {
        return order;
    }

    public void setOrder(List<? extends Order> order) {
        this.order = order;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    @Override
    public List<AppField> getUsedFields() {
        // A LinkedHashSet drops repeats while keeping first-visit order, so a field seen in both
        // select and order appears once, at its select position.
        Set<AppField> fields = new LinkedHashSet<AppField>();

        accept(new UsedQueryFieldsVisitor(fields, this));

        return new ArrayList<AppField>(fields);
    }

    /**
     * Collects only plain, aggregated and group fields, in traversal order and without
     * deduplication; order entries, filter variables and expandables are not included.
     */
    @Override
    public List<AppField> getQueryFields() {
        final List<AppField> fields = new ArrayList<AppField>();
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
            public void visit(GroupAxisName g, QueryGroupField f) {
                fields.add(f);
            }
        });
        return fields;
    }

    /**
     * {@inheritDoc}
     */
    public List<DataSourceField> getAllMetadataFields() {
        final List<DataSourceField> metadataFields = new ArrayList<DataSourceField>();

        // Used fields are mapped to their underlying data source fields, with the all-group and
        // level-aggregation markers skipped before mapping.
        List<AppField> usedFields = getUsedFields();
        for (AppField field : usedFields) {
            if (field instanceof CommonQueryGroupField.AllGroup || field instanceof QueryLevel.LevelAggregationsRef) {
                continue;
            }
            DataSourceField dsField = toDataSourceField(field);
            if (dsField != null) {
                metadataFields.add(dsField);
            }
        }
        
        // Data source calculated fields are appended from a second traversal, so the list can hold
        // the same field more than once; getUniqueMetadataFields removes repeats.
        accept(new BaseQueryVisitor(){
			public void visit(CalculatedField cf) {
				if (cf instanceof DataSourceCalculatedField) {
					metadataFields.add((DataSourceField)cf);
				}
			}
		});

        return metadataFields;
    }

    /**
     * Unwraps references recursively: a SourceFieldRef whose target is itself a reference is
     * followed until a DataSourceField or DataSourceFieldRef is reached; a null target ends the
     * chain with null, and any other type throws IllegalStateException.
     */
    private DataSourceField toDataSourceField(AppField appField) {
    	if (appField == null) {
    		return null;
    	}
    	if (appField instanceof DataSourceField) {
    		return (DataSourceField) appField;
    	} else if (appField instanceof DataSourceFieldRef) {
    		return ((DataSourceFieldRef)appField).getDataSourceField();
    	} else if (appField instanceof SourceFieldRef){
    		AppField sourceField = ((SourceFieldRef) appField).getField();
    		return toDataSourceField(sourceField );
    	} else {
        	throw new IllegalStateException(String.format("unknown reference type for field %s", appField));
    	}
    }

    @Override
    public Set<DataSourceField> getUniqueMetadataFields() {
        // Deduplicates by the fields' equals and hashCode, and the order from getAllMetadataFields
        // is not kept.
        return Sets.newHashSet(getAllMetadataFields());
    }

    @Override
    public Map<String, Object> getParameters() {
        // A name visited more than once keeps the value from its last visit, following accept's
        // order (select, from, groupBy, order, where).
        final HashMap<String, Object> paramsMap = new HashMap<String, Object>();
        accept(new BaseQueryVisitor() {
            @Override
            public void visit(String paramName, Object paramValue, Variable var) {
                paramsMap.put(paramName, paramValue);
            }
        });
        return paramsMap;
    }

    @Override
    public List<SourceFieldRef> getReferences(AppField referenceable) {
        // A null target matches nothing and returns an empty list without walking the query.
        if (referenceable == null) {
            return Collections.emptyList();
        }

        List<SourceFieldRef> refs = getReferences();
        // Collections2.filter gives a live view over refs, which is copied below into an
        // independent list.
        Collection<SourceFieldRef> refCollection = Collections2.filter(refs, ref-> { 
        	AppField refField = ref.getField();
        	return referenceable.equals(refField);
        });

        return new ArrayList<SourceFieldRef>(refCollection);
    }

    @Override
    public List<SourceFieldRef> getReferences() {
        List<SourceFieldRef> refs = new ArrayList<SourceFieldRef>();
        accept(new QueryFieldReferencesVisitor(refs, this));
        return refs;
    }

    @Override
    public List<String> getQueryFieldsIds() {
        // Ids are read from getQueryFields; fields whose id is null are dropped, so the result can
        // be shorter than the field list.
        Iterable<String> queryFieldIds = Iterables.transform(getQueryFields(), new Function<AppField, String>() {
            @Override
            public String apply(AppField queryField) {
                return queryField.getId();
            }
        });
        return Lists.newArrayList(Iterables.filter(queryFieldIds, Predicates.notNull()));
    }

    /**
     * Matching compares the argument against each field's getName, and query fields win over the
     * source's calculated fields; for example, a select field and a data source calculated field
     * both named "total" resolve to the select field.
     */
    public AppField findField(String id) {
        // Null or empty input returns null without searching.
        if (StringUtils.isEmpty(id)) {
            return null;
        }

        List<AppField> queryFields = getQueryFields();
        for (AppField field : queryFields) {
            if (id.equals(field.getName())) {
                return field;
            }
        }

        if (from != null) {
	        // Only DataSourceCalculatedField entries of the source are candidates; other
	        // calculated fields are never returned here.
	        for (CalculatedField calcField : getFrom().getCalculatedFields()) {
	        	if (calcField instanceof DataSourceCalculatedField && id.equals(calcField.getName())) {
	        		return calcField;
	        	}
	        }
        }

        return null;
    }

    @Override
    public String generateFieldId(AppField field) {
        if (appFieldIdGenerationFactory == null) {
            appFieldIdGenerationFactory = new AppFieldIdGenerationFactory(this);
        }
        return appFieldIdGenerationFactory.generateId(field);
    }

    @Override
    public void accept(QueryVisitor visitor) {
        // Order entries are handed straight to the visitor, while the other parts run their own
        // accept.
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

    /**
     * Gathers every field a query touches: select, group and aggregated fields, the non-null field
     * of each order entry and expandable, and each filter variable wrapped so it is tied to the
     * query.
     */
    public static class UsedQueryFieldsVisitor extends com.brirenex.ji.adhoc_engine.query.ast.BaseQueryVisitor {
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
        public void visit(GroupAxisName g, QueryGroupField f) {
            fields.add(f);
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
            // Each visit creates a new wrapper bound to the query, so whether repeated variables
            // collapse in getUsedFields depends on the wrapper's equals.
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

    /**
     * Collects entries that point at another field: select, group and aggregated fields only when
     * their inner field is a SourceFieldRef, while order entries, expandables and wrapped filter
     * variables are always added.
     */
    public static class QueryFieldReferencesVisitor extends com.brirenex.ji.adhoc_engine.query.ast.BaseQueryVisitor {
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
        public void visit(GroupAxisName g, QueryGroupField f) {
            if (f.getField() instanceof SourceFieldRef) {
                sourceFieldRefs.add(f);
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
            sourceFieldRefs.add(new AppQueryAwareFieldVariable(filterVariable, query));
        }

        @Override
        public void visit(GroupAxisName axisName, Expandable e) {
            sourceFieldRefs.add(e);
        }
    }

    @Override
    public String toString() {
        // Entries are separated by CRLF, and the label reads BaseQuery for every subclass.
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
    
	@Override
	public void init(ExpressionEvaluator evaluator) throws Exception {
        // Candidates are collected before any init call, so init cannot change the traversal; an
        // object present in both the used and metadata lists is initialized once per occurrence,
        // and the first exception stops the remaining calls.
        List<QueryPostInitialize> list = Stream.concat(getUsedFields().stream(), getAllMetadataFields().stream())
				.filter(QueryPostInitialize.class::isInstance)
				.map(QueryPostInitialize.class::cast)
				.collect(Collectors.toList());
        
        for (QueryPostInitialize ea: list) {
        	ea.init(evaluator);
        }
	}
}
