/*
 * Converts a chart report state between the client AdhocChartState and this repository form, which
 * holds one optional group and a list of measure columns. copyFromClient builds new repository
 * copies of the client's group and measures, and copyToClient rebuilds a new client state from
 * them. Both methods let the superclass copy the shared state first.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocChartState;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class used to persist chart report states into the repository
 */
public class RepoAdhocChartState extends RepoAdhocState
{

	private RepoAdhocGroup group;	
	/**
	 * Holds RepoAdhocColumn elements; copyToClient casts each one, so any other element type fails
	 * there.
	 */
	private List measures = new ArrayList();

		
	public List getMeasures(){
		return measures;
	}

	public void setMeasures(List totals){
		measures = totals;
	}



	public RepoAdhocGroup getGroup() {
		return group;
	}

	public void setGroup(RepoAdhocGroup group) {
		this.group = group;
	}

	public AdhocState copyToClient() {
		AdhocChartState state = new AdhocChartState();
		super.copyToClient(state);
		
		// the group		
		state.setGroup(group != null ? group.copyToClient() : null);
		
		// the measures		
		List repoColumns = getMeasures();		
		// Measures are added in list order, so the client chart keeps the saved measure order.
		for (Iterator it = repoColumns.iterator(); it.hasNext();) {
			RepoAdhocColumn repoMeasure = (RepoAdhocColumn) it.next();
			state.addMeasure(repoMeasure.copyToClient());
		}		
		
		return state;
	}

	public void copyFromClient(AdhocState state) {		
		super.copyFromClient(state);
		
		// A client state of any other kind throws ClassCastException here, after the superclass
		// has already copied its part.
		AdhocChartState chartState = (AdhocChartState) state;
		
		// AdhocGroup
		AdhocGroup group = chartState.getGroup();
		if (group != null)
		{
			RepoAdhocGroup repoGroup = new RepoAdhocGroup();
			repoGroup.copyFromClient(group);
			setGroup(repoGroup);
		}
		else
		{
			setGroup(null);
		}
		
		// measures		
		List repoMeasures = new ArrayList();
		if (chartState.getMeasures() != null)
		{
			AdhocColumn measure;
			RepoAdhocColumn repoMeasure;			
			for (Iterator mi = chartState.getMeasures().iterator(); mi.hasNext();)
			{
				repoMeasure = new RepoAdhocColumn();
				measure = (AdhocColumn) mi.next();
				repoMeasure.copyFromClient(measure);
				repoMeasures.add(repoMeasure);
			}									
		}
		setMeasures(repoMeasures);		
	}	
}
