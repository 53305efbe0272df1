/*
 * Stand-in for com.brirenex.jasperserver.export.io.ObjectSerializer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.io;

public interface ObjectSerializer {
}
