/*
 * Stand-in for com.brirenex.jasperserver.api.logging.audit.context.CloseableEvent,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.logging.audit.context;

public interface CloseableEvent {

    boolean isClosed();

    void close();
}
