package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;

/**
 * The base of the semantic objects: keeps the id and copies it from another object.
 */
public abstract class AbstractSemanticObject implements SemanticObject, Serializable {

	protected String id;

	public AbstractSemanticObject() {
	}

	@EasyXML.Order(1)
	@EasyXML.MapToAttribute
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Subclasses call this first and then copy their own fields.
	 */
	public void copyFrom(SemanticObject obj) {
		if (obj != null) {
			setId(obj.getId());
		}
	}
}
