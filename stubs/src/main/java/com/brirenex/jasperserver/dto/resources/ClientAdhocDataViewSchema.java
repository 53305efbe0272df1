/*
 * Stand-in for com.brirenex.jasperserver.dto.resources.ClientAdhocDataViewSchema,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.resources;

import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;

import java.util.List;

/**
 * Schema of an ad hoc data view: the presentation of the fields it offers.
 */
public class ClientAdhocDataViewSchema {
    private List<PresentationElement> presentation;

    public List<PresentationElement> getPresentation() {
        return presentation;
    }

    public ClientAdhocDataViewSchema setPresentation(List<PresentationElement> presentation) {
        this.presentation = presentation;
        return this;
    }
}
