/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileResourceImpl extends ResourceImpl implements FileResource {

    private String fileType;
    private byte[] data;
    private String referenceURI;

    public FileResourceImpl() {
    }

    public FileResourceImpl(FileResourceImpl other) {
        setName(other.getName());
        setLabel(other.getLabel());
        setDescription(other.getDescription());
        setParentFolder(other.getParentFolder());
        setCreationDate(other.getCreationDate());
        setUpdateDate(other.getUpdateDate());
        setVersion(other.getVersion());
        setAttributes(other.getAttributes());
        fileType = other.fileType;
        data = other.data;
        referenceURI = other.referenceURI;
    }

    protected Class getImplementingItf() {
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

    public void readData(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = is.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean hasData() {
        return data != null;
    }

    public boolean isReference() {
        return referenceURI != null;
    }

    public String getReferenceURI() {
        return referenceURI;
    }

    public void setReferenceURI(String referenceURI) {
        this.referenceURI = referenceURI;
    }
}
