/*
 * Holds the exportable fields of one ad hoc column and copies them both ways: copyFrom fills the
 * bean from a live AdhocColumn, and copyTo builds a new column from the bean. The bean's label
 * field carries the column's label override rather than any resolved label, so a column with no
 * override gives a null label.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.ji.adhoc.AdhocArtificialColumn;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocColumnSpacer;

/**
 * Serializable version of the AdhocColumn object produced
 * from the original.
 *
 */
public class AdhocColumnBean
{
	private String name;
	private String label;
	/**
	 * Width is a primitive, so a bean never filled by copyFrom or setWidth gives 0 rather than
	 * null.
	 */
	private int width;
	private String function;
	private String type;
	private String mask;
	private String functionMask;

	/**
	 * The reserved names "_spacer" and "_artificial" give back the matching column subclasses;
	 * any other name gives a plain column.
	 */
	public AdhocColumn copyTo()
	{
		AdhocColumn column;
		// Name and type are applied only to plain columns; a spacer or artificial column gets
		// neither the stored name nor the stored type, only the shared fields set below.
		if (AdhocColumn.SPACER.equals(getName()))
			column = new AdhocColumnSpacer();
		else if (AdhocColumn.ARTIFICIAL.equals(getName()))
			column = new AdhocArtificialColumn();
		else
		{
			column = new AdhocColumn();
			column.setName(getName());
			column.setType(getType());
		}
		// The label goes back as the label override, matching copyFrom, which reads
		// getLabelOverride.
		column.setLabelOverride(getLabel());
		column.setWidth(getWidth());
		column.setFunction(getFunction());
		column.setMask(getMask());
		column.setFunctionMask(getFunctionMask());
		return column;
	}

	public void copyFrom(AdhocColumn column)
	{
		setName(column.getName());
		setLabel(column.getLabelOverride());
		setWidth(column.getWidth());
		setFunction(column.getFunction());
		setType(column.getType());
		setMask(column.getMask());
		setFunctionMask(column.getFunctionMask());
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

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public String getFunction()
	{
		return function;
	}

	public void setFunction(String function)
	{
		this.function = function;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getMask()
	{
		return mask;
	}

	public void setMask(String mask)
	{
		this.mask = mask;
	}

	public String getFunctionMask()
	{
		return functionMask;
	}

	public void setFunctionMask(String functionMask)
	{
		this.functionMask = functionMask;
	}
}
