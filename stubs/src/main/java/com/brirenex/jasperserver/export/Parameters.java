/*
 * Stand-in for com.brirenex.jasperserver.export.Parameters,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export;

import java.util.Iterator;

public interface Parameters {

    Iterator<String> getParameterNames();

    String[] getParameterValues(String name);
}
