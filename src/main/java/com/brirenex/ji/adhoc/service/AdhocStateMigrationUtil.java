/*
 * Migrates a saved ad hoc state from the older chart model to the "ichart" intelligent chart mode.
 * upgradeToIntelligentChart first reshapes the crosstab: it puts a Measures column group last,
 * enables level visibility for non-OLAP data, and picks a categorizer and expansion for the first
 * row dimension. It then maps the old chart type through getNewChartType and copies data-point and
 * axis-label settings into the intelligent chart delegate.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.DayCategorizer;
import com.brirenex.commons.dimengine.TimeCategorizer;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.ChartStateDelegate;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.IntelligentChartStateDelegate;
import com.brirenex.ji.adhoc.util.AdhocUpgradeUtils;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AdhocStateMigrationUtil {
	
	@Resource
	private CategorizerFactory categorizerFactory;
	
	public void upgradeToIntelligentChart(AdhocUnifiedState state) throws ChartUpgradeException {
		CrosstabStateDelegate crosstabState = state.getCrosstabState();

		// add a 'Measures' col level dimension to crosstab
		crosstabState.removeGroupByName("Measures");
		// Removing the group first means an existing Measures group is not duplicated. Inserting
		// at the current column group count places the new one after all other column groups.
		crosstabState.insertColumnGroup("Measures", crosstabState.getColumnGroups().size(), null, null);
		if (!state.forOLAP()) {
			// set visibility of crosstab levels to enabled
			AdhocUpgradeUtils.upgradeLevelVisibilityForNonOlap(crosstabState.getRowDimensions());
			AdhocUpgradeUtils.upgradeLevelVisibilityForNonOlap(crosstabState.getColumnDimensions());
		}
		
		// set default expansion / categorizer
		AdhocQueryDimension rowsSingleDimension = crosstabState.getRowDimensions().get(0);		
		String oldChartType = state.getChartState().getChartType();
		if(rowsSingleDimension.isDate()) {
			List<Categorizer> dateCategorizers = categorizerFactory.getAvailableCategorizers(rowsSingleDimension.getLevels().get(0).getType());
			// Each matching categorizer overwrites the name, so the match latest in the factory's
			// list is kept. TimeCategorizer counts only for "6_timeSeries" charts, and the
			// continue keeps that same categorizer from also being tested as a DayCategorizer.
			for(Categorizer categorizer: dateCategorizers) {
				if(oldChartType.equals("6_timeSeries") && categorizer.getClass().getName().equals(TimeCategorizer.class.getName())) {
                    rowsSingleDimension.setCategorizerName(categorizer.getName());
					continue;
				}
				if(categorizer.getClass().getName().equals(DayCategorizer.class.getName())) {
					rowsSingleDimension.setCategorizerName(categorizer.getName());
				}
			}
		}
		rowsSingleDimension.setLevelExpansion(rowsSingleDimension.getLevels().get(0).getUniqueName(), true);
		
		IntelligentChartStateDelegate.ChartType newChartType = getNewChartType(state.getChartState());
		// The crosstab changes made above are already applied to the state when this throws.
		if(newChartType == null) 
			throw new ChartUpgradeException(
					"The server can't upgrade this chart of type \"" + oldChartType + "\" " +
					"to an intelligent chart because it doesn't support this type of chart.", oldChartType);
		
		// Transfer common properties
		IntelligentChartStateDelegate intelligentChartStateDelegate = state.getIntelligentChartState();
		intelligentChartStateDelegate.setType(newChartType);
		intelligentChartStateDelegate.setShowDataPoints(state.getChartState().getHasPoints());		
		boolean showMeasureOnValueAxis;
		// Only BAR takes the X-axis label flag. Every other type, including STACKED_BAR, takes the
		// Y-axis flag.
		if(newChartType == IntelligentChartStateDelegate.ChartType.BAR)
			showMeasureOnValueAxis = state.getChartState().getDisplayXAxisLabel();
		else
			showMeasureOnValueAxis = state.getChartState().getDisplayYAxisLabel();
		intelligentChartStateDelegate.setShowMeasureOnValueAxis(showMeasureOnValueAxis);

		// BuilderDelegateReportGenerator checks for this mode string when choosing the Highcharts
		// builder.
		state.setMode("ichart");
	}
	
	/**
	 * Maps old chart type codes to the new types, returning null for any other code. For example,
	 * "1_bar" that is stacked and vertical gives STACKED_COLUMN, and "4_area" that is not stacked
	 * gives AREA.
	 */
	private IntelligentChartStateDelegate.ChartType getNewChartType(ChartStateDelegate chartState) {
		if(chartState.getChartType().equals("1_bar")) {
			if(chartState.isStacked()) {
				if(chartState.getChartIsVertical()) {
					return IntelligentChartStateDelegate.ChartType.STACKED_COLUMN;
				} else {
					return IntelligentChartStateDelegate.ChartType.STACKED_BAR;
				}
			} else {
				if(chartState.getChartIsVertical()) {
					return IntelligentChartStateDelegate.ChartType.COLUMN;
				} else {
					return IntelligentChartStateDelegate.ChartType.BAR;
				}
			}			
		} else if(chartState.getChartType().equals("4_area")) {
			if(chartState.isStacked()) {
				return IntelligentChartStateDelegate.ChartType.STACKED_AREA;
			} else {
				return IntelligentChartStateDelegate.ChartType.AREA;
			}
		} else if(chartState.getChartType().equals("2_pie")) {
			return IntelligentChartStateDelegate.ChartType.PIE;
		} else if(chartState.getChartType().equals("3_line")) {
			return IntelligentChartStateDelegate.ChartType.LINE;
		} else if(chartState.getChartType().equals("6_timeSeries")) {
			return IntelligentChartStateDelegate.ChartType.LINE_TIME_SERIES;
		} 
		return null;
	}
	
}
