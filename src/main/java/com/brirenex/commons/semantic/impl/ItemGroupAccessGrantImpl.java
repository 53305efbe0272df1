/*
 * Grant on an item group that carries a nested list of item grants as an XML element. copyFrom
 * deep-copies that nested list.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemAccessGrantList;
import com.brirenex.commons.semantic.ItemGroupAccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

public class ItemGroupAccessGrantImpl extends	PresentationObjectAccessGrantImpl implements ItemGroupAccessGrant {

	private ItemAccessGrantList itemAccessGrantList;
	
	public ItemGroupAccessGrantImpl() {
		super();
	}

	@EasyXML.MapToElement
	public ItemAccessGrantList getItemAccessGrantList() {
		return itemAccessGrantList;
	}

	public void setItemAccessGrantList(ItemAccessGrantList itemAccessGrantList) {
		this.itemAccessGrantList = itemAccessGrantList;
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof ItemGroupAccessGrant) {
			ItemGroupAccessGrant grantObj = (ItemGroupAccessGrant) obj;
			// A fresh ItemAccessGrantListImpl is built so that the two grants never share a list.
			// When the source has no list, this grant keeps whatever list it already had.
			if (grantObj.getItemAccessGrantList() != null) {
				ItemAccessGrantListImpl itemGrants = new ItemAccessGrantListImpl();
				itemGrants.copyFrom(grantObj.getItemAccessGrantList());
				this.setItemAccessGrantList(itemGrants);
			}
		}
	}
}
