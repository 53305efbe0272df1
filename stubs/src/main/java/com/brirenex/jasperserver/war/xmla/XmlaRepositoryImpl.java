/*
 * Stand-in for com.brirenex.jasperserver.war.xmla.XmlaRepositoryImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.xmla;

public class XmlaRepositoryImpl {
}
