/*
 * JAX-RPC service interface that supplies OrganizationManagement stubs, either for the address it
 * reports or for a URL the caller chooses.
 */
package com.brirenex.ji.ws.client.organization;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface OrganizationManagementService extends Service {
    String getOrganizationManagementServiceAddress();

    OrganizationManagement getOrganizationManagementService()
            throws ServiceException;

    /**
     * Takes the endpoint URL from the caller; a failed lookup raises ServiceException.
     */
    OrganizationManagement getOrganizationManagementService(
            URL portAddress)
            throws ServiceException;
}
