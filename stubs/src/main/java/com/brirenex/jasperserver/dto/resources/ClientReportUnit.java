/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientReportUnit,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * The client form of a report unit: its URI, label, description and version.
 */
package com.brirenex.jasperserver.dto.resources;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "reportUnit")
public class ClientReportUnit extends ClientResource<ClientReportUnit> {
}
