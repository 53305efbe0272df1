/*
 * Keeps query executions in an Ehcache, keyed by execution id together with the qualified name of
 * the user in the current security context, so each user reaches only their own entries. Store,
 * lookup, removal and listing first make sure one cleaner timer runs for the cache, and that timer
 * is shut down when the bean is destroyed. Lookups and removals of an absent entry throw
 * QueryExecutionNotFoundException.
 */
package com.brirenex.ji.adhoc_engine.execution;

import com.brirenex.commons.datarator.EhCacheImpl;
import com.brirenex.jasperserver.multipleTenancy.security.MultiTenancyAuthenticationResolver;
import com.brirenex.ji.adhoc_engine.execution.request.AbstractExecution;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.springframework.context.annotation.Profile;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Profile("jrs")
@Service("queryExecutionsStorage")
public class QueryExecutionsEhcacheStorage extends QueryExecutionsStorage{

    @Resource(name = "queryExecutorEngineCache")
    private Ehcache cache;

    @Resource(name = "defaultMultiTenancyAuthenticationResolver")
    private MultiTenancyAuthenticationResolver multiTenancyAuthenticationResolver;

    String cleanerTaskName = "JasperServer Query Executor Engine EhCache Cleaner";

    protected Timer cleanerTimer;

    /**
     * Synchronized so that concurrent first calls create only one timer; the field stays set until
     * shutdown clears it.
     */
    private synchronized void startCleanerThread(){
        if (cleanerTimer == null){
            cleanerTimer = EhCacheImpl.startCleanerThread(cleanerTaskName, cache);
        }
    }

    @Override
    public AbstractExecution getExecution(String executionId) {
        startCleanerThread();
        // Because the key includes the current user, an id stored under another user is not found
        // here and ends in the not-found exception.
        Serializable key = new QueryCompositeKey(executionId, getCurrentUserQualifiedName());
        Element element = cache.get(key);
        if (element == null){throw new QueryExecutionNotFoundException(executionId);}
        return (AbstractExecution) element.getObjectValue();
    }

    @Override
    public void storeExecution(AbstractExecution execution) {
        startCleanerThread();
        Serializable key = new QueryCompositeKey(execution.getId(), getCurrentUserQualifiedName());
        Element element = new Element(key, execution);
        cache.put(element);
    }

    public AbstractExecution removeExecution(String executionId, boolean ignored) {
        startCleanerThread();
        Serializable key = new QueryCompositeKey(executionId, getCurrentUserQualifiedName());
        Element element = cache.get(key);
        // Reading before removing lets the method throw for an unknown id and still return the
        // execution it removed.
        if (element == null){throw new QueryExecutionNotFoundException(executionId);}
        cache.remove(key);
        return (AbstractExecution) element.getObjectValue();
    }

    public List<AbstractExecution> getExecutions(boolean ignored) {
        startCleanerThread();
        // Expired keys are left out; every key is taken as a QueryCompositeKey, and only those
        // whose user name matches the current user are kept.
        List<QueryCompositeKey> allKeys = cache.getKeysWithExpiryCheck();
        List<AbstractExecution> result = new ArrayList<>();
        for (QueryCompositeKey key : allKeys) {
            String userQualifiedName = key.getUserQualifiedName();
            if (userQualifiedName != null && userQualifiedName.equals(getCurrentUserQualifiedName())) {
                Element element = cache.get(key);
                // An entry can expire or be removed between listing the keys and fetching it, so a
                // null element is skipped.
                if (element != null) {
                    result.add((AbstractExecution) element.getValue());
                }
            }
        }

        return result;
    }

    public boolean exists(String executionId) {
        return cache.isKeyInCache(new QueryCompositeKey(executionId, getCurrentUserQualifiedName()));
    }

    @Override
    public void removeExecution(String executionId) {
        removeExecution(executionId, false);
    }

    @Override
    public List<AbstractExecution> getExecutions() {
        return getExecutions(false);
    }

    /**
     * Relies on an Authentication in SecurityContextHolder for the calling thread, so every keyed
     * operation needs to run inside an authenticated request.
     */
    String getCurrentUserQualifiedName() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return multiTenancyAuthenticationResolver.getQualifiedUsername(authentication).toString();
    }

    @PreDestroy
    public void shutdown() {
        // The finally block clears the field even if shutdown throws, so a later call to
        // startCleanerThread would create a fresh timer.
        try{
            if (cleanerTimer != null){
                EhCacheImpl.shutdown(cleanerTimer);
            }
        } finally {
            cleanerTimer = null;
        }
    }


    public Ehcache getCache() {
        return cache;
    }


}
