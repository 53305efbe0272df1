/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.HibernateDaoImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class HibernateDaoImpl extends HibernateDaoSupport {

    public interface DaoCallback {
        Object execute();
    }

    protected Object executeCallback(DaoCallback callback) {
        return callback.execute();
    }

    protected Object executeWriteCallback(DaoCallback callback) {
        return executeWriteCallback(callback, true);
    }

    protected Object executeWriteCallback(DaoCallback callback, boolean flush) {
        Object result = callback.execute();
        if (flush) {
            getHibernateTemplate().flush();
        }
        return result;
    }
}
