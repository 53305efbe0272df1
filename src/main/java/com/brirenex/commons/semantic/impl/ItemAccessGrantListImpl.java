/*
 * Item grant list that exposes the shared grant list under the ItemAccessGrants element name. The
 * singular setter appends one grant instead of replacing the list.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemAccessGrant;
import com.brirenex.commons.semantic.ItemAccessGrantList;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.Iterator;
import java.util.List;

public class ItemAccessGrantListImpl extends PresentationObjectAccessGrantListImpl implements ItemAccessGrantList {

	public ItemAccessGrantListImpl() {}

	@EasyXML.MapToElement
	public List getItemAccessGrants() {
		return getAccessGrants();
	}

	public void setItemAccessGrants(List itemAccessGrants) {
		setAccessGrants(itemAccessGrants);
	}

	public void setItemAccessGrant(ItemAccessGrant grant) {
		// Appends to the current list, so each call adds one more grant.
		getAccessGrants().add(grant);
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof ItemAccessGrantList) {
			ItemAccessGrantList grantListObj = (ItemAccessGrantList) obj;
			// Each source grant is copied into a new ItemAccessGrantImpl and appended. Existing
			// entries are kept, so copying into a non-empty list adds to it, and an element that
			// is not an ItemAccessGrant throws ClassCastException.
			if (grantListObj.getAccessGrants() != null) {
				Iterator it = grantListObj.getAccessGrants().iterator();
				while (it.hasNext()) {
					ItemAccessGrant oldGrant = (ItemAccessGrant) it.next();
					ItemAccessGrantImpl newGrant = new ItemAccessGrantImpl();
					newGrant.copyFrom(oldGrant);
					this.setItemAccessGrant(newGrant);
				}
			}
		}
	}
}
