package com.brirenex.ji.adhoc_engine.query;

import com.google.common.collect.Sets;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.ji.adhoc_engine.query.ast.BaseQueryVisitor;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitor;
import com.brirenex.ji.adhoc_engine.query.el.AppQueryAwareFieldVariable;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;
import com.brirenex.ji.adhoc_engine.query.util.SkipMDXVariablePredicate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * WHERE query element. Helper class that allows to combine together Filters and Data Source Parameters
 */
public class Where implements AppQueryAware {
    private AppQuery query;
    private Expression filters; //Filter expressions
    private List<SourceFieldRef> filterFields; //SourceFieldRef's built for filter expressions
    private Map<String, Object> parameters; //Data Source Parameters



    /**
     * Parameters stay null with this constructor, so accept visits only filter variables.
     */
    public Where(final Expression filters, final AppQuery query) {
        setQuery(query);
        setFilters(filters);
    }

    public Where(final Expression filters, final Map<String, Object> parameters, final AppQuery query) {
        this(filters, query);
        setParameters(parameters);
    }

    public Expression getFilters() {
        return filters;
    }

    public void setFilters(Expression filter) {
        this.filters = filter;
        // Dropping the cached list makes the next getFilterFields call rebuild it from the new
        // filters.
        this.filterFields = null;
    }

    /**
     * Returns list of SourceFieldRef objects that are built for all filter expressions. Is lazy-initialized (i.e.
     * built when first time accessed and reset when setFilters(..) method is called)
     */
    public List<SourceFieldRef> getFilterFields() {
        // Only variables that are not data source parameters end up here, because accept hands
        // parameter variables to the parameter overload. The list is rebuilt only after
        // setFilters, not after setParameters.
        if (filterFields == null) {
            filterFields = new ArrayList<SourceFieldRef>();
            accept(new BaseQueryVisitor() {
                @Override
                public void visit(Variable filterVariable) {
                    // Reads the query field at visit time, so each field is bound to the query
                    // current when the list is built.
                    filterFields.add(new AppQueryAwareFieldVariable(filterVariable, query));
                }
            });
        }

        return filterFields;
    }

    /**
     * Returns Data Source Parameters
     */
    public Map<String, Object> getParameters() {
		return parameters;
    }

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
    }

    /**
     * Visits all filters and parameters in order to do some globally defined task (e.g. filling the context etc.)
     * @param visitor
     */
    public void accept(QueryVisitor visitor) {
        // Filter variables whose full name matches a parameter key, later passed as that
        // parameter's fallback variable.
        Map<String, Variable> paramVars = new HashMap<String, Variable>();
        //Process Filter expressions
        if (filters != null) {
            Set<Variable> filterFieldVariables = ExpressionEvaluator.getVariables(filters);
            //Filter out MDX variables
            filterFieldVariables = Sets.filter(filterFieldVariables, new SkipMDXVariablePredicate());
            //Locate variables that are probably MDX parameters
            for (Variable v : filterFieldVariables) {
                // A matching variable is not visited on its own. If several variables share a full
                // name, the last one kept wins.
                if (parameters != null && parameters.containsKey(v.getFullName())) {
                    paramVars.put(v.getFullName(), v);
                } else {
                    visitor.visit(v);
                }
            }
        }
        // Runs after all filter variables. Every parameter is visited even if no filter refers to
        // it; its variable is then null.
        if (parameters != null) {
            for (String paramName : parameters.keySet()) {
                visitor.visit(paramName, parameters.get(paramName), paramVars.get(paramName));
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
        final StringBuilder sb = new StringBuilder("Where{");
        sb.append("filters=").append(filters);
        sb.append(", parameters=").append(parameters);
        sb.append('}');
        return sb.toString();
    }
}
