/*
 * Turns a stored ad hoc data view into an AdhocView that pairs a query with a root component. The
 * data-view entry point first initializes the view's state if it has no field manager. It then
 * enables parameterized filter expressions only for non-OLAP metadata and hands the state to the
 * state-based overloads. Those overloads get a query converter from the factory, build the query
 * and the component from the same state, and pass the result through each injected patch. Finally,
 * the query's parameters are cut down to those still backed by a filter and an input control, or
 * declared as base query report parameters.
 */
package com.brirenex.ji.adhoc_engine.migration.converter;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.service.AdhocDataViewRepositoryService;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc_engine.AdhocView;
import com.brirenex.ji.adhoc_engine.migration.converter.components.AdHocStateToRootComponentConverter;
import com.brirenex.ji.adhoc_engine.migration.queryPatch.AdHocViewPatch;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.view.Component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRRuntimeException;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Service;

@Service
public class AdHocViewMigrationConverter {

	@Resource(name = "adhocDataViewService")
	private AdhocDataViewRepositoryService adhocDataViewRepositoryService;

	@Resource
	private AdhocStateToQueryConverterFactory stateToQueryConverterFactory;
	
	@Resource
	private AdHocStateToRootComponentConverter stateToComponentConverter;

	@Resource
	protected ReportLoadingService reportLoadingService;

	/**
	 * Applied in iteration order by applyPatches, where each patch receives the view returned by
	 * the one before it.
	 */
	@Resource(name = "migrationAdHocViewPatches")
	private Collection<? extends AdHocViewPatch> patches;

	public AdhocView convertToAdHocView(AdhocDataView oldView, Locale locale, TimeZone timeZone) {
		AdhocState state = oldView.getAdhocState();
		boolean hasParameterizedExpressions;
		AdhocView adhocView;
		// Conversion reads the field manager, so a state that has none is initialized through the
		// repository service first.
		if (state.getFieldManager() == null) {
			try {
				// skip profile attribute resolution while initializing the state
				List<Object> attributes = oldView.getAttributes() != null ? new ArrayList<>(oldView.getAttributes()) : new ArrayList<>();
				attributes.add("skipProfileAttributesResolving");
				oldView.setAttributes(attributes);
				adhocDataViewRepositoryService.initState(ExecutionContextImpl.getRuntimeExecutionContext(), oldView);
			} catch (JSException e) {
				// JSException passes through unchanged, and any other failure is wrapped in a
				// JRRuntimeException.
				throw e;
			} catch (Exception e) {
				throw new JRRuntimeException("AdhocDataView state initialization error", e);
			}
		}
		// Yields false while the metadata is OLAP or still missing, so such views convert without
		// parameterized filters.
		hasParameterizedExpressions = isParameterizedExpressionsSupported((AdhocUnifiedState) oldView.getAdhocState());
		adhocView = convertToAdHocView((AdhocUnifiedState) state, hasParameterizedExpressions, locale, timeZone);
		// Pruning runs on the query after the patches have been applied, so it also sees any
		// parameters a patch left in place.
		removeObsoleteFilterParametersFromAppQuery(oldView, adhocView.getQuery());
		return adhocView;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public AdhocView convertToAdHocView(AdhocUnifiedState state, boolean parameterizedFilterExpressions, Locale locale, TimeZone timeZone) {
		// The third argument sets useMeasureNameInNodePath to true, and the provided (not
		// designer) converter family is always used here.
		Converter<AdhocUnifiedState, ? extends AppQuery> toAppQueryConverter = stateToQueryConverterFactory.getProvidedQueryConverter(state, parameterizedFilterExpressions, true, locale, timeZone);
		return convertToAdHocView(state, toAppQueryConverter);
	}

	public AdhocView convertToAdHocView(AdhocUnifiedState state, Converter<AdhocUnifiedState, ? extends AppQuery> queryConverter) {
		AdhocView adhocView = new AdhocView();
		// Query and component are converted independently from the same state, and only then
		// combined and patched.
		AppQuery appQuery = queryConverter.convert(state);
		Component appRootComponent = stateToComponentConverter.convert(state);

		adhocView.setQuery(appQuery);
		adhocView.setComponent(appRootComponent);

		adhocView = applyPatches(adhocView, state);

		return adhocView;
	}

	/**
	 * Removes query parameters that are neither state filter parameters backed by an input control
	 * nor base query report parameters.
	 *
	 * @param serverObject adhoc data view defining query
	 * @param query adhoc query object converted from state associated with adhoc data view
	 */
	@SuppressWarnings("unchecked")
	private void removeObsoleteFilterParametersFromAppQuery(AdhocDataView serverObject, AppQuery query) {
		AdhocUnifiedState state = (AdhocUnifiedState) serverObject.getAdhocState();
		Set<String> stateFilterParameters;
		try {
			stateFilterParameters = getAdhocStateFilterParameters(state);
		} catch (Exception e) {
			// Checked exceptions from expression parsing are rethrown unchecked.
			throw new RuntimeException(e);
		}
		Map<String, AdhocParameter> defaultReportParameters = state.getBaseQueryReportParameters();
		Set<String> inputControlsName = getInputControlsName(serverObject);
		// Entries are removed through the entry-set iterator, which changes the query's own
		// parameter map in place.
		Map<String, Object> queryParameters = query.getWhere().getParameters();
		Iterator<Map.Entry<String, Object>> iterator = queryParameters.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Object> e = iterator.next();
			String param = e.getKey();
			// && binds tighter than ||. A base query report parameter is always kept. A filter
			// variable is kept only if an input control has the same name. For example, a filter
			// variable "p" with no control and no base declaration is removed.
			if (stateFilterParameters.contains(param) && inputControlsName.contains(param)
					|| defaultReportParameters.containsKey(param)) {
				continue;
			}
			iterator.remove();
		}
	}

	private Set<String> getInputControlsName(AdhocDataView serverObject) {
		// Only the control names are used, and repeated names collapse into one set entry.
		List<InputControl> inputControls = reportLoadingService.getInputControls(null, serverObject);
		Set<String> result = new HashSet<>();
		for (InputControl inputControl : inputControls) {
			result.add(inputControl.getName());
		}
		return result;
	}

	private Set<String> getAdhocStateFilterParameters(AdhocUnifiedState state) throws Exception {
		Set<String> parametersName = new HashSet<>();
		// With no raw sub-filters the set stays empty, so only base query report parameters
		// survive pruning.
		if (state.getRawSubFilterList() != null) {
			for (SubFilter subFilter : state.getRawSubFilterList()) {
				// variables that are not fields are treated as parameters
				Set<String> variables = ExpressionEvaluator.getVariableReferences(subFilter.getParameterizedExpressionString());
				for (String var : variables) {
					// References that the state resolves to a field are skipped. For example, in
					// an expression using field "amount" and variable "x", only "x" is collected.
					if (state.findField(var) == null) {
						parametersName.add(var);
					}
				}
			}
		}
		return parametersName;
	}

	protected boolean isParameterizedExpressionsSupported(AdhocUnifiedState state) {
		AdhocMetadata fieldManager = state.getFieldManager();
		// A missing field manager is treated as unsupported instead of failing.
		return fieldManager != null && !fieldManager.isOLAP();
	}

	private AdhocView applyPatches(AdhocView adhocView, AdhocUnifiedState adhocUnifiedState) {
		for (AdHocViewPatch patch : patches) {
			adhocView = patch.apply(adhocView, adhocUnifiedState);
		}

		return adhocView;
	}

	/**
	 * Lets callers build query converters with the same injected services.
	 */
	public AdhocStateToQueryConverterFactory getStateToQueryConverterFactory() {
		return stateToQueryConverterFactory;
	}
}
