/*
 * Stand-in for com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.repository.beans;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;

public abstract class ResourceBean {

    private String folder;
    private String name;
    private String label;
    private String description;
    private Date creationDate;
    private String implementationClass;

    /**
     * The resource's own fields, then what the bean adds.
     */
    public void copyFrom(Resource res, ResourceExportHandler exportHandler) {
        folder = res.getParentFolder();
        name = res.getName();
        label = res.getLabel();
        description = res.getDescription();
        creationDate = res.getCreationDate();
        implementationClass = res.getClass().getName();
        additionalCopyFrom(res, exportHandler);
    }

    public void copyTo(Resource res, ResourceImportHandler importHandler) {
        res.setParentFolder(folder);
        res.setName(name);
        res.setLabel(label);
        res.setDescription(description);
        res.setCreationDate(creationDate);
        additionalCopyTo(res, importHandler);
    }

    /**
     * A new resource of the class the bean was copied from.
     */
    public Resource newResource() {
        try {
            return (Resource) Class.forName(implementationClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(implementationClass, e);
        }
    }

    public String getName() {
        return name;
    }

    public String getURIString() {
        return PathUtils.concatPaths(folder, name);
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    protected abstract void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler);

    protected abstract void additionalCopyTo(Resource res, ResourceImportHandler importHandler);

    protected ResourceReferenceBean[] handleReferences(List<ResourceReference> references, ResourceExportHandler exportHandler) {
        if (references == null) {
            return null;
        }
        ResourceReferenceBean[] beans = new ResourceReferenceBean[references.size()];
        for (int i = 0; i < beans.length; i++) {
            beans[i] = exportHandler.handleReference(references.get(i));
        }
        return beans;
    }

    protected List<ResourceReference> handleReferences(ResourceReferenceBean[] beans, ResourceImportHandler importHandler) {
        if (beans == null) {
            return null;
        }
        List<ResourceReference> references = new ArrayList<ResourceReference>(beans.length);
        for (ResourceReferenceBean bean : beans) {
            references.add(importHandler.handleReference(bean));
        }
        return references;
    }

    protected List<ResourceReference> handleReferences(Resource parent, ResourceReferenceBean[] beans, ResourceImportHandler importHandler) {
        return handleReferences(beans, importHandler);
    }
}
