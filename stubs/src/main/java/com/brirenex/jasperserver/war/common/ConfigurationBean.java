/*
 * Stand-in for com.brirenex.jasperserver.war.common.ConfigurationBean,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.war.common;

/**
 * Holds settings in plain fields with fixed defaults: the folder URIs "/public" and
 * "/organizations", and five domain-dependent flags, three true and two false. Each setter only
 * stores its value and checks nothing.
 */
public class ConfigurationBean {

    private String publicFolderUri = "/public";
    private String organizationsFolderUri = "/organizations";

    public String getPublicFolderUri() {
        return publicFolderUri;
    }

    public void setPublicFolderUri(String publicFolderUri) {
        this.publicFolderUri = publicFolderUri;
    }

    public String getOrganizationsFolderUri() {
        return organizationsFolderUri;
    }

    public void setOrganizationsFolderUri(String organizationsFolderUri) {
        this.organizationsFolderUri = organizationsFolderUri;
    }

    private boolean defaultAddToDomainDependents = true;
    private boolean defaultDomainDependentsUseACL = false;
    private boolean forceDomainDependentsUseACL = false;
    private boolean defaultDomainDependentsBlockAndUpdate = true;
    private boolean defaultDontUpdateDomainDependents = true;

    public boolean getDefaultAddToDomainDependents() {
        return defaultAddToDomainDependents;
    }

    public void setDefaultAddToDomainDependents(boolean defaultAddToDomainDependents) {
        this.defaultAddToDomainDependents = defaultAddToDomainDependents;
    }

    public boolean getDefaultDomainDependentsUseACL() {
        return defaultDomainDependentsUseACL;
    }

    public void setDefaultDomainDependentsUseACL(boolean defaultDomainDependentsUseACL) {
        this.defaultDomainDependentsUseACL = defaultDomainDependentsUseACL;
    }

    public boolean getForceDomainDependentsUseACL() {
        return forceDomainDependentsUseACL;
    }

    public void setForceDomainDependentsUseACL(boolean forceDomainDependentsUseACL) {
        this.forceDomainDependentsUseACL = forceDomainDependentsUseACL;
    }

    public boolean getDefaultDomainDependentsBlockAndUpdate() {
        return defaultDomainDependentsBlockAndUpdate;
    }

    public void setDefaultDomainDependentsBlockAndUpdate(boolean defaultDomainDependentsBlockAndUpdate) {
        this.defaultDomainDependentsBlockAndUpdate = defaultDomainDependentsBlockAndUpdate;
    }

    public boolean getDefaultDontUpdateDomainDependents() {
        return defaultDontUpdateDomainDependents;
    }

    public void setDefaultDontUpdateDomainDependents(boolean defaultDontUpdateDomainDependents) {
        this.defaultDontUpdateDomainDependents = defaultDontUpdateDomainDependents;
    }
}
