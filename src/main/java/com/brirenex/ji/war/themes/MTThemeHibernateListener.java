/*
 * Extends the theme Hibernate listener so that a repository resource is passed to the multi-tenant
 * theme propagator before it is deleted or updated, except while an import is running. The
 * propagator bean is looked up by its configured name on first use and then cached.
 */
package com.brirenex.ji.war.themes;

import com.brirenex.jasperserver.api.common.util.ImportRunMonitor;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.multipleTenancy.MTThemePropagator;
import com.brirenex.jasperserver.war.themes.ThemeHibernateListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MTThemeHibernateListener extends ThemeHibernateListener {
    private static Log log = LogFactory.getLog(MTThemeHibernateListener.class);
    private String propagatorBeanName;
    private MTThemePropagator propagator;

     /**
     * Get logger instance for log
     * @return Log instance
     */
    @Override
    protected Log getLog() {
        return log;
    }

    public MTThemePropagator getPropagator() {
        // The lookup uses the inherited bean factory, so propagatorBeanName has to be set before
        // the first delete or update.
        if(propagator == null) propagator = (MTThemePropagator) beanFactory.getBean(propagatorBeanName);
        return propagator;
    }

    @Override
    protected void preProcessDelete(RepoResource res){
        // The second argument is true for deletes and false for updates.
        if(!ImportRunMonitor.isImportRun()) getPropagator().propagateResource(res, true);
    }

    @Override
    protected void preProcessUpdate(RepoResource res){
        if(!ImportRunMonitor.isImportRun()) getPropagator().propagateResource(res, false);
    }



    public String getPropagatorBeanName() {
        return propagatorBeanName;
    }

    public void setPropagatorBeanName(String propagatorBeanName) {
        this.propagatorBeanName = propagatorBeanName;
    }
}
