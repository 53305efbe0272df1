/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import java.io.InputStream;
import java.util.Map;

public class ToServerConversionOptions {

    private Map<String, InputStream> attachments;
    private Class<?>[] validationGroups;
    private boolean skipRepoFieldsValidation;
    private boolean suppressValidation;

    public static ToServerConversionOptions getDefault() {
        return new ToServerConversionOptions();
    }

    public Map<String, InputStream> getAttachments() {
        return attachments;
    }

    public ToServerConversionOptions setAttachments(Map<String, InputStream> attachments) {
        this.attachments = attachments;
        return this;
    }

    public Class<?>[] getValidationGroups() {
        return validationGroups;
    }

    public ToServerConversionOptions setValidationGroups(Class<?>[] validationGroups) {
        this.validationGroups = validationGroups;
        return this;
    }

    public boolean isSkipRepoFieldsValidation() {
        return skipRepoFieldsValidation;
    }

    public ToServerConversionOptions setSkipRepoFieldsValidation(boolean skipRepoFieldsValidation) {
        this.skipRepoFieldsValidation = skipRepoFieldsValidation;
        return this;
    }

    public boolean isSuppressValidation() {
        return suppressValidation;
    }

    public ToServerConversionOptions setSuppressValidation(boolean suppressValidation) {
        this.suppressValidation = suppressValidation;
        return this;
    }
}
