package com.brirenex.commons.datarator.jr;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;

/**
 * A query executer factory written against the dataset-and-parameters form of
 * createQueryExecuter; the form with a JasperReports context calls that one.
 */
public interface WrappedJRQueryExecuterFactory extends QueryExecuterFactory {

    @Override
    default JRQueryExecuter createQueryExecuter(JasperReportsContext jasperReportsContext, JRDataset dataset,
                                                Map<String, ? extends JRValueParameter> parameters) throws JRException {
        return createQueryExecuter(dataset, parameters);
    }
}
