package com.brirenex.ji.adhoc.action;

import com.google.common.base.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.RequestContext;

/**
 * Abstract strategy class for sharing objects in action and webflow related
 * scope
 *
 */
public abstract class ActionSharingStrategy<T> {
    /**
     * Subclasses reach their scope through this request. The abstract operations are
     * package-private, so only this package can call or implement them.
     */
    protected HttpServletRequest request;

    /**
     * Constructor to pass {@link HttpServletRequest} explicitly
     *
     * @param request
     *            passed {@link HttpServletRequest}
     */
    public ActionSharingStrategy(HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Constructor with {@link RequestContext} argument
     *
     * @param context
     *            passed {@link RequestContext}
     */
    public ActionSharingStrategy(RequestContext context) {
        // Works only in a servlet environment; see getRequest.
        this.request = getRequest(context);
    }

    /**
     * Put object T in scope
     *
     * @param key
     *            - key associated with object T
     * @param object
     *            - associated with key object T
     * @return optional object T
     * @throws Exception
     */
    abstract Optional<T> share(String key, T object) throws Exception;

    /**
     * Retrieve optional object T from scope
     *
     * @param key
     *            - key associated with object T
     * @return optional object T
     */
    abstract Optional<T> get(String key);

    /**
     * Check if object T is available in scope
     *
     * @param key
     *            - key associated with object T
     * @return <b>true</b> if object T is in scope otherwise <b>false</b>
     */
    abstract boolean isPresent(String key);

    /**
     * Clear object T from scope
     *
     * @param key
     *            - key associated with object T
     */
    abstract void clear(String key);

    /**
     * Get {@link HttpServletRequest} from {@link RequestContext}
     *
     * @param context
     *            context taken {@link HttpServletRequest} from
     * @return {@link HttpServletRequest}
     */
    public static HttpServletRequest getRequest(RequestContext context) {
        // Throws ClassCastException if the external context is not servlet based.
        ServletExternalContext extContext = (ServletExternalContext) context.getExternalContext();
        return (HttpServletRequest) extContext.getNativeRequest();
    }
}
