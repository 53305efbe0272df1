/*
 * Stand-in for com.brirenex.jasperserver.war.action.ReportParametersUtils,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Older package name of inputcontrols.util.ReportParametersUtils, whose static methods it carries.
 */
package com.brirenex.jasperserver.war.action;

public class ReportParametersUtils extends com.brirenex.jasperserver.inputcontrols.util.ReportParametersUtils {
}
