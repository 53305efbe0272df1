/*
 * Collects schema parts in four untyped lists: JDBC query dataset resources, unknown resources,
 * unknown item groups and unknown items.
 */
package com.brirenex.commons.semantic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SchemaHolder implements Serializable
{
	private List unknownResources = null;
	private List jdbcQueryDataSetResources = null;
	private List unknownItemGroups = null;
	private List unknownItems = null;

	/**
	 * All four lists start empty, so each getter returns a usable list until a setter is given
	 * null.
	 */
	public SchemaHolder()
	{
		this.jdbcQueryDataSetResources = new ArrayList();
		this.unknownResources = new ArrayList();
		this.unknownItemGroups = new ArrayList();
		this.unknownItems = new ArrayList();
	}

	public List getUnknownResources()
	{
		return unknownResources;
	}

	/**
	 * Each setter keeps the list it is given rather than a copy, so later changes by the caller
	 * show through here; a null list makes clear() throw a NullPointerException.
	 */
	public void setUnknownResources(List unknownResources)
	{
		this.unknownResources = unknownResources;
	}

	public List getJdbcQueryDataSetResources()
	{
		return jdbcQueryDataSetResources;
	}

	public void setJdbcQueryDataSetResources(List JdbcQueryDataSetResources)
	{
		this.jdbcQueryDataSetResources = JdbcQueryDataSetResources;
	}

	public List getUnknownItemGroups()
	{
		return unknownItemGroups;
	}

	public void setUnknownItemGroups(List unknownItemGroups)
	{
		this.unknownItemGroups = unknownItemGroups;
	}

	public List getUnknownItems()
	{
		return unknownItems;
	}

	public void setUnknownItems(List unknownItems)
	{
		this.unknownItems = unknownItems;
	}

	/**
	 * Empties the lists in place, so any list a caller got from a getter or passed to a setter is
	 * emptied as well.
	 */
	public void clear()
	{
		this.jdbcQueryDataSetResources.clear();
		this.unknownResources.clear();
		this.unknownItemGroups.clear();
		this.unknownItems.clear();
	}
}
