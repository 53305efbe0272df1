/*
 * Enforces license limits on logins, user enabling and tenant changes by wrapping Spring beans
 * with AspectJ around-advice. The advice either checks first and then lets the call proceed, or
 * lets it proceed and then checks. Each check reads the inherited licenseManager. A failed tenant
 * check goes through executeMTErrorHandler, which logs and throws, so the wrapped call never runs.
 * The login check looks up the user by reflection, on a class loaded by name and cached in a
 * static field.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Resource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;

@Aspect
public class MTLicenseCheckAspect extends LicenseCheckAspect {

    /**
     * Tenant-aware user service, called directly in updateUser and through reflection in
     * authenticate.
     */
    @Resource(name = "internalUserAuthorityServiceAlias")
    private UserAuthorityService mtUserAuthorityService;

    @Resource(name = "tenantService")
    private TenantService tenantService;

    /**
     * Looked up with Class.forName; it is public and non-final, so a new value takes effect only
     * if set before the first lookup fills the cache.
     */
    public static String MT_USER_AUTHORITY_SERVICE = "com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService";
    /**
     * Shared by all instances and stays null until a lookup succeeds.
     */
    private static Class clazz = null;

    @Around("execution(* org.springframework.security.authentication.AuthenticationManager.authenticate(org.springframework.security.core.Authentication)) && bean(authenticationManager) && args(authentication)")
    public Authentication authenticate(ProceedingJoinPoint call, Authentication authentication) throws Throwable {
        // Proceeds first, so the block below only applies to credentials that already
        // authenticated; a failed login throws out of proceed before any license check runs.
        Authentication retAuth = (Authentication) call.proceed();
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        // The block runs only when all three hold: the license is accepted, multitenancy is not
        // licensed, and the manager reports shutdown state. If any one fails, the authenticated
        // result is returned unchanged.
        if (licenseCheckStatus.isLicenseAccepted() && !licenseManager.isMultitenancyFeatureSupported() && licenseManager.isShutDownState()) {
            String tenantId = null;
            // A principal that is not tenant-qualified leaves tenantId null, and null is passed on
            // to getUser.
            if (retAuth.getPrincipal() instanceof TenantQualified) {
                tenantId = ((TenantQualified) retAuth.getPrincipal()).getTenantId();
            }
            User user = getUserByReflectionCall(retAuth.getName(), tenantId);

            List<String> userRoles = new ArrayList<String>();
            for (Iterator currentIter = user.getRoles().iterator(); currentIter.hasNext(); ) {
                Role currentRole = (Role) currentIter.next();
                userRoles.add(currentRole.getRoleName());
            }

            // Only these two role names are exempt; for example a user holding just ROLE_USER is
            // rejected with a localized message even though the password was correct.
            if (!(userRoles.contains("ROLE_ADMINISTRATOR") || userRoles.contains("ROLE_SUPERUSER"))) {
                throw new AuthenticationServiceException(getMessageSource().getMessage("LIC_017_license.block.user", null, LocaleContextHolder.getLocale()));
            }
        }
        return retAuth;
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.UserManagerService.enableAll(com.brirenex.jasperserver.api.common.domain.ExecutionContext, java.util.List)) && bean(mtUserManagerService) && args(context, users)")
    public void enableAll(ProceedingJoinPoint call, ExecutionContext context, List<String> users) throws Throwable {
        // A null list skips the check, while an empty list is still passed to the license manager.
        if (users != null) {
            this.licenseManager.canEnableUsers(users);
        }
        call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.UserManagerService.updateUser(com.brirenex.jasperserver.api.common.domain.ExecutionContext, java.lang.String, com.brirenex.jasperserver.api.metadata.user.domain.User, java.util.Set, java.util.Set)) && bean(mtUserManagerService) && args(context, userName, userDetails, assignedRoleSet, unassignedRoleSet)")
    public void updateUser(ProceedingJoinPoint call, ExecutionContext context, String userName, User userDetails, Set<Role> assignedRoleSet, Set<Role> unassignedRoleSet) throws Throwable {
        // The lookup only happens when the licensed user count is positive; a count of zero or
        // less skips it.
        if (licenseManager.getLicenseUsersCount() > 0) {
            User oldUser = mtUserAuthorityService.getUser(null, userName);
            // Only a disabled-to-enabled change counts against the license; edits to an already
            // enabled user, or disabling a user, go straight through.
            if ((!oldUser.isEnabled() && userDetails.isEnabled())) {
                this.licenseManager.canEnableUsers(Arrays.asList(userDetails.getUsername()));
            }
        }
        call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.TenantService.putTenant(com.brirenex.jasperserver.api.common.domain.ExecutionContext, com.brirenex.jasperserver.api.metadata.user.domain.Tenant)) && bean(mtTenantService) && args(context, aTenant)")
    public void putTenant(ProceedingJoinPoint call, ExecutionContext context, Tenant aTenant) throws Throwable {
        // Blocks creating a new tenant when multitenancy is unlicensed and at least one sub-tenant
        // already exists under "organizations". For example, with no sub-tenants the first one is
        // allowed, but a second is rejected. The root id "organizations" and tenants that already
        // exist always pass.
        if (!licenseManager.isMultitenancyFeatureSupported()
                && !"organizations".equals(aTenant.getId())
                && tenantService.getTenant(null, aTenant.getId()) == null
                && tenantService.getAllSubTenantIdList(null, "organizations").size() > 0
                ){
            executeMTErrorHandler();
        }
        call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.TenantService.deleteTenant(com.brirenex.jasperserver.api.common.domain.ExecutionContext, java.lang.String)) && bean(mtTenantService) && args(context, tenantId)")
    public void deleteTenant(ProceedingJoinPoint call, ExecutionContext context, String tenantId) throws Throwable {
        // The delete decision rests entirely on the license manager.
        if (!licenseManager.isMTSupportedToDelete()) {
            executeMTErrorHandler();
        }
        call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.TenantService.updateTenant(com.brirenex.jasperserver.api.common.domain.ExecutionContext, com.brirenex.jasperserver.api.metadata.user.domain.Tenant)) && bean(mtTenantService) && args(context, aTenant)")
    public void updateTenant(ProceedingJoinPoint call, ExecutionContext context, Tenant aTenant) throws Throwable {
        // An update naming a tenant that does not exist is rejected when unlicensed; updates to
        // existing tenants pass.
        if (!licenseManager.isMultitenancyFeatureSupported()
                && tenantService.getTenant(null, aTenant.getId()) == null) {
            executeMTErrorHandler();
        }
        call.proceed();
    }

    private void executeMTErrorHandler() {
        // The two resource strings are joined with no separator.
        String message = LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy") +
                LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support");
        log.error(message);
        throw new LicenseMultiTenancyNotSupportedException(message);
    }

    private User getUserByReflectionCall(String username, String tenantId) throws Exception {
        // Finds the three-argument getUser on the loaded class and invokes it with a null
        // execution context; the injected bean must be an instance of that class for invoke to
        // succeed.
        Method method = getMtUserAuthorityService().getMethod("getUser", ExecutionContext.class, String.class, String.class);
        return (User) method.invoke(mtUserAuthorityService, null, username, tenantId);
    }

    public Class getMtUserAuthorityService() {
        if (clazz == null) {
            // If loading fails, clazz stays null, so every later call retries the lookup and
            // throws again.
            try {
                clazz = Class.forName(MT_USER_AUTHORITY_SERVICE);
            } catch (Exception e) {
                throw new JSException("MTUserAuthorityService is not defined");
            }
        }

        return clazz;
    }
}
