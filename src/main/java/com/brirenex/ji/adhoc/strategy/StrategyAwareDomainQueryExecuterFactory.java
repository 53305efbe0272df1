/*
 * A JasperReports query executer factory that creates a new StrategyAwareDomainQueryExecuter for
 * each dataset. It declares two built-in parameters, a semantic layer factory and a schema, and
 * accepts parameters of any type.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.AbstractQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

public class StrategyAwareDomainQueryExecuterFactory extends AbstractQueryExecuterFactory {

    /**
     * Holds name and type pairs in alternating order; a non-null slSchema value makes the executer
     * use the runtime data set.
     */
    private static Object[] paramList = 
    	new Object[] {
    		"slFactory", SemanticLayerFactory.class,
    		"slSchema", Schema.class
    	};
	
	@Override
	public JRQueryExecuter createQueryExecuter(
			JasperReportsContext jasperReportsContext, JRDataset dataset,
			Map parameters) throws JRException {
		return new StrategyAwareDomainQueryExecuter(jasperReportsContext, dataset, parameters);
	}

	@Override
	public Object[] getBuiltinParameters() {
		return paramList;
	}

	@Override
	public boolean supportsQueryParameterType(String className) {
		// Every parameter class name is accepted.
		return true;
	}

}
