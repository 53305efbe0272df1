/*
 * Intercepts tenant service calls and acts only on putTenant and setTenantActiveTheme; every other
 * method proceeds untouched. For those two, it reads the tenant's stored theme, runs the call, and
 * when the theme changed asks the theme propagator bean to propagate the active theme change for
 * that tenant. A flag attribute in the execution context marks work already inside the
 * interceptor, so nested calls to these methods proceed without a second lookup or propagation.
 * Both beans are fetched from the application context by name on each call.
 */
package com.brirenex.ji.war.themes;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.StaticExecutionContextProvider;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.MTThemePropagator;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class MTThemeTenantServiceInterceptor implements MethodInterceptor, ApplicationContextAware {
    private static final Log log = LogFactory.getLog(MTThemeTenantServiceInterceptor.class);

    private String themePropagatorBeanName;
    private String tenantServiceBeanName;
    private ApplicationContext applicationContext;

    public static final String PUT_TENANT_METHOD = "putTenant";
    public static final String SET_TENANT_ACTIVE_THEME_METHOD = "setTenantActiveTheme";
    /**
     * The flag is the class's fully qualified name, which is added to and removed from the
     * context's attributes.
     */
    public static final String THEME_TENANT_SERVICE_INTERCEPTOR_FLAG = MTThemeTenantServiceInterceptor.class.getName();

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        // Matching is by method name only, so every overload with one of these names is handled.
        // The code assumes the context is argument 0, the tenant or tenant ID is argument 1, and
        // for setTenantActiveTheme the theme name is argument 2.
        if(!(PUT_TENANT_METHOD.equals(methodInvocation.getMethod().getName()) ||
                SET_TENANT_ACTIVE_THEME_METHOD.equals(methodInvocation.getMethod().getName()))) {
            return methodInvocation.proceed();
        }

        ExecutionContext executionContext = (ExecutionContext) methodInvocation.getArguments()[0];
        // A context already carrying the flag means this call is nested inside an intercepted one.
        if(executionContext != null &&
                executionContext.getAttributes().contains(THEME_TENANT_SERVICE_INTERCEPTOR_FLAG)) {
            return methodInvocation.proceed();
        }

        if(executionContext == null) {
            executionContext = StaticExecutionContextProvider.getExecutionContext();
            // The replacement is written into the argument array so that the target method and the
            // flag share one context.
            methodInvocation.getArguments()[0] = executionContext;
        }

        String tenantId = null;
        String newThemeName = null;

        if(PUT_TENANT_METHOD.equals(methodInvocation.getMethod().getName())) {
            Tenant tenant = (Tenant) methodInvocation.getArguments()[1];
            // A null tenant leaves both the ID and the new theme null.
            tenantId = tenant == null ? null : tenant.getId();
            newThemeName = tenant == null ? null : tenant.getTheme();
        }

        if(SET_TENANT_ACTIVE_THEME_METHOD.equals(methodInvocation.getMethod().getName())) {
            tenantId = (String) methodInvocation.getArguments()[1];
            newThemeName = (String) methodInvocation.getArguments()[2];
        }

        if(newThemeName == null || newThemeName.length() == 0) {
            // Only logged; the call still proceeds, and propagation is skipped later because the
            // new theme is null or empty.
            log.error("Active theme for tenant " + tenantId + " is set to null!!");
        }

        // Set before the lookup so that calls made by the lookup, the target and the propagation
        // pass through. The flag is removed from this context when this call ends.
        executionContext.getAttributes().add(THEME_TENANT_SERVICE_INTERCEPTOR_FLAG);
        try {

        TenantService tenantService = (TenantService) applicationContext.getBean(tenantServiceBeanName);
        // The tenant is read before proceed, so its theme is the value from before the change.
        Tenant existingTenant = tenantService.getTenant(executionContext, tenantId);

        Object ret = methodInvocation.proceed();

        // Propagation needs a stored tenant and non-null old and new themes that differ. For
        // example, a change from default to custom propagates, while setting default again does
        // not.
        if(existingTenant != null && (existingTenant.getTheme() != null)
                && (newThemeName != null) && !existingTenant.getTheme().equals(newThemeName)) {
            log.trace("Active theme for " + tenantId + " has changed from " + existingTenant.getTheme()
                    + " to " + newThemeName + ", updating default themes for child organizations...");
            MTThemePropagator propagator = (MTThemePropagator) applicationContext.getBean(themePropagatorBeanName);
            propagator.propagateActiveThemeChange(executionContext, tenantId);
        }

        return ret;
        } finally {
            executionContext.getAttributes().remove(THEME_TENANT_SERVICE_INTERCEPTOR_FLAG);
        }
    }

    public String getThemePropagatorBeanName() {
        return themePropagatorBeanName;
    }

    public void setThemePropagatorBeanName(String propagatorBeanName) {
        this.themePropagatorBeanName = propagatorBeanName;
    }

    public String getTenantServiceBeanName() {
        return tenantServiceBeanName;
    }

    public void setTenantServiceBeanName(String tenantServiceBeanName) {
        this.tenantServiceBeanName = tenantServiceBeanName;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
