/*
 * Stores a cross tab report state in the repository as three lists: row groups, column groups and
 * measure columns. copyFromClient replaces each list with a new one built from the client
 * AdhocCrosstabState. It wraps groups in RepoAdhocCrosstabGroup copies and measures in
 * RepoAdhocColumn copies. copyToClient goes the other way and produces a new client state. Each
 * direction calls the superclass first for the shared state.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocCrosstabGroup;
import com.brirenex.ji.adhoc.AdhocCrosstabState;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class used to persist cross tab reports states into the repository
 */
public class RepoAdhocCrosstabState extends RepoAdhocState {
	
	/**
	 * Elements are RepoAdhocCrosstabGroup instances, which copyToClient casts; the row and column
	 * lists are copied independently of each other.
	 */
	private List rowGroups = new ArrayList();
	
	private List columnGroups = new ArrayList();
	
	private List measures = new ArrayList();

    public RepoAdhocCrosstabState() 
    {
    }

    public List getColumnGroups() 
    {
        return columnGroups;
    }
	
    public void setColumnGroups(List colGroups) 
    {
        columnGroups = colGroups;
    }

    public List getMeasures() 
    {
        return measures;
    }
    
    public void setMeasures(List totals)
    {
    	measures = totals;
    }

    public List getRowGroups() {
        return rowGroups;
    }
	
    public void setRowGroups(List groups)
    {
        rowGroups = groups;
    }
    
    public AdhocState copyToClient()
    {
        AdhocCrosstabState xtabState = new AdhocCrosstabState();
        super.copyToClient(xtabState);
                
        // add the column groups
        for (
                Iterator ci = getColumnGroups().iterator(); 
                ci.hasNext();)
        {
            // The group is copied into a plain AdhocCrosstabGroup through the copy constructor, so
            // the client state does not hold repository objects.
            RepoAdhocCrosstabGroup g = (RepoAdhocCrosstabGroup) ci.next();
            xtabState.addColumnGroup(new AdhocCrosstabGroup(g));
        }
        
        // add the row groups
        for (
                Iterator ci = getRowGroups().iterator();
                ci.hasNext();)
        {
            RepoAdhocCrosstabGroup g = (RepoAdhocCrosstabGroup) ci.next();
            xtabState.addRowGroup(new AdhocCrosstabGroup(g));
        }
        
        // add the measures
        for (Iterator ci = getMeasures().iterator(); ci.hasNext();)
        {
            RepoAdhocColumn col = (RepoAdhocColumn) ci.next();
            xtabState.addMeasure(col.copyToClient());
        }
        
        return xtabState;
    }

    public void copyFromClient(AdhocState state) 
    {
    	super.copyFromClient(state);
        // A client state that is not a cross tab state throws ClassCastException here, after the
        // superclass copy has already run.
        AdhocCrosstabState xtabState = 
            (AdhocCrosstabState) state;

    	// column groups
        columnGroups = new ArrayList();
        AdhocCrosstabGroup group;
        for (
                Iterator gi = xtabState.getColumnGroups().iterator(); 
                gi.hasNext();)
        {
            group = (AdhocCrosstabGroup) gi.next();
            columnGroups.add(new RepoAdhocCrosstabGroup(group));
        }
        
        // row groups
        rowGroups = new ArrayList();
        for (
                Iterator gi = xtabState.getRowGroups().iterator();
                gi.hasNext();)
        {
            group = (AdhocCrosstabGroup) gi.next();
            rowGroups.add(new RepoAdhocCrosstabGroup(group));
        }
        
        // measures
        measures = new ArrayList();
        // The client's column group, row group and measure lists must all be non-null, since each
        // is iterated directly.
        for (Iterator ci = xtabState.getMeasures().iterator();
            ci.hasNext();)
        {
            AdhocColumn col = (AdhocColumn) ci.next();
            RepoAdhocColumn repoCol = new RepoAdhocColumn();
            repoCol.copyFromClient(col);
            measures.add(repoCol);    
        }
    }
}
