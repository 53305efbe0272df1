/*
 * Grant for a single item that adds the item id as an XML attribute. After the parent copy,
 * copyFrom also takes the item id and access level from any ItemAccessGrant source.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemAccessGrant;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

public class ItemAccessGrantImpl extends PresentationObjectAccessGrantImpl	implements ItemAccessGrant {
	private String itemId;
	
	public ItemAccessGrantImpl() {
		super();
	}

	@EasyXML.MapToAttribute
	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof ItemAccessGrant) {
			ItemAccessGrant grantObj = (ItemAccessGrant) obj;
			this.setItemId(grantObj.getItemId());
			// Access is read through the ItemAccessGrant interface, so the source's access value
			// lands here as well.
			this.setAccess(grantObj.getAccess());
		}
	}
}
