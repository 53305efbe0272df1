/*
 * Stand-in for com.brirenex.jasperserver.war.common.HeartbeatContributor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.common;

public interface HeartbeatContributor {

    void contributeToHttpCall(HeartbeatCall call);
}
