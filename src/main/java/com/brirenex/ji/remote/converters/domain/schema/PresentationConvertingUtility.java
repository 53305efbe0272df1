/*
 * Copies the shared presentation attributes from a client presentation element onto a legacy
 * presentation object: the client name becomes the legacy id, and description, label and their id
 * keys are carried over unchanged.
 */
package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.impl.AbstractPresentationObject;
import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;

public class PresentationConvertingUtility {

    public void fillLegacyPresentationObject(PresentationElement<?> clientPresentationElement, AbstractPresentationObject legacyPresentationObject) {
        legacyPresentationObject.setId(clientPresentationElement.getName());
        legacyPresentationObject.setDescription(clientPresentationElement.getDescription());
        legacyPresentationObject.setDescriptionId(clientPresentationElement.getDescriptionId());
        legacyPresentationObject.setLabel(clientPresentationElement.getLabel());
        legacyPresentationObject.setLabelId(clientPresentationElement.getLabelId());
    }
}
