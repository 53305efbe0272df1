/*
 * Serves as the base for the serializable ad hoc state beans. copyFrom reads the theme, title,
 * page orientation, paper size and property map from a state, and copyTo writes them back.
 * Subclasses call these methods first and then copy their own parts. Static helpers convert
 * between lists of live columns or groups and bean arrays, keeping element order. A null list
 * becomes an empty array on the way out, and a null array becomes an empty list on the way back,
 * so a missing list returns from a round trip as an empty one.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.ArrayList;
import java.util.List;

/**
 * Serializable version of the AdhocState object produced
 * from the original. 
 *
 */
public class AdhocStateBean
{
	protected String theme;
	protected String title;
	protected String pageOrientation;
	protected String paperSize;
	protected AdhocColumnBean[] allColumns;
	/**
	 * Stored as an array, which Property.toProperties builds from the state's property map and
	 * Property.toMap turns back into a map.
	 */
	private Property[] properties;

	public void copyTo(AdhocState state, ResourceImportHandler importHandler)
	{
		state.setTheme(getTheme());
		state.setTitle(getTitle());
		state.setPageOrientation(getPageOrientation());
		state.setPaperSize(getPaperSize());
		state.setPropertyMap(Property.toMap(getProperties()));
	}
	
	
	/**
	 * The beans are converted in array order into a new ArrayList, and a null array gives an empty
	 * list. Every element must be non-null, because copyTo is called on each one.
	 */
	public static List copyColumnsTo(AdhocColumnBean[] cBeans) 
	{
		List l = new ArrayList();
		if (cBeans != null) 
		{
			for (int i = 0; i < cBeans.length; i++) 
			{
				AdhocColumnBean b = cBeans[i];
				l.add(b.copyTo());
			}
		}
		return l;
	}
	
	
	public static List copyGroupsTo(AdhocGroupBean[] cBeans) 
	{
		List l = new ArrayList();
		if (cBeans != null) 
		{
			for (int i = 0; i < cBeans.length; i++) 
			{
				AdhocGroupBean b = cBeans[i];
				// Each bean is restored into a new plain AdhocGroup, whereas the chart bean
				// restores its single group as an AdhocQueryDimension.
				AdhocGroup g = new AdhocGroup();
				b.copyTo(g);
				l.add(g);
			}
		}
		return l;
	}
	
	
	public void copyFrom(AdhocState state, ResourceExportHandler exportHandler)
	{
		setTheme(state.getTheme());
		setTitle(state.getTitle());
		setPageOrientation(state.getPageOrientation());
		setPaperSize(state.getPaperSize());
        setProperties(Property.toProperties(state.getPropertyMap()));
	}

	
	/**
	 * Every element must be an AdhocColumn, or the cast throws ClassCastException.
	 */
	public static AdhocColumnBean[] copyColumnsFrom(List cCols)
	{
		if (cCols != null)
		{
			int size = cCols.size();
			AdhocColumnBean[] ret = new AdhocColumnBean[size];
			for ( int i = 0; i < size; i++)
			{
				AdhocColumnBean b = new AdhocColumnBean();
				b.copyFrom( (AdhocColumn) cCols.get(i) );
				ret[i] = b;
			}
			return ret;
		}
		else
			return new AdhocColumnBean[0];
	}

	
	/**
	 * Utility method to create an array of serializable Group beans
	 * out of the original List of groups.
	 * 
	 * @param groups the List of AdhocGroup objects to copy
	 * @return a corresponding array of AdhocGroupBean objects.
	 */
	public static AdhocGroupBean[] copyGroupsFrom(List groups)
	{
		if (groups != null)
		{
			int size = groups.size();
			AdhocGroupBean[] ret = new AdhocGroupBean[size];
			for ( int i = 0; i < size; i++)
			{
				AdhocGroupBean b = new AdhocGroupBean();
				// Every element must be an AdhocGroup. For example, a list of three groups gives a
				// three-element array in the same order.
				b.copyFrom( (AdhocGroup)groups.get(i) );
				ret[i] = b;
			}
			return ret;
		}
		else
			return new AdhocGroupBean[0];
	}


	public String getPageOrientation()
	{
		return pageOrientation;
	}

	
	public void setPageOrientation(String pageOrientation)
	{
		this.pageOrientation = pageOrientation;
	}


	public String getPaperSize()
	{
		return paperSize;
	}

	
	public void setPaperSize(String paperSize)
	{
		this.paperSize = paperSize;
	}

	
	public String getTheme()
	{
		return theme;
	}

	
	public void setTheme(String theme)
	{
		this.theme = theme;
	}

	
	public String getTitle()
	{
		return title;
	}

	
	public void setTitle(String title)
	{
		this.title = title;
	}

	
	/**
	 * Neither copyFrom nor copyTo in this class touches allColumns, so it is filled only through
	 * the setter.
	 */
	public AdhocColumnBean[] getAllColumns()
	{
		return allColumns;
	}

	
	public void setAllColumns(AdhocColumnBean[] allColumns)
	{
		this.allColumns = allColumns;
	}
	
	
	public Property[] getProperties()
	{
		return this.properties;
	}


	public void setProperties(Property[] properties)
	{
		this.properties = properties;
	}

}
