/*
 * Holds the field name and sort direction of one table sort field, filled from a live
 * AdhocTableSortField by copyFrom; the bean offers no copy back.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.ji.adhoc.AdhocTableSortField;

/**
 * Serializable version of the AdhocTableSortField object produced
 * from the original.
 *
 */
public class AdhocTableSortFieldBean
{
	private String fieldName;
	/**
	 * Stays false until copyFrom or setAscending sets it.
	 */
	private boolean ascending;

	public void copyFrom(AdhocTableSortField field)
	{
		setFieldName(field.getFieldName());
		setAscending(field.isAscending());
	}

	public String getFieldName()
	{
		return fieldName;
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	public void setAscending(boolean ascending)
	{
		this.ascending = ascending;
	}
}
