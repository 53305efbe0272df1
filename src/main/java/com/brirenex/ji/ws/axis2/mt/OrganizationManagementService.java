/*
 * Serves organization (tenant) lookup, sub-tenant listing, storing and deletion as SOAP endpoint
 * operations backed by an MTOrganizationService bean. Each operation hands an anonymous
 * RemoteServiceInTemplateCaller to RemoteServiceFromWsCallTemplate, which runs it against the
 * service, and converts between domain Tenant objects and the generated WSTenant type through one
 * shared OrganizationTranslator. The service is fetched by bean name from the Spring application
 * context, so the endpoint must first be initialized with a context that defines that bean.
 */
package com.brirenex.ji.ws.axis2.mt;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.remote.common.RemoteServiceInTemplateCaller;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.ws.axis2.util.RemoteServiceFromWsCallTemplate;
import com.brirenex.ji.remote.services.MTOrganizationService;
import com.brirenex.ji.ws.axis2.mt.generate.WSTenant;

import java.util.List;

import org.apache.axis.AxisFault;
import org.springframework.remoting.jaxrpc.ServletEndpointSupport;

public class OrganizationManagementService extends ServletEndpointSupport {

    /**
     * Bean name looked up in the application context; it must match the name under which the
     * organization service is defined.
     */
    private static final String MULTI_ORGANIZATION_SERVICE_BEAN_NAME = "mtOrganizationService";
    /**
     * The translator keeps no state, so one instance serves every request.
     */
    private final OrganizationTranslator organizationTranslator = new OrganizationTranslator();
    
    /**
     * get <tenant> corresponding to the given <tenantId> if one exists
     * otherwise returns null
     */
    public WSTenant getTenant(final String tenantId) throws AxisFault {
        // The template receives the callback and the service instance as its second argument, and
        // returns whatever the callback's call method returns.
        Tenant tenant = new RemoteServiceFromWsCallTemplate<MTOrganizationService>()
                .callRemoteService(new RemoteServiceInTemplateCaller<Tenant, MTOrganizationService>() {

                    @Override
                    public Tenant call(MTOrganizationService mtOrganizationService) throws RemoteException {
                        return getMTOrganizationService().getTenant(tenantId);
                    }
                }, getMTOrganizationService());

        // A missing tenant is passed back as null and never reaches the translator, which reads
        // fields from its argument.
        if(tenant == null)
            return null;

        return organizationTranslator.toWSTenant(tenant);
    }

    /**
     * get all sub tenants of the given <parentTenantId>
     */
    public WSTenant[] getSubTenantList(final String parentTenantId) throws AxisFault
    {
        List<Tenant> tenants = new RemoteServiceFromWsCallTemplate<MTOrganizationService>()
                .callRemoteService(new RemoteServiceInTemplateCaller<List<Tenant>, MTOrganizationService>() {

                    @Override
                    public List<Tenant> call(MTOrganizationService mtOrganizationService) throws RemoteException {
                        return getMTOrganizationService().getSubTenantList(parentTenantId);
                    }
                }, getMTOrganizationService());

        // Elements keep their order; an empty list becomes an empty array.
        return organizationTranslator.toWSTenantArray(tenants);
    }

    /**
     * put a <tenant>
     */
    public WSTenant putTenant(WSTenant tenant) throws AxisFault
    {
        // Conversion happens before the remote call, and the result is final so the anonymous
        // callback can capture it.
        final Tenant t = organizationTranslator.toTenant(tenant);

        Tenant targetTenant = new RemoteServiceFromWsCallTemplate<MTOrganizationService>()
                .callRemoteService(new RemoteServiceInTemplateCaller<Tenant, MTOrganizationService>() {

                    @Override
                    public Tenant call(MTOrganizationService mtOrganizationService) throws RemoteException {
                        return getMTOrganizationService().putTenant(t);
                    }
                }, getMTOrganizationService());

        return organizationTranslator.toWSTenant(targetTenant);
    }

    /**
     * delete a <tenant>
     */
    public void deleteTenant(final String tenantId) throws AxisFault
    {
        // The template's result is discarded. The callback returns null because its declared
        // result type is Tenant, but deletion yields no value.
        new RemoteServiceFromWsCallTemplate<MTOrganizationService>()
                .callRemoteService(new RemoteServiceInTemplateCaller<Tenant, MTOrganizationService>() {

                    @Override
                    public Tenant call(MTOrganizationService mtOrganizationService) throws RemoteException {
                        getMTOrganizationService().deleteTenant(tenantId);
                        return null;
                    }
                }, getMTOrganizationService());
    }

    /**
     * The bean is looked up on every call rather than cached. The cast throws ClassCastException
     * if the bean under that name has another type.
     */
    protected MTOrganizationService getMTOrganizationService(){
        return (MTOrganizationService) getApplicationContext().getBean(MULTI_ORGANIZATION_SERVICE_BEAN_NAME);
    }

}
