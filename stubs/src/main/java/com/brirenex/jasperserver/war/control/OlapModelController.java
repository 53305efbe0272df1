/*
 * Stand-in for com.brirenex.jasperserver.war.control.OlapModelController,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.control;

public class OlapModelController extends JRBaseMultiActionController {

    /**
     * Whether the analysis feature may be used; the base answers no, a licensed subclass decides.
     */
    protected Boolean isAnalysisFeatureSupported() {
        return Boolean.FALSE;
    }
}
