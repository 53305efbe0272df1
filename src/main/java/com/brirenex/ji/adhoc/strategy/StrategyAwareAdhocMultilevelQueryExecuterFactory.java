/*
 * Plugs ad hoc multilevel query execution into JasperReports: each createQueryExecuter call builds
 * a new StrategyAwareAdhocQueryExecuter and wires its collaborators from the static Spring
 * context. The factory declares no built-in parameters and accepts every parameter type.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.jasperserver.api.common.util.spring.StaticApplicationContext;
import com.brirenex.jasperserver.api.metadata.common.service.JsonMarshaller;
import com.brirenex.ji.adhoc_engine.appquery.converter.AppQueryToExecQueryConverterFactory;
import com.brirenex.ji.adhoc_engine.converter.ToAppQueryConverter;
import com.brirenex.ji.adhoc_engine.execution.QueryExecutor;
import com.brirenex.ji.adhoc_engine.model.DataSourceMetadataProvider;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.AbstractQueryExecuterFactory;
import net.sf.jasperreports.engine.query.JRQueryExecuter;

import org.springframework.context.ApplicationContext;

/**
 * Creates strategy aware AdHoc query executers that use the
 * application query executor (appQueryExecutor).
 */
public class StrategyAwareAdhocMultilevelQueryExecuterFactory extends AbstractQueryExecuterFactory {

    @Override
    public Object[] getBuiltinParameters() {
        return new Object[0];
    }

    @Override
    public JRQueryExecuter createQueryExecuter(JasperReportsContext jrsCtx, JRDataset jrDataset,
        Map<String, ? extends JRValueParameter> parameters) throws JRException {
        // Requires the static application context to be initialised before any report fill reaches
        // this factory.
        ApplicationContext ctx = StaticApplicationContext.getApplicationContext();
        StrategyAwareAdhocQueryExecuter executer = new StrategyAwareAdhocQueryExecuter(jrsCtx, jrDataset, parameters);
        //Wire manually because executers are created outside of the spring lifecycle

        //Set properties
        executer.setJsonMarshaller(ctx.getBean(JsonMarshaller.class));
        // Named lookups are cast, so a bean of another type under these names fails here with a
        // ClassCastException; lookups by type fail if no single matching bean exists.
        executer.setClientToAppConverter((ToAppQueryConverter) ctx.getBean("ClientMultiLevelQuery"));
        executer.setDataSourceMetadataProvider(ctx.getBean("domainQueryDataSourceMetadataCollector", DataSourceMetadataProvider.class));
        executer.setQueryExecutor((QueryExecutor) ctx.getBean("appQueryExecutor"));
        executer.setAppToExecQueryConverterFactory(ctx.getBean(AppQueryToExecQueryConverterFactory.class));

        return executer;
    }


    @Override
    public boolean supportsQueryParameterType(String paramClassName) {
        // Any parameter class name is accepted, so no parameter is rejected by its type for this
        // query language.
        return true;
    }
}
