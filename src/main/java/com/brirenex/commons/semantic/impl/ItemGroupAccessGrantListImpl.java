/*
 * Item group grant list that adds the item group id as an XML attribute and exposes the shared
 * grant list under the ItemGroupAccessGrants element name. The singular setter appends one grant.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemGroupAccessGrant;
import com.brirenex.commons.semantic.ItemGroupAccessGrantList;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.Iterator;
import java.util.List;

public class ItemGroupAccessGrantListImpl extends PresentationObjectAccessGrantListImpl implements ItemGroupAccessGrantList {
	private String itemGroupId;
	
	public ItemGroupAccessGrantListImpl() {}
	
	@EasyXML.MapToAttribute
	public String getItemGroupId() {
		return itemGroupId;
	}

	public void setItemGroupId(String itemGroupId) {
		this.itemGroupId = itemGroupId;
	}

	@EasyXML.MapToElement
	public List getItemGroupAccessGrants() {
		return getAccessGrants();
	}

	public void setItemGroupAccessGrants(List itemGroupAccessGrants) {
		setAccessGrants(itemGroupAccessGrants);
	}

	public void setItemGroupAccessGrant(ItemGroupAccessGrant grant) {
		getAccessGrants().add(grant);
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof ItemGroupAccessGrantList) {
			ItemGroupAccessGrantList grantListObj = (ItemGroupAccessGrantList) obj;
			// The group id is copied even when it is null, which overwrites the current id.
			this.setItemGroupId(grantListObj.getItemGroupId());
			// Each source grant becomes a new ItemGroupAccessGrantImpl, and its copyFrom also
			// copies the nested item grant list, so the copy is deep on both levels. Grants copied
			// here are appended after any existing entries.
			if (grantListObj.getAccessGrants() != null) {
				Iterator it = grantListObj.getAccessGrants().iterator();
				while (it.hasNext()) {
					ItemGroupAccessGrant oldGrant = (ItemGroupAccessGrant) it.next();
					ItemGroupAccessGrantImpl newGrant = new ItemGroupAccessGrantImpl();
					newGrant.copyFrom(oldGrant);
					this.setItemGroupAccessGrant(newGrant);
				}
			}
		}
	}
}
