/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.PresentationElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import com.fasterxml.jackson.annotation.JsonSubTypes;

/**
 * Element of the schema presentation (data islands, their groups and fields): label and description, each with an
 * optional bundle key.
 */
@JsonSubTypes({
        @JsonSubTypes.Type(value = PresentationGroupElement.class, name = "group"),
        @JsonSubTypes.Type(value = PresentationSingleElement.class, name = "element")
})
public abstract class PresentationElement<T extends PresentationElement<T>> extends SchemaElement<T> {
    private String label;
    private String labelId;
    private String description;
    private String descriptionId;

    public String getLabel() {
        return label;
    }

    public T setLabel(String label) {
        this.label = label;
        return self();
    }

    public String getLabelId() {
        return labelId;
    }

    public T setLabelId(String labelId) {
        this.labelId = labelId;
        return self();
    }

    public String getDescription() {
        return description;
    }

    public T setDescription(String description) {
        this.description = description;
        return self();
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public T setDescriptionId(String descriptionId) {
        this.descriptionId = descriptionId;
        return self();
    }

    /** Copy of this element; a group's copy holds copies of its children. */
    public abstract T deepClone();

    protected T copyTo(T copy) {
        return copy.setName(getName()).setLabel(label).setLabelId(labelId).setDescription(description)
                .setDescriptionId(descriptionId);
    }
}
