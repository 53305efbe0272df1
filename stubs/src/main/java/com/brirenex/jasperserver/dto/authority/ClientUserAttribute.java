/*
 * Stand-in for com.brirenex.jasperserver.dto.authority.ClientUserAttribute,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.authority;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "attribute")
public class ClientUserAttribute extends ClientAttribute {
}
