/*
 * Stand-in for com.brirenex.jasperserver.war.control.JRBaseMultiActionController,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.control;

import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

public class JRBaseMultiActionController extends MultiActionController {

    protected RepositoryService repository;
    protected UserAuthorityService userAuthService;
    protected ObjectPermissionService objPermService;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    public UserAuthorityService getUserAuthService() {
        return userAuthService;
    }

    public void setUserAuthService(UserAuthorityService userAuthService) {
        this.userAuthService = userAuthService;
    }

    public ObjectPermissionService getObjPermService() {
        return objPermService;
    }

    public void setObjPermService(ObjectPermissionService objPermService) {
        this.objPermService = objPermService;
    }
}
