/*
 * Holds license helpers: a fixed set of usernames checked by isExcludedUsername, and a lookup of
 * session attributes that may be stored per client key. A value can be stored directly under its
 * name, or in a map keyed by a numeric client key under the name plus a suffix.
 */
package com.brirenex.ji.license;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class LicenseUtils {
	
	public static final String CLIENT_KEY = "clientKey";
	public static final String MANAGED_ATTR_SUFFIX = "_managedAttribute";
	
	public static final long DEFAULT_KEY = -1;
	
	/**
	 * Built once in the static block. getExcludedUsernames hands out this same set, so changes
	 * made through it affect isExcludedUsername.
	 */
	private static final Set<String> excludedUsernames;
	static {
		excludedUsernames = new HashSet<String>();
		excludedUsernames.add("superuser");
        excludedUsernames.add("jasperadmin");
        excludedUsernames.add("joeuser");
        excludedUsernames.add("demo");
        excludedUsernames.add("CaliforniaUser");
        excludedUsernames.add("anonymousUser");
	}
	
	public static Boolean isExcludedUsername(String username){
		return excludedUsernames.contains(username);
	}

	public static Set<String> getExcludedUsernames(){
		return excludedUsernames;
	}

    /**
     * Returns the plain attribute if present. Otherwise, with a clientKey parameter such as "7",
     * it reads the map stored under name + "_managedAttribute" and returns its entry for 7.
     * Without a client key it reads the map under the plain name at key -1. It returns null if no
     * map exists.
     */
    public static synchronized Object getSessionAttribute(String name, HttpServletRequest request) {
    	HttpSession s = request.getSession();
    	// first, try to get the attribute directly by its name
    	Object ret = s.getAttribute(name);
		if (ret != null) return ret;
        
    	
        String sessionKeyId = request.getParameter(CLIENT_KEY);
        long currentId = LicenseUtils.DEFAULT_KEY;
        if (sessionKeyId != null && sessionKeyId.length() > 0) {/* use managed attribute */
        	currentId = Long.parseLong(sessionKeyId);
            name += LicenseUtils.MANAGED_ATTR_SUFFIX;
        }

        try {
        	HashMap<Long, Object> map = (HashMap) s.getAttribute(name);
        	if (map != null) ret = map.get(currentId);
        }catch(NumberFormatException e){
        	System.err.println("[WARNING] Unable to retrieve map key of request. \n Currentid = " + currentId);
        	e.printStackTrace();
        }

        return ret;
    }
    
}
