/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.Folder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

public interface Folder extends Resource {

    String SEPARATOR = "/";

    int SEPARATOR_LENGTH = SEPARATOR.length();
}
