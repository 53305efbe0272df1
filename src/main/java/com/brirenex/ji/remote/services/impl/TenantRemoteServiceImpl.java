package com.brirenex.ji.remote.services.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.logging.audit.context.AuditContext;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEvent;
import com.brirenex.jasperserver.api.logging.audit.domain.AuditEventType;
import com.brirenex.jasperserver.api.metadata.tenant.service.TenantPersistenceResolver;
import com.brirenex.jasperserver.api.metadata.user.domain.Tenant;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoTenant;
import com.brirenex.jasperserver.api.metadata.user.service.TenantService;
import com.brirenex.jasperserver.multipleTenancy.DefaultMultiTenancyConfiguration;
import com.brirenex.jasperserver.multipleTenancy.MTResourceNotVisibleException;
import com.brirenex.jasperserver.multipleTenancy.TenantManagerService;
import com.brirenex.jasperserver.remote.exception.AccessDeniedException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.ResourceAlreadyExistsException;
import com.brirenex.jasperserver.remote.exception.ResourceNotFoundException;
import com.brirenex.ji.remote.services.TenantRemoteService;

import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Remote service over tenant management: it validates and completes client-supplied tenants, then
 * wraps each create, update and delete in an audit event of the matching type.
 */
@Service("tenantRemoteService")
public class TenantRemoteServiceImpl implements TenantRemoteService {
	
	protected static final Log log = LogFactory.getLog(TenantRemoteServiceImpl.class);
	
	@Resource(name = "tenantManagerService")
    private TenantManagerService tenantManagerService;

    @Resource(name = "concreteTenantService")
    private TenantService tenantService;
    
    @Resource
    private TenantPersistenceResolver mtUserAuthorityService;
    
    @Resource(name = "concreteAuditContext")
    protected AuditContext auditContext;
    
    @Resource(name = "multiTenancyConfiguration")
    private DefaultMultiTenancyConfiguration multiTenancyConfiguration;

    private Pattern tenantIdNotSupportedSymbols;
    private Pattern tenantNameNotSupportedSymbols;

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

    public TenantManagerService getTenantManagerService() {
        return tenantManagerService;
    }

    public void setTenantManagerService(TenantManagerService tenantManagerService) {
        this.tenantManagerService = tenantManagerService;
    }
    
    @Override
    public void deleteTenant(String tenantId) throws ResourceNotFoundException {
    	/*
    	 * Find tenant first to check if it exists
    	 */
    	Tenant existing = tenantService.getTenant(null, tenantId);
    	// A missing tenant is rejected before any audit event is opened, so not-found requests
    	// leave no DELETE_ORG event.
    	if (existing == null){
    		throw new ResourceNotFoundException(tenantId);
    	}
    	/*
    	 * Create audit event
    	 */
        createAuditEvent(AuditEventType.DELETE_ORG.toString(), existing);
        try {
        	tenantManagerService.delete(null, tenantId);
        } catch (RuntimeException ex) {
        	/*
        	 * Log failure if any and rethrow exception
        	 */
        	auditException(AuditEventType.DELETE_ORG.toString(), ex);
        	throw ex;
        } finally {
        	/*
        	 * Close audit event anyway
        	 */
        	closeAuditEvent(AuditEventType.DELETE_ORG.toString());
        }
    }

    @Override
    public List<Tenant> getSubTenantsList(String tenantId) {
    	/*
    	 * Returns list of sub-tenants 
    	 */
        return tenantService.getSubTenantList(null, tenantId);
    }

	@Override
	public List<Tenant> getSubTenantsList(String searchString, String rootTenantId, int depth, boolean includeParents, String sortBy) {
		List<Tenant> result = tenantService.getAllSubTenantList(null, rootTenantId, searchString, depth,sortBy);
		/*
		 * Resolve parents for deep nested children if expected
		 */
		if (includeParents){
			// The index loop re-reads size on every pass because resolveParents appends missing
			// parents to result, and appended parents are visited too. A for-each loop here would
			// fail with ConcurrentModificationException.
			for (int i=0; i<result.size(); i++){
				resolveParents(result.get(i), result, rootTenantId);
			}
		}
		return result; 
	}
    
    @Override
	public Tenant getTenant(String tenantId) throws AccessDeniedException {
		try {
			/*
			 * Load and return tenant
			 * In case if permissions are not enough
			 * we throw rest AccessDeniedException
			 */
			return tenantService.getTenant(null, tenantId);
		} catch (MTResourceNotVisibleException js){
			// Only a tenant hidden from the caller lands here; a tenant that does not exist comes
			// back as null from getTenant.
			throw new AccessDeniedException(tenantId);
		}
	}

	
	/**
	 * Same order as update: invalid input throws before any CREATE_ORG audit event exists.
	 */
	@Override
	public void putTenant(Tenant tenant, boolean createDefaultUsers) throws ResourceAlreadyExistsException, ResourceNotFoundException, IllegalParameterValueException, AccessDeniedException {
		/*
		 * Do set & validate required params
		 * Throw appropriate exception if something is wrong
		 */
		resolveParams(tenant);
		
		ExecutionContext context = null;
		
		/*
		 * For removing default users creatiion
		 * we need to provide special attribute with skip command
		 * Rise Excefution context with this specific atribute
		 */
		if (!createDefaultUsers){
			context = new ExecutionContextImpl();
	    	// Only this path builds a context; when default users are wanted, the context passed
	    	// on stays null.
	    	context.getAttributes().add("skipDefaultUsersCreation");
		}
		
		/*
    	 * Create audit event
    	 */
        createAuditEvent(AuditEventType.CREATE_ORG.toString(), tenant);
        try {
        	tenantManagerService.create(context, tenant);
        } catch (RuntimeException ex) {
        	/*
        	 * Log failure if any and rethrow exception
        	 */
        	auditException(AuditEventType.CREATE_ORG.toString(), ex);
        	throw ex;
        } finally {
        	/*
        	 * Close audit event anyway
        	 */
        	closeAuditEvent(AuditEventType.CREATE_ORG.toString());
        }
		
	}

	/**
	 * Validation and merging run before the audit event is opened, so rejected updates are not
	 * audited.
	 */
	@Override
	public void updateTenant(Tenant tenant) throws ResourceNotFoundException, ResourceAlreadyExistsException, AccessDeniedException, IllegalParameterValueException {
		/*
		 * Updating provided tenant
		 * 1) check if parameters are correct
		 * 2) check that required parameters are provided
		 * 3) keep system parameters which are not allowed to change
		 * For optional parameters:
		 * if attribute has not been provided by end user
		 * it is left unchanged
		 */
		doUpdateTenant(tenant);
		
		/*
    	 * Create audit event
    	 */
        createAuditEvent(AuditEventType.UPDATE_ORG.toString(), tenant);
        try {
        	tenantManagerService.update(null, tenant);
        } catch (RuntimeException ex) {
        	/*
        	 * Log failure if any and rethrow exception
        	 */
        	auditException(AuditEventType.UPDATE_ORG.toString(), ex);
        	throw ex;
        } finally {
        	/*
        	 * Close audit event anyway
        	 */
        	closeAuditEvent(AuditEventType.UPDATE_ORG.toString());
        }
	
	}
	
	protected AuditEvent createAuditEvent(String auditEventName, Tenant tenant) {
		return auditContext.createAuditEvent(auditEventName);
	}

	protected void closeAuditEvent(String auditEventName) {
		/*
		 * Close currently opened audit event with given name
		 */
		auditContext.closeAuditEvent(auditContext.getOpenedAuditEvent(auditEventName));
	}
	
	protected void auditException(String auditEventName, Exception ex) {
		auditContext.addPropertyToAuditEvent("exception", ex, auditContext.getOpenedAuditEvent(auditEventName));
	}

	/**
	 * Walks up from a tenant until it has no parent or its parent is the root; ancestors not yet
	 * in result are loaded and appended. Example: root "A", result [C], C's parent B, B's parent
	 * A: B is loaded and appended, giving [C, B], and the walk stops at A.
	 */
	private void resolveParents(Tenant tenant, List<Tenant> result, String rootTenantId) {
		String parentId = tenant.getParentId();
		// Resolving parents stops when we are above root tenant
		if(parentId != null && !parentId.equals(rootTenantId)){
			
			Tenant parent =  findParentInResult(parentId, result);
			if(parent == null){
				parent = tenantService.getTenant(null, parentId);
				result.add(parent);
			}
			resolveParents(parent, result, rootTenantId);
		}
	}

	private Tenant findParentInResult(String id, List<Tenant> result) {
		/* 
		 * Looks up tenant with provided id
		 * in the result list, starting from the end
		 */
		for (int i=result.size()-1; i>-1; i--){
			Tenant t = result.get(i);
			if(t.getId().equals(id)){
				return t;
			}
		}
		return null;
	}
	
	/**
	 * Mutates the passed tenant in place, filling in ID, parent and name defaults, so
	 * tenantManagerService.create receives the completed object.
	 */
	private void resolveParams(Tenant tenant) throws ResourceAlreadyExistsException, ResourceNotFoundException, IllegalParameterValueException, AccessDeniedException {
		/*
		 * Alias is required parameter 
		 * Thus if it is not specified or empty we break inserting
		 */
		if (tenant.getAlias() == null || "".equals(tenant.getAlias()) || getIdNotSupportedSymbolsPattern().matcher(tenant.getAlias()).find()){
			// Rejected when null, empty, or when any part matches the ID symbol pattern; the alias
			// is checked against the ID pattern, not the name pattern.
			throw new IllegalParameterValueException("alias", tenant.getAlias());
		}else{
			/*
			 * If alias is valid we do check if it already exists
			 * Tenant with existing alias is not allowed to be created
			 */
			if(mtUserAuthorityService.getPersistentTenantByAlias(tenant.getAlias(), false) != null){
				throw new ResourceAlreadyExistsException("Tenant with alias '" + tenant.getAlias() + "' already exists", new String[]{"tenant.alias", tenant.getAlias()});
			}
		}
		/*
		 * If ID is not set by end user
		 * we automatically set unique one 
		 * based on alias provided
		 */
		if (tenant.getId() == null){
			tenant.setId(tenantService.getUniqueTenantId(tenant.getAlias()));
		} else {
			/*
			 * In case if ID has been provided 
			 * we check if it is not empty
			 * and do not have ot-allowed symbols
			 */
			if ("".equals(tenant.getId()) || getIdNotSupportedSymbolsPattern().matcher(tenant.getId()).find()){
				throw new IllegalParameterValueException("id", tenant.getId());
			}else{
				/*
				 * If provided ID is valid
				 * we do check for it's existance
				 * Tenants with the same ID are 
				 * not allowed to be created
				 */
				try{
					if (tenantService.getTenant(null, tenant.getId()) != null){
						throw new ResourceAlreadyExistsException("Tenant with id '" + tenant.getId() + "' already exists", new String[]{"tenant.id", tenant.getId()});
					}
				}catch(MTResourceNotVisibleException e){
					// A tenant that exists but is hidden from the caller still counts as taken, so
					// its ID cannot be reused.
					throw new ResourceAlreadyExistsException("Tenant with id '" + tenant.getId() + "' already exists", new String[]{"tenant.id", tenant.getId()});
				}
			}
		}
		/*
		 * If ParentID is not set
		 * we put tenant of the current user
		 * or root "organizations" tenant
		 */
		if (tenant.getParentId() == null){
			// The parent defaults to the current user's tenant, or to "organizations" when the
			// user has no tenant ID.
			String currentRoot = ((User) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getTenantId();
			tenant.setParentId(currentRoot == null? "organizations":currentRoot);
		}
		/*
		 * Check if we can locate parent tenant at all
		 */
		try{
			if (tenantService.getTenant(null, tenant.getParentId()) == null){
				throw new ResourceNotFoundException(tenant.getParentId());
			}
		}catch(MTResourceNotVisibleException e){
			// Unlike the ID check above, an invisible parent is reported as access denied, because
			// the new tenant cannot be placed under it.
			throw new AccessDeniedException(tenant.getParentId());
		}
		/*
		 * TenantName is just to be valid
		 * we do not check for it's existance
		 * We maet set TenantName automatically
		 * based on provided alias if it is not provided
		 */
		if (tenant.getTenantName() == null){
			// The defaulted name is the alias, which has already passed the ID symbol check; the
			// name symbol check applies only to names the client sent.
			tenant.setTenantName(tenant.getAlias());
		}else if ("".equals(tenant.getTenantName()) || getNameNotSupportedSymbolsPattern().matcher(tenant.getTenantName()).find()){
			throw new IllegalParameterValueException("name", tenant.getTenantName());
		}
	}
	
	private void doUpdateTenant(Tenant tenant) throws ResourceNotFoundException, ResourceAlreadyExistsException, AccessDeniedException, IllegalParameterValueException {
		/*
		 * Check for provided tenant do exist
		 */
		Tenant existing = null;
		try{
			existing = tenantService.getTenant(null, tenant.getId());
			if (existing == null){
				throw new ResourceNotFoundException(tenant.getId());
			}
		}catch(MTResourceNotVisibleException e){
			throw new AccessDeniedException(tenant.getId());
		}
		/*
		 * Alias is optional
		 * if not specified it is left unchanged
		 * if specified we do check:
		 * 1) It does NOT have not-allowed symbols
		 * 2) It is unique and does not exists
		 */
		if (tenant.getAlias() == null){
			tenant.setAlias(existing.getAlias());
		}else{
			if ("".equals(tenant.getAlias()) || getIdNotSupportedSymbolsPattern().matcher(tenant.getAlias()).find()){
				throw new IllegalParameterValueException("alias", tenant.getAlias());
			}
			RepoTenant tenantWithAlias = mtUserAuthorityService.getPersistentTenantByAlias(tenant.getAlias(), false);
			// An alias held by the tenant being updated is not a conflict, so resending the
			// current alias succeeds.
			if(tenantWithAlias != null && !tenantWithAlias.getTenantId().equals(tenant.getId())){
				throw new ResourceAlreadyExistsException("Tenant with alias '" + tenant.getAlias() + "' already exists", new String[]{"tenant.alias", tenant.getAlias()});
			}
		}
		/*
		 * TenantName is which us optional
		 * If is not set left unchanged
		 * If set we supress checking
		 * for uniquesness
		 */
		if (tenant.getTenantName() == null){
			tenant.setTenantName(existing.getTenantName());
		}else if ("".equals(tenant.getTenantName()) || getNameNotSupportedSymbolsPattern().matcher(tenant.getTenantName()).find()){
			throw new IllegalParameterValueException("name", tenant.getTenantName());
		}
		/*
		 * Another optional parameter that might be not set
		 * If not set left unchanged
		 */
		if (tenant.getTenantDesc() == null){
			tenant.setTenantDesc(existing.getTenantDesc());
		}
		/*
		 * Left this optional parameter unchanged if not set
		 */
		if (tenant.getTenantNote() == null){
			tenant.setTenantNote(existing.getTenantNote());
		}
		/*
		 * Left this optional parameter unchanged if not set
		 */
		if (tenant.getTheme() == null){
			tenant.setTheme(existing.getTheme());
		}
		/*
		 * There are 3 parameters that user is definetly NOT allowed to set
		 * Thus we do completely ignore them
		 * and set default values (taken from ORG that being updated)
		 */
		tenant.setTenantFolderUri(existing.getTenantFolderUri());
		// Like the folder URI above, the tenant URI and parent always come from the stored tenant,
		// overriding client values, so an update cannot move a tenant.
		tenant.setTenantUri(existing.getTenantUri());
		tenant.setParentId(existing.getParentId());
		
	}
	
	public Pattern getIdNotSupportedSymbolsPattern() {
        // Compiled on first use and then reused; later changes to the configured symbols are not
        // picked up by this instance.
        if (tenantIdNotSupportedSymbols == null) {
            tenantIdNotSupportedSymbols = Pattern.compile(multiTenancyConfiguration.getTenantIdNotSupportedSymbols());
        }
        return tenantIdNotSupportedSymbols;
    }

    public Pattern getNameNotSupportedSymbolsPattern() {
        if (tenantNameNotSupportedSymbols == null) {
            tenantNameNotSupportedSymbols = Pattern.compile(multiTenancyConfiguration.getTenantNameNotSupportedSymbols());
        }
        return tenantNameNotSupportedSymbols;
    }

}
