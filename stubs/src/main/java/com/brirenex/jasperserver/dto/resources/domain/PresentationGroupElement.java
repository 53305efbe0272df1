/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Presentation group. At the top level of the presentation a group is a data island, bound to a resource by its
 * resource path.
 */
public class PresentationGroupElement extends PresentationElement<PresentationGroupElement> {
    private String kind;
    private String resourcePath;
    private List<PresentationElement> elements;

    public String getKind() {
        return kind;
    }

    public PresentationGroupElement setKind(String kind) {
        this.kind = kind;
        return this;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public PresentationGroupElement setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
        return this;
    }

    public List<PresentationElement> getElements() {
        return elements;
    }

    /** The given list itself is kept, so later additions to it show in this group. */
    @SuppressWarnings("unchecked")
    public PresentationGroupElement setElements(List<? extends PresentationElement> elements) {
        this.elements = (List<PresentationElement>) elements;
        return this;
    }

    @Override
    public PresentationGroupElement deepClone() {
        List<PresentationElement> elementsCopy = null;
        if (elements != null) {
            elementsCopy = new ArrayList<PresentationElement>(elements.size());
            for (PresentationElement element : elements) {
                elementsCopy.add(element == null ? null : element.deepClone());
            }
        }
        return copyTo(new PresentationGroupElement()).setKind(kind).setResourcePath(resourcePath).setElements(elementsCopy);
    }
}
