/*
 * Gives a semantic object a label and a description, each held as literal text plus a message id
 * that SchemaLabelResolver tries first.
 */
package com.brirenex.commons.semantic;

public interface IdentifiedObject extends SemanticObject
{
	public String getLabelId();

	public void setLabelId(String labelId);

	public String getLabel();

	public void setLabel(String label);

	public String getDescription();

	public void setDescription(String description);

	public String getDescriptionId();

	public void setDescriptionId(String descriptionId);
}
