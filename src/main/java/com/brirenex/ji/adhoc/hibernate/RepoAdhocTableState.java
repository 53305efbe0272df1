/*
 * Stores a tabular report state in the repository: a row limit, a summary label, and lists of
 * groups, columns and sort fields. copyFromClient fills the lists from a client AdhocTableState
 * and wraps each entry in its repository type. copyToClient rebuilds a new client state from those
 * lists in the same order. Both run the superclass copy first.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.AdhocTableState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class used to store tabular report states into the repository
 */
public class RepoAdhocTableState extends RepoAdhocState
{
    /**
     * maxRows and summaryLabel are only read and written through their accessors; neither copy
     * method here transfers them.
     */
    private int maxRows;

    private String summaryLabel;

	private List groups = new ArrayList();

	private List columns = new ArrayList();

    private List sortFields = new ArrayList();
	
    public int getMaxRows()
    {
        return maxRows;
    }

    public void setMaxRows(int maxRows)
    {
        this.maxRows = maxRows;
    }

    public String getSummaryLabel()
    {
        return summaryLabel;
    }

    public void setSummaryLabel(String summaryLabel)
    {
        this.summaryLabel = summaryLabel;
    }

	public List getColumns()
	{
		return columns;
	}

	public void setColumns(List columns)
	{
		this.columns = columns;
	}

	public List getGroups()
	{
		return groups;
	}

	public void setGroups(List groups)
	{
		this.groups = groups;
	}

	public AdhocState copyToClient()
	{
		RepoAdhocGroup repoGroup;

		RepoAdhocColumn repoColumn;
		
		// create the report state
        AdhocTableState state = new AdhocTableState();
        super.copyToClient(state);
		
		// add the groups
		List repoGroups = getGroups();
		for (Iterator it = repoGroups.iterator(); it.hasNext();) {
			repoGroup = (RepoAdhocGroup) it.next();
            state.addGroup(repoGroup.copyToClient());
		}

		// and processing also columns
		List repoColumns = getColumns();
		for (Iterator it = repoColumns.iterator(); it.hasNext();) {
			repoColumn = (RepoAdhocColumn) it.next();
            state.addColumn(repoColumn.copyToClient());
		}

        // add the sort fields
        for (Iterator sfi = getSortFields().iterator(); sfi.hasNext();) 
        {
            RepoAdhocTableSortField sf = (RepoAdhocTableSortField) sfi.next();
            // Sort fields go back as name and direction pairs in list order; two saved entries,
            // (a, true) then (b, false), are added in that order.
            state.addSortField(sf.getFieldName(), sf.isAscending());
        }

		return state;
	}

	public void copyFromClient(AdhocState state)
	{
		RepoAdhocGroup repoGroup;
		RepoAdhocColumn repoColumn;
		AdhocGroup group;
		AdhocColumn column;
		List repoGroups;
		List repoColumns;
		List columns;
		List groups;
		int i;

        super.copyFromClient(state);
		
		// A non-table client state throws ClassCastException here, after the superclass copy has
		// run.
		AdhocTableState tableState = (AdhocTableState) state;

		// process groups
		repoGroups = getGroups();
		// The existing list is cleared and refilled in place rather than replaced, so a caller
		// still holding it from getGroups sees the new contents; a null list is replaced by a new
		// one.
		if (repoGroups == null) {
			repoGroups = new ArrayList();
		} else {
			repoGroups.clear();
		}
		groups = tableState.getGroups();
		// A null client list leaves the repository list empty, and a client list of two groups
		// yields two RepoAdhocGroup entries in the same index order.
		if (groups != null) {
			for (i = 0; i < groups.size(); i++) {
				repoGroup = new RepoAdhocGroup();
				group = (AdhocGroup) groups.get(i);
				repoGroup.copyFromClient(group);
				repoGroups.add(repoGroup);
			}
		}
		setGroups(repoGroups);

		// process columns
		repoColumns = getColumns();
		// Columns follow the same reuse and null rules as groups.
		if (repoColumns == null) {
			repoColumns = new ArrayList();
		} else {
			repoColumns.clear();
		}
		columns = tableState.getColumns();
		if (columns != null) {
			for (i = 0; i < columns.size(); i++) {
				repoColumn = new RepoAdhocColumn();
				column = (AdhocColumn) columns.get(i);
				repoColumn.copyFromClient(column);
				repoColumns.add(repoColumn);
			}
		}
		setColumns(repoColumns);

        // process sort fields
        sortFields = new ArrayList();
        for (Iterator sfi = tableState.getSortFields().iterator(); sfi.hasNext();)
        {
            AdhocTableSortField sf = (AdhocTableSortField) sfi.next();
            sortFields.add(
                new RepoAdhocTableSortField(sf.getFieldName(), sf.isAscending()));
        }
	}

    public List getSortFields()
    {
        return sortFields;
    }

    public void setSortFields(List sortFields)
    {
        this.sortFields = sortFields;
    }

}
