package com.brirenex.ji.adhoc.action.filters;

import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.TimeZone;

/**
 * Factory for getting the AdhocFilterValuesProvider implementation instance based on field who are choosing to filter on.
 */
public class AdhocFilterValuesProviderFactory {

	private AdhocState state;
	private AdhocEngineServiceImpl adhocEngineService;
	private TimeZone clientTimeZone;
	private InteractiveDataLayoutEngine engine;

	public AdhocFilterValuesProviderFactory(AdhocState state,
			AdhocEngineServiceImpl adhocEngineService, TimeZone clientTimeZone,
			InteractiveDataLayoutEngine engine) {
		this.state = state;
		this.adhocEngineService = adhocEngineService;
		this.clientTimeZone = clientTimeZone;
		this.engine = engine;
	}

	/**
	 * Method for getting the concrete instance of {@link AdhocFilterValuesProvider}
	 * @param fieldName
	 * @param criteria
	 * @return
	 */
	public AdhocFilterValuesProvider getAdhocFilterValuesProvider(String fieldName, String criteria) {

		if ( AdhocFilterUtils.isNumericField(fieldName, state) && criteria != null && !criteria.isEmpty()) {
			return new AdhocNumericFilterValuesProviderImpl(state, adhocEngineService, clientTimeZone, engine);
		}
        return new AdhocStringFilterValuesProviderImpl(state, adhocEngineService, clientTimeZone, engine);
    }


}
