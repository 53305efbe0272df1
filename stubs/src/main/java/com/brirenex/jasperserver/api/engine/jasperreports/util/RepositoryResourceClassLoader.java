/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceClassLoader,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.Map;

public class RepositoryResourceClassLoader extends ClassLoader {

    private final Map resources;
    private final boolean inMemoryResources;

    public RepositoryResourceClassLoader(ClassLoader parent, Map resources, boolean inMemoryResources) {
        super(parent);
        this.resources = resources;
        this.inMemoryResources = inMemoryResources;
    }

    public Map getResources() {
        return resources;
    }

    public boolean isInMemoryResources() {
        return inMemoryResources;
    }
}
