/*
 * Resolves expression variables for a query. A name is first looked up among the cached variables,
 * then in the default data set of the query's derived schema, and, if that gives no object type,
 * in the data set with id baseDataset. Results are cached. Cached substitution variables are
 * swapped for QueryResourceVariable objects that resolve through the query's resources.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.SubstitutionVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;

import java.util.Map;

/*
 * Evaluator is similar to schemaEvaluator, except that leaf variables leverage query resources rather than the schema
 * resources.
 */
public class QueryExpressionEvaluator extends ExpressionEvaluator {

    public static final String BASE_DATASET = "baseDataset";

    private QueryImpl query;

    public QueryExpressionEvaluator(QueryImpl query) {
        this.query = query;
    }

    @Override
    public Variable getVariable(String name) {
        Variable v = getExistingVariable(name);
        // Anything found is cached with setVariable, so later calls for the same name skip these
        // lookups until the variables are cleared.
        if (v == null) {
            v = query.getSchema().getDefaultDataSet().getExpressionEvaluator().getVariable(name);
            if (v.getObjectType() == null) {
                AbstractSemanticLayerDataSet baseDataSet = (AbstractSemanticLayerDataSet) query.getSchema().getResourceObjectById(BASE_DATASET);
                if (baseDataSet != null) {
                    v = baseDataSet.getExpressionEvaluator().getVariable(name);
                }
            }
            if (v != null) {
                setVariable(v);
            }
        } else {
            if (v instanceof ParameterVariable) {
                return v;
            } else if (v instanceof SubstitutionVariable) {
                // The replacement is cached under the same name, so the conversion happens once
                // per name.
                v = new QueryResourceVariable(v.getName(), v.getValue());
                setVariable(v);
            }
        }
        return v;
    }

    public class QueryResourceVariable extends Variable {

        private Map idMap;
        private ExpressionEvaluator eval;

        /**
         * A String value is a resource name looked up in the default data set. A Map becomes the
         * id map read by getProperty, and an Expression is used directly. Any other value,
         * including null, leaves no value expression.
         */
        public QueryResourceVariable(String name, Object value) {
            super(name);

            if (value instanceof String) {
                eval = query.getSchema().getDefaultDataSet().getExpressionEvaluator();
                Variable resource = eval.getVariable((String) value);
                setValueExpression(resource);
            } else if (value instanceof Map) {
                idMap = (Map) value;
            } else if (value instanceof Expression) {
                setValueExpression((Expression) value);
            }
        }

        /**
         * Builds a property on first request. With id map {region: r1}, getProperty("region")
         * makes a QueryResourceVariable from r1 and caches it. A name not in the map gives null.
         */
        public Expression getProperty(String name) {
            Variable prop = (Variable) super.getProperty(name);
            if (prop == null) {
                // only map-valued variables have an id map to build properties from
                if (idMap != null && idMap.containsKey(name)) {
                    QueryResourceVariable v = new QueryResourceVariable(name, idMap.get(name));
                    prop = v;
                    setProperty(v);
                }
            }
            return prop;
        }
    }
}
