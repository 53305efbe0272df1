/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientResource,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

/**
 * Base of the REST resource descriptors: URI, label, description and version.
 *
 * @param <T> the concrete type, returned by the fluent setters
 */
public abstract class ClientResource<T extends ClientResource<T>> implements ClientReferenceable {
    private String uri;
    private String label;
    private String description;
    private Integer version;

    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    @Override
    public String getUri() {
        return uri;
    }

    public T setUri(String uri) {
        this.uri = uri;
        return self();
    }

    public String getLabel() {
        return label;
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public String getDescription() {
        return description;
    }

    public T setDescription(String description) {
        this.description = description;
        return self();
    }

    public Integer getVersion() {
        return version;
    }

    public T setVersion(Integer version) {
        this.version = version;
        return self();
    }
}
