/*
 * Builds input control information for ad hoc data views, either from the view's subfilters or
 * from a topic JRXML stored on the view. setRoutingExtractor registers this instance with a
 * routing extractor under the AdhocDataView class name. extractInputControlsInfo is the routed
 * entry point: it returns an empty result when the view has no controls and otherwise takes the
 * topic path, which loads the report and a message source and hands both to the engine. The filter
 * path first puts metadata on the unified state and builds a strategy, then compiles the
 * design-mode query and generates JR parameters. Each subfilter's parameterized and concrete
 * expressions are then paired to give a parameter, a default value and a prompt label. The report
 * loading service, engine, repository and state adapter factory are all dereferenced without
 * checks, so they must be injected first.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.InputControlsInfoExtractor;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.InputControlsInfoRoutingExtractor;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JasperReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportInputControlsInformationImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.engine.jasperreports.util.MessageSourceLoader;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.DesignModeStateAdapter;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.strategy.SubFilterInputControlGenerator;
import com.brirenex.ji.adhoc_engine.migration.converter.StateAdapterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class InputControlsInfoAdhocExtractor implements InputControlsInfoExtractor {

    private static final Logger log = LogManager.getLogger(InputControlsInfoAdhocExtractor.class);

    /**
     * Position of the parameter variable among the two operands of a subfilter's parameterized
     * expression, that is, the second operand.
     */
    private static final int OPERAND_POS_FILTER_PARAM_NAME = 1;
    /**
     * Position of the filter value in a two-operand concrete expression; it is also the second
     * slot, so both constants equal 1.
     */
    private static final int OPERAND_POS_FILTER_VALUE = 1;

    private ReportLoadingService reportLoadingService;

    private AdhocEngineServiceImpl adhocEngine;

    private RepositoryService repository;

    @Resource(name = "stateAdapterFactory")
    private StateAdapterFactory stateAdapterFactory;

    public void setReportLoadingService(ReportLoadingService reportLoadingService) {
        this.reportLoadingService = reportLoadingService;
    }

    /**
     * The routing extractor is used only to register this instance for AdhocDataView resources and
     * is not stored.
     */
    public void setRoutingExtractor(InputControlsInfoRoutingExtractor routingExtractor) {
        routingExtractor.addExecutor(AdhocDataView.class.getName(), this);
    }

    /**
     * Returns one entry per subfilter of the unified state, keyed by parameter name, so a later
     * subfilter with the same name replaces an earlier one. Any failure, including the
     * JSExceptions raised by the helpers, surfaces as a JSExceptionWrapper.
     */
    @SuppressWarnings("rawtypes")
    public ReportInputControlsInformation extractInputControlsInfoFromFilters(ExecutionContext context,
                                                                              AdhocDataView adv, Map<String, InputControl> icMap,
                                                                              Map initialParameters) {
        ReportInputControlsInformationImpl infos = new ReportInputControlsInformationImpl();
        try {
            // Must come before the adapter is created, because initialization sets the field
            // manager on the state and throws if the state is not an AdhocUnifiedState.
            AdhocDataStrategy strategy = getInitializedStrategy(adv, initialParameters);
            DesignModeStateAdapter designModeStateAdapter = stateAdapterFactory.getDesignModeStateAdapter((AdhocUnifiedState) adv.getAdhocState(), strategy,
                    context.getLocale(),
                    context.getTimeZone());
            // The initial parameters go to the adapter before compile(); compile() yields the
            // expression evaluator used both for parameter generation and for reading each
            // subfilter's expressions below.
            designModeStateAdapter.setParameters(initialParameters);
            CompiledQuery compiledQuery = designModeStateAdapter.compile();

            Map[] parametersAndControlsWithMapper2Param = SubFilterInputControlGenerator.createParametersWithControls(context, adv.getAdhocState(), strategy,
                    adhocEngine.getInputControlBuilder(),
                    compiledQuery.getExpressionEvaluator());
            // The generator returns an array of maps, and only the first one, JR parameters by
            // name, is used here.
            Map<String, JRParameter> parametersMap = parametersAndControlsWithMapper2Param[0];
            for (SubFilter subFilter : ((AdhocUnifiedState) adv.getAdhocState()).getSubFilterList()) {
                Expression paramExpr = subFilter.getParameterizedExpression(compiledQuery.getExpressionEvaluator());
                Expression expr = subFilter.getExpression(compiledQuery.getExpressionEvaluator());
                // icMap must hold a control for every parameter name produced, because its label
                // is read without a null check.
                ReportInputControlInformation icInfo = extractICInfo(paramExpr, expr, parametersMap, icMap);
                infos.setInputControlInformation(icInfo.getParameterName(), icInfo);
            }
            return infos;
        }
        catch (Exception e) {
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * Returns null when the view has no local "topicJRXML" resource. Messages come from the view
     * itself and, if it has none, from its data source when that is a ResourceContainer. Only
     * JRException and ClassNotFoundException are wrapped; other runtime exceptions pass through
     * unchanged.
     */
    @SuppressWarnings("rawtypes")
    public ReportInputControlsInformation extractInputControlsInfoFromTopic(ExecutionContext context,
                                                                            AdhocDataView adhocDataView, List<ResourceReference> inputControls, Map initialParameters) {
        try {
            FileResource jrxmlTopicResource = adhocDataView.getResourceLocal("topicJRXML");
            if (jrxmlTopicResource == null) {
                return null;
            }
            JasperReport report = reportLoadingService.getJasperReport(context, jrxmlTopicResource, false);
            // The caller's map is replaced by the parameters the loading service derives for the
            // report, and the engine receives that merged map.
            initialParameters = reportLoadingService.getReportParameters(context, report, initialParameters);
            MessageSource messages = MessageSourceLoader.loadMessageSource(context, adhocDataView, repository);
            if (messages == null) {
                // No view-level messages, so the data source's concrete type is resolved to try
                // its bundle. The type name comes from the local resource, the reference lookup,
                // or, as a last resort, the resource fetched at the reference URI.
                ResourceReference adhocDataViewDataSource = adhocDataView.getDataSource();
                String dataSourceTypeClassName;
                if (adhocDataViewDataSource.isLocal()) {
                    dataSourceTypeClassName = adhocDataViewDataSource.getLocalResource().getResourceType();
                }
                else if (adhocDataViewDataSource.getReferenceLookup() != null) {
                    dataSourceTypeClassName = adhocDataViewDataSource.getReferenceLookup().getResourceType();
                }
                else if (adhocDataViewDataSource.getReferenceURI() != null) {
                    log.warn("Datasource reference don`t contain ReferenceLookup");
                    com.brirenex.jasperserver.api.metadata.common.domain.Resource resource = repository.getResource(context, adhocDataViewDataSource.getReferenceURI());
                    dataSourceTypeClassName = resource.getResourceType();
                }
                else {
                    log.error("DataSource in adhocView don`t contain reference data");
                    // A reference with neither a local resource, a lookup nor a URI cannot be
                    // resolved, so a NullPointerException is thrown explicitly; it is not wrapped
                    // by the catch blocks below.
                    throw new NullPointerException("NPE: Datasource Reference don`t contain requred data");
                }
                // The resource type is a class name loaded reflectively; an unknown name ends as a
                // wrapped ClassNotFoundException.
                Class dataSourceTypeClass = Class.forName(dataSourceTypeClassName);
                ReportDataSource dataSource = (ReportDataSource) reportLoadingService.getFinalResource(context, adhocDataViewDataSource,
                        dataSourceTypeClass);
                // Only container data sources can carry messages; otherwise messages stays null
                // and is passed to the engine as null.
                if (dataSource instanceof ResourceContainer) {
                    messages = MessageSourceLoader.loadMessageSource(context, (ResourceContainer) dataSource, repository);
                }
            }
            return adhocEngine.getReportInputControlsInformation(context, report, inputControls, initialParameters, messages);
        }
        catch (JRException e) {
            throw new JSExceptionWrapper(e);
        }
        catch (ClassNotFoundException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * A null resource or an empty control list yields an empty, non-null result, while the topic
     * path can still return null when no topic JRXML exists. A non-null resource is cast to
     * AdhocDataView.
     */
    public ReportInputControlsInformation extractInputControlsInfo(ExecutionContext context,
                                                                   com.brirenex.jasperserver.api.metadata.common.domain.Resource resource, Map initialParameters) {
        if (resource == null) {
            return new ReportInputControlsInformationImpl();
        }
        AdhocDataView adhocDataView = (AdhocDataView) resource;
        List<ResourceReference> inputControls = adhocDataView.getInputControls();
        if (inputControls == null || inputControls.isEmpty()) {
            return new ReportInputControlsInformationImpl();
        }
        return extractInputControlsInfoFromTopic(context, adhocDataView, inputControls, initialParameters);
    }

    /**
     * Returns null for resources that are not ad hoc views and for views without a local topic
     * JRXML. It loads the report with the same false flag as the topic extraction path.
     */
    public JasperReport getJasperReport(ExecutionContext context, com.brirenex.jasperserver.api.metadata.common.domain.Resource resource) {
        if (!(resource instanceof AdhocDataView)) {
            return null;
        }
        AdhocDataView adhocDataView = (AdhocDataView) resource;
        FileResource jrxmlTopicResource = adhocDataView.getResourceLocal("topicJRXML");
        if (jrxmlTopicResource == null) {
            return null;
        }
        return reportLoadingService.getJasperReport(context, jrxmlTopicResource, false);
    }

    public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
        this.adhocEngine = adhocEngine;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    /**
     * Metadata is built for the locale and time zone held by the current thread's context holders,
     * not those of an ExecutionContext.
     */
    private AdhocDataStrategy getInitializedStrategy(AdhocDataView adhocUnit, Map reportParameters) throws Exception {
        if (!(adhocUnit.getAdhocState() instanceof AdhocUnifiedState)) {
            throw new JSException("Need AdhocUnifiedState in order to get input controls info");
        }
        AdhocUnifiedState state = (AdhocUnifiedState) adhocUnit.getAdhocState();
        AdhocMetadata metadata = adhocEngine.getAdhocMetadataFactory().getDataViewMetadata(adhocUnit, LocaleContextHolder.getLocale(),
                TimeZoneContextHolder.getTimeZone());
        // The state keeps the metadata as its field manager, which is read back at once to create
        // the strategy and stays on the state for later compilation.
        state.setFieldManager(metadata);

        // create strategy
        return adhocEngine.getDataStrategy(state.getFieldManager(), state);
    }

    /**
     * Both expressions must be Operators, and the parameterized one must have exactly two
     * operands, the second a Variable naming the JR parameter. A two-operand concrete expression
     * gives its second operand as the default. With one operand, the whole expression is the
     * value. With none, icValue stays null, and getExpressionValue rejects that with a
     * JSException. For an "in" operator over a field and a list of literals a and b, the default
     * becomes the list [a, b].
     */
    private ReportInputControlInformation extractICInfo(Expression paramExpr, Expression expr,
                                                        Map<String, JRParameter> jrParametersMap, Map<String, InputControl> inputControlsMap) {
        JasperReportInputControlInformation icInfo = new JasperReportInputControlInformation();
        if (paramExpr instanceof Operator && expr instanceof Operator) {
            List<Expression> paramOperands = ((Operator) paramExpr).getOperands();
            if (paramOperands.size() != 2) {
                throw new JSException("Expected 2 operands in parametrized expression");
            }
            List<Expression> operands = ((Operator) expr).getOperands();
            Expression icValue = null;
            if (operands.size() > 2) {
                throw new JSException("Expected no more then 2 operands in expression");
            }
            if (operands.size() == 2) {
                icValue = operands.get(OPERAND_POS_FILTER_VALUE);
            }
            else if (operands.size() == 1) {
                icValue = expr; //cascading control
            }
            Expression icName = paramOperands.get(OPERAND_POS_FILTER_PARAM_NAME);
            if (!(icName instanceof Variable)) {
                throw new JSException("Expected variable as second operand in parametrized expression");
            }
            icInfo.setDefaultValue(getExpressionValue(icValue));
            // If no JR parameter matches the variable name, the report parameter is set to null.
            JRParameter jrParameter = jrParametersMap.get(((Variable) icName).getName());
            icInfo.setReportParameter(jrParameter);
            // The control is found by the info's parameter name, and its label becomes the prompt
            // label.
            InputControl ic = inputControlsMap.get(icInfo.getParameterName());
            icInfo.setPromptLabel(ic.getLabel());
        }
        else {
            throw new JSException("Operator expressions expected");
        }
        return icInfo;
    }

    /**
     * Resolves a default value recursively. A literal gives its value, and a list gives the values
     * of its members with nulls dropped. An isAnyValue function gives null, meaning no default,
     * and anything else throws a JSException. For example, a list of 1, isAnyValue() and 3 becomes
     * [1, 3], and nested lists yield nested lists.
     */
    private Object getExpressionValue(Expression expr) {
        if (expr instanceof Literal) {
            return expr.getValue();
        }
        if (expr instanceof ExpressionList) {
            List values = new ArrayList();
            for (Expression subExpr : ((ExpressionList) expr).getMembers()) {
                Object value = getExpressionValue(subExpr);
                if (value != null) {
                    values.add(value);
                }
            }
            return values;
        }
        if (expr instanceof GenericFunction && ((GenericFunction) expr).getName().equals("isAnyValue")) {
            return null;
        }
        throw new JSException("Can't get value from such expression " + expr);
    }
}
