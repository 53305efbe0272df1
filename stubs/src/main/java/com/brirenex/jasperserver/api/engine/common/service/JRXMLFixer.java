/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.JRXMLFixer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.service;

import net.sf.jasperreports.engine.design.JasperDesign;

public interface JRXMLFixer {

    boolean fix(JasperDesign design);
}
