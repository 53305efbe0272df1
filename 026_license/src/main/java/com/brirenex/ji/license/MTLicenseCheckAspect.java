/*
 * Spring AOP around-advice that adds multitenancy license rules to methods of the
 * authenticationManager, mtUserManagerService and mtTenantService beans. Login advice runs the
 * target first and then may reject its result. The user and tenant advices run license checks
 * before proceed, so a check that throws stops the target call. Every check goes through the
 * inherited licenseManager, and the three tenant advices share throwMultitenancyNotLicensed. Login
 * reads the user's roles through a multitenant authority service class that is loaded by
 * reflection and cached in a static field.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantQualified;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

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
import org.springframework.security.Authentication;
import org.springframework.security.AuthenticationServiceException;

/**
 * Additional interceptor for multitenancy license checking in addition to regular aspect of LicenseCheckAspect.
 */
@Aspect
public class MTLicenseCheckAspect extends LicenseCheckAspect{

    /**
     * Injected by bean name; updateUser calls it directly, and getUserFromMtService uses it as the
     * target of a reflective getUser call.
     */
    @Resource(name="internalUserAuthorityServiceAlias")
    private UserAuthorityService userAuthorityService;

    public static String MT_USER_AUTHORITY_SERVICE = "com.brirenex.jasperserver.multipleTenancy.MTUserAuthorityService";
    /**
     * Null until getMtUserAuthorityService first loads it; static, so every instance of the aspect
     * shares one cached class.
     */
    private static Class mtUserAuthorityServiceClass;

    @Around("execution(* org.springframework.security.AuthenticationManager.authenticate(org.springframework.security.Authentication)) && bean(authenticationManager) && args(authentication)")
    public Authentication authenticate(ProceedingJoinPoint call, Authentication authentication) throws Throwable {
        // Authentication runs first, so bad credentials fail in the target and propagate before
        // any license work is done.
        Authentication retAuth = (Authentication) call.proceed();
        LicenseCheckStatus licenseCheckStatus = licenseManager.checkLicense();
        // A login is restricted only when all three conditions hold: the license is accepted,
        // multitenancy is not supported, and the manager is in the shut-down state; in any other
        // case the authentication is returned unchanged.
        if(licenseCheckStatus.isLicenseAccepted() && !licenseManager.isMultitenancyFeatureSupported() && licenseManager.isShutDownState()){
            String tenantId = null;
            // Principals that are not TenantQualified leave tenantId null, and null is passed on
            // to getUser.
            if (retAuth.getPrincipal() instanceof TenantQualified)
                tenantId = ((TenantQualified)retAuth.getPrincipal()).getTenantId();
            User user = getUserFromMtService(retAuth.getName(), tenantId);
            List<String> userRoles = new ArrayList<String>();
            // Role names are collected so the check below compares plain strings; each element of
            // the raw iterator is cast to Role.
            for(Iterator currentIter = user.getRoles().iterator(); currentIter.hasNext(); ){
                Role currentRole = (Role)currentIter.next();
                userRoles.add(currentRole.getRoleName());
            }
            // Only administrators or superusers get through; a user holding just ROLE_USER gets a
            // localized LIC_017 message thrown in place of the successful authentication.
            if(!userRoles.contains("ROLE_ADMINISTRATOR") && !userRoles.contains("ROLE_SUPERUSER")){
                throw new AuthenticationServiceException(getMessageSource().getMessage("LIC_017_license.block.user", null, LocaleContextHolder.getLocale()));
            }
        }
        return retAuth;
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.UserManagerService.enableAll(com.brirenex.jasperserver.api.common.domain.ExecutionContext, java.util.List)) && bean(mtUserManagerService) && args(context, users)")
    public void enableAll(ProceedingJoinPoint call, ExecutionContext context, List<String> users) throws Throwable{
        // A null list skips the license check and still proceeds with the call.
        if(users != null){
            licenseManager.canEnableUsers(users);
        }
        call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.UserManagerService.updateUser(com.brirenex.jasperserver.api.common.domain.ExecutionContext, java.lang.String, com.brirenex.jasperserver.api.metadata.user.domain.User, java.util.Set, java.util.Set)) && bean(mtUserManagerService) && args(context, userName, userDetails, assignedRoleSet, unassignedRoleSet)")
    public void updateUser(ProceedingJoinPoint call, ExecutionContext context, String userName, User userDetails, Set<Role> assignedRoleSet, Set<Role> unassignedRoleSet) throws Throwable{
        // The check applies only when the licensed user count is positive. The stored user is
        // looked up by name alone, with a null context.
        if(licenseManager.getLicenseUsersCount() > 0){
            User oldUser = userAuthorityService.getUser(null, userName);
            // Only a change from disabled to enabled is checked; staying enabled or disabling a
            // user is not. The new username is passed as a one-element list.
            if(!oldUser.isEnabled() && userDetails.isEnabled()){
                licenseManager.canEnableUsers(Arrays.asList(new String[]{userDetails.getUsername()}));
            }
        }
        call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.TenantService.putTenant(com.brirenex.jasperserver.api.common.domain.ExecutionContext, com.brirenex.jasperserver.api.metadata.user.domain.Tenant)) && bean(mtTenantService) && args(context, aTenant)")
    public void putTenant(ProceedingJoinPoint call, ExecutionContext context, Tenant aTenant) throws Throwable{
        if(!licenseManager.isMultitenancyFeatureSupported()){
            throwMultitenancyNotLicensed();
        }
        call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.TenantService.deleteTenant(com.brirenex.jasperserver.api.common.domain.ExecutionContext, java.lang.String)) && bean(mtTenantService) && args(context, tenantId)")
    public void deleteTenant(ProceedingJoinPoint call, ExecutionContext context, String tenantId) throws Throwable{
            // Deletion uses its own check, isMTSupportedToDelete, rather than
            // isMultitenancyFeatureSupported.
            if(!licenseManager.isMTSupportedToDelete()){
                throwMultitenancyNotLicensed();
            }
        call.proceed();
    }

    @Around("execution(* com.brirenex.jasperserver.api.metadata.user.service.TenantService.updateTenant(com.brirenex.jasperserver.api.common.domain.ExecutionContext, com.brirenex.jasperserver.api.metadata.user.domain.Tenant)) && bean(mtTenantService) && args(context, aTenant)")
    public void updateTenant(ProceedingJoinPoint call, ExecutionContext context, String aTenant) throws Throwable{
        if(!licenseManager.isMultitenancyFeatureSupported()){
            throwMultitenancyNotLicensed();
        }
        call.proceed();
    }


    /**
     * Joins two resource strings with no separator, logs the result and throws it as a
     * JSException, so the calling advice never reaches proceed.
     */
    private void throwMultitenancyNotLicensed(){
        String message = LicenseBean.getInstance().getResourceString("LIC_014_feature.not.licensed.multitenancy") +  LicenseBean.getInstance().getResourceString("LIC_020_licence.contact.support");
        log.error(message);
        throw new JSException(message);
    }

    private User getUserFromMtService(String userName, String tenantId) throws Exception{
         // Looks up getUser(ExecutionContext, String, String) on the loaded class and invokes it
         // on userAuthorityService with a null context; reflection errors propagate out of
         // authenticate.
         return (User)getMtUserAuthorityService().getMethod("getUser", ExecutionContext.class, String.class, String.class).invoke(userAuthorityService, null, userName, tenantId);
    }

    public Class getMtUserAuthorityService(){
        // Lazy and unsynchronized. A load failure becomes a JSException and leaves the cache null,
        // so the next call tries again.
        if(mtUserAuthorityServiceClass == null){
            try{
                mtUserAuthorityServiceClass = Class.forName(MT_USER_AUTHORITY_SERVICE);
            } catch (Exception e){
                throw new JSException("MTUserAuthorityService is not defined");
            }
        }
        return mtUserAuthorityServiceClass;
    }
}
