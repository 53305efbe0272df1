/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.DataContainer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.io.OutputStream;

public interface DataContainer {

    OutputStream getOutputStream();
}
