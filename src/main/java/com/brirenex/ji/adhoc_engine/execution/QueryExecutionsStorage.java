package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EhcacheEngineService;
import com.brirenex.jasperserver.multipleTenancy.security.MultiTenancyAuthenticationResolver;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * A service for storing/retrieving {@link AbstractExecution} to a cache. Each execution is stored per user so that is not visible
 * to other users.
 */
@Service("queryExecutionsStorage")
public class QueryExecutionsStorage {

    @Resource(name = "queryExecutorEhcacheEngineService")
    private EhcacheEngineService ehcacheEngineService;
    @Resource(name = "defaultMultiTenancyAuthenticationResolver")
    private MultiTenancyAuthenticationResolver multiTenancyAuthenticationResolver;

    /**
     * Retrieves an {@link AbstractExecution} from repository for currently logged in user under passed id.
     *
     * @param executionId identifier of the query execution.
     * @throws QueryExecutionNotFoundException if there is no execution for passed id.
     * @return query execution.
     */
    public AbstractExecution getExecution(String executionId) {
        // The key pairs the ID with the current user, so the same ID stored by another user misses
        // and raises not found.
        final Serializable key = new QueryCompositeKey(executionId, getCurrentUserQualifiedName());
        final Element element = ehcacheEngineService.getCache().get(key);
        if (element == null) {
            throw new QueryExecutionNotFoundException(executionId);
        }
        return (AbstractExecution) element.getObjectValue();
    }

    /**
     * Stores an {@link AbstractExecution} to repository and store it for currently logged in user.
     *
     * @param execution to store.
     */
    public void storeExecution(AbstractExecution execution) {
        // Stored under the user in the security context at call time. Only that user can later
        // get, list or remove it.
        final Serializable key = new QueryCompositeKey(execution.getId(), getCurrentUserQualifiedName());
        final Element element = new Element(key, execution);
        // A put with the same ID and user replaces the earlier execution.
        ehcacheEngineService.getCache().put(element);
    }

    /**
     * Removes an {@link AbstractExecution}  from repository for currently logged in user.
     *
     * @param executionId identifier of the query execution to be removed.
     * @throws QueryExecutionNotFoundException if there is no execution for passed id
     */
    public void removeExecution(String executionId) {
        final Serializable key = new QueryCompositeKey(executionId, getCurrentUserQualifiedName());
        // Looked up first so that a missing entry throws instead of the remove being a silent
        // no-op.
        final Element element = ehcacheEngineService.getCache().get(key);
        if (element == null) {
            throw new QueryExecutionNotFoundException(executionId);
        } else {
            ehcacheEngineService.getCache().remove(key);
        }
    }

    /**
     * Provides list of {@link AbstractExecution} related to current user from query executions cache. If there are none such executions
     * returned list will be empty.
     *
     * @return list of {@link AbstractExecution} related to current user.
     */
    public List<AbstractExecution> getExecutions() {
        final Ehcache cache = ehcacheEngineService.getCache();
        // Every key is cast to QueryCompositeKey, so this cache must hold no other key type.
        // Expired keys are left out.
        final List<QueryCompositeKey> allKeys = cache.getKeysWithExpiryCheck();
        final List<AbstractExecution> result = new ArrayList<AbstractExecution>();
        for(QueryCompositeKey key : allKeys){
            String userQualifiedName = key.getUserQualifiedName();
            // The current user name is resolved again for every key.
            if(userQualifiedName != null && userQualifiedName.equals(getCurrentUserQualifiedName())){
                // The entry can expire or be removed between listing the keys and this get, hence
                // the null check.
                final Element element = cache.get(key);
                if(element != null) {
                    result.add((AbstractExecution) element.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Needs an Authentication in the current security context, and the resolver must return a
     * non-null name.
     */
    String getCurrentUserQualifiedName(){
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return multiTenancyAuthenticationResolver.getQualifiedUsername(authentication).toString();
    }
}
