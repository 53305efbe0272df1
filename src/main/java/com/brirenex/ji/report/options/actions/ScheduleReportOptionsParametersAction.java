/*
 * Report scheduling parameters action that, when the flow holds a report options URI, takes
 * parameter values from the saved options rather than from the request. checkForParameters runs
 * the inherited check, validates the request values in options mode, and loads the options object
 * into flow scope. prepareParameterValues then merges the report's default typed values with the
 * options' input values. setParameterValues leaves the job untouched in options mode and otherwise
 * copies the request values into the report job.
 */
package com.brirenex.ji.report.options.actions;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSValidationException;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.engine.scheduling.domain.ReportJob;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.war.action.ScheduleReportParametersAction;
import com.brirenex.ji.report.options.metadata.ReportOptions;
import com.brirenex.ji.report.options.metadata.ReportOptionsService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class ScheduleReportOptionsParametersAction extends ScheduleReportParametersAction {

    private ReportOptionsService optionsService;

    // Checks whether a report options URI is set in the flow scope
    protected boolean isReportOptions(RequestContext context) {
        // Both checks are needed: a key that is present but mapped to null counts as no options.
        return context.getFlowScope().contains(getAttributeReportOptionsURI()) &&
                context.getFlowScope().get(getAttributeReportOptionsURI()) != null;
    }

    /**
     * In options mode the job's parameters are left as they are; otherwise they are replaced with
     * the typed values parsed from the request.
     */
    public Event setParameterValues(RequestContext context) {
        // Nothing to do for report options
        if (isReportOptions(context)) return success();

        // get the array of values
        Map<String, Object> typedValues = getReportParameterValuesFromRequest(context);
        // get the report job
        ReportJob reportJob = getReportJob(context);
        // set the report parameter values
        reportJob.setReportParameters(typedValues);

        return success();
    }

    /**
     * The call is kept for its parsing, which can throw JSValidationException on bad input, the
     * same exception that checkForParameters catches.
     */
    public Event setInputValues(RequestContext context) {
        // the returned values are not needed here
        getReportParameterValuesFromRequest(context);
        return success();
    }

    /**
     * Returns null when no options URI is stored in flow scope.
     */
    public String getReportOptionUri(RequestContext context) {
        return (String) context.getFlowScope().get(getAttributeReportOptionsURI());
    }

   
    @Override
    protected Map<String, String[]> prepareParameterValues(RequestContext context, Map<String, Object> parameters) {
        if (isReportOptions(context)) {
            ReportOptions reportOptions = (ReportOptions) context.getFlowScope().get(getAttributeReportOptions());
            if (reportOptions != null) {
	            try {
	                // Defaults are computed for the options URI with an empty map of raw inputs,
	                // so they come only from the controls themselves.
	                Map<String, Object> defaultValues = inputControlsLogicService.getTypedParameters
	                        (getReportOptionUri(context), new HashMap<String, String[]>());
	                        
	                Map<String, Object> inputValues = new HashMap<String, Object>(defaultValues);
	                inputValues.putAll(reportOptions.getInputValues());
	                
	                return formatReportParameterValues(getReportOptionUri(context), inputValues);
	            } catch (CascadeResourceNotFoundException e) {
	                throw new JSException(String.format("Resource not found URI: %s Type: %s", e.getResourceUri(), e.getResourceType()));
	            } catch (InputControlsValidationException e) {
	                throw new JSValidationException(e.getErrors());
	            }
            }
        }
        return super.prepareParameterValues(context, parameters);
    }

    /*
     * Helps checking for missing parameters 
     */
    @Override
    public Event checkForParameters(RequestContext context) {
        Event event = super.checkForParameters(context);
        
        // Validation runs only after the inherited check succeeded and only in options mode; a
        // validation failure replaces the event with the configured invalid-options event.
        if (event.getId().equals(getEventFactorySupport().getSuccessEventId())
                && isReportOptions(context)) {
            try {
                getReportParameterValuesFromRequest(context);
            }
            catch (JSValidationException e) {
                return result(getEventReportOptionsInvalid());
            }
        }

        // Populating report options details
        if (isReportOptions(context)) {
            // The options object is reloaded on each call and overwrites any earlier one in flow
            // scope, whatever event was produced.
            String optionsURI = getReportOptionUri(context);
            if (optionsURI != null) {
                ReportOptions options = getOptionsService().loadReportOptions(StaticExecutionContextProvider.getExecutionContext(), optionsURI);
                context.getFlowScope().put(getAttributeReportOptions(), options);
            }
        }
        
        return event;
    }
    
    /**
     * Name of the flow-scope attribute that holds the loaded options object.
     */
    private String attributeReportOptions;
    /**
     * @return the attributeReportOptions
     */
    public String getAttributeReportOptions() {
        return attributeReportOptions;
    }

    /**
     * @param attributeReportOptions the attributeReportOptions to set
     */
    public void setAttributeReportOptions(String attributeReportOptions) {
        this.attributeReportOptions = attributeReportOptions;
    }

    /**
     * Id of the event returned when the request values fail validation in options mode.
     */
    private String eventReportOptionsInvalid;
    
    /**
     * @return the eventReportOptionsInvalid
     */
    public String getEventReportOptionsInvalid() {
        return eventReportOptionsInvalid;
    }

    /**
     * @param eventReportOptionsInvalid the eventReportOptionsInvalid to set
     */
    public void setEventReportOptionsInvalid(String eventReportOptionsInvalid) {
        this.eventReportOptionsInvalid = eventReportOptionsInvalid;
    }

    //*************************************************************
    // Getters & Setters
    //*************************************************************
    public ReportOptionsService getOptionsService() {
        return optionsService;
    }

    public void setOptionsService(ReportOptionsService optionsService) {
        this.optionsService = optionsService;
    }
}
