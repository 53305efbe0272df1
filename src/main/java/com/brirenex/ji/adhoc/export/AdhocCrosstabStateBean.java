package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.ji.adhoc.AdhocCrosstabGroup;
import com.brirenex.ji.adhoc.AdhocCrosstabState;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.ArrayList;
import java.util.List;

/**
 * Serializable version of AdhocCrosstabState object produced
 * from the original. 
 *
 */
public class AdhocCrosstabStateBean extends AdhocStateBean
{
	protected AdhocCrosstabGroupBean[] columnGroups;
	protected AdhocCrosstabGroupBean[] rowGroups;
	protected AdhocColumnBean[] measures;

	/**
	 * Export reads the crosstab-specific state through a cast via Object, which fails only at run
	 * time if the state has another type.
	 */
	public void copyFrom(AdhocState state, ResourceExportHandler exportHandler){
		super.copyFrom(state, exportHandler);
		AdhocCrosstabState st = (AdhocCrosstabState)(Object)state;
		columnGroups = copyCrosstabGroupsFrom(st.getColumnGroups());
		rowGroups = copyCrosstabGroupsFrom(st.getRowGroups());
		measures = copyColumnsFrom(st.getMeasures());
	}


	public void copyTo(AdhocState state, ResourceImportHandler importHandler){
		super.copyTo(state, importHandler);
		AdhocUnifiedState st = (AdhocUnifiedState)state;
		// Groups go to the crosstab part of the unified state, while measures are set on the
		// unified state itself.
		st.getCrosstabState().setColumnGroups( copyCrosstabGroupsTo(columnGroups) );
		st.getCrosstabState().setRowGroups( copyCrosstabGroupsTo(rowGroups) );
		st.setMeasures(copyColumnsTo(measures));
	}
	
	
	/**
	 * Utility method to create an array of serializable Group beans
	 * out of the original List of groups.
	 * 
	 * @param groups the List of AdhocCrosstabGroup objects to copy
	 * @return a corresponding array of AdhocCrosstabGroupBean objects.
	 */
	public static AdhocCrosstabGroupBean[] copyCrosstabGroupsFrom(List groups)
	{
		// A null list gives an empty array, so exported group fields are never null; order follows
		// the list index.
		if (groups != null)
		{
			int size = groups.size();
			AdhocCrosstabGroupBean[] ret = new AdhocCrosstabGroupBean[size];
			for ( int i = 0; i < size; i++)
			{
				AdhocCrosstabGroup g = (AdhocCrosstabGroup)groups.get(i);
				AdhocCrosstabGroupBean b = new AdhocCrosstabGroupBean();
				b.copyFrom(g);
				ret[i] = b;
			}
			return ret;
		}
		else
			return new AdhocCrosstabGroupBean[0];
	}
	
	/**
	 * Utility method to create a List of real group objects
	 * out of the original array of serializable Group beans.
	 * 
	 * @param beans the AdhocCrosstabGroupBean objects to copy
	 * @return a corresponding List of AdhocCrosstabGroup objects.
	 */
	public static List copyCrosstabGroupsTo(AdhocCrosstabGroupBean[] beans)
	{
		// A null array gives an empty list, never null, so the setters always receive a list;
		// order follows the array.
		List ret = new ArrayList();
		if (beans != null)
		{
			for (int i = 0; i < beans.length; i++) 
			{
				AdhocCrosstabGroupBean b = beans[i];
				ret.add(b.copyTo());
			}
		}
		return ret;
	}

	
	
	public AdhocCrosstabGroupBean[] getColumnGroups()
	{
		return columnGroups;
	}
	
	
	public void setColumnGroups(AdhocCrosstabGroupBean[] columnGroups)
	{
		this.columnGroups = columnGroups;
	}
	
	
	public AdhocColumnBean[] getMeasures()
	{
		return measures;
	}
	
	
	public void setMeasures(AdhocColumnBean[] measures)
	{
		this.measures = measures;
	}
	
	
	public AdhocCrosstabGroupBean[] getRowGroups()
	{
		return rowGroups;
	}
	
	
	public void setRowGroups(AdhocCrosstabGroupBean[] rowGroups)
	{
		this.rowGroups = rowGroups;
	}
	
	
}
