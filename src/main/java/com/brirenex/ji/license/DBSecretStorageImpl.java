/*
 * Implements the protection library's SecretStorage on top of a PropertiesManagementService, so
 * license secrets are read, reloaded, saved and changed through that service. The service must be
 * set through the setter before any call, since each method dereferences it.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.jp.protection.pub.SecretStorage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.BeanCreationException;

public class DBSecretStorageImpl implements SecretStorage {
    private PropertiesManagementService propertiesManagementService;
    private static final Log log = LogFactory.getLog(DBSecretStorageImpl.class);

    @Override
    public String getProperty(String key) {
        return getPropertiesManagementService().getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        // A null stored value and an empty one both yield the default.
        String property = this.getProperty(key);
        if (property == null || property.length() == 0) property = defaultValue;
        return property;
    }

    @Override
    public void load() {
        getPropertiesManagementService().reloadProperties();
    }

    @Override
    public void save() {
        // Only BeanCreationException is caught, and it ends the save with just a warning; other
        // exceptions reach the caller.
        try {
            getPropertiesManagementService().saveProperties();
        } catch (BeanCreationException ex) {
            log.warn(ex.getMessage());
        }
    }

    @Override
    public Object setProperty(String key, String value) {
        // Reads the old value first so it can be returned to the caller, possibly null.
        String previousValue = getProperty(key);
        getPropertiesManagementService().setProperty(key, value);
        return previousValue;
    }

    public PropertiesManagementService getPropertiesManagementService() {
        return propertiesManagementService;
    }

    public void setPropertiesManagementService(PropertiesManagementService propertiesManagementService) {
        this.propertiesManagementService = propertiesManagementService;
    }
}
