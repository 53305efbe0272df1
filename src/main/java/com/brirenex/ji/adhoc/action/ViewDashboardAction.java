/*
 * Prepares a dashboard for viewing inside a Spring Web Flow. `init` checks the dashboard license
 * and keeps one random client key per flow. It resolves and loads the dashboard and collects
 * `hidden_` request parameters into flow scope. It then checks read access for each content frame
 * and builds input-control parameters for each frame that supports them, dropping any frame that
 * fails. Finally it lays out pages and stores the resulting `DashboardState` in request scope and
 * in the session. `initDashboardParameters` and `replaceNullValuesWithDefaults` do the per-frame
 * cascade resolution, so parameter values end up as the submitted values, else the control
 * defaults, else null.
 */
package com.brirenex.ji.adhoc.action;

import com.google.common.base.Throwables;
import com.brirenex.commons.semantic.ExpressionBuilder;
import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EngineServiceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.war.action.ReportParametersUtils;
import com.brirenex.jasperserver.war.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.war.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardParameter;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.DashboardTextFrame;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.util.DashboardControlFrameValueResolver;
import com.brirenex.ji.license.LicenseBean;
import com.brirenex.ji.license.LicenseManager;
import com.brirenex.ji.report.options.actions.ReportOptionsViewAction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * View dashboard action logic bean.
 */
public class ViewDashboardAction extends ReportOptionsViewAction implements Serializable{

    protected static final Log log = LogFactory.getLog(ViewDashboardAction.class);

    /**
     * Key used both for the dashboard URI read from flow scope and for the copy put into request
     * scope.
     */
    private static final String DASHBOARD_URI = "dashboardResource";
    public static final String DASHBOARD_STATE = "dashboardState";
    /**
     * Only the presence of this request parameter matters; its value is never read.
     */
    private static final String RUN_TEMP_DASHBOARD = "runTempDashboard";
    public static final String HIDDEN_PARAM_PREFIX = "hidden_";
    public static final String DASHBOARD_NAME = "dashboardName";
    public static final String ALLOW_SEPARATE_WINDOW = "allowSeparateWindow";
    /**
     * Flow-scope key for the list of HiddenParam objects; the list is stored even when it is
     * empty.
     */
    public static final String HIDDEN_PARAMS_ATTRIBUTE_NAME = "hiddenParams";

    private String reportUnitLabelAttrName;

    /**
     * Set through setAdhocEngine. It loads dashboards, supplies the default properties, the
     * repository used for access checks, and the parameters created from each report.
     */
    private AdhocEngineServiceImpl adhocEngine;

    @Resource(name = "expressionBuilderFactory")
    private ExpressionBuilderFactory expressionBuilderFactory;

    @Resource(name = "dashboardControlFrameValueResolver")
    private DashboardControlFrameValueResolver controlFrameValueResolver;

    @Resource(name = "licenseManager")
    private LicenseManager licenseManager;

    /**
     * Returns error() after redirecting when the dashboard feature is unlicensed. Returns no()
     * when no dashboard loads from the resolved URI. Returns success() once the state is saved in
     * the session.
     */
    public Event init(RequestContext context) throws Exception
    {
        HttpSession session = ((HttpServletRequest)context.getExternalContext().getNativeRequest()).getSession();
        
        if (!licenseManager.isDashboardFeatureSupported()) {
            log.info(LicenseBean.getInstance().getResourceString("LIC_019_license.failed")
                    + LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support")) ;
            ((HttpServletRequest) ((ServletExternalContext) context.getExternalContext()).getNativeRequest()).
            getSession().setAttribute("unavaibleFeature", getMessages().getMessage("LIC_014_feature.not.licensed.dashboard", null, LocaleContextHolder.getLocale()));
            ((HttpServletResponse) ((ServletExternalContext) context.getExternalContext()).getNativeResponse()).
            sendRedirect("licenseFeatureUnavailable.html?&decorate=no");
            // The redirect has already been sent on the native response, so the flow only signals
            // an error without rendering anything.
            return error();
        }    
        
        // create the client key once per flow, reuse it afterwards
        if (context.getFlowScope().get("clientKey")==null) {
	        // The key is only created when flow scope has none, so later calls to init in the same
	        // flow execution keep the same value.
	        context.getFlowScope().put("clientKey", new Random().nextLong());
	        if (log.isDebugEnabled()) {
	        	// The debug guard matters because building a ClientKeyEvent captures a full stack
	        	// trace.
	        	log.debug(new ClientKeyEvent(ClientKeyEventType.CLIENT_KEY_CREATED, context.getFlowScope().get("clientKey"), session));
	        }
        } else {
        	if (log.isDebugEnabled()) {
        		log.debug(new ClientKeyEvent(ClientKeyEventType.CLIENT_KEY_REUSED, context.getFlowScope().get("clientKey"), session));
        	}
        }
        // The report locale is set before any labels or parameter values are resolved below.
        setReportLocale(context);

        if (context.getRequestParameters().get(RUN_TEMP_DASHBOARD)!=null) {
            // run the temporary dashboard whose name is kept in the session
            String tempDashboardName = (String)getSessionAttribute(context, "tempDashboardName");
            if (tempDashboardName != null) {
            	// Overrides the flow-scope URI with the temp folder plus the session name; for
            	// example, folder "/tmp" and name "d1" give "/tmp/d1". If the session holds no
            	// name, the URI already in flow scope is used unchanged.
            	context.getFlowScope().put(DASHBOARD_URI, getAdhocEngine().getTempFolderName() + "/" + tempDashboardName);
            }
        }

        String dashboardURI = (String)context.getFlowScope().get(DASHBOARD_URI);

        DashboardResource dashboard = getAdhocEngine().loadDashboard(ExecutionContextImpl.getRuntimeExecutionContext(), dashboardURI);
        // A missing dashboard ends the action with the no() event before any scope or session is
        // touched.
        if(dashboard == null) return no();

        DashboardState state = (DashboardState) dashboard.getAdhocState();
        context.getRequestScope().put(DASHBOARD_STATE, state);
        context.getRequestScope().put(DASHBOARD_URI, dashboardURI);

        // Dashboard defaults are nested under the "dashboard" key rather than merged at top level.
        Map defaults = new HashMap();
        defaults.put("dashboard", adhocEngine.getDashboardDefaults());
        state.setDefaultProperties(defaults);

        // pull hidden parameters from request
        // hidden parameters are passed in like "hidden_paramName"
        List<HiddenParam> hiddenParams = new ArrayList<HiddenParam>();
        // Request parameter values arrive either as a String or as a String[]; values of any other
        // type are skipped.
        Map<String, Object> map = context.getRequestParameters().asMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String urlParamKey = entry.getKey();
            // The prefix is kept in the stored name, so "hidden_region=EU" becomes
            // HiddenParam("hidden_region", "EU").
            if (urlParamKey.startsWith(HIDDEN_PARAM_PREFIX)) {
                
                HiddenParam thisParam = null;
                
                Object paramValue = map.get(urlParamKey);
                // non multi-select parameter case
                if (paramValue instanceof String){
                    thisParam = new HiddenParam(urlParamKey, (String) paramValue);
                    hiddenParams.add(thisParam);
                }
                else 
                    // multi-select parameter case
                    if (paramValue instanceof String[]){
                        String[] paramValueArray = (String[]) paramValue;
                        // Each value of a multi-valued parameter becomes its own entry with the
                        // same name; "hidden_x=a&hidden_x=b" yields two HiddenParam objects named
                        // "hidden_x".
                        for(int paramValueIdx = 0; paramValueIdx < paramValueArray.length; paramValueIdx++){
                            thisParam = new HiddenParam(urlParamKey, paramValueArray[paramValueIdx]);
                            hiddenParams.add(thisParam);
                        }
                        
                    }
            }
        }

        context.getFlowScope().put(HIDDEN_PARAMS_ATTRIBUTE_NAME, hiddenParams); // Put the hidden parameters to the flowScope

        // Every frame gets the separate-window check, whether or not it supports parameters. An
        // exception other than AccessDeniedException propagates out of init.
        for (DashboardContentFrame frame : (List<DashboardContentFrame>) state.getContentFrames()) {
            assignFrameAuthorizationParams(frame);
        }

        // Input controls are processed for every frame that supports parameters;
        // frames that fail are removed from the dashboard
        List<DashboardContentFrame> framesToDelete = new ArrayList<DashboardContentFrame>();
        for (Iterator iterator = state.getContentFrames().iterator(); iterator.hasNext();) {
            DashboardContentFrame thisFrame = (DashboardContentFrame) iterator.next();
            // Frames that do not support parameters are left untouched here and are never removed.
            if (thisFrame.contentSupportsParameters())
            {
                try
                {
                    // A runtime execution context is built for each frame so that each frame's
                    // failure stays isolated.
                    ExecutionContext exContext = JasperServerUtil.getExecutionContext(context);
                    exContext = EngineServiceImpl.getRuntimeExecutionContext(exContext);
                    initDashboardParameters(exContext, thisFrame, state);
                } catch (Exception ex)
                {
                    // Any exception, including a non-report resource at the frame URI, drops only
                    // this frame and lets the rest of the dashboard load.
                    log.warn("Skipping dashboard frame due to exception", ex);
                    framesToDelete.add(thisFrame);
                }
            }
        }
        // do not delete frames in iteration
        for (Iterator iterator = framesToDelete.iterator(); iterator.hasNext();) {
            DashboardContentFrame thisFrame = (DashboardContentFrame) iterator.next();
            // Deletion happens after the loop because removing frames while iterating the state's
            // own frame list would break that iterator.
            state.deleteFrame(thisFrame);
        }

        // These calls run after failing frames are deleted, so mappings, screen sizes and page
        // dimensions are computed for the surviving frames only.
        state.setParamValuesChanged(true);

        state.restoreAllParameterMappings();

        state.initScreenSizeOptions();

        state.adjustPageSizeForNewLayout();

        state.calculatePageDimensions();

        // save this dashboard's name
        state.getPropertyMap().put(DASHBOARD_NAME, dashboard.getLabel());

        state.setCalendarFormatProvider(getCalendarFormatProvider());

        // The same state object is also in request scope, so later requests read from the session
        // what this request built.
        setSessionAttribute(context, DASHBOARD_STATE, state);
        
        return success();
    }

    /**
     * Custom resource types skip the repository check and always get the flag. For other types,
     * getResource must return without AccessDeniedException. Denied frames are still shown but
     * without the separate-window property.
     */
    private void assignFrameAuthorizationParams(DashboardContentFrame frame)
    {
        try
        {
            if (!"customResourceType".equals(frame.getResourceType()))
            {
                // check read access
                adhocEngine.getRepositoryService().getResource(null, frame.getURI());
            }
            // Reached only when the access check did not throw, so the property is never set to
            // anything but "true".
            frame.setProperty(ALLOW_SEPARATE_WINDOW, "true");
        }
        catch (AccessDeniedException ex)
        {
            // does not have read access -> forbid display in separate window
            log.debug("No read access to " + frame.getURI() + " - forbid display in separate window");
        }

    }

    /**
     *
     * @param exContext - Engine execution context
     * @param contentFrame - A dashboard frame
     * @param state Dashboard state
     * @throws Exception
     */
    public void initDashboardParameters(ExecutionContext exContext, DashboardContentFrame contentFrame, DashboardState state) throws Exception {
        // The frame resource is cast to ReportUnit; a resource of another type throws here, and
        // init then removes the frame.
        ReportUnit frameReport = (ReportUnit) getRepository().getResource(exContext, contentFrame.getURI());
        List<InputControl> controls = getInputControls(exContext, frameReport);

        Map<String, DashboardParameter> dashboardParameters = adhocEngine.createDashboardParametersFromReport(exContext, frameReport, controls);
        // input control values for all report units in a certain frame
        Map<String,String[]> frameValues = controlFrameValueResolver.getFormattedValues(exContext, state.getControlFrames(), controls);

        String frameReportURI = frameReport.getURI();
        List<InputControlState> inputControlStates = inputControlsLogicService.getValuesForInputControls(frameReport.getURI(), null, frameValues, false);
        // The resolved control states are flattened into name to String[] pairs before being
        // converted to typed values.
        Map<String,String[]> inputControlFormattedValues = ReportParametersUtils.getValueMapFromInputControlStates(inputControlStates);
        Map<String, Object> inputControlValues = inputControlsLogicService.getTypedParameters(frameReport.getURI(), inputControlFormattedValues, true);

        /**
         * After cascading resolve IC values we either keep submit param values or default ICs' values. We don't want 'null' value to be assigned
         * as it doesn't provide correct result (there are empty rows).
         */
        ReportInputControlsInformation infos = getEngine().getReportInputControlsInformation(exContext, frameReport, Collections.emptyMap());
        // Both maps are updated in place, so the typed values and the formatted values used below
        // already carry the defaults.
        replaceNullValuesWithDefaults(inputControlValues, inputControlFormattedValues, infos, frameReportURI);
        // Text frames of type "labelType" may reference an input control by name and show its
        // label.
        List<DashboardTextFrame> dashboardLabelFrames = state.getFrames("labelType");

        for (DashboardParameter p : dashboardParameters.values()) {
            String parameterName = p.getParameter().getName();
            Object value = inputControlValues.get(parameterName);
            p.setValue(value);
            // The builder is chosen from the value itself, so a null, single or collection value
            // each get a matching expression.
            ExpressionBuilder expressionBuilder = expressionBuilderFactory.getExpressionBuilder(value);
            p.setExpression(expressionBuilder.getExpression(value));
            p.addAssociatedFrame(contentFrame);

            // assign input control
            for (InputControl control : controls) {
                // The first control whose name equals the parameter name is attached, and its
                // localized label becomes the display label.
                if (control.getName().equals(parameterName)) {
                    p.setInputControl(control);
                    // resolve the I18n label
                    p.setDisplayLabel(resolveLabel(exContext, control.getLabel(), frameReport));
                    break;
                }
            }
            // Control information is only attached when the engine reports a control of that name
            // for this report.
            if(infos.getControlNames().contains(parameterName)){
                p.setControlInfo(infos.getInputControlInformation(parameterName));
            }
            if (p.getInputControl() != null) {
                for (DashboardTextFrame dashboardLabelFrame : dashboardLabelFrames) {
                    String inputControlReference = dashboardLabelFrame.getInputControlReference();
                    if (inputControlReference != null && inputControlReference.equals(p.getInputControl().getName())) {
                        String displayLabel = resolveLabel(exContext, p.getInputControl().getLabel(), frameReport);
                        // A label frame text changes only when resolution alters the raw label; if
                        // resolveLabel returns the label unchanged, the frame keeps its own text.
                        boolean isItI18ed = !displayLabel.equals(p.getInputControl().getLabel());
                        if (isItI18ed)
                            dashboardLabelFrame.setTextLabel(displayLabel);
                        // Only the first label frame referencing this control is updated for each
                        // parameter.
                        break;
                    }
                }
            }
        }

        for (Map.Entry<String, String[]> entry : inputControlFormattedValues.entrySet())
        {
            // Values already stored by an earlier frame win; a later frame with the same control
            // name does not overwrite them.
            if (!state.getFormattedInputControlValues().containsKey(entry.getKey()))
            {
                state.getFormattedInputControlValues().put(entry.getKey(), entry.getValue());
            }
        }
        // Parameters from this frame are merged into the dashboard state after their values,
        // controls and associated frame are set.
        state.mergeDashboardParameters(dashboardParameters);
    }

    /**
     * Checks if any of the updated parameter have null as actual value and replace such parameters with default value.
     * If default value is null as well, then leave null in parameters
     *
     * @param inputControlValues typed values
     * @param inputControlFormattedValues formatted values for passing to front-end
     * @throws CascadeResourceNotFoundException
     * @throws InputControlsValidationException
     */
    protected void replaceNullValuesWithDefaults(Map<String, Object> inputControlValues, Map<String, String[]> inputControlFormattedValues,
                                                 ReportInputControlsInformation infos, String containerUri) throws CascadeResourceNotFoundException, InputControlsValidationException {
        // Defaults are gathered in a separate map and applied after the loop, so the map being
        // iterated is not changed during iteration.
        Map<String, Object> defaultValues = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry : inputControlValues.entrySet()) {
            if (entry.getValue() == null) {
                // The default itself may be null, in which case the entry stays null after the
                // putAll below.
                defaultValues.put(entry.getKey(), infos.getInputControlInformation(entry.getKey()).getDefaultValue());
            }
        }

        inputControlValues.putAll(defaultValues);

        // All typed values are re-formatted, not only the replaced ones, and putAll overwrites the
        // matching formatted entries with these results.
        Map<String, String[]> inputControlFormattedDefaultValues = inputControlsLogicService.formatTypedParameters(containerUri, inputControlValues);
        inputControlFormattedValues.putAll(inputControlFormattedDefaultValues);
    }

    public AdhocEngineServiceImpl getAdhocEngine() {
        return adhocEngine;
    }

    public void setAdhocEngine(AdhocEngineServiceImpl adhocEngine) {
        this.adhocEngine = adhocEngine;
    }

    /**
     * Hidden parameter (passed through URL) wrapper.
     */
    public static class HiddenParam implements Serializable{
    	
        String name;
        String value;

        HiddenParam(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    public String getReportUnitLabelAttrName() {
        return reportUnitLabelAttrName;
    }

    public void setReportUnitLabelAttrName(String reportUnitLabelAttrName) {
        this.reportUnitLabelAttrName = reportUnitLabelAttrName;
    }
    
    private void setSessionAttribute(RequestContext ctx, String name, Object value)
    {
        // Session access goes through the shared SessionAttributeManager instance with the flow
        // request context.
        SessionAttributeManager.getInstance().setSessionAttribute(name, value, ctx);
    }
    private void removeSessionAttribute(RequestContext ctx, String name)
    {
        // Removal is done by storing null under the name.
        SessionAttributeManager.getInstance().setSessionAttribute(name, null, ctx);
    }
    
    private Object getSessionAttribute(RequestContext ctx, String name)
    {
        return SessionAttributeManager.getInstance().getSessionAttribute(name, ctx);
    }
    
    public void setExpressionBuilderFactory(ExpressionBuilderFactory expressionBuilderFactory) {
        this.expressionBuilderFactory = expressionBuilderFactory;
    }

    public void setControlFrameValueResolver(DashboardControlFrameValueResolver controlFrameValueResolver) {
        this.controlFrameValueResolver = controlFrameValueResolver;
    }
    
    /**
     * Tells whether init created the flow's client key or found one already in flow scope.
     */
    enum ClientKeyEventType {
    	CLIENT_KEY_CREATED, CLIENT_KEY_REUSED
    }
    
    /**
     * Debug-only snapshot of a client key event. It records the key value, the session, the
     * current thread and the call stack, so the reflective toString shows all of them in one log
     * line.
     */
    class ClientKeyEvent {
    	public ClientKeyEventType eventType;
    	public String value;
    	public String session;
    	public long threadId;
    	public String threadName;
    	public String stack;
    	
    	ClientKeyEvent(ClientKeyEventType type, Object value, HttpSession session) {
    		eventType = type;
    		// Commons Lang renders a null key as an empty string rather than "null".
    		this.value = ObjectUtils.toString(value);
    		// The identity string is appended to the session id so two distinct session objects
    		// sharing an id can be told apart.
    		this.session = session.getId() + "@" + ObjectUtils.identityToString(session);
    		threadId = Thread.currentThread().getId();
    		threadName = Thread.currentThread().getName();
    		// The Throwable is never thrown; it only records the call path that led to creating or
    		// reusing the key.
    		stack = Throwables.getStackTraceAsString(new Throwable());
    	}
    	
    	public String toString(){
    		// Reflection prints every field, including the full stack string, which is why
    		// construction is guarded by isDebugEnabled.
    		return ToStringBuilder.reflectionToString(this);
    	}
    }
    
}
