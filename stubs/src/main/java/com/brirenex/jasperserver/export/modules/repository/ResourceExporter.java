/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.ResourceExporter, the host server's repository
 * export module (com.brirenex.jasperserver), which these parts plug into. The export parameter "uris" names the
 * resources and folders to export (folders with all they hold). Each resource is written through the bean the module
 * configuration maps its type to, as resources/{folder}/{name}.xml, and listed in the index; the data a bean hands on
 * goes next to it. References to other resources are written as their URIs; resources kept with their owner go inside
 * its bean.
 */
package com.brirenex.jasperserver.export.modules.repository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.modules.BaseExporterModule;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;

public class ResourceExporter extends BaseExporterModule implements ResourceExportHandler {

    public static final String PARAMETER_URIS = "uris";
    public static final String RESOURCES_DIRECTORY = "resources";
    public static final String INDEX_RESOURCE = "resource";

    private ResourceModuleConfiguration configuration;
    private final Set<String> exported = new HashSet<String>();
    private final Deque<String[]> queue = new ArrayDeque<String[]>();

    public ResourceModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ResourceModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    protected boolean isToProcess() {
        return hasParameter(PARAMETER_URIS);
    }

    public void process() {
        exported.clear();
        String[] uris = exportContext.getParameters().getParameterValues(PARAMETER_URIS);
        for (String uri : uris == null || uris.length == 0 ? new String[] {Folder.SEPARATOR} : uris) {
            queueResource(uri, false);
        }
        while (!queue.isEmpty()) {
            String[] next = queue.poll();
            export(next[0], Boolean.parseBoolean(next[1]));
        }
    }

    private void export(String uri, boolean ignoreMissing) {
        if (exported.contains(uri)) {
            return;
        }
        Resource resource = configuration.getRepository().getResource(executionContext, uri);
        if (resource == null && configuration.getRepository().getFolder(executionContext, uri) != null) {
            markExported(uri);
            for (Class type : new Class[] {null, Folder.class}) {
                FilterCriteria children = type == null ? FilterCriteria.createFilter() : FilterCriteria.createFilter(type);
                children.addFilterElement(FilterCriteria.createParentFolderFilter(uri));
                for (ResourceLookup child : configuration.getRepository().findResource(executionContext, children)) {
                    queueResource(child.getURIString(), false);
                }
            }
        } else if (resource == null) {
            if (!ignoreMissing) {
                commandOut.warn("No resource at " + uri + ", not exported");
            }
        } else {
            markExported(uri);
            String folder = RESOURCES_DIRECTORY + resource.getParentFolder();
            mkdir(folder);
            serialize(toBean(resource), folder, resource.getName() + ".xml", configuration.getSerializer());
            getIndexElement().addElement(INDEX_RESOURCE).addText(uri);
            commandOut.info("Exported resource " + uri);
        }
    }

    private ResourceBean toBean(Resource resource) {
        try {
            ResourceBean bean = configuration.getResourceBeanClass(resource).getDeclaredConstructor().newInstance();
            bean.copyFrom(resource, this);
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public ResourceReferenceBean handleReference(ResourceReference reference) {
        if (reference == null) {
            return null;
        }
        ResourceReferenceBean bean = new ResourceReferenceBean();
        if (reference.isLocal()) {
            bean.setLocalResource(toBean(reference.getLocalResource()));
        } else {
            bean.setExternalURI(reference.getReferenceURI());
        }
        return bean;
    }

    public void handleData(Resource resource, String dataFileName, InputStream data) {
        File file = new File(exportContext.getBaseDirectory(),
                PathUtils.concatPaths(RESOURCES_DIRECTORY + resource.getParentFolder(), dataFileName));
        file.getParentFile().mkdirs();
        try {
            Files.copy(data, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void queueResource(String uri, boolean ignoreMissing) {
        queue.add(new String[] {uri, String.valueOf(ignoreMissing)});
    }

    public void markExported(String uri) {
        exported.add(uri);
    }
}
