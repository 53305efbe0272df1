/*
 * Turns REST path segments of the form name|tenant into web-service role objects and search
 * criteria, and normalizes the tenant ids of received role and user objects. Missing tenant ids
 * are filled from the logged-in user, taken from the Spring Security context, or from the default
 * tenant of the injected tenant service. A role whose name is in the injected public role set, or
 * whose tenant equals the injected public organization name, gets its tenant cleared to null.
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
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service("mtRestUtils")
public class MTUtils  extends Utils{
    private static final Log log = LogFactory.getLog(MTUtils.class);
    /**
     * Separates a name from its tenant id, as in "jdoe|org1"; every parser here splits at the
     * first occurrence only, so "a|b|c" yields tenant "b|c".
     */
    public static String ORGANIZATION_DELEMITER = "|";
    @Resource
    private String publicOrganizationName;
    @Resource
    private Set<String> publicRoles;
    @Resource(name = "concreteTenantService")
    private TenantService tenantService;

    @Override
	public MetadataUserDetails getCurrentlyLoggedUserDetails (){
        Authentication authenticationToken = SecurityContextHolder.getContext().getAuthentication();
        return (MetadataUserDetails) authenticationToken.getPrincipal();
    }

    public String getCurrentlyLoggedTenantId (){
        return getCurrentlyLoggedUserDetails().getTenantId();
    }
    
    public String getCurrentlyLoggedUserName (){
        return getCurrentlyLoggedUserDetails().getUsername();
    }
    
    /**
     * Asks the tenant service for the default tenant twice, once for the null check and once for
     * the id; returns null when no default tenant exists.
     */
    private String getDefaultTenantId(){
    	if (tenantService.getDefaultTenant(null)!=null) {
        	return tenantService.getDefaultTenant(null).getId();
    	} else {
    		return null;
    	}
    }
    
    /**
     * A path that already contains the delimiter is returned unchanged; without one, "jdoe"
     * becomes "jdoe|org1" if the default tenant id is "org1", or stays "jdoe" when there is no
     * default tenant.
     */
    public String getFullUserName(String pathInfo){
    	int OrganizationDelimiterIndex = pathInfo.indexOf(ORGANIZATION_DELEMITER);
        String organizationName = null;
        
        if (OrganizationDelimiterIndex != -1){
            organizationName = pathInfo.substring(OrganizationDelimiterIndex + ORGANIZATION_DELEMITER.length(), pathInfo.length());
        } else {
        	//no tenant in the request, so append the default tenant if there is one
        	organizationName = getDefaultTenantId();
        	if (organizationName!=null){
        		return pathInfo + ORGANIZATION_DELEMITER + organizationName;
        	} else {
        		return pathInfo;
        	}
        }
        
        return pathInfo;
    }

    public <T> T populateServiceObject(String pathInfo, Map parametersMap, Class<T> usedClass){
        String uri = extractResourceName(pathInfo);

        String organizationName = null;
        String uriName;
        int OrganizationDelimiterIndex = uri.indexOf(ORGANIZATION_DELEMITER);
        // With no delimiter the whole uri is the name and organizationName stays null, so a role
        // or non-public criteria gets a null tenant.
        if (OrganizationDelimiterIndex != -1){
            organizationName = uri.substring(OrganizationDelimiterIndex + ORGANIZATION_DELEMITER.length(), uri.length());
            uriName = uri.substring(0, OrganizationDelimiterIndex);
        } else {
            uriName = uri;
        }
        log.debug("populateServiceAgent: uriName: " + uriName + " organizationName: " + organizationName);
        
        // Only WSRole and WSRoleSearchCriteria produce an object; WSUser and every other class
        // give null.
        if (usedClass.equals(WSRole.class)){
            WSRole role = new WSRole();
            role.setRoleName(uriName);
            role.setTenantId(organizationName);
            return (T)role;
        } else if (usedClass.equals(WSUser.class)){
            return null;// list of objects. we will return WSUserSearchCriteria
        } else if (usedClass.equals(WSRoleSearchCriteria.class)) {
            WSRoleSearchCriteria criteria = new WSRoleSearchCriteria();
            criteria.setRoleName(uriName);
            // A public role matches across tenants, so its tenant is set to null whatever
            // organization the path named.
            if(isPublicRole(uriName)){
                criteria.setTenantId(null);
            } else {
                criteria.setTenantId(organizationName);
            }
            Object subOrgs = parametersMap.get("listSubOrgs");
            if (subOrgs != null){
                // A request parameter map may hold a single String or a String array; in the array
                // case only the first value counts, and parseBoolean gives true only for "true",
                // ignoring case.
                if (subOrgs instanceof String){
                    criteria.setIncludeSubOrgs(Boolean.parseBoolean((String)subOrgs));
                }
                if (subOrgs instanceof String[]){
                    criteria.setIncludeSubOrgs(Boolean.parseBoolean(((String[])subOrgs)[0]));
                }
            }
            return (T)criteria;
        }
        return null;
    }

    /**
     * Unlike getFullUserName, a name without a tenant falls back to the logged-in user's tenant,
     * not the default tenant; "jdoe|org1" gives name "jdoe" and tenant "org1".
     */
    public WSUserSearchCriteria getWSUserSearchCriteria(String searchCriteria){
        WSUserSearchCriteria c = new WSUserSearchCriteria();

        int tenantStartIndex = searchCriteria.indexOf("|");
        if (tenantStartIndex == -1){
            //only user name in search criteria
            c.setName(searchCriteria);
            c.setTenantId(getCurrentlyLoggedTenantId());
            log.debug("user search criteria was created. userName: " + searchCriteria);
        } else {
            String userName = searchCriteria.substring(0, tenantStartIndex);
            String tenantId = searchCriteria.substring(tenantStartIndex+1, searchCriteria.length());
            log.debug("user search criteria was created. userName: " + userName + " tenant:" + tenantId );
            c.setName(userName);
            c.setTenantId(tenantId);
        }
        return c;
    }
    
    /**
     * Exact, case-sensitive match against the injected role names.
     */
    private boolean isPublicRole(String uriName) {
        return publicRoles.contains(uriName);
    }
    /**
     * Changes the given object in place and returns that same object; objects of any other type
     * pass through untouched.
     */
    public <T> T populateServiceObject(T agent){
        //a user without tenant id gets the logged user's tenant; a public or empty role tenant becomes null
        if (agent instanceof WSUser){
            WSUser user = (WSUser) agent;
            if (user.getTenantId() == null || user.getTenantId().equals("")){
                user.setTenantId(getCurrentlyLoggedTenantId());
            }
        } else if (agent instanceof WSRole) {
            WSRole role = (WSRole) agent;
            // Calling equals on publicOrganizationName keeps a null role tenant from throwing, but
            // requires publicOrganizationName itself to be set.
            if (publicOrganizationName.equals(role.getTenantId()) || "".equals(role.getTenantId())){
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
