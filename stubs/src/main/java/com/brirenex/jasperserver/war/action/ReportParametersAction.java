/*
 * Stand-in for com.brirenex.jasperserver.war.action.ReportParametersAction,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Web Flow form action for report input controls: request values are typed and formatted through the
 * input controls logic service, and input controls are read from the repository.
 */
package com.brirenex.jasperserver.war.action;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.webflow.action.FormAction;
import org.springframework.webflow.core.collection.ParameterMap;
import org.springframework.webflow.execution.RequestContext;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSValidationException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.jasperserver.war.util.CalendarFormatProvider;

public class ReportParametersAction extends FormAction {

    protected static final Log log = LogFactory.getLog(ReportParametersAction.class);

    /**
     * Gives the starting value of an input control, or null when it has none.
     */
    public interface InputValueProvider {

        Object getValue(String inputName);
    }

    /**
     * Values from a map; names the map does not hold are asked of the parent provider.
     */
    public static class MapValueProvider implements InputValueProvider {

        private final Map values;
        private final InputValueProvider parent;

        public MapValueProvider(Map values, InputValueProvider parent) {
            this.values = values;
            this.parent = parent;
        }

        public Object getValue(String inputName) {
            if (values != null && values.containsKey(inputName)) {
                return values.get(inputName);
            }
            return parent == null ? null : parent.getValue(inputName);
        }
    }

    protected RepositoryService repository;
    protected EngineService engine;
    protected MessageSource messages;
    protected CalendarFormatProvider calendarFormatProvider;
    protected InputControlsLogicService inputControlsLogicService;

    private String reportUnitAttrName;
    private String reportUnitObjectAttrName;
    private String controlsDisplayFormAttrName;
    private String calendarDatePatternAttrName;
    private String calendarDatetimePatternAttrName;
    private String messageSourceObjectAttrName;
    private String attributeReportOptionsURI;

    protected ExecutionContext getExecutionContext(RequestContext context) {
        return JasperServerUtil.getExecutionContext(context);
    }

    protected String getReportURI(RequestContext context) {
        return context.getFlowScope().getString(getReportUnitAttrName());
    }

    protected List<InputControl> getInputControls(ExecutionContext context, InputControlsContainer container) {
        List<InputControl> controls = new ArrayList<InputControl>();
        List<ResourceReference> references = container.getInputControls();
        if (references != null) {
            for (ResourceReference reference : references) {
                controls.add((InputControl) (reference.isLocal() ? reference.getLocalResource()
                        : repository.getResource(context, reference.getReferenceURI())));
            }
        }
        return controls;
    }

    /**
     * A label written as $R{key} is looked up in the action's messages; any other label is kept.
     */
    protected String resolveLabel(ExecutionContext context, String label, ReportUnit reportUnit) {
        if (label != null && messages != null && label.startsWith("$R{") && label.endsWith("}")) {
            String key = label.substring(3, label.length() - 1);
            Locale locale = context != null && context.getLocale() != null ? context.getLocale() : LocaleContextHolder.getLocale();
            return messages.getMessage(key, null, key, locale);
        }
        return label;
    }

    /**
     * Repository context of report compiling and filling on this thread; this stand-in keeps none.
     */
    protected void setupThreadRepositoryContext(ExecutionContext context) {
    }

    /**
     * With no stored values every control starts from its default.
     */
    protected InputValueProvider initialValueProvider(RequestContext context) {
        return new MapValueProvider(Collections.emptyMap(), null);
    }

    /**
     * Typed values of the report's input controls, read from the request parameters.
     * Throws JSValidationException when a value does not pass the controls' validation.
     */
    protected Map<String, Object> getReportParameterValuesFromRequest(RequestContext context) {
        ParameterMap requestParameters = context.getRequestParameters();
        Map<String, String[]> rawValues = new LinkedHashMap<String, String[]>();
        for (String name : requestParameters.asAttributeMap().asMap().keySet()) {
            rawValues.put(name, requestParameters.getArray(name));
        }
        String reportURI = getReportURI(context);
        try {
            return inputControlsLogicService.getTypedParameters(reportURI, rawValues);
        } catch (InputControlsValidationException e) {
            throw new JSValidationException(e.getErrors());
        } catch (CascadeResourceNotFoundException e) {
            throw new JSException("Resource not found URI: " + e.getResourceUri() + " Type: " + e.getResourceType());
        }
    }

    /**
     * Formats typed values the way the input controls send them.
     */
    protected Map<String, String[]> formatReportParameterValues(String reportURI, Map<String, Object> values) {
        try {
            return inputControlsLogicService.formatTypedParameters(reportURI, values);
        } catch (InputControlsValidationException e) {
            throw new JSValidationException(e.getErrors());
        } catch (CascadeResourceNotFoundException e) {
            throw new JSException("Resource not found URI: " + e.getResourceUri() + " Type: " + e.getResourceType());
        }
    }

    protected DateFormat getDateFormat(boolean dateOnly) {
        return dateOnly ? calendarFormatProvider.getDateFormat() : calendarFormatProvider.getDatetimeFormat();
    }

    public String getCalendarDatePattern() {
        return calendarFormatProvider.getCalendarDatePattern();
    }

    public String getCalendarDatetimePattern() {
        return calendarFormatProvider.getCalendarDatetimePattern();
    }

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public EngineService getEngine() {
        return engine;
    }

    public void setEngine(EngineService engine) {
        this.engine = engine;
    }

    public MessageSource getMessages() {
        return messages;
    }

    public void setMessages(MessageSource messages) {
        this.messages = messages;
    }

    public CalendarFormatProvider getCalendarFormatProvider() {
        return calendarFormatProvider;
    }

    public void setCalendarFormatProvider(CalendarFormatProvider calendarFormatProvider) {
        this.calendarFormatProvider = calendarFormatProvider;
    }

    public void setInputControlsLogicService(InputControlsLogicService inputControlsLogicService) {
        this.inputControlsLogicService = inputControlsLogicService;
    }

    public String getReportUnitAttrName() {
        return reportUnitAttrName;
    }

    public void setReportUnitAttrName(String reportUnitAttrName) {
        this.reportUnitAttrName = reportUnitAttrName;
    }

    public String getReportUnitObjectAttrName() {
        return reportUnitObjectAttrName;
    }

    public void setReportUnitObjectAttrName(String reportUnitObjectAttrName) {
        this.reportUnitObjectAttrName = reportUnitObjectAttrName;
    }

    public String getControlsDisplayFormAttrName() {
        return controlsDisplayFormAttrName;
    }

    public void setControlsDisplayFormAttrName(String controlsDisplayFormAttrName) {
        this.controlsDisplayFormAttrName = controlsDisplayFormAttrName;
    }

    public String getCalendarDatePatternAttrName() {
        return calendarDatePatternAttrName;
    }

    public void setCalendarDatePatternAttrName(String calendarDatePatternAttrName) {
        this.calendarDatePatternAttrName = calendarDatePatternAttrName;
    }

    public String getCalendarDatetimePatternAttrName() {
        return calendarDatetimePatternAttrName;
    }

    public void setCalendarDatetimePatternAttrName(String calendarDatetimePatternAttrName) {
        this.calendarDatetimePatternAttrName = calendarDatetimePatternAttrName;
    }

    public String getMessageSourceObjectAttrName() {
        return messageSourceObjectAttrName;
    }

    public void setMessageSourceObjectAttrName(String messageSourceObjectAttrName) {
        this.messageSourceObjectAttrName = messageSourceObjectAttrName;
    }

    public String getAttributeReportOptionsURI() {
        return attributeReportOptionsURI;
    }

    public void setAttributeReportOptionsURI(String attributeReportOptionsURI) {
        this.attributeReportOptionsURI = attributeReportOptionsURI;
    }
}
