/*
 * Turns an AdhocChartTypeNotRenderable into a UI error message. It derives a message key from the
 * exception's chart type and ad hoc state through IntelligentChartUtils, looks that key up in the
 * injected message table and wraps the text in a JSShowOnlyErrorMessage.
 */
package com.brirenex.ji.adhoc.util;

import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.war.action.UIExceptionProcessor;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;

public class AdhocChartTypeNotRenderableUIExceptionProcessor implements UIExceptionProcessor<AdhocChartTypeNotRenderable> {
    private AdhocChartTypeNotRenderableMessages typeMessages;

    @Override
    public JSShowOnlyErrorMessage getUIException(AdhocChartTypeNotRenderable exception) {
        final AdhocUnifiedState adhocState = exception.getAdhocState();
        final IntelligentChartStateDelegate.ChartType chartType = exception.getChartType();
        final String message = typeMessages.getMessageForChartType(IntelligentChartUtils.getNonRenderableMessageKey(chartType, adhocState));
        // When no text is configured for the key, null is returned instead of an error message
        // object.
        return message == null ? null : new JSShowOnlyErrorMessage(message);
    }

    public AdhocChartTypeNotRenderableMessages getTypeMessages() {
        return typeMessages;
    }

    public void setTypeMessages(AdhocChartTypeNotRenderableMessages typeMessages) {
        this.typeMessages = typeMessages;
    }
}
