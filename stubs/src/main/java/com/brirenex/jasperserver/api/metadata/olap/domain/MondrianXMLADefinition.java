/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.olap.domain.MondrianXMLADefinition,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.olap.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

public interface MondrianXMLADefinition extends Resource {

    String getCatalog();

    ResourceReference getMondrianConnection();
}
