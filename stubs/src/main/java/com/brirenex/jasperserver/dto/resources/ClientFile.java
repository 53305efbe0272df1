/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientFile,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

public class ClientFile extends ClientResource<ClientFile> implements ClientReferenceableFile {
    private FileType type;
    private String content;

    public FileType getType() {
        return type;
    }

    public ClientFile setType(FileType type) {
        this.type = type;
        return this;
    }

    /**
     * The file bytes, Base64 encoded.
     */
    public String getContent() {
        return content;
    }

    public ClientFile setContent(String content) {
        this.content = content;
        return this;
    }

    public enum FileType {
        accessGrantSchema, xml, json, prop
    }
}
