/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryResourceClassLoader,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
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

    /**
     * The data of the file resource handed in under this name (a resource bundle's file, as ResourceBundle asks for
     * it): the resource's own data, else the repository's, through the thread's repository context.
     */
    protected URL findResource(String name) {
        RepositoryResourceKey key = (RepositoryResourceKey) resources.get(name);
        if (key == null) {
            return null;
        }
        FileResource file = key.getResource();
        RepositoryContext context = RepositoryUtil.getThreadRepositoryContext();
        final byte[] data = file.hasData() ? file.getData()
                : context.getRepository().getResourceData(context.getExecutionContext(), file.getURIString()).getData();
        try {
            return new URL(null, "repo:" + name, new URLStreamHandler() {
                protected URLConnection openConnection(URL url) {
                    return new URLConnection(url) {
                        public void connect() {
                        }

                        public InputStream getInputStream() {
                            return new ByteArrayInputStream(data);
                        }
                    };
                }
            });
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
