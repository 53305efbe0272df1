/*
 * Carries a group's name, type, label, field display and mask. copyFrom reads these values from an
 * AdhocGroup, and copyTo writes them back and rebuilds the group's field from the name and type.
 * The two width fields are neither read nor written by either copy method and are reached only
 * through their accessors.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.ji.adhoc.AdhocGroup;

/**
 * Serializable version of the AdhocGroup object produced
 * from the original.
 *
 */
public class AdhocGroupBean
{
	private String name;
	private String type;
	private String label; 
	private String fieldDisplay;
	private int labelWidth;
	private int labelValueWidth;
	private String mask;

	public void copyTo(AdhocGroup group)
	{
		group.setName(getName());
		group.setType(getType());
		// The exported label is restored as the label override; the field display is held by
		// the group's field.
		group.setLabelOverride(getLabel());
		// A new field is built on every copy. Its display is set only when a display value was
		// exported; otherwise the field keeps whatever display its constructor gives it.
		AdhocField field = new AdhocField(getName(), getType());
		if (getFieldDisplay() != null)
			field.setDisplay(getFieldDisplay());
		group.setField(field);
		group.setMask(getMask());
	}

	public void copyFrom(AdhocGroup group)
	{
		setName(group.getName());
		setType(group.getType());
		// The label read from the group is written back by copyTo as the label override rather
		// than as a plain label.
		setLabel(group.getLabel());
		setFieldDisplay(group.getFieldDisplay());
		setMask(group.getMask());
	}
	
	public int getLabelValueWidth()
	{
		return labelValueWidth;
	}
	
	public void setLabelValueWidth(int labelValueWidth)
	{
		this.labelValueWidth = labelValueWidth;
	}
	
	public int getLabelWidth()
	{
		return labelWidth;
	}
	
	public void setLabelWidth(int labelWidth)
	{
		this.labelWidth = labelWidth;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getLabel()
	{
		return label;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getType()
	{
		return type;
	}
	
	public void setType(String type)
	{
		this.type = type;
	}

	public String getFieldDisplay()
	{
		return fieldDisplay;
	}

	public void setFieldDisplay(String fieldDisplay)
	{
		this.fieldDisplay = fieldDisplay;
	}

	public String getMask()
	{
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}
	
	
}
