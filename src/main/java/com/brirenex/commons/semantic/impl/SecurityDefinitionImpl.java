/*
 * Holds security settings: a default access value for item groups, a version, and two lists of
 * grants. getPropertyXMLMapping tells the XML mapper which property names are written as
 * attributes and which as elements, using two static name sets filled once when the class loads.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.commons.xml.EasyXMLMapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SecurityDefinitionImpl implements SecurityDefinition, EasyXMLMapping {

    private static Set<String> attrSet = new HashSet<String>(2);

    static {
        attrSet.add("itemGroupDefaultAccess");
        attrSet.add("version");
    }

    private static Set<String> elemSet = new HashSet<String>(2);

    static {
        elemSet.add("resourceAccessGrants");
        elemSet.add("itemGroupAccessGrants");
    }

    public String getParentPropertyName() {
        return null; // no parent
    }

    /**
     * A name in neither set gets null; for example "version" gives Attribute and
     * "resourceAccessGrants" gives Element.
     */
    public EasyXML.Mapping getPropertyXMLMapping(String propName) {
        if (attrSet.contains(propName)) {
            return EasyXML.Mapping.Attribute;
        } else if (elemSet.contains(propName)) {
            return EasyXML.Mapping.Element;
        } else return null;
    }

    private static final String defaultAccess = "granted";
    private String itemGroupDefaultAccess;
    private String version;

    public String getItemGroupDefaultAccess() {
        // A null value is replaced by "granted" and stored, so after the first read the field
        // itself is no longer null.
        if (itemGroupDefaultAccess == null)
            itemGroupDefaultAccess = defaultAccess;
        return itemGroupDefaultAccess;
    }

    public void setItemGroupDefaultAccess(String itemGroupDefaultAccess) {
        this.itemGroupDefaultAccess = itemGroupDefaultAccess;
    }

    private List itemGroupAccessGrants = new ArrayList();

    public List getItemGroupAccessGrants() {
        return itemGroupAccessGrants;
    }

    public void setItemGroupAccessGrants(List itemGroupAccessGrants) {
        // Copies the given list, so later changes to the caller's list are not seen here; a null
        // argument makes the ArrayList constructor throw NullPointerException.
        this.itemGroupAccessGrants = new ArrayList(itemGroupAccessGrants);
    }

    private List resourceAccessGrants = new ArrayList();


    public List getResourceAccessGrants() {
        return resourceAccessGrants;
    }

    public void setResourceAccessGrants(List resourceAccessGrants) {
        // Unlike the item group setter, keeps the caller's list itself, so changes made through
        // either reference show in both.
        this.resourceAccessGrants = resourceAccessGrants;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
