package com.brirenex.ji.ws.client.organization;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Client-side locator of the organization management web service. The endpoint address is given
 * by the caller, either to the constructor, to the setter or as the port address.
 */
public class OrganizationManagementServiceLocator extends org.apache.axis.client.Service implements OrganizationManagementService {

    /**
     * Used when no address is given: the service path on a server on this machine.
     */
    public static final String DEFAULT_ADDRESS = "http://localhost:8080/services/OrganizationManagementService";

    private String organizationManagementServiceAddress = DEFAULT_ADDRESS;

    public OrganizationManagementServiceLocator() {
    }

    public OrganizationManagementServiceLocator(String address) {
        this.organizationManagementServiceAddress = address;
    }

    public String getOrganizationManagementServiceAddress() {
        return organizationManagementServiceAddress;
    }

    public void setOrganizationManagementServiceEndpointAddress(String address) {
        this.organizationManagementServiceAddress = address;
    }

    public OrganizationManagement getOrganizationManagementService() throws ServiceException {
        try {
            return getOrganizationManagementService(new URL(organizationManagementServiceAddress));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    public OrganizationManagement getOrganizationManagementService(URL portAddress) throws ServiceException {
        return new OrganizationManagementServiceSoapBindingStub(portAddress, this);
    }
}
