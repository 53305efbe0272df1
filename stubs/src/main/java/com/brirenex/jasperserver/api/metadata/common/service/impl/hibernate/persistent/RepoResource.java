/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public abstract class RepoResource implements Serializable {

    private long id;
    private int version;
    private String name;
    private String label;
    private String description;
    private Date creationDate;
    private Date updateDate;
    private RepoFolder parent;
    private transient Map<String, Object> clientOptions;

    protected abstract Class getClientItf();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public RepoFolder getParent() {
        return parent;
    }

    public void setParent(RepoFolder parent) {
        this.parent = parent;
    }

    public String getResourceURI() {
        String parentURI = parent == null ? Folder.SEPARATOR : parent.getURI();
        return parentURI.endsWith(Folder.SEPARATOR) ? parentURI + name : parentURI + Folder.SEPARATOR + name;
    }

    public Map<String, Object> getClientOptions() {
        return clientOptions;
    }

    public void setClientOptions(Map<String, Object> clientOptions) {
        this.clientOptions = clientOptions;
    }

    public Object toClient(ResourceFactory resourceFactory) {
        Resource clientRes = (Resource) resourceFactory.newObject(getClientItf());
        copyTo(clientRes, resourceFactory);
        return clientRes;
    }

    public void copyFromClient(Object clientRes, ReferenceResolver referenceResolver) {
        copyFrom((Resource) clientRes, referenceResolver);
    }

    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        clientRes.setName(name);
        clientRes.setLabel(label);
        clientRes.setDescription(description);
        clientRes.setCreationDate(creationDate);
        clientRes.setUpdateDate(updateDate);
        clientRes.setVersion(version);
        clientRes.setParentFolder(parent == null ? null : parent.getURI());
    }

    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        name = clientRes.getName();
        label = clientRes.getLabel();
        description = clientRes.getDescription();
        if (clientRes.getCreationDate() != null) {
            creationDate = clientRes.getCreationDate();
        }
        updateDate = clientRes.getUpdateDate();
    }

    protected ResourceReference getClientReference(RepoResource repoRes, ResourceFactory resourceFactory) {
        if (repoRes == null) {
            return null;
        }
        if (repoRes.getParent() != null && getResourceURI().equals(repoRes.getParent().getURI())) {
            return new ResourceReference((Resource) repoRes.toClient(resourceFactory));
        }
        return new ResourceReference(repoRes.getResourceURI());
    }

    protected RepoResource getReference(ResourceReference reference, Class persistentReferenceClass, ReferenceResolver referenceResolver) {
        return reference == null ? null : referenceResolver.getReference(this, reference, persistentReferenceClass);
    }
}
