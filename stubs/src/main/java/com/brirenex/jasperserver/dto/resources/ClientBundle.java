/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientBundle,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

public class ClientBundle {
    private String locale;
    private ClientReferenceableFile file;

    public ClientBundle() {
    }

    public ClientBundle(String locale, ClientReferenceableFile file) {
        this.locale = locale;
        this.file = file;
    }

    public String getLocale() {
        return locale;
    }

    public ClientBundle setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public ClientReferenceableFile getFile() {
        return file;
    }

    public ClientBundle setFile(ClientReferenceableFile file) {
        this.file = file;
        return this;
    }
}
