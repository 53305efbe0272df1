/*
 * Rebuilds the ad hoc state's parameter map from the data view's compiled report. Each report
 * parameter whose name is a key in the supplied map becomes an AdhocParameter holding that value.
 * Every input control default not yet covered then gets an empty placeholder. The map is handed to
 * the state in one call. Nothing happens when the report declares no parameters or the supplied
 * map is null or empty. The extractor must be set before the public method is called.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.InputControlsInfoExtractor;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignParameter;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 *
 * Keeps AdhocParameter in line with initial JRParameters.
 *
 */
public class AdhocParamUtils {

	private InputControlsInfoExtractor  inputControlsInfoExtractor;

	
	@SuppressWarnings("unchecked")	
	public void updateReportParamsInState(AdhocDataView adhocDataView, AdhocState state, Map<String, Object> reportParameters) throws JRException {
	
		// This context is used to look up the report, and the runtime context for input controls
		// is derived from it later.
		ExecutionContext originalContext = StaticExecutionContextProvider.getExecutionContext();
	    
		JasperReport dataSourceReport = inputControlsInfoExtractor.getJasperReport(originalContext, adhocDataView);
		
		JRParameter[] jrParameters = dataSourceReport.getParameters();
		
		if (ArrayUtils.isNotEmpty(jrParameters)) {
			
			if (MapUtils.isNotEmpty(reportParameters)) {
				
				Map<String, AdhocParameter> updatedAdhocParameters = new HashMap<String, AdhocParameter>() ;
				
				for (JRParameter jrParameter : jrParameters) {
					
					String adhocParamName = jrParameter.getName();

							// The test is containsKey, so a key mapped to null still yields a
							// parameter whose value is null.
							if( reportParameters.containsKey( adhocParamName ) ){					
					
								AdhocParameter adhocParameter = new AdhocParameter(jrParameter);
								
								adhocParameter.setValue(reportParameters.get(adhocParamName));

								updatedAdhocParameters.put(adhocParamName, adhocParameter);
							}
				}
				
				
				
				// This must run after the loop, because placeholders are added only for names the
				// loop left out and never replace a parameter that carries a supplied value.
				updateAdhocParamsWithMissedICParams(  originalContext  ,   updatedAdhocParameters  ,  adhocDataView );
				
				
				
				try {
					
					state.updateParameters(updatedAdhocParameters);
					
				} catch (Exception e) {
					
					// Any failure while updating the state is rethrown as an unchecked
					// JSException.
					throw new JSException(e);
				}
				
			} 
			
		}		
	}


	// Adds an empty parameter for every input control that has a default value but no parameter yet
	private void updateAdhocParamsWithMissedICParams(ExecutionContext originalContext, Map<String, AdhocParameter>  updatedAdhocParameters, AdhocDataView adhocDataView) {

		ExecutionContext     rContx= ExecutionContextImpl.getRuntimeExecutionContext( originalContext );
		ReportInputControlsInformation  allVals = inputControlsInfoExtractor.extractInputControlsInfo( rContx, adhocDataView, null );
		
		Map<String,Object>  propVals  =  allVals.getDefaultValuesMap();

		for( Map.Entry< String, Object > propEntry : propVals.entrySet() ){
			
			// Names already present, including those that came from the supplied values, are
			// skipped.
			if( ! updatedAdhocParameters.containsKey( propEntry.getKey() ) ){
				
			 	String pName= propEntry.getKey();
				
				 // The placeholder design parameter is given only a name, so the parameter built
				 // from it carries no supplied value.
				 JRDesignParameter jr = new JRDesignParameter();
				 jr.setName( pName );

			 	 updatedAdhocParameters.put( pName, AdhocParameter.fromJRParameter( jr ) );
			}		
		}
	}	


	public InputControlsInfoExtractor getInputControlsInfoExtractor() {
		return inputControlsInfoExtractor;
	}


	public void setInputControlsInfoExtractor(
			InputControlsInfoExtractor inputControlsInfoExtractor) {
		this.inputControlsInfoExtractor = inputControlsInfoExtractor;
	}

	
}
