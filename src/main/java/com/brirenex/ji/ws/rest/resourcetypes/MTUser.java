/*
 * Adapts REST user handling to multiple organizations: a user is identified by name plus tenant
 * id. It defaults a missing tenant to the caller's own organization, accepts user names in the
 * form name|tenantId, and treats two users as the same person only when both name and tenant
 * match.
 */
package com.brirenex.ji.ws.rest.resourcetypes;

import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.rest.services.RESTUser;
import com.brirenex.jasperserver.ws.authority.WSUser;
import com.brirenex.ji.ws.rest.utils.MTUtils;

import java.util.Objects;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;

@Service("restMTUser")
public class MTUser extends RESTUser {

    private final static Log log = LogFactory.getLog(MTUser.class);

    @Resource(name = "concreteTenantService")
    private TenantService tenantService;

    @Resource
    private MTUtils mtRestUtils;

    protected WSUser fillUserDetails(WSUser user) {

        // Null and empty tenant ids are treated alike and replaced with the logged-in user's
        // tenant id.
        if(user.getTenantId()==null || "".equals(user.getTenantId())){
            user.setTenantId(mtRestUtils.getCurrentlyLoggedTenantId());
        }
        return user;
    }

    @Override
    protected Boolean isUserNameValid(String userName, WSUser user) {
        Boolean result = false;

        if(userName!=null && user !=null){

            int indexOfTenantDelimiter = userName.indexOf("|");

            // For "jdoe|org1" the delimiter is at index 4, giving user name "jdoe" and tenant
            // "org1", and both must equal the user's fields. A "|" at index 0 or no "|" at all
            // falls through to the single-tenant check. Anything after the first "|" counts as the
            // tenant id.
            if(indexOfTenantDelimiter > 0){

                String extractedUserName = userName.substring(0, indexOfTenantDelimiter);
                String tenantId = userName.substring(indexOfTenantDelimiter+1);
                result = extractedUserName.equals(user.getUsername()) && tenantId.equals(user.getTenantId());
            }else {
                result = super.isUserNameValid(userName,user);
            }
        }

        return result;
    }

    protected boolean isLoggedInUser(UserDetails currentlyLoggedUser, WSUser userToDelete) {

        // Principals that are not MetadataUserDetails never match. Objects.equals lets two null
        // tenant ids count as equal.
        return currentlyLoggedUser instanceof MetadataUserDetails
                && currentlyLoggedUser.getUsername().equals(userToDelete.getUsername())
                && Objects.equals(((MetadataUserDetails)currentlyLoggedUser).getTenantId(), userToDelete.getTenantId());
    }
}
