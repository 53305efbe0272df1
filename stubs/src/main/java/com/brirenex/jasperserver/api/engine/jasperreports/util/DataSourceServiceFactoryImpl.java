/*
 * Stand-in for the host server's data source service factories (com.brirenex.jasperserver), the bean the parts name
 * dataSourceServiceFactories: the service factory of each data source type, found by the data source's class or the
 * interfaces it implements.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

public class DataSourceServiceFactoryImpl implements DataSourceServiceFactory {

    /**
     * Data source class or interface to its service factory.
     */
    private Map<Class, Object> serviceFactories = new LinkedHashMap<Class, Object>();

    public Map<Class, Object> getServiceFactories() {
        return serviceFactories;
    }

    public void setServiceFactories(Map<Class, Object> serviceFactories) {
        this.serviceFactories = serviceFactories;
    }

    /**
     * Null when no factory serves the class.
     */
    public Object getBean(Class dataSourceClass) {
        Object factory = serviceFactories.get(dataSourceClass);
        if (factory == null) {
            for (Object type : ClassUtils.getAllInterfaces(dataSourceClass)) {
                factory = serviceFactories.get(type);
                if (factory != null) {
                    break;
                }
            }
        }
        return factory;
    }
}
