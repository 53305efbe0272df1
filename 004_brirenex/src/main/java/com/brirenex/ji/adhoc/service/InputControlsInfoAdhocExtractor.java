/*
 * Supplies input control information and the compiled report for Ad Hoc data views, and registers
 * itself with the routing extractor under the AdhocDataView class name. The main path casts the
 * resource to a data view and loads its "topicJRXML" file resource as a JasperReport. It then
 * resolves the report parameters, loads the view's message source and hands all of these to the Ad
 * Hoc engine. A second path starts from the view's unified state instead: it builds a data
 * strategy and generates report parameters from the sub-filters. It then pairs each sub-filter's
 * parameterized and plain expressions to get a parameter, a default value and a prompt label.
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
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc.strategy.SubFilterInputControlGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.log4j.Logger;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class InputControlsInfoAdhocExtractor implements InputControlsInfoExtractor {
    private static final Logger log = Logger.getLogger(InputControlsInfoAdhocExtractor.class);

    /**
     * Both positions are index 1: the parameterized operator holds the parameter variable there,
     * and the plain two-operand operator holds the filter value at the same place.
     */
    private static final int OPERAND_POS_FILTER_PARAM_NAME = 1;      // second operand is parameter name
    private static final int OPERAND_POS_FILTER_VALUE = 1;      // second operand contains default value of this parameter

    /**
     * Collaborators set through the setters below. The extraction methods dereference them without
     * checks, so they must be set before any extraction runs.
     */
    private ReportLoadingService reportLoadingService;
    private AdhocEngineServiceImpl adhocEngine;
    private RepositoryService repository;

    public void setReportLoadingService(ReportLoadingService reportLoadingService) {
        this.reportLoadingService = reportLoadingService;
    }

    /**
     * The router itself is not kept; this only registers the extractor with it, keyed by the
     * AdhocDataView class name.
     */
    public void setRoutingExtractor(InputControlsInfoRoutingExtractor routingExtractor) {
        routingExtractor.addExecutor(AdhocDataView.class.getName(), this);
    }

    public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
        this.adhocEngine = adhocEngine;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    /**
     * A null resource, or a view whose input control list is null or empty, gives an empty
     * information object rather than null.
     */
    public ReportInputControlsInformation extractInputControlsInfo(ExecutionContext context, Resource resource,
                                                                   Map initialParameters) {

        if (resource == null) {
            return new ReportInputControlsInformationImpl();
        }

        // Unchecked cast: a resource of any other type fails here with ClassCastException.
        AdhocDataView adhocDataView = (AdhocDataView) resource;

        List<ResourceReference> inputControls = adhocDataView.getInputControls();
        if (inputControls != null && !inputControls.isEmpty()) {
            return extractInputControlsInfoFromTopic(context, adhocDataView, inputControls, initialParameters);
        }

        return new ReportInputControlsInformationImpl();
    }

    /**
     * Any failure, including the JSExceptions thrown by extractICInfo, is rethrown wrapped in
     * JSExceptionWrapper. Results are stored under each control's parameter name.
     */
    public ReportInputControlsInformation extractInputControlsInfoFromFilters(ExecutionContext context,
                                                                              AdhocDataView adv, Map<String, InputControl> icMap, Map initialParameters) {
        ReportInputControlsInformationImpl infos = new ReportInputControlsInformationImpl();
        try {
            AdhocDataStrategy strategy = getInitializedStrategy(adv, initialParameters);

            // Only element 0 of the returned array, the parameter name to JRParameter map, is used
            // here; the cast is unchecked.
            Map[] parametersAndControlsWithMapper2Param =
                    SubFilterInputControlGenerator.createParametersWithControls(context, strategy, adhocEngine.getInputControlBuilder());
            Map<String, JRParameter> parametersMap = (Map<String, JRParameter>) parametersAndControlsWithMapper2Param[0];

            for (SubFilter subFilter : strategy.getState().getSubFilterList()) {
                // The parameterized form names the report parameter, while the plain form below
                // carries the filter's current value, used as the default.
                Expression paramExpr = subFilter.getParameterizedExpression(strategy.getExpressionEvaluator());
                Expression expr = subFilter.getExpression(strategy.getExpressionEvaluator());
                ReportInputControlInformation icInfo = extractICInfo(paramExpr, expr, parametersMap, icMap);
                infos.setInputControlInformation(icInfo.getParameterName(), icInfo);
            }
        } catch (Exception e) {
            throw new JSExceptionWrapper(e);
        }

        return infos;
    }

    /**
     * Unlike extractInputControlsInfo's own empty result, this returns null when the view has no
     * "topicJRXML" resource, so callers of either method can receive null.
     */
    public ReportInputControlsInformation extractInputControlsInfoFromTopic(ExecutionContext context, AdhocDataView adhocDataView, List<ResourceReference> inputControls, Map initialParameters) {
        try {
            FileResource jrxmlTopicResource = (FileResource) adhocDataView.getResourceLocal("topicJRXML");
            if (jrxmlTopicResource == null) {
                return null;
            }

            JasperReport report = reportLoadingService.getJasperReport(context, jrxmlTopicResource, false);

            // The caller's map is replaced by the map the loading service returns for this report.
            initialParameters = reportLoadingService.getReportParameters(context, report, initialParameters);

            MessageSource messages = MessageSourceLoader.loadMessageSource(context, adhocDataView, repository);
            return adhocEngine.getReportInputControlsInformation(context, report, inputControls, initialParameters, messages);
        }
        catch(JRException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * Requires an AdhocUnifiedState and throws JSException otherwise. The view's metadata is
     * fetched by URI using the current thread's locale and time zone. That metadata must become
     * the state's field manager before getDataStrategy, which reads it back from the state.
     */
    private AdhocDataStrategy getInitializedStrategy(AdhocDataView adhocUnit, Map reportParameters) throws Exception {
        if (!(adhocUnit.getAdhocState() instanceof AdhocUnifiedState)) {
            throw new JSException("Need AdhocUnifiedState in order to get input controls info");
        }
        AdhocUnifiedState state = (AdhocUnifiedState) adhocUnit.getAdhocState();
        AdhocMetadata metadata =
                adhocEngine.getAdhocMetadataFactory()
                        .getDataViewMetadata(adhocUnit.getURIString(),
                                LocaleContextHolder.getLocale(), TimeZoneContextHolder.getTimeZone());
        state.setFieldManager(metadata);
        // we should assign original list of subfilters just in case - during strategy initialisation
        // it remains unparameterized
        AdhocDataStrategy strategy = adhocEngine.getDataStrategy(state.getFieldManager(), state, reportParameters);
        strategy.setState(state);

        return strategy;
    }

    /**
     * Both expressions must be Operators, or JSException is thrown. The parameterized one needs
     * exactly two operands; the plain one may have at most two. With two plain operands, such as a
     * field and the literal 5, the default value is 5. With one, the whole plain expression is
     * evaluated. With zero, icValue stays null and getExpressionValue throws.
     */
    private ReportInputControlInformation extractICInfo(
            Expression paramExpr,
            Expression expr,
            Map<String, JRParameter> jrParametersMap,
            Map<String, InputControl> inputControlsMap) {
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
            } else if (operands.size() == 2){
                icValue = operands.get(OPERAND_POS_FILTER_VALUE);
            } else if (operands.size() == 1) {
                icValue = expr;
            }
            Expression icName = paramOperands.get(OPERAND_POS_FILTER_PARAM_NAME);
            if (!(icName instanceof Variable)) {
                throw new JSException("Expected variable as second operand in parametrized expression");
            }

            icInfo.setDefaultValue(getExpressionValue(icValue));
            // The JRParameter is found by the variable's name. The label lookup below then uses
            // the parameter name that icInfo reports after this parameter is set.
            JRParameter jrParameter = jrParametersMap.get(((Variable)icName).getName());
            icInfo.setReportParameter(jrParameter);
            // The control map must hold an entry for every parameter name reached here, because
            // the label is read from it directly.
            InputControl ic = inputControlsMap.get(icInfo.getParameterName());
            icInfo.setPromptLabel(ic.getLabel());

            return icInfo;
        }
        throw new JSException("Operator expressions expected");
    }

    /**
     * Gives a Literal's value directly. For an ExpressionList it recurses over the members and
     * drops null results, so members 1, isAnyValue(), 3 give the list [1, 3]. An isAnyValue
     * function means no default and gives null. Anything else, including null, throws JSException.
     */
    private Object getExpressionValue(Expression expr) {
        if (expr instanceof Literal) {
            return expr.getValue();
        } else if (expr instanceof ExpressionList) {
            List values = new ArrayList();
            for (Expression subExpr : ((ExpressionList) expr).getMembers()) {
                Object value = getExpressionValue(subExpr);
                if (value != null) {
                    values.add(value);
                }
            }
            return values;
        } else if (expr instanceof GenericFunction && ((GenericFunction) expr).getName().equals("isAnyValue")) {
            return null;
        }
        throw new JSException("Can't get value from such expression " + expr);
    }

    /**
     * Gives null for any resource that is not an AdhocDataView or has no "topicJRXML" resource.
     * Otherwise it loads the report with the same false flag as the topic path.
     */
    @Override
    public JasperReport getJasperReport(ExecutionContext context, Resource resource) {
        if (!(resource instanceof AdhocDataView)) {
            return null;
        }

        AdhocDataView adhocDataView = (AdhocDataView) resource;
        FileResource jrxmlTopicResource = (FileResource) adhocDataView.getResourceLocal("topicJRXML");
        if (jrxmlTopicResource == null) {
            return null;
        }

        return reportLoadingService.getJasperReport(context, jrxmlTopicResource, false);
    }
}
