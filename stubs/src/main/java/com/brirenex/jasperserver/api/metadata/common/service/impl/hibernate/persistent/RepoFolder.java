/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFolder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent;

import java.io.Serializable;
import java.util.Date;

public class RepoFolder implements Serializable {

    private long id;
    private int version;
    private String URI;
    private String name;
    private String label;
    private String description;
    private Date creationDate;
    private Date updateDate;
    private boolean hidden;
    private RepoFolder parent;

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

    /**
     * A folder made with a name and a parent but no URI (a new one) has the URI its place gives it.
     */
    public String getURI() {
        if (URI == null && name != null) {
            String parentURI = parent == null ? "" : parent.getURI();
            return ("/".equals(parentURI) ? "" : parentURI) + "/" + name;
        }
        return URI;
    }

    public void setURI(String URI) {
        this.URI = URI;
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

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public RepoFolder getParent() {
        return parent;
    }

    public void setParent(RepoFolder parent) {
        this.parent = parent;
    }

    /**
     * The folder's URI, so that a folder joined to a text stands for its path.
     */
    public String toString() {
        return getURI();
    }
}
