/*
 * Stand-in for the host server's class factory (com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory):
 * maps an interface name to the class that implements it and makes new objects of that class.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;

import java.util.HashMap;
import java.util.Map;

public class ResourceFactoryImpl implements ResourceFactory {

    private Map<String, String> implementationClassMappings = new HashMap<String, String>();

    public void setImplementationClassMappings(Map<String, String> implementationClassMappings) {
        this.implementationClassMappings = implementationClassMappings;
    }

    public Class getImplementationClass(Class itfClass) {
        return getImplementationClass(itfClass.getName());
    }

    public Class getImplementationClass(String id) {
        String className = implementationClassMappings.get(id);
        if (className == null) {
            return null;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new JSExceptionWrapper(e);
        }
    }

    /**
     * Takes an interface (made through its mapped class) or a class that can be made as it is.
     */
    public Object newObject(Class itfClass) {
        Class implementationClass = itfClass.isInterface() ? getImplementationClass(itfClass) : itfClass;
        try {
            return implementationClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new JSExceptionWrapper(e);
        }
    }
}
