/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FileResourceData {

    private byte[] data;

    public FileResourceData(byte[] data) {
        this.data = data;
    }

    public boolean hasData() {
        return data != null;
    }

    public byte[] getData() {
        return data;
    }

    public InputStream getDataStream() {
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
