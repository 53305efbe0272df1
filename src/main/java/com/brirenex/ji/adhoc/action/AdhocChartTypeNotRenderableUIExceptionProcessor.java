/*
 * Turns an AdhocChartTypeNotRenderable exception into an error message for the UI. getUIException
 * reads the adhoc state and chart type carried by the exception, and IntelligentChartUtils maps
 * that pair to a message key. The injected typeMessages then resolves the key to text, so it must
 * be set through the setter before the first call.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.JSShowOnlyErrorMessage;
import com.brirenex.jasperserver.war.action.UIExceptionProcessor;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.util.AdhocChartTypeNotRenderable;
import com.brirenex.ji.adhoc.util.AdhocChartTypeNotRenderableMessages;
import com.brirenex.ji.adhoc.util.IntelligentChartUtils;

/**
 * The Adhoc chart type not renderable UI exception processor.  The processor tries to invoke the
 * appropriate error message for the chart type and adhoc state.
 *
 */
public class AdhocChartTypeNotRenderableUIExceptionProcessor implements UIExceptionProcessor<AdhocChartTypeNotRenderable> {
    private AdhocChartTypeNotRenderableMessages typeMessages;

    @Override
    public JSShowOnlyErrorMessage getUIException(AdhocChartTypeNotRenderable exception) {
        AdhocUnifiedState adhocState = exception.getAdhocState();
        IntelligentChartStateDelegate.ChartType chartType = exception.getChartType();

        String message = typeMessages.getMessageForChartType(IntelligentChartUtils.getNonRenderableMessageKey(chartType, adhocState));
        // When no text exists for the key, the processor returns null instead of building an error
        // object with an empty message.
        return message == null ? null : new JSShowOnlyErrorMessage(message);
    }

    public AdhocChartTypeNotRenderableMessages getTypeMessages() {
        return typeMessages;
    }

    public void setTypeMessages(AdhocChartTypeNotRenderableMessages typeMessages) {
        this.typeMessages = typeMessages;
    }
}
