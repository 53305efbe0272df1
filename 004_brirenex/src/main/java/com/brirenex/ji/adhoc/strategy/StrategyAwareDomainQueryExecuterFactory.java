/*
 * Registers StrategyAwareDomainQueryExecuter with JasperReports: every call creates a new
 * executer, two built-in parameters are declared, and any parameter type is accepted.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.JRQueryExecuterFactory;

/**
 * creates StrategyAwareDomainQueryExecuter
 */
public class StrategyAwareDomainQueryExecuterFactory implements JRQueryExecuterFactory {

    /**
     * Flat name/class pairs in the JasperReports built-in parameter format: "slFactory" has type
     * SemanticLayerFactory and "slSchema" has type Schema.
     */
    private static Object[] paramList = new Object[] {
        "slFactory", SemanticLayerFactory.class,
        "slSchema", Schema.class
    };
    
    public JRQueryExecuter createQueryExecuter(JRDataset dataset, Map parameters) throws JRException {
        return new StrategyAwareDomainQueryExecuter(dataset,parameters);
    }

    public Object[] getBuiltinParameters() {
       return paramList;
    }

    public boolean supportsQueryParameterType(String className) {
       // Every parameter class name is accepted, with no type checking.
       return true;
    }
}
