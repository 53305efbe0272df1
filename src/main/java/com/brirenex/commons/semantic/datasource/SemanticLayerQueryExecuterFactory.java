/*
 * Lets the report engine create a SemanticLayerQueryExecuter for a dataset and tells it which
 * built-in parameters such a query expects. Each call builds a new executer from the dataset and
 * parameter map given.
 */
package com.brirenex.commons.semantic.datasource;

import com.brirenex.commons.datarator.jr.WrappedJRQueryExecuterFactory;
import com.brirenex.commons.semantic.Schema;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

public class SemanticLayerQueryExecuterFactory implements WrappedJRQueryExecuterFactory {

    /**
     * Flat array of name and type pairs: the factory parameter as SemanticLayerFactory, then the
     * schema parameter as Schema.
     */
    private static Object[] paramList;

    static {
        paramList = new Object[]{
                SemanticLayerQueryExecuter.SEMANTIC_LAYER_FACTORY, SemanticLayerFactory.class,
                SemanticLayerQueryExecuter.SEMANTIC_LAYER_SCHEMA, Schema.class
        };
    }

    public JRQueryExecuter createQueryExecuter(JRDataset dataset, Map parameters) throws JRException {

        return new SemanticLayerQueryExecuter(dataset, parameters);
    }

    public Object[] getBuiltinParameters() {
        return paramList;
    }

    /**
     * Accepts any parameter class name.
     */
    public boolean supportsQueryParameterType(String className) {
        return true;
    }
}
