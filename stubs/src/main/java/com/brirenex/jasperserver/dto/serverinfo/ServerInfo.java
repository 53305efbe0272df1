/*
 * Stand-in for com.brirenex.jasperserver.dto.serverinfo.ServerInfo,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.serverinfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "serverInfo")
public class ServerInfo {
    private String editionName;
    private String features;
    private String licenseType;
    private String expiration;

    public String getEditionName() {
        return editionName;
    }

    public ServerInfo setEditionName(String editionName) {
        this.editionName = editionName;
        return this;
    }

    public String getFeatures() {
        return features;
    }

    public ServerInfo setFeatures(String features) {
        this.features = features;
        return this;
    }

    public String getLicenseType() {
        return licenseType;
    }

    public ServerInfo setLicenseType(String licenseType) {
        this.licenseType = licenseType;
        return this;
    }

    public String getExpiration() {
        return expiration;
    }

    public ServerInfo setExpiration(String expiration) {
        this.expiration = expiration;
        return this;
    }

    public enum ServerEdition {
        CE, PRO
    }
}
