/*
 * Hibernate listener that stops a new, enabled user from being saved once the licensed user limit
 * is reached. Persist and save-or-update callbacks each send the entity and session to
 * `checkEvent`. A rejected save ends with a `LicenseUserCountException` carrying the licensed
 * count.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.metadata.user.domain.impl.hibernate.RepoUser;

import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.engine.EntityEntry;
import org.hibernate.event.EventSource;
import org.hibernate.event.PersistEvent;
import org.hibernate.event.PersistEventListener;
import org.hibernate.event.SaveOrUpdateEvent;
import org.hibernate.event.SaveOrUpdateEventListener;

public class UserCountSaveListener implements PersistEventListener, SaveOrUpdateEventListener {

	public void onPersist(PersistEvent event) throws HibernateException {
		checkEvent(event.getObject(), event.getSession());
		
	}

	public void onPersist(PersistEvent event, Map createdAlready) throws HibernateException {
		checkEvent(event.getObject(), event.getSession());
	}

	public void onSaveOrUpdate(SaveOrUpdateEvent event) throws HibernateException {
		checkEvent(event.getObject(), event.getSession());		
	}

	/**
	 * Throws only when all of these hold: the entity is a `RepoUser`, the license count is above
	 * 0, the username is not excluded, the entity is new, and the user is enabled. Updates to
	 * existing users and disabled users are never blocked.
	 */
	protected void checkEvent(Object entity, EventSource session) throws HibernateException {
		if (entity instanceof RepoUser) {
			RepoUser user = (RepoUser) entity;
			// only if count > 0
			if (getLicenseUserCount() > 0 && !LicenseUtils.isExcludedUsername(user.getUsername()) && 
					isNewEntity(entity, session) && user.isEnabled()) {
				if (checkNumberOfUsersOverLimit() >= 0) {
					throw new LicenseUserCountException(LicenseBean.getInstance().getResourceString("LIC_017_license.cant_add_user", 
							new Object[] {getLicenseUserCount()}));
				}
			}
		}
	}
	
	/**
	 * An entity counts as new if the session's persistence context has no entry for it, or has one
	 * not yet in the database.
	 */
	protected boolean isNewEntity(Object entity, EventSource session) {
		EntityEntry entityEntry = session.getPersistenceContext().getEntry(entity);
		return entityEntry == null || !entityEntry.isExistsInDatabase();
	}
	
	protected Integer getLicenseUserCount() {
		return LicenseManager.getInstance().getLicenseUsersCount();
	}
	
	/**
	 * The limit check returns a number; any result of 0 or more makes `checkEvent` reject the
	 * user.
	 */
	protected int checkNumberOfUsersOverLimit() {
		return LicenseManager.getInstance().checkNumberOfUsersOverLimit(true);
	}
}
