/*
 * Carries a table state. copyFrom runs the base copy and then reads the summary label, columns,
 * groups and sort fields from an AdhocTableState into bean arrays. copyTo runs the base copy and
 * then writes the columns as measures, along with the groups and sort fields, into an
 * AdhocUnifiedState. The summary label is exported but is not written back by copyTo.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.AdhocTableState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.ArrayList;
import java.util.List;

/**
 * Serializable version of AdhocTableState object produced
 * from the original. 
 *
 */
public class AdhocTableStateBean extends AdhocStateBean
{
	private AdhocColumnBean[] columns;
	private AdhocGroupBean[] groups;
	protected AdhocTableSortFieldBean[] sortFields;
	private String summaryLabel;

	public void copyTo(AdhocState state, ResourceImportHandler importHandler)
	{
		super.copyTo(state, importHandler);
		AdhocUnifiedState us = (AdhocUnifiedState)state;
		// The table's columns are stored in the unified state as its measures list.
		us.setMeasures(copyColumnsTo(getColumns()));
		us.setGroups(copyGroupsTo(getGroups()));
		us.setSortFields(copyTableSortFieldsTo(getSortFields()));
	}


	public void copyFrom(AdhocState state, ResourceExportHandler exportHandler)
	{
		super.copyFrom(state, exportHandler);
		// A null source list becomes an empty array through the inherited helpers and
		// copyTableSortFieldsFrom.
		AdhocTableState ts = (AdhocTableState)(Object)state;
		setSummaryLabel(ts.getSummaryLabel());
		columns = copyColumnsFrom(ts.getColumns());
		groups = copyGroupsFrom(ts.getGroups());
		sortFields = copyTableSortFieldsFrom(ts.getSortFields());
	}

	
	/**
	 * A null array gives an empty list. Otherwise, each bean becomes an AdhocTableSortField built
	 * only from its field name and ascending flag, in array order.
	 */
	public static List copyTableSortFieldsTo(AdhocTableSortFieldBean[] beans)
	{
		List l = new ArrayList();
		if (beans != null)
		{
			for (int i = 0; i < beans.length; i++)
			{
			    l.add(new AdhocTableSortField(beans[i].getFieldName(), beans[i].isAscending()));
			}
		}
		return l;
	}
	
	
	/**
	 * Every element must be an AdhocTableSortField, or the cast throws. For example, two sort
	 * fields give a two-element array in the same order.
	 */
	public static AdhocTableSortFieldBean[] copyTableSortFieldsFrom(List list)
	{
		if (list != null)
		{
			int size = list.size();
			AdhocTableSortFieldBean[] ret = new AdhocTableSortFieldBean[size];
			for ( int i = 0; i < size; i++)
			{
				AdhocTableSortFieldBean b = new AdhocTableSortFieldBean();
				AdhocTableSortField tsf = (AdhocTableSortField)list.get(i);
				b.copyFrom(tsf);
				ret[i] = b;
			}
			return ret;
		}
		else
			return new AdhocTableSortFieldBean[0];
	}
	
	
	public AdhocColumnBean[] getColumns()
	{
		return columns;
	}
	
	
	public void setColumns(AdhocColumnBean[] columns)
	{
		this.columns = columns;
	}
	
	
	public AdhocGroupBean[] getGroups()
	{
		return groups;
	}
	
	
	public void setGroups(AdhocGroupBean[] groups)
	{
		this.groups = groups;
	}

	
	public String getSummaryLabel()
	{
		return summaryLabel;
	}

	
	public void setSummaryLabel(String summaryLabel)
	{
		this.summaryLabel = summaryLabel;
	}

	
	public AdhocTableSortFieldBean[] getSortFields()
	{
		return sortFields;
	}

	
	public void setSortFields(AdhocTableSortFieldBean[] sortFields)
	{
		this.sortFields = sortFields;
	}

}
