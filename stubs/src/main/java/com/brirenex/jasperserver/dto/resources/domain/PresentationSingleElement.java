/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

/**
 * Presentation field, bound to a single resource by its resource path.
 */
public class PresentationSingleElement extends PresentationElement<PresentationSingleElement> {
    public enum Kind {level, measure}

    private String resourcePath;
    private String hierarchicalName;
    private String type;
    private Kind kind;
    private String aggregation;
    private String mask;
    private String maskId;

    public String getResourcePath() {
        return resourcePath;
    }

    public PresentationSingleElement setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public String getHierarchicalName() {
        return hierarchicalName;
    }

    public PresentationSingleElement setHierarchicalName(String hierarchicalName) {
        this.hierarchicalName = hierarchicalName;
        return this;
    }

    public String getType() {
        return type;
    }

    public PresentationSingleElement setType(String type) {
        this.type = type;
        return this;
    }

    public Kind getKind() {
        return kind;
    }

    public PresentationSingleElement setKind(Kind kind) {
        this.kind = kind;
        return this;
    }

    public String getAggregation() {
        return aggregation;
    }

    public PresentationSingleElement setAggregation(String aggregation) {
        this.aggregation = aggregation;
        return this;
    }

    public String getMask() {
        return mask;
    }

    public PresentationSingleElement setMask(String mask) {
        this.mask = mask;
        return this;
    }

    public String getMaskId() {
        return maskId;
    }

    public PresentationSingleElement setMaskId(String maskId) {
        this.maskId = maskId;
        return this;
    }

    @Override
    public PresentationSingleElement deepClone() {
        return copyTo(new PresentationSingleElement()).setResourcePath(resourcePath).setHierarchicalName(hierarchicalName)
                .setType(type).setKind(kind).setAggregation(aggregation).setMask(mask).setMaskId(maskId);
    }
}
