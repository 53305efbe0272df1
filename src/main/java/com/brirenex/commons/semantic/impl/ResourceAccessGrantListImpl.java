/*
 * Groups access grants under one resource id and keeps the grants in the list managed by the base
 * class. copyFrom runs the base copy first, then takes the source's resource id and appends a
 * fresh ResourceAccessGrantImpl copy of each source grant, so the two lists never share grant
 * objects.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.Iterator;
import java.util.List;

public class ResourceAccessGrantListImpl extends AccessGrantListImpl implements ResourceAccessGrantList {
    private String resourceId;

    @EasyXML.MapToAttribute
    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @EasyXML.MapToElement
    public List getResourceAccessGrants() {
        return getAccessGrants();
    }

    public void setResourceAccessGrants(List resourceAccessGrants) {
        setAccessGrants(resourceAccessGrants);
    }

    /**
     * Appends rather than replaces, so each call adds one more grant to the list.
     */
    public void setResourceAccessGrant(ResourceAccessGrant grant) {
        getAccessGrants().add(grant);
    }

    public void copyFrom(SemanticObject obj) {
        super.copyFrom(obj);

        if (obj instanceof ResourceAccessGrantList) {
            final ResourceAccessGrantList grantListObj = (ResourceAccessGrantList) obj;
            setResourceId(grantListObj.getResourceId());
            if (grantListObj.getAccessGrants() != null) {
                // Every source element must be a ResourceAccessGrant; any other element makes the
                // cast throw ClassCastException.
                for (Iterator it = grantListObj.getAccessGrants().iterator(); it.hasNext(); ) {
                    final ResourceAccessGrant oldGrant = (ResourceAccessGrant) it.next();
                    final ResourceAccessGrantImpl newGrant = new ResourceAccessGrantImpl();
                    newGrant.copyFrom(oldGrant);
                    setResourceAccessGrant(newGrant);
                }
            }
        }
    }

}
