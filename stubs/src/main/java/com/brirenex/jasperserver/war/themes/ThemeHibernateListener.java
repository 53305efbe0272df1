/*
 * Stand-in for com.brirenex.jasperserver.war.themes.ThemeHibernateListener,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * A Hibernate listener that hands each repository resource about to be deleted or updated to the
 * preProcess* hooks; it never vetoes the operation.
 */
package com.brirenex.jasperserver.war.themes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.event.PreDeleteEvent;
import org.hibernate.event.PreDeleteEventListener;
import org.hibernate.event.PreUpdateEvent;
import org.hibernate.event.PreUpdateEventListener;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;

import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;

public class ThemeHibernateListener implements PreDeleteEventListener, PreUpdateEventListener, BeanFactoryAware {

    private static final Log log = LogFactory.getLog(ThemeHibernateListener.class);

    protected BeanFactory beanFactory;

    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    protected Log getLog() {
        return log;
    }

    public boolean onPreDelete(PreDeleteEvent event) {
        if (event.getEntity() instanceof RepoResource) {
            preProcessDelete((RepoResource) event.getEntity());
        }
        return false;
    }

    public boolean onPreUpdate(PreUpdateEvent event) {
        if (event.getEntity() instanceof RepoResource) {
            preProcessUpdate((RepoResource) event.getEntity());
        }
        return false;
    }

    protected void preProcessDelete(RepoResource resource) {
    }

    protected void preProcessUpdate(RepoResource resource) {
    }
}
