/*
 * Stand-in for com.brirenex.jasperserver.war.model.TreeDataProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.model;

import java.util.List;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;

public interface TreeDataProvider {

    TreeNode getNode(ExecutionContext executionContext, String uri, int depth);

    List getChildren(ExecutionContext executionContext, String parentUri, int depth);
}
