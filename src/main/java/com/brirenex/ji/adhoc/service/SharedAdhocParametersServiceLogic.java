/*
 * Forms an abstract base for ad hoc parameter services on top of ProEngineServiceImpl. Its setter
 * overrides attach bean names for injection, and each passes the value straight to the superclass.
 * It supplies a JasperReports context that resolves URLs through the repository's handlers, and it
 * ties Spring's init and destroy callbacks to the engine's setup and release. The two protected
 * helpers parse a report's query for the parameter names it references and narrow an ad hoc
 * parameter map to those names.
 */
package com.brirenex.ji.adhoc.service;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.jasperserver.api.engine.common.service.IQueryManipulator;
import com.brirenex.jasperserver.api.engine.jasperreports.service.InputControlsInfoExtractor;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextManager;
import com.brirenex.jasperserver.api.engine.jasperreports.util.DataSourceServiceFactory;
import com.brirenex.jasperserver.api.engine.jasperreports.util.ProtectionDomainProvider;
import com.brirenex.jasperserver.api.engine.jasperreports.util.repo.RepositoryURLHandlerFactory;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryCache;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.strategy.DataStrategyService;
import com.brirenex.ji.engine.ProEngineServiceImpl;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.util.JRQueryChunkHandler;
import net.sf.jasperreports.engine.util.JRQueryParser;
import net.sf.jasperreports.engine.util.LocalJasperReportsContext;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public abstract class SharedAdhocParametersServiceLogic extends ProEngineServiceImpl implements InitializingBean, DisposableBean {

    @Resource
    protected InputControlsLogicService inputControlsLogicService;

    @Resource(name = "adhocEngineService")
    protected DataStrategyService dataStrategyService;

    @Resource(name = "expressionBuilderFactory")
    protected ExpressionBuilderFactory expressionBuilderFactory;

    /**
     * The bean name is a ${...} placeholder that the container resolves from configuration.
     */
    @Override
    @Resource(name = "${bean.repositoryContextManager}")
    public void setRepositoryContextManager(RepositoryContextManager repositoryContextManager) {
        super.setRepositoryContextManager(repositoryContextManager);
    }

    @Override
    @Resource(name = "easyXMLizedRepository")
    public void setRepositoryService(RepositoryService repository) {
        super.setRepositoryService(repository);
    }

    @Override
    @Resource(name = "builtInParameterProviders")
    public void setBuiltInParameterProviders(List builtInParameterProviders) {
        super.setBuiltInParameterProviders(builtInParameterProviders);
    }

    @Override
    @Resource(name = "dataSourceServiceFactories")
    public void setDataSourceServiceFactories(DataSourceServiceFactory dataSourceServiceFactories) {
        super.setDataSourceServiceFactories(dataSourceServiceFactories);
    }

    @Override
    @Resource(name = "reportsProtectionDomainProvider")
    public void setReportJarsProtectionDomainProvider(ProtectionDomainProvider protectionDomainProvider) {
        super.setReportJarsProtectionDomainProvider(protectionDomainProvider);
    }

    @Override
    @Resource(name = "inputControlsInfoRoutingExtractor")
    public void setInputControlsInfoExtractor(InputControlsInfoExtractor inputControlsInfoExtractor) {
        super.setInputControlsInfoExtractor(inputControlsInfoExtractor);
    }

    @Override
    @Resource(name = "mtRepositoryCache")
    public void setCompiledReportsCache(RepositoryCache compiledReportsCache) {
        super.setCompiledReportsCache(compiledReportsCache);
    }

    @Override
    @Resource(name = "CascadeQueryManipulator")
    public void setQueryManipulator(IQueryManipulator queryManipulator) {
        super.setQueryManipulator(queryManipulator);
    }

    /**
     * Each call builds a new local context layered over the default one, so the URL handler
     * setting never touches the shared default instance.
     */
    @Override
    public LocalJasperReportsContext getJasperReportsContext() {
        LocalJasperReportsContext jasperReportsContext = new LocalJasperReportsContext(DefaultJasperReportsContext.getInstance());
        jasperReportsContext.setURLStreamHandlerFactory(RepositoryURLHandlerFactory.getInstance());
        return jasperReportsContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
    }

    /**
     * Destroy maps to the engine's release().
     */
    @Override
    public void destroy() throws Exception {
        super.release();
    }

    /**
     * Returns parameter map which contains only those parameters
     * which present in the original report query
     *
     * @param adhocParameters original parameter map
     * @param report          the corresponding JR report
     * @return query parameters
     */
    protected Map<String, AdhocParameter> resolveBaseQueryReportParameters(Map<String, AdhocParameter> adhocParameters, JRReport report) {
        // Held in a final local so the anonymous predicate below can read it.
        final Set<String> queryParameterNames = getDefaultReportQueryParameterNames(report);

        // Guava's filterEntries returns a live view backed by adhocParameters, not a copy. With
        // parameters a, b and c and a query using $P{a} and $X{IN, col, c}, the view holds a and
        // c.
        return Maps.filterEntries(adhocParameters, new Predicate<Map.Entry<String, AdhocParameter>>() {
            @Override
            public boolean apply(Map.Entry<String, AdhocParameter> input) {
                return queryParameterNames.contains(input.getKey());
            }
        });
    }

    /**
     * Parses the original jasper report in order to
     * extract intermediate SQL query parameters
     *
     * @param report report for parameter extraction
     * @return set of extracted parameter names
     */
    protected Set<String> getDefaultReportQueryParameterNames(JRReport report) {
        final Set<String> result = new HashSet<String>();
        // A report without a query references no parameters, so every ad hoc parameter is filtered
        // out.
        if (report.getQuery() == null) {
            return result;
        }
        // The parser reports $P{} chunks as parameter chunks, $P!{} chunks as parameter clause
        // chunks and $X{} chunks as clause chunks, and plain text is ignored.
        JRQueryParser.instance().parse(report.getQuery().getText(), new JRQueryChunkHandler() {
            @Override
            public void handleTextChunk(String text) {
            }

            @Override
            public void handleParameterChunk(String text) {
                result.add(text);
            }

            @Override
            public void handleParameterClauseChunk(String text) {
                result.add(text);
            }

            @Override
            public void handleClauseChunk(String[] tokens, char tokenSeparator) {
                // Clause tokens start with the clause function and the column, so only tokens from
                // index 2 on are parameter names, trimmed. For example, $X{BETWEEN, amount, low,
                // high} adds "low" and "high".
                List<String> params = Arrays.asList(tokens).subList(2, tokens.length);
                for (String parameter : params) {
                    result.add(parameter.trim());
                }
            }
        });
        return result;
    }
}
