/*
 * Stand-in for com.brirenex.jasperserver.ws.scheduling.JobSummary,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.ws.scheduling;

public class JobSummary {
}
