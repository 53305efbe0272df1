/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain.util;

import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ToClientConversionOptions {

    private String acceptMediaType;
    private Set<String> includes;
    private Map<String, String[]> additionalProperties;
    private TimeZone timeZone;
    private boolean inMemoryResource;
    private boolean allowSecureDataConversation;

    public static ToClientConversionOptions getDefault() {
        return new ToClientConversionOptions();
    }

    public String getAcceptMediaType() {
        return acceptMediaType;
    }

    public ToClientConversionOptions setAcceptMediaType(String acceptMediaType) {
        this.acceptMediaType = acceptMediaType;
        return this;
    }

    public Set<String> getIncludes() {
        return includes;
    }

    public ToClientConversionOptions setIncludes(Set<String> includes) {
        this.includes = includes;
        return this;
    }

    public Map<String, String[]> getAdditionalProperties() {
        return additionalProperties;
    }

    public ToClientConversionOptions setAdditionalProperties(Map<String, String[]> additionalProperties) {
        this.additionalProperties = additionalProperties;
        return this;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public ToClientConversionOptions setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        return this;
    }

    public boolean isInMemoryResource() {
        return inMemoryResource;
    }

    public ToClientConversionOptions setInMemoryResource(boolean inMemoryResource) {
        this.inMemoryResource = inMemoryResource;
        return this;
    }

    public boolean isAllowSecureDataConversation() {
        return allowSecureDataConversation;
    }

    public ToClientConversionOptions setAllowSecureDataConversation(boolean allowSecureDataConversation) {
        this.allowSecureDataConversation = allowSecureDataConversation;
        return this;
    }
}
