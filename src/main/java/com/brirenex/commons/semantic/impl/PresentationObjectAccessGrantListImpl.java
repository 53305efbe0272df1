/*
 * Extends the inherited grant list with a default access value that is written as an XML attribute
 * and carried over by copyFrom.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.PresentationObjectAccessGrantList;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * Contains a list of ACLs for Items and ItemGroups in the semantic layer, together with a default access.
 */
public class PresentationObjectAccessGrantListImpl extends AccessGrantListImpl
        implements PresentationObjectAccessGrantList {

    private String defaultAccess;

    @EasyXML.MapToAttribute
    public String getDefaultAccess() {
        return defaultAccess;
    }

    public void setDefaultAccess(String defaultAccess) {
        this.defaultAccess = defaultAccess;
    }

    /**
     * Inherited data is copied first. A PresentationObjectAccessGrantList source with no default
     * access sets it to null, and any other kind of source leaves it unchanged.
     */
    public void copyFrom(SemanticObject obj) {
        super.copyFrom(obj);
        if (obj instanceof PresentationObjectAccessGrantList) {
            PresentationObjectAccessGrantList grantListObj = (PresentationObjectAccessGrantList) obj;
            this.setDefaultAccess(grantListObj.getDefaultAccess());
        }
    }

}
