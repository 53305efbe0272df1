/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.FileResource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.io.InputStream;

public interface FileResource extends Resource {

    String TYPE_XML = "xml";

    String getFileType();

    void setFileType(String fileType);

    byte[] getData();

    void setData(byte[] data);

    void readData(InputStream is);

    boolean hasData();

    boolean isReference();

    String getReferenceURI();

    void setReferenceURI(String referenceURI);
}
