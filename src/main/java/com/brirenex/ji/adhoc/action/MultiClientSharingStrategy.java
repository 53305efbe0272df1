/*
 * Shares state of type T between requests by keeping it in the HTTP session through the
 * SessionAttributeManager singleton, keyed by a string and bound to the request held by the
 * superclass. share writes the value and get reads it back. isPresent reports whether a non-null
 * value is stored, and clear writes null so that isPresent then returns false.
 */
package com.brirenex.ji.adhoc.action;

import com.google.common.base.Optional;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;

import javax.servlet.http.HttpServletRequest;

import org.springframework.webflow.execution.RequestContext;

public class MultiClientSharingStrategy<T> extends ActionSharingStrategy<T> {

	public MultiClientSharingStrategy(
			HttpServletRequest request) {
		super(request);
	}

	public MultiClientSharingStrategy(
			RequestContext context) {
		super(context);
	}

	@Override
	public Optional<T> share(String key, T state) throws Exception {
		// A null state is written to the session first, and then Guava's Optional.of throws
		// NullPointerException.
		getSessionManager().setSessionAttribute(key, state, request);
		return Optional.of(state);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Optional<T> get(String key) {
		// The cast is unchecked, so an attribute of some other type fails only where the caller
		// uses it as T.
		return Optional.fromNullable((T) getSessionManager()
				.getSessionAttribute(key, request));
	}

	@Override
	public boolean isPresent(String key) {
		return Optional.fromNullable(
				getSessionManager().getSessionAttribute(key, request)).isPresent();
	}

	@Override
	public void clear(String key) {
		getSessionManager().setSessionAttribute(key, null, request);
		
	}

	protected static SessionAttributeManager getSessionManager() {
		return SessionAttributeManager.getInstance();
	}
}
