/*
 * REST resource for organizations, mapping HTTP GET, PUT, POST and DELETE onto
 * TenantRemoteService. The organization id is taken from the last segment of the request path, and
 * request and response bodies are TenantImpl XML marshalled with JAXB. Errors become
 * ServiceExceptions carrying HTTP status codes, mostly 400 for bad input and 404 for missing
 * organizations.
 */
package com.brirenex.ji.ws.rest.resourcetypes;

import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.client.TenantImpl;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.jasperserver.remote.exception.AccessDeniedException;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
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

@Service("restOrganization")
public class Organization extends RESTAbstractService {

    private final static Log log = LogFactory.getLog(Organization.class);

    @Resource
    private TenantRemoteService tenantRemoteService;

    public void setTenantRemoteService(TenantRemoteService tenantRemoteService) {
        this.tenantRemoteService = tenantRemoteService;
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        // With listSubOrgs this id is the parent organization; otherwise it is the organization to
        // fetch.
        String tenantId = restUtils.extractResourceName(req.getPathInfo());
        // Boolean.parseBoolean is true only for "true", ignoring case. A missing parameter yields
        // false and selects the single-organization branch.
        if ( Boolean.parseBoolean(req.getParameter("listSubOrgs"))) {
            List<Tenant> tenants = tenantRemoteService.getSubTenantsList(tenantId);

            restUtils.setStatusAndBody(HttpServletResponse.SC_OK, resp, generateTenantsListResponse(tenants));
            log.debug("retrieved sub tenants for organization: " + tenantId);
        }else{
            try {
                StringWriter sw = new StringWriter();
                Tenant t = tenantRemoteService.getTenant(tenantId);
                // A null tenant is turned into a 404 before marshalling.
                if(t ==null){
                    throw new ServiceException(HttpServletResponse.SC_NOT_FOUND, "Organization " + tenantId + " not found");
                }
                restUtils.getMarshaller(TenantImpl.class).marshal(t,sw);
                restUtils.setStatusAndBody(HttpServletResponse.SC_OK, resp, sw.toString());
            } catch (JAXBException e) {
                throw new ServiceException(e.getLocalizedMessage());
            } catch (AccessDeniedException e){
                // Access denied is reported as 400 with no message.
                throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, null);
            }
        }
    }

    /**
     * Marshals each tenant into the same writer between tenantsList tags, so the body is that
     * wrapper element around the marshalled tenants, in list order.
     */
    private String generateTenantsListResponse(List<Tenant> tenants){
        try {
            StringWriter sw = new StringWriter();
            sw.append("<tenantsList>");
            for(int i=0; i<tenants.size(); i++){
                restUtils.getMarshaller(TenantImpl.class).marshal(tenants.get(i), sw);
            }
            sw.append("</tenantsList>");
            return sw.toString();
        } catch (JAXBException e) {
            throw new ServiceException(e.getLocalizedMessage());
        }
    }
    
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {

        try {
            // PUT creates an organization from the body alone. The path is not consulted, and
            // success returns 201 with an empty body.
            Tenant t = (Tenant) restUtils.unmarshal(TenantImpl.class, req.getInputStream());
            tenantRemoteService.putTenant(t, true);

            log.debug("new organization " + t.getId() + " was created successfully");

            restUtils.setStatusAndBody(HttpServletResponse.SC_CREATED, resp, "");
        } catch (IOException e){
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (JAXBException e) {
            // Parse errors and null dereferences during creation both map to the same 400
            // descriptor message.
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request organization descriptor");
        } catch (java.lang.NullPointerException e){
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request organization descriptor");
        } catch (RemoteException e){
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {

        try {
             String tenantId = restUtils.extractResourceName(req.getPathInfo());
             Tenant t = (Tenant)restUtils.unmarshal(TenantImpl.class, req.getInputStream());
             // The path id must be present and equal the id in the body, so an organization's id
             // can't be changed through the body; a mismatch is rejected with 400 before any
             // update.
             if(tenantId == null || !tenantId.equals(t.getId())) throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request");
             tenantRemoteService.updateTenant(t);
            log.debug("organization " + t.getId() + " was updated successfully");
        }catch (IOException e){
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } catch (JAXBException e) {
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request organization descriptor");
        } catch (RemoteException e){
            throw new ServiceException(HttpServletResponse.SC_BAD_REQUEST, "please check the request");
        }
    }
    
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws ServiceException {
        String tenantIdToDelete = restUtils.extractResourceName(req.getPathInfo());
        // Requires restUtils to be an MTUtils instance, or the cast throws ClassCastException.
        String currentlyLoggedTenantId = ((MTUtils)restUtils).getCurrentlyLoggedTenantId();
         // Deleting the caller's own organization is refused before the remote call. This throws
         // IllegalStateException rather than ServiceException.
         if(currentlyLoggedTenantId!=null && currentlyLoggedTenantId.equals(tenantIdToDelete)) {
            throw new IllegalStateException("a user can not delete its own organization");
        }
        try {
            tenantRemoteService.deleteTenant(tenantIdToDelete);

            log.debug("organization " + tenantIdToDelete + " was deleted by successfully");
        } catch (MTResourceNotVisibleException e){
            throw new IllegalArgumentException("could not find " + tenantIdToDelete + " please check request parameters");
        } catch (ResourceNotFoundException rnfe){
            throw new ServiceException(HttpServletResponse.SC_NOT_FOUND, "organization: " + tenantIdToDelete + " could not be found");
        }
    }
}
