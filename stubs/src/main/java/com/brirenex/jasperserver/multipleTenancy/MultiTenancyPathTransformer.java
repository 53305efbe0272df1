/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.MultiTenancyPathTransformer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy;

public interface MultiTenancyPathTransformer extends RepositoryPathTransformer {

    String[] getRootFolders();
}
