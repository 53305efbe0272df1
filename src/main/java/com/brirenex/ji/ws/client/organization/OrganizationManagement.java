/*
 * Remote interface for tenant records. It fetches one tenant by id, lists the tenants under a
 * parent id, stores a tenant, and deletes one by id. Each call can throw RemoteException.
 */
package com.brirenex.ji.ws.client.organization;

import com.brirenex.ji.ws.axis2.mt.generate.WSTenant;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface OrganizationManagement extends Remote {
    WSTenant getTenant(
            String tenantId)
            throws RemoteException;

    WSTenant[] getSubTenantList(
            String parentTenantId)
            throws RemoteException;

    WSTenant putTenant(
            WSTenant tenant)
            throws RemoteException;

    void deleteTenant(
            String tenantId)
            throws RemoteException;
}
