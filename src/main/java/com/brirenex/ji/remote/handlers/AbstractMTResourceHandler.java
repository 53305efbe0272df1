/*
 * Lets a resource handler decide whether the current user may create or modify a resource type. It
 * matches the user's Spring Security authorities against a role list that is injected as a map
 * keyed by the resource interface name. Each call reads the authentication bound to the current
 * thread.
 */
package com.brirenex.ji.remote.handlers;

import com.brirenex.jasperserver.remote.handlers.AbstractResourceHandler;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class AbstractMTResourceHandler extends AbstractResourceHandler {
	
	private static final Log log = LogFactory.getLog(AbstractMTResourceHandler.class);
	
	@Resource(name="rolesThatCanCreateModifyResources")
	private Map<String, List<String>> rolesThatCanCreateModifyResources;
	
    public boolean canUserModifyResource(String resourceInterfaceName) {
    	// Requires an authenticated context: getAuthentication() is dereferenced without a null
    	// check. The authorities collection is also cast to a List.
    	Authentication authenticationToken = SecurityContextHolder.getContext().getAuthentication();
        
    	List<GrantedAuthority> authorities = (List<GrantedAuthority>) authenticationToken.getAuthorities();
        
    	List<String> rolesThatCanModify = rolesThatCanCreateModifyResources.get(resourceInterfaceName);
    	// A resource type with no entry in the map is denied to every user, whatever their roles.
    	if (rolesThatCanModify == null) {
    		return false;
    	}
    	
    	// Grants access on the first authority whose name appears in the configured list,
    	// comparing the exact strings.
    	for (GrantedAuthority auth : authorities) {
			boolean canModify = rolesThatCanModify.contains(auth.getAuthority());
			
			// if the user has role that is allowed to modify, short-circuit finish
	    	if (canModify) {
	    		log.debug(rolesThatCanModify.contains(auth.getAuthority()));
	    		
	    		return true;
			}
		}
    	
    	return false;
    }
    
    public Map<String, List<String>> getRolesThatCanCreateModifyResources() {
    	return rolesThatCanCreateModifyResources;
    }
    
    public void setRolesThatCanCreateModifyResources(Map<String, List<String>> rolesThatCanCreateModifyResources) {
		this.rolesThatCanCreateModifyResources = rolesThatCanCreateModifyResources;
	}
}
