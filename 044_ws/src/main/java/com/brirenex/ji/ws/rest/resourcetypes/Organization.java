/*
 * Maps HTTP verbs on an organization (tenant) resource to TenantRemoteService calls, with the
 * tenant id taken from the request path through restUtils.extractResourceName. GET returns one
 * tenant as JAXB-marshalled XML, or its sub-tenants when listSubOrgs is true. PUT creates a tenant
 * from an XML body. POST updates a tenant whose body id matches the path and already exists.
 * DELETE removes any tenant except the caller's own. Failures are reported mostly as
 * ServiceException with an HTTP status, plus a few plain runtime exceptions in DELETE.
 */
package com.brirenex.ji.ws.rest.resourcetypes;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.rest.RESTAbstractService;
import com.brirenex.ji.remote.services.TenantRemoteService;
import com.brirenex.ji.ws.rest.utils.MTUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service(value = "restOrganization")
public class Organization extends RESTAbstractService {

    private static final Log log = LogFactory.getLog(Organization.class);
    /**
     * This field is injected by annotation; the setter lets it be wired by hand as well.
     */
    @Resource
    private TenantRemoteService tenantRemoteService;

    public void setTenantRemoteService(TenantRemoteService tenantRemoteService) {
        this.tenantRemoteService = tenantRemoteService;
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        String tenantId = restUtils.extractResourceName(req.getPathInfo());

        // parseBoolean is true only for "true" in any case, so a missing or other value takes the
        // single-tenant branch.
        if (Boolean.parseBoolean(req.getParameter("listSubOrgs"))){
            List <Tenant> tenants = tenantRemoteService.getSubTenantsList(tenantId);
            restUtils.setStatusAndBody(200, resp, generateTenantsListResponse(tenants));
            log.debug("retrieved sub tenants for organization: " + tenantId);
        }
        else {
            try {
                StringWriter sw = new StringWriter();
                // A missing tenant becomes a 404 ServiceException. It is not a JAXBException, so
                // the catch below lets it pass through unchanged.
                Tenant t = tenantRemoteService.getTanent(tenantId);
                if (t == null)
                    throw new ServiceException(HttpServletResponse.SC_NOT_FOUND, "Organization " + tenantId + " not found");
                restUtils.getMarshaller(new Class[]{TenantImpl.class}).marshal(t, sw);
                restUtils.setStatusAndBody(HttpServletResponse.SC_OK, resp, sw.toString());
            } catch (JAXBException e) {
                throw new ServiceException(e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds the XML by hand: each tenant is marshalled in turn into the same writer between
     * <tenantsList> tags. An empty list yields "<tenantsList></tenantsList>", and a JAXB failure
     * on any element aborts the whole response.
     */
    private String generateTenantsListResponse(List <Tenant> tenants) {
        try {
            StringWriter sw = new StringWriter();
            sw.append("<tenantsList>");
            for (int i = 0; i < tenants.size(); i++){
                restUtils.getMarshaller(new Class[]{TenantImpl.class}).marshal(tenants.get(i), sw);
            }
            sw.append("</tenantsList>");
            return sw.toString();
        } catch (JAXBException e) {
            throw new ServiceException(e.getLocalizedMessage());
        }
    }

    /**
     * A successful create answers 201 with an empty body. Unreadable input, a body that cannot be
     * unmarshalled, a NullPointerException while handling it, and ResourceAlreadyExistsException
     * are all reported as 400.
     */
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        try {
            Tenant t = (Tenant) restUtils.unmarshal(TenantImpl.class, req.getInputStream());
            tenantRemoteService.putTenant(t);
            log.debug("new organization "+ t.getId() + " was created successfully");
            restUtils.setStatusAndBody(HttpServletResponse.SC_CREATED, resp, "");

        } catch (IOException e) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage()) ;
        } catch (JAXBException e) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request organization descriptor") ;
        } catch (NullPointerException e){
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request organization descriptor" );
        } catch (ResourceAlreadyExistsException e) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        try {
            String tenantId = restUtils.extractResourceName(req.getPathInfo());
            Tenant t = (Tenant) restUtils.unmarshal(TenantImpl.class, req.getInputStream());
            // Three conditions must hold to update: the path names a tenant, that name equals the
            // body's id, and the tenant already exists. Example: path "org1" with body id "org2"
            // gives 400 "please check the request".
            if (tenantId != null && tenantId.equals(t.getId()) && tenantRemoteService.getTanent(t.getId()) != null){
                tenantRemoteService.updateTenant(t);
                log.debug("organization "+ t.getId() + " was updated successfully");
            }
            else {
                throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST,"please check the request") ;
            }
        } catch (IOException e) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage()) ;
        } catch (JAXBException e) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request organization descriptor") ;
        }

    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        String tenantIdToDelete = restUtils.extractResourceName(req.getPathInfo());
        // The cast requires restUtils to be an MTUtils instance, otherwise it throws
        // ClassCastException.
        String currentlyLoggedTenantId = ((MTUtils)restUtils).getCurrentlyLoggedTenantId();
        // Deleting your own organization is refused with IllegalStateException rather than a
        // status-bearing ServiceException.
        if (currentlyLoggedTenantId != null && currentlyLoggedTenantId.equals(tenantIdToDelete)){
            throw new IllegalStateException("a user can not delete its own organization");
        }
        // Existence is checked first so that an unknown id gives 404. A tenant that exists but
        // raises MTResourceNotVisibleException during deletion is reported as
        // IllegalArgumentException.
        if (tenantRemoteService.getTanent(tenantIdToDelete) != null){
            try{
            tenantRemoteService.deleteTenant(tenantIdToDelete);
            log.debug("organization "+ tenantIdToDelete + " was deleted by successfully");
            } catch (MTResourceNotVisibleException e) {
                throw new IllegalArgumentException("could not find " + tenantIdToDelete + " please check request parameters");
            }
        }
        else {
            throw new ServiceException(HttpServletResponse.SC_NOT_FOUND, "organization: " + tenantIdToDelete + " could not be found");
        }
    }
}
