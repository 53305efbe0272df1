/*
 * Base for semantic objects that adds a label, label id, description and description id to the
 * superclass state. Each value is exposed as an XML attribute through the EasyXML annotations on
 * its getter. copyFrom extends the superclass copy with these four values.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.IdentifiedObject;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

/**
 * An abstract implementation of the IdentifiedObject interface.
 */
public abstract class IdentifiedObjectImpl extends AbstractSemanticObject implements IdentifiedObject {
	protected String label;
	protected String labelId;
	protected String description;
	protected String descriptionId;

	public IdentifiedObjectImpl() {
		super();
	}

	@EasyXML.MapToAttribute
	public String getLabel() {
		return label;
	}

	@EasyXML.MapToAttribute
	public String getLabelId() {
		return labelId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setLabelId(String labelId) {
		this.labelId = labelId;
	}

	@EasyXML.MapToAttribute
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@EasyXML.MapToAttribute
	public String getDescriptionId() {
		return descriptionId;
	}

	public void setDescriptionId(String descriptionId) {
		this.descriptionId = descriptionId;
	}

	/**
	 * Label id, label, description and description id are copied only from IdentifiedObject sources, after the
	 * superclass fields.
	 */
	public void copyFrom(SemanticObject obj) {
		super.copyFrom(obj);
		if (obj instanceof IdentifiedObject) {
			IdentifiedObject idedObj = (IdentifiedObject) obj;
			// Values are copied by reference, and a null value in the source overwrites this
			// object's current value without any merging.
			this.setLabelId(idedObj.getLabelId());
			this.setLabel(idedObj.getLabel());
			this.setDescription(idedObj.getDescription());
			this.setDescriptionId(idedObj.getDescriptionId());
		}
	}

}
