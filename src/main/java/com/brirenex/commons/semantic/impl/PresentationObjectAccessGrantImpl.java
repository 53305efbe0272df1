package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.PresentationObjectAccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * Represents an ACL on an Item or ItemGroup.
 */
public class PresentationObjectAccessGrantImpl extends AccessGrantImpl
        implements PresentationObjectAccessGrant {

    /**
     * Stored as given; no check is made on the value.
     */
    private String access;

    @EasyXML.MapToAttribute
    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    /**
     * Copies inherited grant data first, then access, but only when the source is a
     * PresentationObjectAccessGrant (an item or item group grant). Other sources leave access
     * unchanged.
     */
    public void copyFrom(SemanticObject obj) {
        super.copyFrom(obj);
        if (obj instanceof PresentationObjectAccessGrant) {
            PresentationObjectAccessGrant grantObj = (PresentationObjectAccessGrant) obj;
            this.setAccess(grantObj.getAccess());
        }
    }

}
