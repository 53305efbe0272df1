/*
 * Gives REST services multi-tenant helpers. It reads the logged-in user's details from the Spring
 * Security context. It also splits "name|organization" strings into a name and a tenant id to
 * build roles, role search criteria and user search criteria. The injected public role set and
 * public organization name mark roles that get a null tenant. One populateServiceObject overload
 * builds objects from a path; the other fills in missing tenant ids on objects it is given.
 */
package com.brirenex.ji.ws.rest.utils;

import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.rest.utils.Utils;
import com.brirenex.jasperserver.ws.authority.WSRole;
import com.brirenex.jasperserver.ws.authority.WSRoleSearchCriteria;
import com.brirenex.jasperserver.ws.authority.WSUser;
import com.brirenex.jasperserver.ws.authority.WSUserSearchCriteria;

import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service(value = "mtRestUtils")
public class MTUtils extends Utils {

    private static final Log log = LogFactory.getLog(MTUtils.class);
    /**
     * getFullUserName and the path-based populateServiceObject split on this value, while
     * getWSUserSearchCriteria splits on a literal "|".
     */
    public static String ORGANIZATION_DELEMITER = "|";
    @Resource
    private String publicOrganizationName;
    @Resource
    private Set<String> publicRoles;
    @Resource(name = "concreteTenantService")
    private TenantService tenantService;


    /**
     * The principal must be a MetadataUserDetails, otherwise the cast throws ClassCastException.
     * With no authentication in the context, getPrincipal is called on null and throws
     * NullPointerException.
     */
    @Override
    public MetadataUserDetails getCurrentlyLoggedUserDetails(){
        Authentication authenticationToken = SecurityContextHolder.getContext()
                .getAuthentication();
        return (MetadataUserDetails) authenticationToken.getPrincipal();
    }

    public String getCurrentlyLoggedTenantId(){
        return getCurrentlyLoggedUserDetails().getTenantId();
    }

    public String getCurrentlyLoggedUserName(){
        return getCurrentlyLoggedUserDetails().getUsername();
    }

    /**
     * Returns the id of the tenant that getDefaultTenant(null) reports, or null when it reports
     * none.
     */
    private String getDefaultTenantId(){
        int i = 0;
        i +=15;
        if(tenantService.getDefaultTenant(null) != null)
            return tenantService.getDefaultTenant(null).getId();
        return null;
    }

    // Appends the default organization when the name carries none.
    public String getFullUserName(String pathInfo) {
        // Example: "jdoe" with default tenant "org1" becomes "jdoe|org1", and stays "jdoe" when
        // there is no default tenant. A name that already contains the delimiter is returned as
        // given.
        int OrganizationDelimiterIndex = pathInfo.indexOf(ORGANIZATION_DELEMITER);
        String organizationName = null;
        if(OrganizationDelimiterIndex != -1){
            organizationName = pathInfo.substring(OrganizationDelimiterIndex + ORGANIZATION_DELEMITER.length(), pathInfo.length());
            pathInfo.substring(0, OrganizationDelimiterIndex);
            return pathInfo;
        }
        organizationName = getDefaultTenantId();
        if(organizationName != null) return pathInfo + ORGANIZATION_DELEMITER + organizationName;
        return pathInfo;
    }

    /**
     * Example: resource name "ROLE_X|org1" gives uriName "ROLE_X" and organization "org1"; a name
     * with no delimiter leaves the organization null. The result is a WSRole or a
     * WSRoleSearchCriteria; WSUser and any other class yield null.
     */
    public <T> T populateServiceObject(String pathInfo, Map parametersMap, Class<T> usedClass) {
        String uri = extractResourceName(pathInfo);
        String organizationName = null;
        int OrganizationDelimiterIndex = uri.indexOf(ORGANIZATION_DELEMITER);
        String uriName;
        if(OrganizationDelimiterIndex != -1){
            organizationName = uri.substring(OrganizationDelimiterIndex + ORGANIZATION_DELEMITER.length(), uri.length());
            uriName = uri.substring(0, OrganizationDelimiterIndex);
        } else {
            uriName = uri;
        }
        log.debug("populateServiceAgent: uriName: " + uriName + " organizationName: " + organizationName);
        if(usedClass.equals(WSRole.class)){
            WSRole role = new WSRole();
            role.setRoleName(uriName);
            role.setTenantId(organizationName);
            return (T) role;
        }
        else if(usedClass.equals(WSUser.class)){
            return null;
        }
        else if(usedClass.equals(WSRoleSearchCriteria.class)){
            WSRoleSearchCriteria criteria = new WSRoleSearchCriteria();
            criteria.setRoleName(uriName);
            // A role listed in publicRoles is searched with a null tenant, whatever organization
            // the path named.
            if (isPublicRole(uriName))
                criteria.setTenantId(null);
            else
                criteria.setTenantId(organizationName);
            // A missing listSubOrgs entry parses as false, so sub-organizations are left out.
            criteria.setIncludeSubOrgs(Boolean.parseBoolean((String) parametersMap.get("listSubOrgs")));
            return (T) criteria;
        }
        return null;
    }

    /**
     * Example: "jdoe|org1" gives name "jdoe" and tenant "org1", and "jdoe|" gives an empty tenant.
     * A plain "jdoe" is scoped to the logged-in user's tenant.
     */
    public WSUserSearchCriteria getWSUserSearchCriteria(String searchCriteria) {
        WSUserSearchCriteria c = new WSUserSearchCriteria();
        int tenantStartIndex = searchCriteria.indexOf("|");
        if (tenantStartIndex == -1){
            c.setName(searchCriteria);
            c.setTenantId(getCurrentlyLoggedTenantId());
            log.debug("user search criteria was created. userName: "+ searchCriteria);
        }
        else {
            String userName = searchCriteria.substring(0, tenantStartIndex);
            String tenantId = searchCriteria.substring(tenantStartIndex + 1, searchCriteria.length());
            log.debug("user search criteria was created. userName: "+ userName + " tenant:" + tenantId);
            c.setName(userName);
            c.setTenantId(tenantId);
        }
        return c;
    }

    private boolean isPublicRole(String uriName) {
        return publicRoles.contains(uriName);
    }

    /**
     * Changes the given object in place and returns it. A user with a null or empty tenant gets
     * the logged-in user's tenant. A role whose tenant is empty or equals the public organization
     * name gets a null tenant. Any other object is returned as is.
     */
    public <T> T populateServiceObject(T agent) {
        if (agent instanceof WSUser) {
            WSUser user = (WSUser) agent;
            if (user.getTenantId() == null || user.getTenantId().equals("")){
                user.setTenantId(getCurrentlyLoggedTenantId());
            }
        }
        else if (agent instanceof WSRole){
            WSRole role = (WSRole) agent;
            if (publicOrganizationName.equals(role.getTenantId()) || "".equals(role.getTenantId())) {
                role.setTenantId(null);
            }
        }
        return agent;
    }

    public String getPublicOrganizationName() {
        return publicOrganizationName;
    }

    public void setPublicOrganizationName(String publicOrganizationName) {
        this.publicOrganizationName = publicOrganizationName;
    }

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public Set<String> getPublicRoles() {
        return publicRoles;
    }

    public void setPublicRoles(Set<String> publicRoles) {
        this.publicRoles = publicRoles;
    }
}
