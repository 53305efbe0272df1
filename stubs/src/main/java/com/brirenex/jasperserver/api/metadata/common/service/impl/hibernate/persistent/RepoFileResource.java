/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;

public class RepoFileResource extends RepoResource {

    private String fileType;
    private byte[] data;
    private RepoFileResource reference;

    protected Class getClientItf() {
        return FileResource.class;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public RepoFileResource getReference() {
        return reference;
    }

    public void setReference(RepoFileResource reference) {
        this.reference = reference;
    }

    public boolean isFileReference() {
        return reference != null;
    }

    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        FileResource fileResource = (FileResource) clientRes;
        fileResource.setFileType(fileType);
        if (isFileReference()) {
            fileResource.setReferenceURI(reference.getResourceURI());
        }
    }

    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        FileResource fileResource = (FileResource) clientRes;
        fileType = fileResource.getFileType();
        if (fileResource.hasData()) {
            data = fileResource.getData();
        }
    }
}
