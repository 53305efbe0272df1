/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.ResourceVisitor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

public interface ResourceVisitor {

    void visit(Resource resource);

    void visit(ResourceReference resourceReference);
}
