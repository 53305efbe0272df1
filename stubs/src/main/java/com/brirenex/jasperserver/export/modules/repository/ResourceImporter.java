/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.ResourceImporter, the host server's repository
 * import module (com.brirenex.jasperserver), which these parts plug into. It reads back what ResourceExporter wrote:
 * each resource listed in the index is read from its bean and saved in the repository, a resource it refers to that
 * the export holds first.
 */
package com.brirenex.jasperserver.export.modules.repository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.modules.BaseImporterModule;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;

import org.dom4j.Element;

public class ResourceImporter extends BaseImporterModule implements ResourceImportHandler {

    private ResourceModuleConfiguration configuration;
    private final Set<String> archived = new LinkedHashSet<String>();
    private final Set<String> imported = new HashSet<String>();

    public ResourceModuleConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(ResourceModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * A message for each imported resource.
     */
    public List<String> process() {
        archived.clear();
        imported.clear();
        for (Object entry : indexElement.elements(ResourceExporter.INDEX_RESOURCE)) {
            archived.add(((Element) entry).getText());
        }
        List<String> messages = new ArrayList<String>();
        for (String uri : archived) {
            if (!imported.contains(uri)) {
                handleResource(uri, false);
                messages.add("Imported resource " + uri);
            }
        }
        return messages;
    }

    public String handleResource(String uri, boolean ignoreMissing) {
        if (archived.contains(uri) && imported.add(uri)) {
            int slash = uri.lastIndexOf('/');
            ResourceBean bean = (ResourceBean) deserialize(ResourceExporter.RESOURCES_DIRECTORY + uri.substring(0, slash),
                    uri.substring(slash + 1) + ".xml", configuration.getSerializer());
            configuration.getRepository().saveResource(executionContext, toResource(bean));
        }
        return uri;
    }

    private Resource toResource(ResourceBean bean) {
        Resource resource = bean.newResource();
        bean.copyTo(resource, this);
        return resource;
    }

    public ResourceReference handleReference(ResourceReferenceBean referenceBean) {
        if (referenceBean == null) {
            return null;
        }
        if (referenceBean.getLocalResource() != null) {
            return new ResourceReference(toResource(referenceBean.getLocalResource()));
        }
        return new ResourceReference(handleResource(referenceBean.getExternalURI(), true));
    }

    public byte[] handleData(ResourceBean resourceBean, String dataFileName, String dataAttribute) {
        try {
            return Files.readAllBytes(file(PathUtils.concatPaths(resourceBean.getFolder(), dataFileName)).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean fileExists(String path) {
        return file(path).exists();
    }

    private File file(String path) {
        return new File(importContext.getBaseDirectory(), PathUtils.concatPaths(ResourceExporter.RESOURCES_DIRECTORY, path));
    }

    /**
     * The export records no server version.
     */
    public String getSourceJsVersion() {
        return null;
    }

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }
}
