/*
 * Adapts REST user handling to organizations, where a user is identified by a name together with a
 * tenant id. A name of the form "name|tenant" is split and checked against both the username and
 * the tenant id of the user. An incoming user with no tenant takes the tenant of the logged-in
 * user. The check for whether a target is the logged-in user compares tenant ids as well as names.
 */
package com.brirenex.ji.ws.rest.resourcetypes;

import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.rest.services.RESTUser;
import com.brirenex.jasperserver.ws.authority.WSUser;
import com.brirenex.ji.ws.rest.utils.MTUtils;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.stereotype.Service;

@Service( value = "restMTUser")
public class MTUser extends RESTUser{

    private static final Log log = LogFactory.getLog(MTUser.class);
    @Resource(name = "concreteTenantService")
    private TenantService tenantService;
    @Resource
    private MTUtils mtRestUtils;

    /**
     * A null or empty tenant id is replaced with the logged-in user's tenant, and the same WSUser
     * object is changed and returned.
     */
    protected WSUser fillUserDetails(WSUser user) {
       if(user.getTenantId() == null || "".equals(user.getTenantId()))
        user.setTenantId(mtRestUtils.getCurrentlyLoggedTenantId());
        return user;
    }

    @Override
    protected Boolean isUserNameValid(String userName, WSUser user) {
        Boolean result = false;
        if (userName != null && user != null){
            // Example: "jdoe|org1" gives index 4, so the name is "jdoe" and the tenant is "org1".
            // A name with no "|", or one that starts with "|" (index 0), falls back to the parent
            // check. A null name or user yields false.
            int indexOfTenantDelimiter = userName.indexOf("|");
            if (indexOfTenantDelimiter > 0){
                String extractedUserName = userName.substring(0, indexOfTenantDelimiter);
                String tenantId = userName.substring(indexOfTenantDelimiter + 1);
                result = extractedUserName.equals(user.getUsername()) && tenantId.equals(user.getTenantId());
            }else{
                result = super.isUserNameValid(userName, user);
            }
        }
        return result;
    }

    /**
     * Only a MetadataUserDetails principal can match. A null tenant on both sides counts as equal,
     * while a null tenant on just one side does not.
     */
    protected boolean isLoggedInUser(UserDetails currentlyLoggedUser, WSUser userToDelete) {
        return (currentlyLoggedUser instanceof MetadataUserDetails) &&
                currentlyLoggedUser.getUsername().equals(userToDelete.getUsername()) &&
                (((MetadataUserDetails) currentlyLoggedUser).getTenantId() == null
                        ? userToDelete.getTenantId() == null
                        : ((MetadataUserDetails) currentlyLoggedUser).getTenantId().equals(userToDelete.getTenantId()));
    }
}
