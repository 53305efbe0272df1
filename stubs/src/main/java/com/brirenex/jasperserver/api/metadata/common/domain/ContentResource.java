/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.ContentResource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

public interface ContentResource extends Resource {

    byte[] getData();

    void setData(byte[] data);

    boolean hasData();
}
