/*
 * Answers role questions against the authorities of the authentication held in the current
 * thread's Spring Security context. A single shared instance is created lazily. Varargs forms wrap
 * their arguments as lists and delegate, and authorities are re-read on every call.
 */
package com.brirenex.ji.security;

import java.util.Arrays;
import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityHelper {
	
    private static SecurityHelper instance;

    public static SecurityHelper getInstance() {
        // The check is repeated inside the class lock, so two threads arriving together still
        // create only one instance.
        if (instance == null) {
            synchronized (SecurityHelper.class) {
                if (instance == null) {
                    instance = new SecurityHelper();
                }
            }
        }

        return instance;
    }
	
	public boolean hasAnyRole(String... roles){
		System.out.print("in hasAnyRole");
		return this.hasAnyRole(Arrays.asList(roles));
	}
	
	/**
	 * The method returns true at the first authority whose string is in roles. For example, roles
	 * [A, B] and authorities [C, B] returns true at B. Empty roles or no authorities give false.
	 */
	public boolean hasAnyRole(List<String> roles){
		List<GrantedAuthority> authorities = getGrantedAuthorities();
		for(GrantedAuthority auth : authorities) {
			if (roles.contains(auth.getAuthority()))
				return true;
		}
		return false;
		
	}
	
	public boolean hasAllRoles(String... roles){
		return this.hasAllRoles(Arrays.asList(roles));
	}
	
	/**
	 * True only when every role in roles appears among the granted authorities of the user; true
	 * when roles is empty.
	 */
	public boolean hasAllRoles(List<String> roles){
		List<GrantedAuthority> authorities = getGrantedAuthorities();
		// Each requested role is scanned against all authorities. Duplicates in roles are just
		// checked again, so roles [A, A] with authorities [A] gives true.
		for(String role : roles){
			boolean found = false;
			for(GrantedAuthority auth : authorities){
				if(role.equals(auth.getAuthority())){
					found = true;
					break;
				}
			}
			if(!found)
				return false;
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private List<GrantedAuthority> getGrantedAuthorities(){
		// `SecurityContextHolder` resolves the context for the calling thread, so results depend
		// on which thread asks. The authorities collection is cast to a `List` unchecked.
		SecurityContext securityContext = SecurityContextHolder.getContext();
		Authentication authenticationToken = securityContext.getAuthentication();
		return (List<GrantedAuthority>) authenticationToken.getAuthorities();
	}

}
