/*
 * Carries a chart state made of at most one group and an ordered list of measures. copyFrom runs
 * the base copy and then reads the group and measures from an AdhocChartState. copyTo runs the
 * base copy and then writes into an AdhocUnifiedState. It sets a chart type from the "chartType"
 * property, sets the background as filled, and stores the single group as a one-element group list
 * along with the measures.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.ji.adhoc.AdhocChartState;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Serializable version of AdhocChartState object produced
 * from the original. 
 *
 */
public class AdhocChartStateBean extends AdhocStateBean
{
	private AdhocGroupBean group;
	private AdhocColumnBean[] measures;

	public void copyFrom(AdhocState state, ResourceExportHandler exportHandler)
	{
		super.copyFrom(state, exportHandler);
		AdhocChartState chartState = (AdhocChartState)(Object)state;
		//
		AdhocGroup chartGroup = chartState.getGroup();
		// A missing group stays null here, and copyTo later turns null into an empty group list.
		if (chartGroup == null)
			group = null;
		else
		{
			group = new AdhocGroupBean();
			group.copyFrom(chartGroup);
		}
		//
		List chartMeasures = chartState.getMeasures();
		if (chartMeasures == null)
			measures = null;
		else
		{
			// The array is sized from the list and filled in iteration order. An empty list gives
			// an empty array, while a null list leaves measures null.
			measures = new AdhocColumnBean[chartMeasures.size()];
			int idx = 0;
			for ( Iterator it =  chartMeasures.iterator(); it.hasNext();) 
			{
				AdhocColumn measure = (AdhocColumn)it.next();
				measures[idx] = new AdhocColumnBean();
				measures[idx].copyFrom(measure);
				idx++;
			}
		}
	}


	public void copyTo(AdhocState state, ResourceImportHandler importHandler)
	{
		super.copyTo(state, importHandler);
		AdhocUnifiedState chartState = (AdhocUnifiedState)state;

		// Starts from "1_bar" and takes the value of the first property named "chartType". The
		// properties array is read without a null check, so the base properties must be set before
		// this call.
		String chartType="1_bar";
		
		Property[] props = super.getProperties();
		for(int i = 0; i < props.length;i++)
		{
			if (props[i].getName().equals("chartType"))
				{
				chartType=props[i].getValue();
				break;
				}
		}
		// Only the six listed short names set a type; for example, "pie" becomes "2_pie". Any
		// other value, including the starting "1_bar", matches no branch and leaves the chart type
		// untouched.
		if(chartType.equals("bar"))
		chartState.getChartState().setChartType("1_bar");
		else if(chartType.equals("pie"))
			chartState.getChartState().setChartType("2_pie");
		else if(chartType.equals("line"))
			chartState.getChartState().setChartType("3_line");
		else if(chartType.equals("area"))
			chartState.getChartState().setChartType("4_area");
		else if(chartType.equals("scatter"))
			chartState.getChartState().setChartType("5_scatter");
		else if(chartType.equals("timeSeries"))
			chartState.getChartState().setChartType("6_timeSeries");
			
			
		
		chartState.getChartState().setBackgroundFilled(true);
		//
		if (group == null)
			chartState.setGroups( new ArrayList() );
		else
		{
			// The group is restored as an AdhocQueryDimension. Arrays.asList wraps it in a
			// fixed-size one-element list.
			AdhocGroup chartGroup = new AdhocQueryDimension();
			group.copyTo(chartGroup);
			chartState.setGroups(Arrays.asList(new AdhocGroup[] { chartGroup }));
		}
		//
		if (measures == null || measures.length == 0)
			chartState.setMeasures(null);
		else
		{
			List chartMeasures = new ArrayList(measures.length);
			for (int i = 0; i < measures.length; i++) 
			{
				AdhocColumnBean measure = measures[i];
				AdhocColumn chartMeasure = measure.copyTo();
				chartMeasures.add(chartMeasure);
			}
			chartState.setMeasures(chartMeasures);
		}
	}

	public AdhocGroupBean getGroup()
	{
		return group;
	}


	public void setGroup(AdhocGroupBean group)
	{
		this.group = group;
	}

	
	public AdhocColumnBean[] getMeasures()
	{
		return measures;
	}


	public void setMeasures(AdhocColumnBean[] measures)
	{
		this.measures = measures;
	}


}
