/*
 * Builds the data behind an ad hoc chart and fills the view model that a chart page renders from.
 * A caller sets the state first. Then generateViewModel or getInteractiveReport walks the working
 * data set's group iterator in buildPlottingData. Each group and valid measure becomes a point in
 * the JFreeChart dataset that the chart renderer supplies, and dummy points are generated when
 * there is no group or no valid measure. getInteractiveReport then saves the chart as a JPEG in
 * the session, reads the legend rectangles back from the generated image map, and adds legend
 * geometry and measure lists to the view model. The dummy counters and the view model's legend
 * items are shared state that each pass resets before filling.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.jasperserver.war.common.SessionAttributeManager;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.imagemap.ImageMapUtilities;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.Series;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.json.JSONException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/** 
 * 
 * Dynamically and interactively create a chart.
 * 
 * 
 * 
 */

//DEPRECATED

@Deprecated
public class InteractiveChartEngine extends InteractiveDataLayoutEngine {
	private static final String NO_DATA = "No Data";
	private static final String ADHOC_CHART_REPORT_PAGE = "adhoc/chart";

	public static final int ROW_AXIS = 0;

	public static final int COLUMN_AXIS = 1;

	/**
	 * Number of dummy groups plotted when there is nothing real to plot. It is also the divisor
	 * that scales an ungrouped total down to a per-group value in getValueWhenNoGroup.
	 */
	public final static int DUMMY_GROUP_MEMBER_SIZE = 4;

	public static final String ROW_KEY_SUFFIX_DELIMITER="@@";
	public static final String NO_DATA_LEGEND_DISPLAY="No Data";

	private static Logger log = Logger.getLogger(InteractiveChartEngine.class);
	private boolean parentIsTable = false;
		
	StringBuffer raphaelData;

	/**
	 * Counter behind generateDummyGroupLabel. It is reset to 0 at the start of every
	 * buildPlottingData pass, so labels restart at "Group 1".
	 */
	private int dummyGroupSuffix = 0;
	
	/**
	 * Counter behind generateDummyMeasureValue. It is reset to DUMMY_GROUP_MEMBER_SIZE on each
	 * pass, so the dummy values restart at 5.
	 */
	private int dummyMeasureValue = DUMMY_GROUP_MEMBER_SIZE;
	
	/**
	 * Maps chart type keys to localized display names, kept sorted by key and filled on first use
	 * by getTypeDisplayMap.
	 */
	TreeMap<String,String> typeDisplayMap = new TreeMap<String,String>();
		
	private ChartViewModel getChartViewModel(){
		return (ChartViewModel) this.viewModel;
	}
	
	public void setState(AdhocState state){
		super.setState(state);
		
		// The view model must exist before updateViewModelFromState runs, because that method
		// casts it to ChartViewModel and writes to it.
		if (this.viewModel==null)
			this.viewModel = new ChartViewModel();
		
		updateViewModelFromState((AdhocUnifiedState)state);

	}
	
	public String getViewType(boolean isFull) {
		return isFull ? getDetailedViewType("chart") : "chart";
	}
	public ViewModel generateViewModel(AdhocDataStrategy strategy) throws Exception {
		setStrategy(strategy);

		populateViewModel();
		commonViewModelInit(false);

		// Content is generated only when a working data set comes back; otherwise the view model
		// keeps only the fields copied from state.
		WorkingDataSet wds = initWorkingDataSet(false);
		if (wds != null) {
			generateInteractiveContent(wds);
		}

		return getViewModel();

	}
	
	public ModelAndView getInteractiveReport(AdhocDataStrategy strategy, HttpServletRequest req) throws Exception {
		
		// This call also builds the dataset and renders it through the chart state, so the chart
		// read below already holds the data.
		ChartViewModel viewModel = (ChartViewModel)generateViewModel(strategy);
		Map maskMap = (Map)SessionAttributeManager.getInstance().getSessionAttribute("maskMap", req);
		viewModel.setMaskMap(maskMap);
		
		
		//render the image map for the legend items.
		ChartStateDelegate state = getChartState();
		ChartRenderingInfo info = new ChartRenderingInfo();
		JFreeChart chart = state.getChart();
		
		// Legend item URLs are attached before the image is saved, because the image map areas in
		// info are recorded while the chart is drawn during saving.
		if (!state.isPieType()){
			state.setLegendItemURLGenerator(chart.getPlot());
		}
		
		//Create the chart file itself
		String filename = ServletUtilities.saveChartAsJPEG(chart, state.getChartWidth(), state.getChartHeight(), info, req.getSession());
		
		// Legend geometry is parsed only for non-pie charts that show a legend.
		// setLegendDimensions must run first, because updateLegendItems reads the legend items it
		// adds.
		if (!state.isPieType() && state.getDisplayLegend()){
			String imageMap = ImageMapUtilities.getImageMap("imagemap", info);
			setLegendDimensions(imageMap);
			updateLegendItems();
		}
		
		updateChartMeasures();
		viewModel.setFilename(filename);
		setPropertyFromSession("showDisplayManager", viewModel, req);
		return new ModelAndView(getReportPage(), "viewModel", viewModel);
	}

	
	public WorkingDataSet initWorkingDataSet(boolean isRuntime) throws Exception {
		// The compiled query's working data set comes with the state's group, or the top group, applied.
		return super.initWorkingDataSet(isRuntime);
	}
	
	private void populateViewModel(){
		getChartViewModel().setTypeDisplayMap(this.getTypeDisplayMap());		
	}
	
	public String generateInteractiveContent(WorkingDataSet dataset) throws Exception {
		String newMouseOverSupport = null;
		// A fresh dataset of whatever type the current renderer needs (pie, category, XY or time
		// series); the row cap from state is applied before plotting.
		AbstractDataset data = getUnifiedState().getChartState().getChartRenderer().getNewDataSet();
		dataset.setMaxRows(getUnifiedState().getMaxRowsValue());
		buildPlottingData(data, dataset);

		// State is copied again after plotting, so the view model and its style map are current
		// when the chart is rendered.
		this.updateViewModelFromState(this.getUnifiedState());
		
		getUnifiedState().getChartState().renderChart(data, getChartViewModel().getStyleMap(), locale);
					
		return newMouseOverSupport;		
	}
	
	/**
	 * Prepares the XY series by adding one series per valid measure to the collection.
	 * @param data - the current state of the data before update into the collection.
	 * @param unifiedState
	 * @return - the Map of Series objects compiled for the chart.
	 */
	private Map<String,Series> prepareXYSeries(AbstractDataset data,AdhocUnifiedState unifiedState){
		// Keys are the measure name plus its index in the full measure list, e.g. "Sales" at index
		// 2 gives "Sales2". plotValueForMeasure looks series up the same way, so both must use the
		// raw index j, not the position among valid measures.
		Map<String,Series> seriesMap = new HashMap<String,Series>();
		if (unifiedState.hasMeasures()){
			for (int j = 0; j < unifiedState.getMeasures().size(); j++){
				AdhocColumn thisMeasure = unifiedState.getMeasures().get(j);
				
				if (unifiedState.isValidMeasure(thisMeasure)){
					// The true flag makes the series keep its points sorted by x value.
					XYSeries thisSeries = new XYSeries(thisMeasure.getName(),true);
					seriesMap.put(thisMeasure.getName()+j,thisSeries);
					((XYSeriesCollection)data).addSeries(thisSeries);
				}
			}			
		}else{
			// With no measures at all, a single "No Data" series is added so
			// plotValueWhenNoMeasures has a series to put its dummy points in.
			buildEmptyXYSeriesMap(data,seriesMap);			
		}
		
		return seriesMap;
	}
	
	/**
	 * The method to seed default data to a data point set that has no data in it.
	 * @param data - the collection to add the default data points to.
	 * @param seriesMap - the Map to add the XYSeries item to <b>NoData</b>
	 */
	private void buildEmptyXYSeriesMap(AbstractDataset data, Map<String,Series> seriesMap){
		XYSeries thisSeries = new XYSeries(NO_DATA,false);
		seriesMap.put(NO_DATA,thisSeries);
		((XYSeriesCollection) data).addSeries(thisSeries);		
	}

	private Map<String,Series> prepareTimeSeries(AbstractDataset data, AdhocUnifiedState unifiedState){
		// Keyed the same way as prepareXYSeries; the points in these series are keyed by
		// millisecond periods.
		Map<String,Series> seriesMap = new HashMap<String,Series> ();
		if (unifiedState.hasMeasures()){
			for (int j = 0; j < unifiedState.getMeasures().size(); j++){
				AdhocColumn thisMeasure = unifiedState.getMeasures().get(j);
				
				if (unifiedState.isValidMeasure(thisMeasure)){
					TimeSeries thisSeries = new TimeSeries(thisMeasure.getName(),Millisecond.class);
					seriesMap.put(thisMeasure.getName()+j,thisSeries);
					((TimeSeriesCollection)data).addSeries(thisSeries);
				}
			}
		}else{
			buildEmptyTimeSeriesMap(data,seriesMap);
		}
		return seriesMap;		
	}
	
	private void buildEmptyTimeSeriesMap(AbstractDataset dataset,Map<String,Series> seriesMap){
		TimeSeries thisSeries = new TimeSeries(NO_DATA,Millisecond.class);
		seriesMap.put(NO_DATA,thisSeries);
		((TimeSeriesCollection)dataset).addSeries(thisSeries);
	}
	private void buildPlottingData(AbstractDataset data, WorkingDataSet wds) throws DataSetException, Exception{
		// Starts at -1 so the first pass gets index 0. The index doubles as x value, category
		// label or source of a unique date when the group gives no usable value.
		int wdsIterationCount = -1;
		AdhocUnifiedState unifiedState = (AdhocUnifiedState) getState();
		raphaelData = new StringBuffer();
		raphaelData.append("[");
		String groupLabel;		
		RegularTimePeriod groupPeriod;		
		DataSetIterator i;		
		DataSetIterator detailsIterator;
		Number value;
		Map<String,Series> seriesMap = null;
		
		i = wds.getGroupIterator();
		dummyGroupSuffix = 0;
		dummyMeasureValue = DUMMY_GROUP_MEMBER_SIZE;
		
		// Only XY and time series charts need series created in advance; pie and category datasets
		// take values directly and leave seriesMap null.
		if (getChartState().isXYDataType()){
			seriesMap = prepareXYSeries(data,unifiedState);
		}else if (getChartState().isTimeSeriesDataType()){
			seriesMap = prepareTimeSeries(data,unifiedState); 
		}
		
		// Dummy passes are needed when there is no group or no valid measure to plot.
		boolean doFakeIteration = unifiedState.getGroup() == null || !unifiedState.hasValidMeasures();		

		// i.next() is always evaluated first. When faking applies, the loop keeps going until the
		// pass index reaches 3, so an empty iterator still yields four passes (indexes 0 to 3),
		// one per DUMMY_GROUP_MEMBER_SIZE.
		while ( i.next() || ( doFakeIteration && wdsIterationCount < 3)) {
			wdsIterationCount++;
			groupLabel = null;
			groupPeriod = null;			
			AdhocGroup group = unifiedState.getGroup();			
			if (group != null) {
				// Numeric-group charts need a label that parses as a double. A date group gives
				// epoch milliseconds, a non-numeric group gives its pass index, and a numeric
				// group gives its value as text. Rows with a null group value are skipped, but the
				// pass index has already advanced.
				if (getChartState().requiresNumericGroup() ){
					if (i.getObject(0) == null)
						continue;
					
					if (group.isDate()){
						groupLabel = ((Date)i.getObject(0)).getTime() + "";
					}else if(!group.isNumeric()){
						groupLabel = wdsIterationCount + "";
					}else {
						groupLabel = i.getObject(0) + "";
					}
				}else if (getChartState().isTimeSeriesDataType()){
					if (i.getObject(0) == null)
						continue;
					
					// Only date groups give real periods. Numeric and other groups get a distinct
					// date derived from the pass index, so each row lands on its own period.
					if (group.isDate()){
						groupPeriod = new Millisecond((Date) i.getObject(0));
					}else if (group.isNumeric()){
						groupPeriod = new Millisecond(AdhocUtils.getUniqueDate(wdsIterationCount));
					}else{
						groupPeriod = new Millisecond(AdhocUtils.getUniqueDate(wdsIterationCount));
					}
					
				}else {
					// Category and pie charts label each point with the group value formatted by
					// the group's mask, type, locale and client time zone.
					groupLabel = getAdhocEngine().formatValue(i.getObject(0), group.getMask(), group.getType(), locale, clientTimeZone, false);
					groupLabel = groupLabel.replace("&","and");
				}
			} else {
				// With no group, labels come from the pass index or cycle through "Group 1" to
				// "Group 4".
				if ( getChartState().requiresNumericGroup() ){
					groupLabel=wdsIterationCount+"";
				}else if (getChartState().isTimeSeriesDataType()){
					groupPeriod = new Millisecond(AdhocUtils.getUniqueDate(wdsIterationCount));
				}else{
					 groupLabel = generateDummyGroupLabel();
				}				
			}

			if (unifiedState.hasValidMeasures()){
				//Position of the current measure among the valid measures, used to look up its legend label
				int validMeasureCount = -1;
				for (int j = 0; j < unifiedState.getMeasures().size(); j++) {
					AdhocColumn thisMeasure = unifiedState.getMeasures().get(j);
					
					//Plot only if selected (Dynamic Measures)
					if (!unifiedState.isValidMeasure(thisMeasure)) {
						continue;
					}
					
					validMeasureCount++;
					// Legend labels are indexed by position among valid measures only, while j
					// stays the index in the full list for series keys.
					String legendLabel = getChartState().getLegendLabelAtIndex(validMeasureCount);
					
					// With summaries, a grouped row carries the measure's aggregate column.
					// Without a group, getValueWhenNoGroup scales and randomizes the single value.
					if (getChartState().getChartRenderer().useSummaries() ) {

						if (!unifiedState.hasGroup()) {
							value = getValueWhenNoGroup(i, thisMeasure, getChartState().useSummaries());
						} else {
							value = (Number) i.getObject(thisMeasure.getAggregateColumnName(true));
						}
						plotValueForMeasure(data,groupLabel,groupPeriod,j,thisMeasure,value,legendLabel,seriesMap);
					} else {

						//Descend to the innermost (detail) iterator
						for (detailsIterator = i.getSubIterator(); detailsIterator
								.getSubIterator() != null; detailsIterator = detailsIterator
								.getSubIterator())
							;

						if (!unifiedState.hasGroup()) {
							value = getValueWhenNoGroup(detailsIterator,
									thisMeasure, getChartState().useSummaries());
							plotValueForMeasure(data,groupLabel,groupPeriod,j,thisMeasure,value,legendLabel,seriesMap);
						} else {
							int rowCount = 0;
							while (detailsIterator.next()) {
								Object rawValue = detailsIterator
										.getObject(thisMeasure.getName());
								if (thisMeasure.isDate()){
									value = ((Date)rawValue).getTime();
								}else if (!thisMeasure.isNumeric()){
									value = rowCount++;
								}else{
						     		value = (Number) rawValue;
								}
								
								plotValueForMeasure(data,groupLabel,groupPeriod,j,thisMeasure,value,legendLabel,seriesMap);
							}
						}
					}// end if-else useSummaries
					
					//If the chart is a pie chart then only break after first plot attempt
					if (getChartState().isPieType())
						break;		
					
				}//end measure iteration	
				
			}else{
				//No measures where selected so plot a blank value or valid groups.
				plotValueWhenNoMeasures(data,groupLabel,groupPeriod,seriesMap);
				
			}

	}
		
		// Closes the bracket opened before the loop, and the finished string is handed to the view
		// model.
		raphaelData.append("]");
		
		//update the view model with the most current raphael string to the map plot.
		((ChartViewModel)this.getViewModel()).setRaphaelData(raphaelData.toString());
	}
	
	/**
	 * Add a value to the data collection based on the type of chart data series 
	 * @param data
	 * @param groupLabel
	 * @param groupPeriod
	 * @param j
	 * @param thisMeasure
	 * @param value
	 * @param legendLabel
	 * @param seriesMap
	 */
	private void plotValueForMeasure(AbstractDataset data,String groupLabel,RegularTimePeriod groupPeriod,int j,AdhocColumn thisMeasure,Number value,String legendLabel,Map<String,Series>seriesMap){
		
		//Get the formatted rendering of the current value plotted onto the dataset.
		String formattedValue = getAdhocEngine().formatValue(value, thisMeasure.getFunctionMaskOrDefault(), thisMeasure.getFunctionType(true), locale, clientTimeZone, false);
		
		// A pie slice is keyed by the group label joined to the formatted value, so the displayed
		// slice name carries its value.
		if (getChartState().isPieType()) {
			((DefaultPieDataset) data).setValue(groupLabel + " = " + formattedValue,value);
		} else if (getChartState().isXYDataType()){
			// The series key is renamed here from the measure name to the legend label form, while
			// the map still finds it by name plus j. addOrUpdate replaces any point already at the
			// same x, so repeated x values in one series keep only the last value.
			XYSeries thisSeries = (XYSeries) seriesMap.get(thisMeasure.getName()+j);
			thisSeries.setKey(legendLabel + ROW_KEY_SUFFIX_DELIMITER + j);
			thisSeries.addOrUpdate(Double.parseDouble(groupLabel),value);
		} else if (getChartState().isTimeSeriesDataType()){
			TimeSeries thisSeries = (TimeSeries) seriesMap.get(thisMeasure.getName()+j);
			thisSeries.setKey(legendLabel + ROW_KEY_SUFFIX_DELIMITER + j);
			thisSeries.addOrUpdate(groupPeriod,value);
		} else {
			((DefaultCategoryDataset) data).addValue(value,legendLabel + ROW_KEY_SUFFIX_DELIMITER + j, groupLabel);							
		}		
	}

	/**
	 * Add a dummy value to the data collection based on the type of chart data series 
	 * @param data
	 * @param groupLabel
	 * @param groupPeriod
	 * @param seriesMap
	 */
	private void plotValueWhenNoMeasures(AbstractDataset data,String groupLabel,RegularTimePeriod groupPeriod,Map<String,Series>seriesMap){
		// Each call takes the next value in the 5-to-8 cycle, so four dummy groups get 5, 6, 7 and
		// 8.
		Number value  = new Integer(generateDummyMeasureValue());
		if (getUnifiedState().getChartState().isPieType()) {
				((DefaultPieDataset) data).setValue(groupLabel + " = " + value,value);
		} else if (getChartState().isXYDataType()){
			XYSeries thisSeries = (XYSeries) seriesMap.get(NO_DATA);
			// The group label here is the pass index as text, which Double.parseDouble accepts.
			thisSeries.add(Double.parseDouble(groupLabel),value);
		} else if (getChartState().isTimeSeriesDataType()){
			TimeSeries thisSeries = (TimeSeries) seriesMap.get(NO_DATA);
			thisSeries.add(groupPeriod,value);
		} else {
				((DefaultCategoryDataset) data).addValue(value,NO_DATA, groupLabel);
			}		
	}

	private Number getValueWhenNoGroup(DataSetIterator iterator, AdhocColumn thisMeasure, boolean useSummaries) throws DataSetException {
		Number value;
		String thisFunctionType = thisMeasure.getFunctionType(true);
		// With summaries the aggregate column is read; otherwise the raw column is read.
		String columnName = useSummaries ? thisMeasure.getAggregateColumnName(true) : thisMeasure.getName();
		Object val = iterator.getObject(columnName);
		
		// == no grouping is selected
		if ( useSummaries || val instanceof Number ) {
			// Integer and Long functions use integer division by 4, floored at 1, then multiply by
			// a random factor in [0.9, 1.1) and round. For example, 100 becomes 25, which becomes
			// 23 to 27. Other types use the same scaling in doubles.
			if ( thisFunctionType.equals("java.lang.Integer") || thisFunctionType.equals("java.lang.Long")  ) {
				int intValue = ((Number) val).intValue() / DUMMY_GROUP_MEMBER_SIZE;
				intValue = Math.max(1, intValue);
				value = new Long(Math.round( intValue * (0.9 + Math.random()/5) ));
			} else {		
				double doubleValue = ((Number) val).doubleValue() / (double) DUMMY_GROUP_MEMBER_SIZE;
				doubleValue = Math.max(1, doubleValue);
				value = new Double( doubleValue * (0.9 + Math.random()/5) );
			}
		} else {
			// noGroup operator and non-number value needs a number
			value = new Long(Math.round(100 * (0.90 + Math.random()/5) ));
		}
		
		return value;
	}
	
	public void setUpTypeDisplayMap(){

		// Message keys are "ADH_500_CHART_TYPES_" plus each type key, resolved in the locale bound
		// to the current thread.
		Locale locale = LocaleContextHolder.getLocale();
		String msgKeyStub = "ADH_500_CHART_TYPES_";
		getUnifiedState().getChartState(); 
		Iterator types = ChartStateDelegate.getChartTypes().iterator();
		while (types.hasNext()){
			String thisKey = (String)types.next();
			String display = getAdhocEngine().getMessages().getMessage(msgKeyStub + thisKey, null, locale);
			typeDisplayMap.put(thisKey, display);
		}
	}

	public ChartStateDelegate getChartState(){
		return getUnifiedState().getChartState();
	}
	
	private void updateViewModelFromState(AdhocUnifiedState unifiedState){
		// Copies display and capability flags from the chart state and its renderer into the view
		// model, then refreshes the theme styles.
		ChartStateDelegate chartState = getChartState();
		AdhocChart chartRenderer = chartState.getChartRenderer();
		ChartViewModel chartViewModel = getChartViewModel();
		
		chartViewModel.setType(chartState.getChartType());		
		chartViewModel.setChartTitle(chartState.getChartTitle());
		chartViewModel.setSeriesEnabled(chartState.getSeriesEnabled());

		chartViewModel.setMeasures(unifiedState.getValidMeasures());
		chartViewModel.setGroup(unifiedState.getGroup());

		chartViewModel.setPageOrientation(unifiedState.getPageOrientation());
		chartViewModel.setPaperSize(unifiedState.getPaperSize());
		chartViewModel.setContentWidth(((AdhocState)unifiedState).getContentWidth());
		chartViewModel.setContentHeight(((AdhocState)unifiedState).getContentHeight());
		chartViewModel.setHasMargins(unifiedState.getHasMargins());
		
		chartViewModel.setAvailableChartWidth(chartState.getAvailableChartWidth());
		chartViewModel.setAvailableChartHeight(chartState.getAvailableChartHeight());
		chartViewModel.setTitle(unifiedState.getTitle());
		chartViewModel.setChartWidth(chartState.getChartWidth());
		chartViewModel.setChartHeight(chartState.getChartHeight());
		chartViewModel.setChartX(chartState.getOffsetX());
		chartViewModel.setChartY(chartState.getOffsetY());
		chartViewModel.setDisplayLegend(chartState.getDisplayLegend());
		chartViewModel.setDisplayXAxisLabel(chartState.getDisplayXAxisLabel());
        chartViewModel.setDisplayYAxisLabel(chartState.getDisplayYAxisLabel());

		chartViewModel.setVertical(chartState.getChartIsVertical());
		chartViewModel.set3D(chartState.isThreeD());
		chartViewModel.setStacked(chartState.isStacked());
		chartViewModel.setHasPoints(chartState.getHasPoints());
		chartViewModel.setHasLines(chartState.getHasLines());
		chartViewModel.setHorizontal(!chartState.getChartIsVertical());
				
		chartViewModel.setCanToggleOrientation(chartRenderer.canToggleOrientation());
		chartViewModel.setCanHaveLines(chartRenderer.canHaveLines());
		chartViewModel.setCanHavePoints(chartRenderer.canHavePoints());		
		chartViewModel.setStackable(chartRenderer.isStackable());
		chartViewModel.setCanSave(chartState.getCanSave());
		chartViewModel.setGradient(chartState.getGradientEnum());
		chartViewModel.setBackgroundFilled(chartState.getBackgroundFilled());
		chartViewModel.setUseSummaries(chartState.useSummaries());
		
		updateStyleMap(unifiedState.getTheme());
		
	}
	
	public void updateStyleMap(String theme){
		
		ChartViewModel chartViewModel = getChartViewModel();
		AdhocEngineServiceImpl engine = getAdhocEngine();
		
		// Without an engine the method returns before touching the view model.
		if ( engine == null )
			return;
	
		try {
			// The theme argument only names the chart theme. The style XML itself comes from the
			// engine for the whole current state.
			String currentTheme = theme != null ? theme :  engine.getDefaultTheme();
			Map styleMap = new HashMap();
			chartViewModel.setChartTheme(currentTheme);
			String themeXml = engine.getTheme(this.state);
			Document doc = AdhocUtils.toDocument(themeXml);
			Element root = doc.getRootElement();
			Iterator styles = root.getChildren().iterator();
			while(styles.hasNext()){
				Element style = (Element)styles.next();
				String attrName = style.getAttributeValue("name");
				// Only styles whose name starts with "chart", ignoring case, are kept. Each other
				// attribute is stored as styleName_attrName, e.g. style "chartTitle" with
				// attribute "font" gives key "chartTitle_font". A parse failure is printed, and
				// the style map is then left unset.
				if(attrName.toLowerCase().indexOf("chart")==0){
					Iterator attrs = style.getAttributes().iterator();
					while(attrs.hasNext()){
						Attribute styleAttr = (Attribute)attrs.next();
						if(!"name".equals(styleAttr.getName()))
							styleMap.put(attrName + "_" + styleAttr.getName(),styleAttr.getValue());
					}
				}
			}

			chartViewModel.setStyleMap(styleMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void updateChartMeasures() throws JSONException{

		ChartViewModel chartViewModel = getChartViewModel();
		List chartMeasuresArray = new ArrayList();
		List chartItemsArray = new ArrayList();
		Map chartFns = new HashMap();
		
		List<AdhocColumn> measures = getUnifiedState().getValidMeasures();
		
		// Labels are indexed by position among the valid measures. A default label equal to "No
		// Data" is left out of all three collections, and chartFns maps each default label to its
		// column name.
		if ( measures != null && !measures.isEmpty()) {
			ChartStateDelegate csd = getChartState();
			for ( int i = 0; i < measures.size(); i++ ) {
				AdhocColumn column = measures.get(i);
				String columnName = column.getName();
				Map chartItem;
				String currentMeasureName = csd.getDefaultLegendLabelAtIndex(i);
				if ( ! NO_DATA.equals(currentMeasureName) ) { 
					chartMeasuresArray.add(currentMeasureName);
					chartItem = new HashMap();
					chartItem.put("name",columnName);
					chartItem.put("label", csd.getLegendLabelAtIndex(i));
					chartItem.put("isMeasure", column.isMeasure());
					chartItemsArray.add(chartItem);
					chartFns.put(currentMeasureName, columnName);
				}
			}
		}

		chartViewModel.setChartMeasuresArray(chartMeasuresArray);
		chartViewModel.setChartItemsArray(chartItemsArray);
		chartViewModel.setChartFns(chartFns);

	}
	
	public void updateLegendItems(){
		ChartViewModel chartViewModel = getChartViewModel();
		List clientLegendItems = new ArrayList();
		// The 9999 start values make the first legend item's left and top win the min comparison.
		// The legend box is the min of left and top and the max of right and bottom edges.
		int left = 9999;
		int top = 9999;
		int width = 0;
		int height = 0;
		
		chartViewModel.setLegendLeft(9999);
		chartViewModel.setLegendTop(9999);
		chartViewModel.setLegendWidth(0);
		chartViewModel.setLegendHeight(0);
		
		int legendRight = 0;
		int legendBottom = 0;
		
		List legendItems = chartViewModel.getLegendItems();
		for (int i=0;i<legendItems.size();i++){
			ChartViewModel.LegendItem thisItem = (ChartViewModel.LegendItem) legendItems.get(i);
			Map<String,Object> clientLegendItem = new HashMap<String,Object> ();
			
			// For pie charts each entry stays an empty map; only the combined legend bounds are
			// updated.
			if (!chartViewModel.getIsPieChart()){
				clientLegendItem.put("defaultName", StringEscapeUtils.escapeJavaScript(getChartState().getDefaultLegendLabelAtIndex(i)));
				clientLegendItem.put("userName", StringEscapeUtils.escapeJavaScript(getChartState().getLegendLabelAtIndex(i)) );
			}
			
			left = thisItem.getLegendItemLeft();
			chartViewModel.setLegendLeft(Math.min(chartViewModel.getLegendLeft(),left));
			if (!chartViewModel.getIsPieChart()){					
				clientLegendItem.put("left",left);
			}
			top = thisItem.getLegendItemTop();
			chartViewModel.setLegendTop(Math.min(chartViewModel.getLegendTop(),top));
			if (!chartViewModel.getIsPieChart()){					
				clientLegendItem.put("top",top);
			}
			width = thisItem.getLegendItemWidth();
			legendRight = Math.max(legendRight, left + width);
			if (!chartViewModel.getIsPieChart()){					
				clientLegendItem.put("width",width);
			}
			height = thisItem.getLegendItemHeight();
			legendBottom = Math.max(legendBottom, top + height);
			if (!chartViewModel.getIsPieChart()){					
				clientLegendItem.put("height",height);
			}
			clientLegendItems.add(clientLegendItem);
		}
		// Width is the rightmost edge minus the leftmost, e.g. items spanning 10 to 60 and 80 to
		// 140 give 130. When the total height exceeds the last item's height the items span more
		// than one row, and the width becomes the chart width minus 7.
		if (!legendItems.isEmpty()){
			chartViewModel.setLegendWidth(legendRight-chartViewModel.getLegendLeft());
			chartViewModel.setLegendHeight(legendBottom-chartViewModel.getLegendTop());
			if (chartViewModel.getLegendHeight()>height){
				chartViewModel.setLegendWidth(chartViewModel.getChartWidth()-7);
			}
		}
		
		chartViewModel.setClientLegendItems(clientLegendItems);
	}
	
	private String generateDummyGroupLabel() {
		// Cycles "Group 1" through "Group 4": the counter wraps to 0 once it reaches 4, then is
		// incremented before use.
		if ( dummyGroupSuffix == DUMMY_GROUP_MEMBER_SIZE ) 
			dummyGroupSuffix = 0;
		
		return "Group " + ++dummyGroupSuffix;
	}

	private int generateDummyMeasureValue() {
		// Cycles 5 through 8: the counter wraps to 4 once it reaches 8, then is incremented before
		// use.
		if ( dummyMeasureValue == (DUMMY_GROUP_MEMBER_SIZE * 2) ) 
			dummyMeasureValue = DUMMY_GROUP_MEMBER_SIZE;
		
		return ++dummyMeasureValue;
	}

	private Number accumulateValue(Number value, String measureLabel, String groupLabel, Map groupMeasureTally) {
		

		// Keeps a running total per group label plus measure label, e.g. adding 3 then 4 under the
		// same key returns 3 and then 7. Integer input is summed as int; any other input is summed
		// as double.
		String lookup = groupLabel + measureLabel;
		Number currentTally = (Number) groupMeasureTally.get(lookup);
		
		if ( currentTally == null ) {
			groupMeasureTally.put(lookup, value);
			return value;
		} else {
			Number newValue;
			if ( value instanceof Integer ) 
				newValue = new Integer( value.intValue() + currentTally.intValue() );
			else
				newValue = new Double( value.doubleValue() + currentTally.doubleValue() );
			
			
			groupMeasureTally.put(lookup, newValue);
			return newValue;
		}
	}
	
	
		public void setLegendDimensions(String imageMap) {
		getChartViewModel().resetLegendItems();	
		try {
			// The XML prolog is prepended so the image map fragment parses as a document. Areas
			// with no title and a shape starting with "rect" are taken as legend entries. Any
			// failure is printed and swallowed, leaving whatever legend items were added before
			// it.
			Document doc = AdhocUtils.toDocument("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
					+ imageMap);
			Element root = doc.getRootElement();
			Iterator areas = root.getChildren().iterator();
			while (areas.hasNext()) {
				Element area = (Element) areas.next();
				String shape = area.getAttributeValue("shape");
				String title = area.getAttributeValue("title");
				//if title is not null then it is not a legend that we are looking for because this means the area is
				//mapped to a value.
				if ((title==null) && (shape.toLowerCase().indexOf("rect") == 0)) {
					String coords = area.getAttributeValue("coords");
					setLegendItemDimensions(coords);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void setLegendItemDimensions(String coords){
		// Coordinates arrive as "x1,y1,x2,y2"; "10,20,60,35" gives left 10, top 20, width 50 and
		// height 15. Each item is inserted at the front, so the list ends up in reverse image map
		// order.
		StringTokenizer tokenizer = new StringTokenizer(coords,",");
	 	int[] values = new int[4];
	 	int count = 0;
	 	while (tokenizer.hasMoreElements()){
	 		values[count] = Integer.parseInt(tokenizer.nextToken());
	 		count++;
	 	}
	 	ChartViewModel.LegendItem thisLegendItem = getChartViewModel().new LegendItem();
	 	thisLegendItem.setLegendItemLeft(values[0]);
	 	thisLegendItem.setLegendItemTop(values[1]);
	 	thisLegendItem.setLegendItemWidth(values[2]-values[0]);
	 	thisLegendItem.setLegendItemHeight(values[3]-values[1]);
	 	getChartViewModel().getLegendItems().add(0,thisLegendItem);
	}

	/**
	 * @return the chart type keys mapped to their localized display names
	 */
	public TreeMap<String,String> getTypeDisplayMap() {
		// The map is filled on the first call and reused after that.
		if(this.typeDisplayMap.isEmpty()){
			setUpTypeDisplayMap();
		}
		
		return typeDisplayMap;
	}
	
	protected String getReportPage() {
		// The page name is resolved through getResponsePage using the "chartReport" key.
		return getResponsePage("chartReport");
	}
}
