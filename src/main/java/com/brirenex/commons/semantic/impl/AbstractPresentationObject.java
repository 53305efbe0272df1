/*
 * Base for presentation objects that adds a resource id, exposed as an XML attribute, and builds a
 * dot-separated full id from the chain of parent groups. copyFrom extends the identified-object
 * copy with the resource id.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

public abstract class AbstractPresentationObject extends IdentifiedObjectImpl implements PresentationObject {
	
	protected String resourceId;

	public AbstractPresentationObject() {
		super();
	}

	@EasyXML.MapToAttribute
	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}
	
    /**
     * Object x in group a, which sits inside group top, gives "top.a.x"; with no parent group the
     * result is just the object's own id.
     */
    public String getFullId() {
        StringBuffer sb = new StringBuffer();
        ItemGroup g = getParentGroup();
        if (g != null){
            addGroupId(g, sb).append('.');
        }
        return sb.append(getId()).toString();
    }
    
	/**
	 * Recurses up to the outermost group first, so ancestor ids are written before g's own id.
	 */
	protected StringBuffer addGroupId(ItemGroup g, StringBuffer sb) {
		ItemGroup p = g.getParentGroup();
        if (p != null){
            addGroupId(p, sb).append('.');
        }
        return sb.append(g.getId());
	}

	@Override
	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof PresentationObject) {
			PresentationObject presObj = (PresentationObject) obj;
			this.setResourceId(presObj.getResourceId());
		}
	}
}
