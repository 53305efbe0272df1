/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.Resource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.util.Date;
import java.util.List;

public interface Resource {

    String getURIString();

    String getURI();

    String getPath();

    String getProtocol();

    String getName();

    void setName(String name);

    String getLabel();

    void setLabel(String label);

    String getDescription();

    void setDescription(String description);

    String getParentFolder();

    void setParentFolder(String parentFolderURI);

    void setParentFolder(Folder parentFolder);

    Date getCreationDate();

    void setCreationDate(Date creationDate);

    Date getUpdateDate();

    void setUpdateDate(Date updateDate);

    int getVersion();

    void setVersion(int version);

    boolean isNew();

    String getResourceType();

    List<String> getAttributes();

    void setAttributes(List attributes);

    /** The URI of the folder holding this resource. */
    default String getParentURI() {
        return getParentFolder();
    }

    /** The URI of the folder holding this resource. */
    default String getParentPath() {
        return getParentFolder();
    }
}
