/*
 * Holds a JasperReports parameter with its current value, expression, formatted text, display
 * label, input control and control information. The factory methods start the expression from the
 * parameter's default value expression and let a ValueTuple override the value, expression and
 * formatted text where those are non-null. clone gives the copy its own parameter, rebuilds
 * control information of the two known kinds and copies an InputControlImpl, while the value and
 * formatted array stay shared.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.impl.QueryParameterInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.JasperReportInputControlInformation;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.QueryParameterDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.client.InputControlImpl;

import java.io.Serializable;
import java.util.List;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;

/**
 * Bean holding a report parameter together with its value, expression, display label,
 * input control and control information.
 */
public class AdhocParameter implements Serializable, Cloneable {

    private InputControl inputControl;

    private JRParameter parameter;

    private ReportInputControlInformation controlInfo;

    private String expression;

    private Object value;

    /**
     * Kept apart from the raw value; a clone shares this same array.
     */
    private String[] formattedValue;

    private String displayLabel;

    /**
     * Each null member of a tuple is skipped by fromJRParameter, so a tuple can override any
     * subset of raw value, expression and formatted text.
     */
    public static class ValueTuple {
        Object raw;
        String[] formatted;
        String expression;

        public ValueTuple(Object raw, String expression, String[] formatted) {
            this(raw,expression);
            this.formatted = formatted;
        }

        /**
         * With this constructor, formatted stays null and is ignored when applied.
         */
        public ValueTuple(Object raw, String expression) {
            this.raw = raw;
            this.expression = expression;
        }

        public Object getRaw() {
            return raw;
        }

        public String[] getFormatted() {
            return formatted;
        }

        public String getExpression() {
            return expression;
        }
    }

    public AdhocParameter(JRParameter parameter) {
        this.parameter = parameter;
    }

    public static AdhocParameter fromJRParameter(JRParameter jrParameter)
    {
        AdhocParameter adhocParameter = new AdhocParameter(jrParameter);

        JRExpression expression = jrParameter.getDefaultValueExpression();
        // The expression is null when the parameter has no default value expression.
        adhocParameter.setExpression(expression == null ? null : expression.getText());

        return adhocParameter;
    }

    public static AdhocParameter fromJRParameter(JRParameter jrParameter, ValueTuple value)
    {
        AdhocParameter adhocParameter = fromJRParameter(jrParameter);

        // Null members keep what is already set; for example, a tuple with raw 5 and a null
        // expression sets the value to 5 and keeps the default expression text.
        if (value != null) {
            if (value.raw != null) {
                adhocParameter.setValue(value.raw);
            }
            if (value.expression != null) {
                adhocParameter.setExpression(value.expression);
            }
            if (value.formatted != null) {
                adhocParameter.setFormattedValue(value.formatted);
            }
        }

        return adhocParameter;
    }

    public static AdhocParameter fromJRParameterWithInputControl(JRParameter jrParameter, InputControl inputControl, ValueTuple value)
    {
        AdhocParameter adhocParameter;
        // Both branches build the same parameter; the input control is attached only when one is
        // given.
        if (inputControl == null) {
            adhocParameter = fromJRParameter(jrParameter, value);
        } else {
            adhocParameter = fromJRParameter(jrParameter, value);
            if (inputControl != null) {
                adhocParameter.setInputControl(inputControl);
            }
        }

        return adhocParameter;
    }

    public JRParameter getParameter()
    {
        return parameter;
    }

    public String getExpression()
    {
        return expression;
    }

    public void setExpression(String expression)
    {
        this.expression = expression;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {

        this.value = value;
    }

    public String[] getFormattedValue()
    {
        return formattedValue;
    }

    public void setFormattedValue(String[] formattedValue)
    {
        this.formattedValue = formattedValue;
    }

    public InputControl getInputControl()
    {
        return inputControl;
    }

    public void setInputControl(InputControl inputControl)
    {
        this.inputControl = inputControl;
    }

    public ReportInputControlInformation getControlInfo()
    {
        return controlInfo;
    }

    public void setControlInfo(ReportInputControlInformation controlInfo)
    {
        this.controlInfo = controlInfo;
    }

    public String getDisplayLabel() {
        return displayLabel;
    }

    public void setDisplayLabel(String displayLabel) {
        this.displayLabel = displayLabel;
    }

    @Override
    public Object clone() {
        try {
            // super.clone already copies every field by reference; the value and formatted array
            // remain shared with the original.
            AdhocParameter copy = (AdhocParameter) super.clone();

            copy.value = value;
            copy.formattedValue = formattedValue;
            copy.expression = expression;
            copy.displayLabel = displayLabel;

            if (parameter != null) {
                // The copy gets its own cloned parameter, so changes to it do not reach the
                // original.
                copy.parameter = (JRParameter) parameter.clone();
            }

            // Rebuilt as a new object. Prompt label, description and default value are copied only
            // when a report parameter is present; otherwise the copy holds an empty information
            // object.
            if (controlInfo instanceof JasperReportInputControlInformation) {
                final JasperReportInputControlInformation controlInfoCopy = new JasperReportInputControlInformation();
                JRParameter jrParameter = ((JasperReportInputControlInformation) controlInfo).getReportParameter();
                if (jrParameter != null) {
                    controlInfoCopy.setReportParameter((JRParameter) jrParameter.clone());
                    controlInfoCopy.setPromptLabel(controlInfo.getPromptLabel());
                    controlInfoCopy.setDescription(controlInfo.getDescription());
                    controlInfoCopy.setDefaultValue(controlInfo.getDefaultValue());
                }
                copy.controlInfo = controlInfoCopy;
            } else if (controlInfo instanceof QueryParameterInformation) {
                // The collection flag is set when the value type is List, and the type name comes
                // from the class's canonical name. A ClassNotFoundException from construction is
                // rethrown as IllegalStateException. Control information of any other kind stays
                // shared from super.clone.
                QueryParameterDescriptor descriptor = new QueryParameterDescriptor();
                descriptor.setCollection(controlInfo.getValueType() == List.class);
                descriptor.setParameterName(controlInfo.getParameterName());
                descriptor.setParameterType(controlInfo.getValueType().getCanonicalName());
                try {
                    QueryParameterInformation controlInfoCopy = new QueryParameterInformation(descriptor);
                    copy.controlInfo = controlInfoCopy;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }

            // Only an InputControlImpl is copied, through its copy constructor; other input
            // control implementations stay shared.
            if (inputControl instanceof InputControlImpl) {
                copy.inputControl = new InputControlImpl((InputControlImpl)inputControl);
            }

            return copy;
        } catch (CloneNotSupportedException e) {
            // The message names each of parameter, control information and input control that is
            // non-null.
            String message = "Failed to copy ";
            if (parameter != null) {message += "Parameter: " + parameter.getName();}
            if (controlInfo != null) {message += "ReportInputControlInformation: " + controlInfo.getParameterName();}
            if (inputControl != null) {message += "InputControl: " + inputControl.getName();}
            throw new IllegalStateException(message, e); // This shouldn't happen if the class was implemented correctly;
        }
    }
}
