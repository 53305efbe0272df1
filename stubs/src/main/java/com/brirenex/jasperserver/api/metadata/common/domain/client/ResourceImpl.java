/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceVisitor;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public abstract class ResourceImpl implements Resource, Serializable {

    public static final String URI_PROTOCOL = "repo";
    public static final int VERSION_NEW = -1;

    private String name;
    private String label;
    private String description;
    private String parentFolder;
    private Date creationDate;
    private Date updateDate;
    private int version = VERSION_NEW;
    private List<String> attributes;

    protected abstract Class getImplementingItf();

    public String getResourceType() {
        return getImplementingItf().getName();
    }

    public String getURIString() {
        if (parentFolder == null) {
            return Folder.SEPARATOR + (name == null ? "" : name);
        }
        return parentFolder.endsWith(Folder.SEPARATOR) ? parentFolder + name : parentFolder + Folder.SEPARATOR + name;
    }

    public String getURI() {
        return getURIString();
    }

    public String getPath() {
        return getURIString();
    }

    public String getProtocol() {
        return URI_PROTOCOL;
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

    public String getParentFolder() {
        return parentFolder;
    }

    public void setParentFolder(String parentFolder) {
        this.parentFolder = parentFolder;
    }

    public void setParentFolder(Folder parentFolder) {
        this.parentFolder = parentFolder == null ? null : parentFolder.getURIString();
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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isNew() {
        return version == VERSION_NEW;
    }

    public List<String> getAttributes() {
        return attributes;
    }

    public void setAttributes(List attributes) {
        this.attributes = attributes;
    }

    public void accept(ResourceVisitor visitor) {
        visitor.visit(this);
    }
}
