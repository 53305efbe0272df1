/*
 * Builds the Adhoc parameter map for a report by combining the report's JasperReports parameters
 * with input control values, built-in parameter values and evaluated default values, and stores
 * the result in an AdhocState. The state-level resolveAdhocParameters works out which parameter
 * names to exclude, delegates to the map-building overload, then writes formatted values,
 * parameters and base-query parameters into the state. Default values come from a Guava
 * LoadingCache whose loader evaluates every default in one pass on the first lookup. That
 * evaluation runs inside a thread repository context and a context class loader, which are
 * restored afterwards. Value expressions are built by buildExpression, which first narrows
 * BigDecimal values to the parameter's declared class.
 */
package com.brirenex.ji.adhoc.service;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.RepositoryContextHandle;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.inputcontrols.util.ReportParametersUtils;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JRRuntimeException;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRParameterDefaultValuesEvaluator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component
public class AdhocParametersAggregator extends SharedAdhocParametersServiceLogic implements AdhocParametersService {
    protected static final Log log = LogFactory.getLog(AdhocParametersAggregator.class);

    /**
     * Recomputes values for parameters without an input control after other values change. It
     * returns quietly unless the URI resolves to an object that is both a ResourceContainer and an
     * InputControlsContainer, which the cast below relies on.
     */
    public void updateCascadingJRParameters(ExecutionContext ctx, AdhocState adhocState, String containerURI) {
        Object resource = getRepositoryService().getResource(ctx, containerURI);
        if (!(resource instanceof ResourceContainer && resource instanceof InputControlsContainer)) {
            return;
        }

        Map<String, Object> adhocParameterValues = new HashMap<String, Object>();
        Map<String, AdhocParameter> reportParameters = adhocState.getReportParameters();
        // Seeds evaluation only with parameters that have an input control or have no default
        // expression. Values that came from a default expression are left out, so the evaluator
        // works them out again from the seeded values.
        for (AdhocParameter adhocParameter : reportParameters.values()) {
            if (adhocParameter.getInputControl() != null
                    || adhocParameter.getParameter().getDefaultValueExpression() == null) {
                adhocParameterValues.put(adhocParameter.getParameter().getName(), adhocParameter.getValue());
            }
        }

        // The input control map is empty, so the loader's initial parameters are exactly
        // adhocParameterValues.
        LoadingCache<String, Optional> reEvaluatedDefaultValues =
                lazyEvaluatedJRParameters(ctx, (InputControlsContainer) resource,
                        adhocParameterValues,
                        Collections.<String, InputControlWithValue>emptyMap());
        try {
            for (AdhocParameter adhocParameter : reportParameters.values()) {
                // Only parameters with no input control are overwritten. A name missing from the
                // evaluated map gets null through orNull.
                if (adhocParameter.getInputControl() == null) {
                    Optional optionalValue = reEvaluatedDefaultValues.get(adhocParameter.getParameter().getName());
                    adhocParameter.setValue(optionalValue.orNull());
                }
            }
        } catch (ExecutionException e) {
            // A checked failure from the cache loader is logged and ends the loop, leaving the
            // remaining parameters with their old values.
            log.error(e);
        }
    }

    /**
     * Only names present both in the state and in values are updated, and names found only in
     * values are ignored. A key mapped to null still overwrites the value, and buildExpression
     * then returns a null expression.
     */
    @Override
    public void setReportParameterValues(AdhocState state, Map<String, Object> values) {
        if (state == null || state.getReportParameters() == null || values == null) {
            return;
        }

        for (Map.Entry<String, AdhocParameter> entry : state.getReportParameters().entrySet()) {
            String name = entry.getKey();
            if (values.containsKey(name)) {
                Object value = values.get(name);
                AdhocParameter adhocParameter = entry.getValue();
                adhocParameter.setValue(value);
                adhocParameter.setExpression(buildExpression(adhocParameter.getParameter(), value));
            }
        }

    }

    /**
     * Evaluates directly without the lazy cache. It returns an empty map unless the container is a
     * ReportUnit or an AdhocDataView that has a JRXML.
     */
    public Map<String, Object> getReportParametersDefaultValues(ExecutionContext ctx,
                                                                InputControlsContainer icContainer,
                                                                Map initialParameters) {
        return evaluateJRParameters(ctx, icContainer, initialParameters);
    }

    /**
     * As a side effect, this implementation loads the set of input controls associated
     * with the dataview, and uses them to obtain both the default value and the
     * input control associated with each parameter.
     */
    public void resolveAdhocParameters(ExecutionContext ctx,
                                       AdhocState state,
                                       InputControlsContainer dataViewOrReportUnit,
                                       JRReport report,
                                       boolean isDesigner) throws Exception {
        Set<String> excludedParameters;
        // In designer mode, report parameters that back a sub-filter are excluded. For a source id
        // "orders.customer_id" the field name is "customer_id", and the pattern then matches
        // "customer_id_1" or "customer_id_1_2" but not "customer_id_x". The plain name
        // "customer_id" is excluded as well.
        if (isDesigner) {
            final AdhocDataStrategy dataStrategy = dataStrategyService.getDataStrategy(state.getFieldManager(), state);
            final List<SubFilter> subFilterList = dataStrategy.getSubFilterList((AdhocUnifiedState) state, false);
            excludedParameters = new HashSet<>();
            for (SubFilter filter : subFilterList) {
                // Only the first source of each sub-filter is used, and filters with no sources
                // are skipped.
                final SourceDescriptor filterSourceDescriptor = Iterables.getFirst(filter.getSources(), null);
                if (filterSourceDescriptor == null) {
                    continue;
                }
                final String[] filterFieldNameParts = filterSourceDescriptor.getId().split("\\.");
                final String filterFieldName = filterFieldNameParts[filterFieldNameParts.length - 1];

                final Pattern p = Pattern.compile(filterFieldName + "_[\\d,_]+");

                for (JRParameter jrParameter : report.getParameters()) {
                    if (jrParameter.isSystemDefined()) {
                        continue;
                    }

                    final String parameterName = jrParameter.getName();
                    if (parameterName.equals(filterFieldName) || p.matcher(parameterName).matches()) {
                        excludedParameters.add(parameterName);
                    }
                }
            }
        } else {
            excludedParameters = Collections.emptySet();
        }

        Map<String, AdhocParameter> adhocParameters = resolveAdhocParameters(
                ctx, dataViewOrReportUnit, report.getParameters(), excludedParameters);

        // Only parameters whose formatted value is non-null are copied into the formatted value
        // map.
        Map<String, String[]> formattedValues = new HashMap<>();
        for (Map.Entry<String, AdhocParameter> entry : adhocParameters.entrySet()) {
            if (entry.getValue().getFormattedValue() != null) {
                formattedValues.put(entry.getKey(), entry.getValue().getFormattedValue());
            }
        }

        Map<String, AdhocParameter> baseQueryReportParameters =
                resolveBaseQueryReportParameters(adhocParameters, report);

        state.setFormattedInputControlValues(formattedValues);
        state.updateParameters(adhocParameters);
        state.setBaseQueryReportParameters(baseQueryReportParameters);
    }

    /**
     * Creates one AdhocParameter for each non-null, non-excluded, user-defined parameter, keyed by
     * name in declaration order. Values are chosen in this order: the input control's value, then
     * the evaluated default when that value is null, then a built-in value, and otherwise no value
     * at all.
     */
    public Map<String, AdhocParameter> resolveAdhocParameters(
            ExecutionContext ctx,
            InputControlsContainer icContainer,
            JRParameter[] jrParameters,
            Set<String> excludes) throws Exception {

        List<JRParameter> userJRParameters = resolveUserJRParameters(jrParameters, excludes);
        // Returns before any repository lookup or evaluation when there is nothing to resolve.
        if (userJRParameters.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, ?> builtInParameterValues = getResolvedBuiltinParameterValues(ctx, jrParameters);
        Map<String, InputControlWithValue> inputControls = resolveInputControlWithValues(ctx, icContainer);

        // Evaluation is lazy, so the report is loaded and its defaults evaluated only if some
        // input control has a null value.
        LoadingCache<String, Optional> evaluatedJRParameters = lazyEvaluatedJRParameters(ctx, icContainer,
                builtInParameterValues, inputControls);


        Map<String, AdhocParameter> adhocParameters = new LinkedHashMap<>(userJRParameters.size());
        for (JRParameter jrParameter : userJRParameters) {
            String name = jrParameter.getName();

            boolean isBuiltIn = builtInParameterValues.containsKey(name);
            boolean hasInputControl = inputControls != null && inputControls.containsKey(name);

            AdhocParameter adhocParameter;
            // When a name has both an input control and a built-in value, the input control wins.
            if (hasInputControl) {
                InputControlWithValue icHolder = inputControls.get(name);

                Object rawValue = icHolder.getValue();
                if (rawValue == null) {
                    // The default comes from one evaluation of the whole report, seeded with
                    // built-in values and all control values.
                    rawValue = evaluatedJRParameters.get(name).orNull();
                }

                // The expression is null when the value is null or cannot be converted.
                String valueExpression = buildExpression(jrParameter, rawValue);
                AdhocParameter.ValueTuple valueTuple = new AdhocParameter.ValueTuple(rawValue, valueExpression,
                        icHolder.getFormattedValue());

                adhocParameter = AdhocParameter.fromJRParameterWithInputControl(
                        jrParameter, icHolder.getInputControl(), valueTuple);
            } else if (isBuiltIn) {
                Object rawValue = builtInParameterValues.get(name);
                String valueExpression = buildExpression(jrParameter, rawValue);
                AdhocParameter.ValueTuple valueTuple = new AdhocParameter.ValueTuple(rawValue, valueExpression);
                adhocParameter = AdhocParameter.fromJRParameter(jrParameter, valueTuple);
            } else {
                adhocParameter = AdhocParameter.fromJRParameter(jrParameter);
            }

            adhocParameters.put(name, adhocParameter);
        }

        return adhocParameters;
    }

    /**
     * Keeps declaration order and drops null entries, excluded names and every system-defined
     * parameter. A null array gives an empty list.
     */
    private List<JRParameter> resolveUserJRParameters(JRParameter[] jrParameters, Set<String> excludes) {
        if (jrParameters == null) {
            return Collections.emptyList();
        }

        List<JRParameter> userJRParameters = new ArrayList<>();
        for (JRParameter jrParameter : jrParameters) {
            boolean skipJRParameter = jrParameter == null ||
                    (excludes != null && excludes.contains(jrParameter.getName()));
            if (skipJRParameter) {
                continue;
            }

            boolean isUserDefined = !jrParameter.isSystemDefined();
            if (isUserDefined) {
                userJRParameters.add(jrParameter);
            }
        }

        return userJRParameters;
    }

    /**
     * Never returns null. When the container has no controls the map is empty; otherwise it holds
     * one entry per control, keyed by control name, and a later control with the same name
     * replaces an earlier one. Typed and formatted values come from the input controls logic
     * service and may be null per name.
     */
    private Map<String, InputControlWithValue> resolveInputControlWithValues(ExecutionContext ctx,
                                                                            InputControlsContainer icContainer)
            throws Exception {
        Map<String, InputControlWithValue> result = new HashMap<>();
        List<InputControl> inputControlsList = getReportLoadingService().getInputControls(ctx, icContainer);
        // The logic service is queried only when at least one control exists.
        if (inputControlsList != null && !inputControlsList.isEmpty()) {
            Map<String, Object> icValues = inputControlsLogicService.getTypedParameters(icContainer.getURI(), null);
            Map<String, String[]> formattedValues = ReportParametersUtils.getValueMapFromInputControlStates(
                    inputControlsLogicService.getValuesForInputControls(icContainer.getURI(), null, null, true));

            for (InputControl inputControl : inputControlsList) {
                String name = inputControl.getName();
                Object value = icValues != null ? icValues.get(name) : null;
                String[] formattedValue = formattedValues != null ? formattedValues.get(name) : null;
                result.put(name, new InputControlWithValue(name, inputControl, value, formattedValue));
            }
        }

        return result;
    }

    /**
     * Both maps must be non-null. The cache stores Optional because a Guava CacheLoader may not
     * return null.
     */
    private LoadingCache<String, Optional> lazyEvaluatedJRParameters(final ExecutionContext ctx,
                                                                     final InputControlsContainer icContainer,
                                                                     final Map<String, ?> builtInParameterValues,
                                                                     final Map<String, InputControlWithValue> inputControls) {
        Preconditions.checkNotNull(builtInParameterValues);
        Preconditions.checkNotNull(inputControls);

        CacheLoader<String, Optional> loader = new CacheLoader<String, Optional>() {
            // Shared by every load of this cache. Once it is set, lookups of further names read
            // from it without evaluating the report again.
            private Map<String, Object> jrValues;

            @Override
            public Optional load(String name) throws Exception {
                if (jrValues == null) {
                    // Built-in values go in first, so a control value with the same name
                    // overwrites them; a control with a null value puts null under its name.
                    Map<String, Object> initialParameters = new HashMap<String, Object>() {{
                        putAll(builtInParameterValues);
                        putAll(Maps.transformValues(inputControls, new Function<InputControlWithValue, Object>() {
                            @Override
                            public Object apply(InputControlWithValue input) {
                                return input == null ? null : input.getValue();
                            }
                        }));
                    }};

                    jrValues = evaluateJRParameters(ctx, icContainer, initialParameters);
                }

                return Optional.fromNullable(jrValues.get(name));
            }
        };

        return CacheBuilder.newBuilder().build(loader);
    }

    /**
     * Returns an empty map for other container types and when no JRXML is found. JasperReports
     * exceptions are wrapped in JSException. The nested finally blocks restore the class loader
     * first and then the repository context, even when evaluation throws.
     */
    private Map<String, Object> evaluateJRParameters(ExecutionContext ctx,
                                                     InputControlsContainer icContainer,
                                                     Map<String, Object> initialParameters) {

        if (!(icContainer instanceof ReportUnit || icContainer instanceof AdhocDataView)) {
            return Collections.emptyMap();
        }

        ResourceContainer resourceContainer = (ResourceContainer) icContainer;
        RepositoryContextHandle repositoryContextHandle =
                setThreadRepositoryContext(ctx, resourceContainer, getResourceURIForTenantLookup(icContainer));
        try {
            EngineServiceImpl.OrigContextClassLoader origContext = setContextClassLoader(ctx, resourceContainer, false,
                    repositoryContextHandle);
            try {
                FileResource jrxml;
                // A ReportUnit uses its main report resolved to a FileResource, while a data view
                // uses its local "topicJRXML" resource.
                if (icContainer instanceof ReportUnit) {
                    jrxml = (FileResource) getFinalResource(ctx, ((ReportUnit) icContainer).getMainReport(), FileResource.class);
                } else {
                    jrxml = (FileResource) resourceContainer.getResourceLocal("topicJRXML");
                }

                if (jrxml == null) {
                    return Collections.emptyMap();
                }

                JasperReport report = getReportLoadingService().getJasperReport(ctx, jrxml, false);

                return JRParameterDefaultValuesEvaluator.evaluateParameterDefaultValues(
                        getJasperReportsContext(), report, initialParameters);
            } catch (JRException ex) {
                throw new JSException(ex);
            } catch (JRRuntimeException ex) {
                throw new JSException(ex);
            } finally {
                revert(origContext);
            }
        } finally {
            resetThreadRepositoryContext(repositoryContextHandle);
        }
    }

    /**
     * Uses the parameter's value class, or loads the class by name when that is null. Any
     * exception is logged at trace level and gives null. For example, BigDecimal 3.0 with an
     * Integer target becomes 3 and gets an expression, while 3.5 throws ArithmeticException and
     * gives null.
     */
    private String buildExpression(JRParameter jrParameter, Object value) {
        if (value == null) {
            return null;
        }

        String expr = null;

        try {
            Class targetType = jrParameter.getValueClass();
            if (targetType == null) {
                targetType = Class.forName(jrParameter.getValueClassName());
            }

            Object valueChecked = castBigDecimalToTargetType(value, targetType);
            if (valueChecked != null) {
                expr = expressionBuilderFactory.getExpressionBuilder(valueChecked).getExpression(valueChecked);
            }
        } catch (Exception ex) {
            log.trace(ex);
        }

        return expr;
    }

    /**
     * Non-BigDecimal values and BigDecimal or Number targets pass through unchanged. The integral
     * targets use exact conversions, which throw ArithmeticException on a fraction or on overflow,
     * so 300 to Byte throws. Float and Double round instead, and any other target, including
     * Object, throws.
     */
    private Object castBigDecimalToTargetType(Object value, Class targetType) throws ArithmeticException {
        if (value == null || targetType == null) {
            return value;
        }

        if (!(value instanceof BigDecimal)) {
            return value;
        }

        if (targetType == BigDecimal.class) {
            return value;
        }

        if (targetType == Number.class) {
            return value;
        }

        BigDecimal bd = (BigDecimal) value;
        if (targetType == Byte.class) {
            return new Byte(bd.byteValueExact());
        }

        if (targetType == Short.class) {
            return new Short(bd.shortValueExact());
        }

        if (targetType == Integer.class) {
            return new Integer(bd.intValueExact());
        }

        if (targetType == Long.class) {
            return new Long(bd.longValueExact());
        }

        if (targetType == Float.class) {
            return new Float(bd.floatValue());
        }

        if (targetType == Double.class) {
            return new Double(bd.doubleValue());
        }

        if (targetType == BigInteger.class) {
            return bd.toBigIntegerExact();
        }

        throw new ArithmeticException(targetType.getName() + " is not supported");
    }

    /**
     * Chooses the URI used for tenant lookup. It returns the resource's own URI when
     * isTenantLookupProof accepts it; otherwise it uses the original topic report unit URI for
     * AdhocTopicMetadata or the original data adapter topic for AdhocDataView, when that is
     * non-null, and falls back to the resource's own URI.
     */
    private String getResourceURIForTenantLookup(Resource resource) {
        if (resource == null) {
            return null;
        }

        if (isTenantLookupProof(resource.getURIString())) {
            return resource.getURIString();
        }

        if (resource instanceof AdhocTopicMetadata) {
            final String topicURI = ((AdhocTopicMetadata) resource).getOriginalTopicReportUnitUri();
            if (topicURI != null) {
                return topicURI;
            }
        }

        if (resource instanceof AdhocDataView) {
            final String topicURI = ((AdhocDataView) resource).getOriginalDataAdapterTopic();
            if (topicURI != null) {
                return topicURI;
            }
        }

        return resource.getURIString();
    }

    /**
     * Pairs an input control with its typed value and formatted strings; name repeats the map key
     * under which the holder is stored.
     */
    private static class InputControlWithValue {
        String name;
        InputControl inputControl;
        Object value;
        String[] formattedValue;

        private InputControlWithValue(String name, InputControl inputControl, Object value, String[] formattedValue) {
            this.name = name;
            this.inputControl = inputControl;
            this.value = value;
            this.formattedValue = formattedValue;
        }

        public String getName() {
            return name;
        }

        public InputControl getInputControl() {
            return inputControl;
        }

        public Object getValue() {
            return value;
        }

        public String[] getFormattedValue() {
            return formattedValue;
        }
    }
}
