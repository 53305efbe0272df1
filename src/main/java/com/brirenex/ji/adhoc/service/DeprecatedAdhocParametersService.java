/*
 * Fills the parameters of an Ad Hoc state from several sources in a fixed order: JasperReports
 * parameter defaults, built-in values, input control values and, last, re-evaluated defaults for
 * parameters that have no input control. The main resolve method builds one map of AdhocParameter
 * objects and writes it back into the state after each stage. In designer mode it drops parameters
 * that are driven by sub filters. Default evaluation loads the compiled report from a report
 * unit's main report or from a data view's local topic JRXML. Both paths run inside a thread
 * repository context chosen from a tenant lookup URI and undo it in finally blocks. Helpers copy
 * values into existing state parameters by name and rebuild their expressions.
 */
package com.brirenex.ji.adhoc.service;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Sets;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicServiceImpl;
import com.brirenex.jasperserver.inputcontrols.util.ReportParametersUtils;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocHelper;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRParameterDefaultValuesEvaluator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Spring bean that implements AdhocParametersService on top of SharedAdhocParametersServiceLogic;
 * all parameter work below goes through the injected AdhocHelper and the repository, engine and
 * input control services used here.
 */
@Deprecated
@Component
public class DeprecatedAdhocParametersService extends SharedAdhocParametersServiceLogic implements AdhocParametersService {
    protected static final Log log = LogFactory.getLog(DeprecatedAdhocParametersService.class);

    @Resource
    private AdhocHelper adhocHelper;



    /**
     * Callers of this overload always get an UnsupportedOperationException; only the state-based
     * overload below does any resolving.
     */
    @Override
    public Map<String, AdhocParameter> resolveAdhocParameters(ExecutionContext exContext, InputControlsContainer isContainer, JRParameter[] allJRParameters, Set<String> excludedParameters) throws Exception {
        throw new UnsupportedOperationException("");
    }

    @Override
    @Deprecated
    public void resolveAdhocParameters(
            final ExecutionContext exContext,
            final AdhocState state,
            final InputControlsContainer dataViewOrReportUnit,
            final JRReport report,
            boolean isDesigner
    ) throws Exception {
        // isDesigner indicates whether should resolve parameterValues from SFList or not (only designer should resolve)
        // set thread repository context for tenant lookup
        RepositoryContextHandle repositoryContextHandle = setThreadRepositoryContext(
                exContext,
                null,
                getResourceURIForTenantLookup(dataViewOrReportUnit)
        );
        // The finally block unsets the repository context set just above, even when resolving
        // throws, so the tenant context does not leak to later work on the same thread.
        try {
            Map builtInParameters = new HashMap();
            Set<String> excludedParameters = null;
            Map<String, Object> inputControlValues = new HashMap<>();
            Map<String, String[]> formattedValues = new HashMap<>();


            JRParameter[] allJRParameters = report.getParameters();
            List<JRParameter> userJRParameters = adhocHelper.getUserParameters(report);

            // Built-in values are computed for every report parameter, not only user ones, and are
            // merged into the defaults right after, so an input control value resolved later can
            // still override them.
            setBuiltinParameters(exContext, true, allJRParameters, builtInParameters, null);

            Map<String, AdhocParameter> adhocParameters = adhocHelper.completeParameterValuesToDefaults(userJRParameters);

            adhocHelper.resolveBuiltInParameters(adhocParameters, builtInParameters);
            // Base query parameters are derived from the defaults-plus-built-ins map, before any
            // input control value is applied.
            state.setBaseQueryReportParameters(resolveBaseQueryReportParameters(adhocParameters, report));
            state.updateParameters(adhocParameters);
            //retrieve SF list only for AdhocDataView
            AdhocDataStrategy dataStrategy = getDataStrategy(state);

            boolean skipInputControlStates = false;
            // Only the designer opening a data view checks sub filters this early, because it may
            // skip the whole input control stage.
            if(isDesigner && (dataViewOrReportUnit instanceof AdhocDataView)) {
                excludedParameters = adhocHelper.parametersFromSubFilters(adhocParameters, dataStrategy.getSubFilterList((AdhocUnifiedState) state, false));
                // skip input control states if all parameters are covered by sub filters
                Map<String, AdhocParameter> cloneAdhocParameters = (Map) ((HashMap) adhocParameters).clone();
                cloneAdhocParameters.keySet().removeAll(excludedParameters);
                if(cloneAdhocParameters.isEmpty()) {
                    skipInputControlStates = true;
                }
            }
            if(!skipInputControlStates) {
                // Only the two flags listed in processReportAttributes are forwarded to the input
                // control service.
                Map<String, String[]> attributes = processReportAttributes(dataViewOrReportUnit);
                log.debug("Additional report attributes: " + attributes);

                List<InputControlState> inputControlStates = getInputControlStates(inputControlsLogicService, dataViewOrReportUnit, attributes);
                // Input control states are first turned into formatted string arrays per control,
                // then typed back into objects for the container's URI; both maps are kept because
                // the formatted one is stored in the state at the end.
                formattedValues = ReportParametersUtils.getValueMapFromInputControlStates(inputControlStates);

                inputControlValues = inputControlsLogicService.getTypedParameters(dataViewOrReportUnit.getURI(), formattedValues, true);

                adhocHelper.resolveInputControlValues(adhocParameters, inputControlValues);

                // Input control resources are attached after the typed values are merged, so
                // parameters linked to a control are the ones updateCascadingJRParameters and
                // resolveAdhocParametersWithoutIC treat as driven by input controls.
                adhocHelper.resolveInputControls(adhocParameters, getReportLoadingService().getInputControls(exContext, dataViewOrReportUnit));
                state.updateParameters(adhocParameters);
            } else {
                log.debug("All adhoc parameter are dynamic filters - skip building input control state");
            }
            if(isDesigner) {
                // A null set means the sub filter check above did not run, either because the
                // container is not a data view or because the input control stage was reached
                // through the designer flag alone.
                if(excludedParameters == null) {
                    // not an AdhocDataView, so sub filter parameters are not resolved yet
                    excludedParameters = adhocHelper.parametersFromSubFilters(adhocParameters, dataStrategy.getSubFilterList((AdhocUnifiedState) state, false));
                }
                // Sub filter parameters are removed from the parameter map and from both value
                // maps, so they receive neither an input control value nor a formatted value. When
                // input controls were skipped the two value maps are still the empty maps created
                // above.
                adhocHelper.removeFromMaps(excludedParameters, new Map[] {adhocParameters, inputControlValues, formattedValues});
                state.updateParameters(adhocParameters);
            }
            // Only names already present in the state's parameter map receive a value; extra input
            // control values are ignored.
            setReportParameterValues(state, inputControlValues);

            // The state gets its own copy of the formatted values map.
            state.setFormattedInputControlValues(new HashMap(formattedValues));
            // Runs last so that defaults are evaluated with the input control values already set
            // and only fill parameters that are still null.
            resolveAdhocParametersWithoutIC(exContext, state, dataViewOrReportUnit);
        } finally {
            if (repositoryContextHandle != null) {
                repositoryContextHandle.unset();
            }
        }
    }

    /**
     * Returns an unmodifiable empty map when the container has no attributes. Otherwise each
     * recognised flag that appears in the attributes maps to a one-element array holding "true".
     * Example: attributes containing only "skipFetchingICValuesFromDB" give
     * {"skipFetchingICValuesFromDB": ["true"]}. Both keys share the same array instance.
     */
    Map<String, String[]> processReportAttributes(InputControlsContainer report){
        if (report.getAttributes() == null) {
            return Collections.emptyMap();
        }
        Map<String, String[]> attributes = new HashMap<>();
        String[] trueArray = new String[]{Boolean.TRUE.toString()};

        Stream.of(
                "skipProfileAttributesResolving",
                "skipFetchingICValuesFromDB"
        )
                .filter(report.getAttributes()::contains)
                .forEach(flag -> attributes.put(flag, trueArray));

        return attributes;
    }

    /**
     * Builds the input control ids sent to the input control service. A local reference
     * contributes the local resource's name; a repository reference contributes the last path
     * segment of its URI, e.g. "/ic/Country" becomes "Country". Equal names collapse into one set
     * entry.
     */
    protected Set<String> getInputControlIds(InputControlsContainer dataViewOrReportUnit) {
        FluentIterable<ResourceReference> ics = FluentIterable.from(dataViewOrReportUnit.getInputControls());
        if (ics.isEmpty()) {
            return Sets.newHashSet("");
        } else {
            return ics.transform(new Function<ResourceReference, String>() {
                @Override
                public String apply(ResourceReference input) {
                    if (input.isLocal()) {
                        return input.getLocalResource().getName();
                    } else {
                        return FilenameUtils.getName(input.getReferenceURI());
                    }
                }
            }).toSet();
        }
    }

    /**
     * Re-evaluates defaults of parameters without an input control, passing the current values of
     * parameters that have one as inputs, so dependent default expressions follow the user's
     * control choices.
     */
    @Override
    public void updateCascadingJRParameters(ExecutionContext executionContext, AdhocState adhocState, String containerURI) {
        // Retrieving appropriate ResourceContainer
        Object resource = getRepositoryService().getResource(executionContext, containerURI);
        // A null or unknown URI also returns here, because instanceof is false for null; the
        // resource must be both container types for the casts below.
        if (!(resource instanceof ResourceContainer) || !(resource instanceof InputControlsContainer)) {
            // Resource doesn't have parameters that could be cascading
            return;
        }
        // Retrieving current parameter values
        Map<String, Object> adhocParameterValues = new HashMap<>();
        for (AdhocParameter adhocParameter : adhocState.getReportParameters().values()) {
            if (adhocParameter.getInputControl() != null) {
                // Parameter depends on some of resource based Input Controls - it should be updated before cascading
                // TODO: check if it should consider value/expression/formatted values
                adhocParameterValues.put(adhocParameter.getParameter().getName(), adhocParameter.getValue());
            }
        }
        // Retrieve new values using appropriate evaluation api
        Map<String, Object> reEvaluatedDefaultValues = getReportParametersDefaultValues(
                executionContext,
                (InputControlsContainer) resource,
                adhocParameterValues
        );
        // Update all parameters values for regular parameters
        for (AdhocParameter adhocParameter : adhocState.getReportParameters().values()) {
            // Parameters with an input control keep their value. Every other parameter is
            // overwritten, and becomes null if the evaluated map has no entry for its name.
            if (adhocParameter.getInputControl() == null) {
                adhocParameter.setValue(reEvaluatedDefaultValues.get(adhocParameter.getParameter().getName()));
            }
        }
    }

    /**
     * Set given values for the parameters in report parameters map
     * if the paramter has a exact match name in the values
     *
     * @param state  current adhoc state.
     * @param values selected values.
     */
    @Override
    public void setReportParameterValues(AdhocState state, Map<String, Object> values) {
        if (state != null && state.getReportParameters() != null && values != null) {
            // find matched paramter and set
            Map reportParameters = state.getReportParameters();
            // Walks the state's parameter names, not the values map, so a value whose name is not
            // a known parameter is never added to the state.
            Iterator iter = reportParameters.keySet().iterator();
            String name;
            while (iter.hasNext()) {
                name = (String) iter.next();
                if (values.containsKey(name)) {
                    setReportParameterValueAndExpression(state, name, values.get(name));
                }
            }
        }
    }

    /**
     * Evaluates the default values of the report parameters of the given container,
     * with built-in parameters overriding the evaluated values.
     */
    @Override
    public Map<String, Object> getReportParametersDefaultValues(final ExecutionContext context, final InputControlsContainer icContainer, Map initialParameters) {
        // The container must also be a ResourceContainer, otherwise this cast throws before any
        // context is set.
        ResourceContainer resourceContainer = (ResourceContainer) icContainer;
        RepositoryContextHandle repositoryContextHandle = setThreadRepositoryContext(context, resourceContainer, getResourceURIForTenantLookup(resourceContainer));
        try {
            // The class loader is reverted in the inner finally before the repository context is
            // reset in the outer one, which undoes the two setups in reverse order.
            final EngineServiceImpl.OrigContextClassLoader origContext = setContextClassLoader(context, resourceContainer, false, repositoryContextHandle);
            try {
                try {
                    JasperReport report;
                    if (icContainer instanceof ReportUnit) {
                        FileResource reportRes = (FileResource) getFinalResource(context, ((ReportUnit) icContainer).getMainReport(), FileResource.class);
                        report = getReportLoadingService().getJasperReport(context, reportRes, false);
                    } else if (icContainer instanceof AdhocDataView) {
                        // A data view is evaluated against its local resource named "topicJRXML";
                        // without it a JSException is thrown, and that exception is not wrapped by
                        // the catch blocks below.
                        FileResource jrxml = ((AdhocDataView) icContainer).getResourceLocal("topicJRXML");
                        if (jrxml != null) {
                            report = getReportLoadingService().getJasperReport(context, jrxml, false);
                        } else {
                            throw new com.brirenex.jasperserver.api.JSException("Ad Hoc View should contain topicJRXML to resolve parameters.");
                        }
                    } else {
                        throw new JRException("Can't get JasperReport from class " + icContainer.getClass().getName());
                    }
                    // Evaluates each parameter's default expression, using initialParameters as
                    // already supplied values.
                    Map paramValues = JRParameterDefaultValuesEvaluator.evaluateParameterDefaultValues(getJasperReportsContext(), report, initialParameters);

                    JRDataset reportDataset = report.getMainDataset();
                    Map<String, Object> builtInParameters = new HashMap<String, Object>();
                    // Built-in values for the main dataset parameters replace evaluated values
                    // only for names already in the result; a built-in name not in the result is
                    // not added.
                    setBuiltinParameters(null, true, reportDataset.getParameters(), builtInParameters, null);
                    for (String name : builtInParameters.keySet()) {
                        Object builtInParameterValue = builtInParameters.get(name);
                        if (paramValues.containsKey(name)) {
                            // TODO: don't really need it? as all parameters DataSD/JRParameter should have value
                            paramValues.put(name, builtInParameterValue);
                        }
                    }
                    return paramValues;
                } catch (JRException e) {
                    throw new JSException(e);
                } catch (JRRuntimeException e) {
                    throw new JSException(e);
                }
            } finally {
                revert(origContext);
            }
        } finally {
            resetThreadRepositoryContext(repositoryContextHandle);
        }
    }

    private void setReportParameterValueAndExpression(final AdhocState state, final String paramName, final Object paramValue) {
        if (state != null && state.getReportParameters() != null) {
            Map reportParameters = state.getReportParameters();
            AdhocParameter param = (AdhocParameter) reportParameters.get(paramName);
            if (param != null) {
                // set value and expression
                param.setValue(paramValue);
                try {
                    // Uses the declared value class when it is loaded, otherwise loads it by class
                    // name; a ClassNotFoundException there is caught and logged below.
                    Class targetType = param.getParameter().getValueClass();
                    if (targetType == null) {
                        targetType = Class.forName(param.getParameter().getValueClassName());
                    }
                    // The value is converted to the parameter's type before the expression is
                    // built, so the expression matches the declared type. A null value leads to a
                    // null expression.
                    Object valueChecked = getAdhocHelper().castBigDecimalToTargetType(paramValue, targetType);
                    String expr = null;
                    if (valueChecked != null) {
                        expr = expressionBuilderFactory.getExpressionBuilder(valueChecked).getExpression(valueChecked);
                    }
                    param.setExpression(expr);
                } catch (Exception ex) {
                    log.error(ex);
                }
            }
        }
    }

    /**
     * Returns the runtime execution context for the given original context.
     *
     * @param originalContext origin from web-request
     */
    public static ExecutionContext getRuntimeExecutionContext(ExecutionContext originalContext) {
        // Delegates to ExecutionContextImpl and adds no logic of its own.
        return ExecutionContextImpl.getRuntimeExecutionContext(originalContext);
    }

    /**
     * Returns the URI to use for tenant lookup of the given resource.
     * For AdhocTopicMetadata and AdhocDataView the original topic URI is preferred when set.
     */
    public String getResourceURIForTenantLookup(com.brirenex.jasperserver.api.metadata.common.domain.Resource resource) {
        if (resource == null) {
            return null;
        }
        // A URI that passes isTenantLookupProof is used as is. Only otherwise does an Ad Hoc topic
        // prefer its original topic report unit URI, and a data view its original data adapter
        // topic. A null original falls through to the resource's own URI.
        if (isTenantLookupProof(resource.getURIString())) {
            return resource.getURIString();
        }
        if (resource instanceof AdhocTopicMetadata) {
            String topicURI = ((AdhocTopicMetadata) resource).getOriginalTopicReportUnitUri();
            if (topicURI != null) {
                return topicURI;
            }
        }
        if (resource instanceof AdhocDataView) {
            String topicURI = ((AdhocDataView) resource).getOriginalDataAdapterTopic();
            if (topicURI != null) {
                return topicURI;
            }
        }
        return resource.getURIString();
    }

    /**
     * Resolve parameter default values for report parameters that doen't have corresponding InputControl
     * (Any parameter of unidentified origin: no way to host Input Control resource)
     *
     * @param dataViewOrReportUnit - dataViewOrReportUnit - resource to fetch parameters from
     */
    private void resolveAdhocParametersWithoutIC(final ExecutionContext ctx,
                                                 final AdhocState state,
                                                 final Object dataViewOrReportUnit) throws Exception {

        // Only report units and data views are handled; any other object, or null, leaves the
        // state unchanged. A data view must also be a ResourceContainer for the cast below.
        if (dataViewOrReportUnit != null) {
            if (dataViewOrReportUnit instanceof ReportUnit || dataViewOrReportUnit instanceof AdhocDataView) {
                InputControlsContainer icContainer = (InputControlsContainer) dataViewOrReportUnit;
                ResourceContainer rContainer = (ResourceContainer) dataViewOrReportUnit;

                Map paramMap = state.getReportParameterValues();
                if (paramMap != null) {
                    // Entries with null values are removed from the map the state returns before
                    // it is passed as initial parameters, so evaluation sees only values that are
                    // actually set.
                    Iterator pIter = paramMap.entrySet().iterator();
                    while (pIter.hasNext()) {
                        Map.Entry entry = (Map.Entry) pIter.next();
                        if (entry.getValue() == null) {
                            pIter.remove();
                        }
                    }
                }

                Map defaults = null;

                defaults = getReportParametersDefaultValues(ctx, icContainer, paramMap);

                Map params = state.getReportParameters();
                Iterator iter = params.values().iterator();
                while (iter.hasNext()) {
                    AdhocParameter p = (AdhocParameter) iter.next();
                    // Only parameters with neither an input control nor a value are filled, and
                    // only with non-null defaults. Example: a parameter with no control, value
                    // null and default 10 becomes 10; a parameter already set to 5 keeps 5.
                    if (p.getInputControl() == null && p.getValue() == null) {
                        {
                            Object v = defaults.get(p.getParameter().getName());
                            if (v != null) {
                                p.setValue(v);
                            }
                        }
                    }
                }
            }
        }
    }

    public AdhocHelper getAdhocHelper() {
        return adhocHelper;
    }

    /**
     * The data strategy is chosen from the given metadata together with the state.
     */
    private AdhocDataStrategy getDataStrategy(AdhocMetadata adhocData, AdhocState state) throws Exception {
        return dataStrategyService.getDataStrategy(adhocData, state);
    }

    /**
     * Uses the state's field manager as the metadata for choosing the strategy.
     */
    private AdhocDataStrategy getDataStrategy(AdhocState state) throws Exception {
        return getDataStrategy(state.getFieldManager(), state);
    }

    protected List<InputControlState> getInputControlStates(InputControlsLogicService inputControlsLogicService, InputControlsContainer icContainer, Map<String, String[]> originalParameters) throws CascadeResourceNotFoundException {
        // With the concrete implementation, control values are read straight from the container
        // object; otherwise the interface call looks the container up again by its URI. Both calls
        // pass the same ids, attributes and flag.
        if (inputControlsLogicService instanceof InputControlsLogicServiceImpl) {
            return ((InputControlsLogicServiceImpl) inputControlsLogicService).getValuesForInputControlsFromICContainer(icContainer, getInputControlIds(icContainer), originalParameters, true);
        }
        return inputControlsLogicService.getValuesForInputControls(icContainer.getURI(), getInputControlIds(icContainer), originalParameters, true);
    }
}
