/*
 * Keeps shared values as attributes of the HTTP session, so a value stored under a key by one
 * request can be read, tested or removed by later requests in the same session through getSession
 * and the inherited request.
 */
package com.brirenex.ji.adhoc.action;

import com.google.common.base.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.webflow.execution.RequestContext;

public class SessionSharingStrategy<T> extends ActionSharingStrategy<T>
{
    public SessionSharingStrategy(HttpServletRequest request) {
        super(request);
    }

    public SessionSharingStrategy(RequestContext context) {
        super(context);
    }

    /**
     * @see ActionSharingStrategy#share(String,Object)
     */
    @Override
    public Optional<T> share(String key, T state) throws Exception {
        getSession().setAttribute(key, state);
        return Optional.of(state);
    }

    /**
     * @see ActionSharingStrategy#get(String)
     */
    @Override
    public Optional<T> get(String key) {
        // The cast is unchecked: another type under this key fails only where the caller uses it,
        // and a missing attribute gives an absent Optional.
        return Optional.fromNullable((T) getSession().getAttribute(key));
    }

    /**
     * @see ActionSharingStrategy#isPresent(String)
     */
    @Override
    public boolean isPresent(String key) {
        return Optional.fromNullable(getSession().getAttribute(key)).isPresent();
    }

    @Override
    public void clear(String key) {
        // Under the servlet API, setting null removes the attribute, so get and isPresent then
        // report it absent.
        getSession().setAttribute(key, null);
    }

    protected HttpSession getSession()
    {
        // With no argument, getSession creates a session if none exists, so even a lookup can
        // start one.
        return request.getSession();
    }
}
