/*
 * Holds the exportable fields of one crosstab group and copies them both ways: copyFrom reads all
 * seven fields from a live AdhocCrosstabGroup, and copyTo builds a new group from them. Unlike the
 * column bean, the label is copied through the group's plain label accessors, and no group name is
 * treated specially.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.ji.adhoc.AdhocCrosstabGroup;

/**
 * Serializable version of the AdhocCrosstabGroup object produced
 * from the original.
 *
 */
public class AdhocCrosstabGroupBean
{
	private String name;
	private String type;
	private String label;
	private String labelExpression;
	private String fieldName;
	private String fieldType;
	/**
	 * The categorizer is carried as an XML string and passed through as it is; nothing here parses
	 * it.
	 */
	private String categorizerXML;

	/**
	 * Every stored field, including type and field type, is set on a fresh group, whatever the
	 * group's name.
	 */
	public AdhocCrosstabGroup copyTo()
	{
		AdhocCrosstabGroup group = new AdhocCrosstabGroup();
		group.setName(getName());
		group.setType(getType());
		group.setLabel(getLabel());
		group.setLabelExpression(getLabelExpression());
		group.setFieldName(getFieldName());
		group.setFieldType(getFieldType());
		group.setCategorizerXML(getCategorizerXML());
		return group;
	}

	public void copyFrom(AdhocCrosstabGroup group)
	{
		setName(group.getName());
		setType(group.getType());
		setLabel(group.getLabel());
		setLabelExpression(group.getLabelExpression());
		setFieldName(group.getFieldName());
		setFieldType(group.getFieldType());
		setCategorizerXML(group.getCategorizerXML());
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public String getLabel()
	{
		return label;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}

	public String getLabelExpression()
	{
		return labelExpression;
	}

	public void setLabelExpression(String labelExpression)
	{
		this.labelExpression = labelExpression;
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public String getFieldType()
	{
		return fieldType;
	}

	public void setFieldType(String fieldType)
	{
		this.fieldType = fieldType;
	}

	public String getCategorizerXML()
	{
		return categorizerXML;
	}

	public void setCategorizerXML(String categorizerXML)
	{
		this.categorizerXML = categorizerXML;
	}
}
