/*
 * Stand-in for com.brirenex.jasperserver.ws.xml.Unmarshaller,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Reads the XML of a SOAP repository request into the given bean class (JAXB binding).
 */
package com.brirenex.jasperserver.ws.xml;

import java.io.Reader;

import javax.xml.bind.JAXB;

public class Unmarshaller {

    public static Object unmarshal(Class<?> type, Reader reader) {
        return JAXB.unmarshal(reader, type);
    }
}
