/*
 * Implements organization management on top of the tenant services. Reads go straight to the
 * tenant service, while creation, update and deletion run as commands through the multi-tenancy
 * service. putTenant validates the tenant, chooses between create and update by looking its id up
 * first, and on create also adds the configured default users inside the same command. Each write
 * opens an audit event of the matching type before the work and attaches any resulting exception
 * to that event afterwards. Each call builds its own execution context carrying the locale of the
 * current thread.
 */
package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.TenantConfiguration;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;
import com.brirenex.jasperserver.multipleTenancy.DefaultMultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyService;
import com.brirenex.jasperserver.multipleTenancy.configuration.ConfigurationResolver;
import com.brirenex.jasperserver.multipleTenancy.configuration.NewUser;
import com.brirenex.ji.remote.services.MTOrganizationService;

import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component("mtOrganizationService")
public class MTOrganizationServiceImpl implements MTOrganizationService {

    @Resource(name="concreteTenantService")
    private TenantService tenantService;

    @Resource(name="concreteUserAuthorityService")
    private UserAuthorityService mtUserAuthorityService;

    @Resource
    private MultiTenancyService multiTenancyService;

    /**
     * Supplies the regular expressions of symbols not allowed in tenant ids and aliases and in
     * tenant names.
     */
    @Resource(name = "configurationBean")
    private TenantConfiguration configuration;

    /**
     * Must be a DefaultMultiTenancyConfiguration at runtime, because createUsers casts it to read
     * the default users of a new tenant.
     */
    @Resource
    private MultiTenancyConfiguration multiTenancyConfiguration;

    @Resource(name="concreteAuditContext")
    protected AuditContext auditContext;

    /**
     * Starts an audit event named eventName inside the audit context; the name is final so the
     * anonymous callback can read it.
     */
    private void createAuditEvent(final String eventName){
        auditContext.doInAuditContext(new AuditContext.AuditContextCallback() {
                @Override
                public void execute() {
                    auditContext.createAuditEvent(eventName);
                }
            });
    }

    /**
     * Attaches the exception as the exception property of the open audit event with this name, so
     * a failed write is recorded on the event that createAuditEvent opened.
     */
    private void addExceptionToAuditEvent(final String eventName, final Exception exception){
        auditContext.doInAuditContext(eventName, new AuditContext.AuditContextCallbackWithEvent() {
            @Override
            public void execute(AuditEvent event) {
                auditContext.addPropertyToAuditEvent("exception", exception, event);
            }
        });
    }

    @Override
    public Tenant getTenant(String tenantId) throws ErrorDescriptorException {
        return tenantService.getTenant(makeExecutionContext(), tenantId);
    }

    @Override
    public List<Tenant> getSubTenantList(String tenantId) throws ErrorDescriptorException {
        return tenantService.getAllSubTenantList(makeExecutionContext(), tenantId);
    }

    @Override
    public Tenant putTenant(final Tenant tenant) throws ErrorDescriptorException {
        // Starts as the create type so that failures found before the existing tenant is looked up
        // are audited as a create.
        String auditEventType = AuditEventType.CREATE_ORG.toString();
        try{

            if (tenant == null ){
                createAuditEvent(auditEventType);
                throw new ErrorDescriptorException("Tenant is null.");
            }
            // replaceAll drops every match of the unsupported-symbol pattern, so any change in
            // length means at least one match; with a pattern matching '#', for instance, the id
            // a#b shrinks from 3 to 2 characters and is rejected.
            if (tenant.getId().replaceAll(configuration.getTenantIdNotSupportedSymbols(), "").length() != tenant.getId().length()) {
                createAuditEvent(auditEventType);
                throw new ErrorDescriptorException("Tenant ID contains not supported symbols");
            }

            // A missing parent defaults to the id organizations, so the parent comparison in the
            // update branch always sees a non-null new value.
            if (tenant.getParentId() == null) {
                tenant.setParentId("organizations");
            }

            final ExecutionContext executionContext = makeExecutionContext();
            Tenant savedTenant = null;


            // This lookup picks the branch: no tenant with this id means create, otherwise update.
            Tenant existingTenant = tenantService.getTenant(makeExecutionContext(), tenant.getId());

            if (existingTenant == null) {

                auditEventType = AuditEventType.CREATE_ORG.toString();
                createAuditEvent(auditEventType);
                // Alias and name are checked only after the audit event exists, so a rejection is
                // recorded under create or update.
                checkUnsupportedSymbols(tenant);
                // Tenant creation and the default users run in one command, and the users are
                // created with the id of the saved tenant rather than the one passed in.
                savedTenant = (Tenant) multiTenancyService.executeCommand(new MultiTenancyService.Command() {
                    public Object execute(MultiTenancyService.ServiceOperations service) {
                        Tenant savedT = service.createTenant(executionContext, tenant, true);
                        createUsers(executionContext, service, savedT.getId());
                        return savedT;
                    }
                });

            } else {

                auditEventType = AuditEventType.UPDATE_ORG.toString();
                createAuditEvent(auditEventType);
                checkUnsupportedSymbols(tenant);

                // An update must keep the parent id already stored for the tenant; a different
                // parent is rejected.
                if ((existingTenant.getParentId() == null && tenant.getParentId() != null) ||
                        (existingTenant.getParentId() != null && tenant.getParentId() == null) ||
                        (!existingTenant.getParentId().equals(tenant.getParentId()))) {
                    throw new ErrorDescriptorException("Parent tenant id cannot be changed when updating existing tenant.");
                }

                savedTenant = (Tenant) multiTenancyService.executeCommand(new MultiTenancyService.Command() {
                    public Object execute(MultiTenancyService.ServiceOperations service) {
                        return ((service.updateTenant(executionContext, tenant)));
                    }
                });
            }
            return savedTenant;
        }catch (ErrorDescriptorException axisFault){
            addExceptionToAuditEvent(auditEventType, axisFault);
            throw axisFault;
        }
    }

    @Override
    public void deleteTenant(final String tenantId) throws ErrorDescriptorException {
        try{
            // The delete event is opened before the command runs so the catch block can attach a
            // failure to it.
            createAuditEvent(AuditEventType.DELETE_ORG.toString());
            multiTenancyService.executeCommand(new MultiTenancyService.Command() {
                public Object execute(MultiTenancyService.ServiceOperations service) {
                    // The execution context is built inside the command, so it takes the locale
                    // current when the command executes.
                    service.deleteTenant(makeExecutionContext(), tenantId);
                    return null;
                }
            });
        }catch (Exception e){
            addExceptionToAuditEvent(AuditEventType.DELETE_ORG.toString(), e);
            ErrorDescriptorException deleteException = new ErrorDescriptorException("Organization was not deleted due to referential integrity.");
            deleteException.initCause(e);
            throw deleteException;
        }
    }

    /**
     * Adds the configured default users to a new tenant; a null list adds none, and any NewUser
     * that resolves to null for this tenant is skipped.
     */
    private void createUsers(ExecutionContext context, MultiTenancyService.ServiceOperations service, String tenantId){
        List<NewUser> users = ((DefaultMultiTenancyConfiguration) multiTenancyConfiguration).getTenantDefaultUsers();
        if (users != null){
            for (int i = 0; i < users.size(); i++) {
                User aUser = ConfigurationResolver.resolveUser(mtUserAuthorityService, users.get(i), tenantId);
                if (aUser != null)
                    service.createUser(context, aUser);
            }
        }
    }

    /**
     * The alias is tested with the same pattern as the id and the name with its own pattern; the
     * first offending field throws.
     */
    private void checkUnsupportedSymbols(Tenant tenant) throws ErrorDescriptorException{

        if (tenant.getAlias().replaceAll(configuration.getTenantIdNotSupportedSymbols(), "").length() != tenant.getAlias().length())
            throw new ErrorDescriptorException("Tenant Alias contains not supported symbols");

        if (tenant.getTenantName().replaceAll(configuration.getTenantNameNotSupportedSymbols(), "").length() != tenant.getTenantName().length())
            throw new ErrorDescriptorException("Tenant Name contains not supported symbols");
    }

    /**
     * A fresh context per call carries the locale from getLocale, which subclasses may override.
     */
    protected ExecutionContext makeExecutionContext() {
        ExecutionContextImpl executionContext = new ExecutionContextImpl();
        executionContext.setLocale(getLocale());
        return executionContext;
    }

    /**
     * The method retrieves locale from {@link LocaleContextHolder}
     */
    protected Locale getLocale(){
        // LocaleContextHolder returns the locale bound to the current thread, or the system
        // default when none is bound.
        return LocaleContextHolder.getLocale();
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public void setMtUserAuthorityService(UserAuthorityService mtUserAuthorityService) {
        this.mtUserAuthorityService = mtUserAuthorityService;
    }

    public void setMultiTenancyService(MultiTenancyService multiTenancyService) {
        this.multiTenancyService = multiTenancyService;
    }

    public void setAuditContext(AuditContext auditContext) {
        this.auditContext = auditContext;
    }

    public void setConfiguration(TenantConfiguration configuration) {
        this.configuration = configuration;
    }

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }
}
