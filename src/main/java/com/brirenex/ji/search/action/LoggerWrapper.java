package com.brirenex.ji.search.action;

import java.util.Enumeration;
import java.util.ResourceBundle;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Forwards every overridden Logger call to the wrapped logger. The superclass part only carries
 * the same name. Methods not overridden here, such as getLevel or getParent, read this instance's
 * own state, which the constructor never links to the wrapped logger.
 */
class LoggerWrapper extends Logger {
	
	private Logger wrapped;
	
	LoggerWrapper(Logger parent) {
		// Reusing the wrapped logger's name makes getName() report the same category. A null
		// parent throws here.
		super(parent.getName());
		// Set only here. Every delegation below targets this logger.
		this.wrapped = parent;
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Logger#isTraceEnabled() */
	public boolean isTraceEnabled() {
		return wrapped.isTraceEnabled();
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Logger#trace(java.lang.Object) */
	public void trace(Object message) {
		wrapped.trace(message);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Logger#trace(java.lang.Object, java.lang.Throwable) */
	public void trace(Object message, Throwable t) {
		wrapped.trace(message, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#addAppender(org.apache.log4j.Appender) */
	public synchronized void addAppender(Appender newAppender) {
		// This lock is on the wrapper, not on the wrapped logger. It does not serialize with code
		// that calls the wrapped logger directly.
		wrapped.addAppender(newAppender);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#assertLog(boolean, java.lang.String) */
	public void assertLog(boolean assertion, String msg) {
		wrapped.assertLog(assertion, msg);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#callAppenders(org.apache.log4j.spi.LoggingEvent) */
	public void callAppenders(LoggingEvent event) {
		wrapped.callAppenders(event);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#debug(java.lang.Object) */
	public void debug(Object message) {
		wrapped.debug(message);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#debug(java.lang.Object, java.lang.Throwable) */
	public void debug(Object message, Throwable t) {
		wrapped.debug(message, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#error(java.lang.Object) */
	public void error(Object message) {
		wrapped.error(message);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#error(java.lang.Object, java.lang.Throwable) */
	public void error(Object message, Throwable t) {
		wrapped.error(message, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#fatal(java.lang.Object) */
	public void fatal(Object message) {
		wrapped.fatal(message);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#fatal(java.lang.Object, java.lang.Throwable) */
	public void fatal(Object message, Throwable t) {
		wrapped.fatal(message, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#getAdditivity() */
	public boolean getAdditivity() {
		return wrapped.getAdditivity();
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#getAllAppenders() */
	public synchronized Enumeration getAllAppenders() {
		return wrapped.getAllAppenders();
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#getAppender(java.lang.String) */
	public synchronized Appender getAppender(String name) {
		return wrapped.getAppender(name);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#getResourceBundle() */
	public ResourceBundle getResourceBundle() {
		return wrapped.getResourceBundle();
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#info(java.lang.Object) */
	public void info(Object message) {
		wrapped.info(message);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#info(java.lang.Object, java.lang.Throwable) */
	public void info(Object message, Throwable t) {
		wrapped.info(message, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#isAttached(org.apache.log4j.Appender) */
	public boolean isAttached(Appender appender) {
		return wrapped.isAttached(appender);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#isDebugEnabled() */
	public boolean isDebugEnabled() {
		return	wrapped.isDebugEnabled();
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#isEnabledFor(org.apache.log4j.Priority) */
	public boolean isEnabledFor(Priority level) {
		return wrapped.isEnabledFor(level);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#isInfoEnabled() */
	public boolean isInfoEnabled() {
		return wrapped.isInfoEnabled();
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#l7dlog(org.apache.log4j.Priority, java.lang.String, Throwable) */
	public void l7dlog(Priority priority, String key, Throwable t) {
		// The key is looked up in the wrapped logger's resource bundle, which setResourceBundle
		// below also changes.
		wrapped.l7dlog(priority, key, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#l7dlog(org.apache.log4j.Priority, java.lang.String,
	 * java.lang.Object[], Throwable) */
	public void l7dlog(Priority priority, String key, Object[] params,
			Throwable t) {
		wrapped.l7dlog(priority, key, params, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#log(org.apache.log4j.Priority, java.lang.Object) */
	public void log(Priority priority, Object message) {
		wrapped.log(priority, message);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#log(org.apache.log4j.Priority, java.lang.Object,
	 * java.lang.Throwable) */
	public void log(Priority priority, Object message, Throwable t) {
		wrapped.log(priority, message, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#removeAllAppenders() */
	public synchronized void removeAllAppenders() {
		wrapped.removeAllAppenders();
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#removeAppender(java.lang.String) */
	public synchronized void removeAppender(String name) {
		wrapped.removeAppender(name);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#removeAppender(org.apache.log4j.Appender) */
	public synchronized void removeAppender(Appender appender) {
		wrapped.removeAppender(appender);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#setAdditivity(boolean) */
	public void setAdditivity(boolean additive) {
		// Changes the wrapped logger itself, so every holder of that logger sees the new setting.
		wrapped.setAdditivity(additive);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#setLevel(org.apache.log4j.Level) */
	public void setLevel(Level level) {
		// The level is set on the wrapped logger; getLevel on this wrapper is not redirected and
		// does not reflect it.
		wrapped.setLevel(level);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#setPriority(org.apache.log4j.Priority) */
	public void setPriority(Priority priority) {
		wrapped.setPriority(priority);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#setResourceBundle(java.util.ResourceBundle) */
	public void setResourceBundle(ResourceBundle bundle) {
		wrapped.setResourceBundle(bundle);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#warn(java.lang.Object) */
	public void warn(Object message) {
		wrapped.warn(message);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#warn(java.lang.Object, java.lang.Throwable) */
	public void warn(Object message, Throwable t) {
		wrapped.warn(message, t);
	}

	/* (non-Javadoc)
	 * 
	 * @see org.apache.log4j.Category#log(String, Priority, Object, Throwable) */
	public void log(String callerFQCN, Priority level, Object message, Throwable t) {
		// The message is compared by its string form; a null message is compared as "null".
		String errorMessage = String.valueOf(message);
		// The "2100" check matches any substring, so "row 21005" is dropped as well. The 8003 text
		// must match exactly, with no extra prefix or suffix.
		if (!errorMessage.contains("2100") &&
			!errorMessage.equals("SQL Error: 8003, SQLState: S0001")) {
			// messages mentioning error code 2100 or SQL error 8003 are suppressed
			wrapped.log(callerFQCN, level, message, t);
		}
	}
}
