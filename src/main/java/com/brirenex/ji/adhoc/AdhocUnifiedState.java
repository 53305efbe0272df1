/*
 * Keeps the editable state of the ad hoc editor: measures, row groups, table sort fields, two maps
 * of subfilters, an optional complex filter, and per-mode delegates for crosstab, chart and
 * intelligent chart. The getters create those delegates on demand, and each delegate is given a
 * back reference to this state. Filter edits go into the raw map, and queries see them only after
 * applyFilters copies clones into the applied map. Complex filter expressions refer to subfilters
 * by letters that setComplexFilterIds assigns, and FilterTransformer replaces each letter with its
 * subfilter's expression. Undo and redo hand this object to an UndoManager, and cloning copies the
 * lists, delegates and filters. The OLAP normalization methods group filters per dimension in
 * depth order, chain them as cascades, adjust level visibility and expansion, and prune toggled
 * node paths that can no longer be drilled.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionList;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.In;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.commons.xml.EasyXMLInittable;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.JSTimeBalanceException;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.ji.adhoc.factory.AdhocFactory;
import com.brirenex.ji.adhoc.history.UndoManager;
import com.brirenex.ji.adhoc.history.UndoStackItem;
import com.brirenex.ji.adhoc.history.Undoable;
import com.brirenex.ji.adhoc.mdx.MDXGenerator;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
import com.brirenex.ji.adhoc.strategy.MDXDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.metadata.Member;

/*
* <p>
* Defines all relevant information for serializing and de-serializing the
* UI state of the Ad Hoc Editor. Also provides methods for modifying state. 
* View refreshes or re-queries of metadata/data are not launched from this class,
* because this class is for keeping state only.
*/
@SuppressWarnings({ "unchecked", "rawtypes", "deprecation", "serial" })
@EasyXML.Unused({ "showTableGrandTotalOnly" })
public class AdhocUnifiedState extends AdhocState implements Undoable, Cloneable, EasyXMLInittable {
	
	// Keys that resort reads from each JSON sort object; an entry lacking either key is skipped.
	private static final String NAME = "name";
	private static final String IS_ASC = "isAsc";
	// GROUP_SUFFIX is appended to a group name that clashes with a measure name. MEASURE_SUFFIX is
	// appended to a new measure's name when another measure already has that name.
	public static final String GROUP_SUFFIX = "_JRS_Group";
	public static final String MEASURE_SUFFIX = "_JRS_Measure";
	
	private int titleHeight;
	private boolean titleBarShowing = true;
	private String topicName;
	private String launchType;
	protected List<AdhocColumn> measures;
	protected List<AdhocGroup> groups;
	protected List<AdhocTableSortField> sortFields;
	protected String summaryLabel;
	private String filterString;
	// Becomes true once setSubFilterList has run; it is copied by clone and serialized as an
	// attribute.
	private boolean initedSubFilterList = false;
	// True only while pivot is swapping the row and column groups.
	private boolean isReplacingGroups = false;
	private String lastCalcFieldAddedName;
	
	
	protected boolean showTableDetails = true;
	protected boolean showTableTotals = false;
	private boolean showDistinctRowValues = false;
	
	private int actualTableWidth;
	// Read lazily from the "maxViewModelRows" property as text and parsed on every call to
	// getMaxViewModelRows.
	private String maxViewModelRows;
	@Deprecated private ChartStateDelegate chartState;
	private IntelligentChartStateDelegate intelligentChartState;
	private CrosstabStateDelegate crosstabState;
	
	public static final int STANDARD_HEADER_BAND_HEIGHT = 25;
	public static final int SHORTER_HEADER_BAND_HEIGHT = 20;
	private String summaryRowTitle;
	
	private UndoManager undoManager; // For Undo/Redo stacks

	private boolean undoDebug = false;
	
	// Keys are subfilter ids such as "filter_2". Insertion order is the order returned by
	// getRawSubFilterList, and reorderSubFilter rebuilds the map to change it.
	private Map<String, SubFilter> rawFiltersMap = new LinkedHashMap<String, SubFilter>();  // These are the filters during edit time. 
	private Map<String, SubFilter> appliedFiltersMap = new LinkedHashMap<String, SubFilter>(); // These are the filters that should be used for query.
	
	// May stay null. The getter then returns a fresh empty map without storing it, while
	// addFilterPodState and removeFilterPodState use the field itself, so they need
	// setFilterPodState to have been called first.
	private Map<String, String> filterPodStates;
	private Map<String, String> filterPodOperatorStates;
	private boolean isComplexFilterPodShown = true;
	private boolean isComplexFilterPodMinimized = true;
	
	// When null, getEffectiveFilter falls back to an AND of every applied subfilter letter, built
	// in getComplexFilterOrDefault.
	private SubFilter complexFilter; // serialization support
	
	// While true, getGroups returns the live group list, including the "Measures" group, in every
	// mode.
	private boolean persisting;

    // Counter for generated ids ("filter_" plus number). It only increases and skips any number
    // whose id is already a key in the target map.
    private int filterId = 1;
    private String filterStatusCode = "uniqueIdentifier";
	
	private static final Logger log = LogManager.getLogger(AdhocUnifiedState.class);
	
	public static final String SNAPSHOT_ENABLED = "snapshot_enabled";
	
	public static final String HIDE_ALL_FOR_SINGLE_MEMBER = "hideAllForSingleMember";	
	public static final String MOD_FLAGS = "modFlags";

	// Used only by resort to parse the sort options JSON.
	ObjectMapper mapper = new ObjectMapper();
	
	private AdhocFactory adhocFactory;
	// Per-axis maps from a toggled node path to the level it was toggled at, filled by
	// normalizeExpandedTuples. They are created on first put; the ROWS axis has its own map and
	// every other axis shares the COLUMNS map.
	private transient Map<String, AdhocQueryLevel> olapToggledNodePathToQueryLevelMapROWS;
	private transient Map<String, AdhocQueryLevel> olapToggledNodePathToQueryLevelMapCOLUMNS;
	
	public AdhocUnifiedState() {
		undoManager = new UndoManager();
		measures = new ArrayList<AdhocColumn>();
		groups = new ArrayList<AdhocGroup>();
		sortFields = new ArrayList<AdhocTableSortField>();
	}
	
	public AdhocUnifiedState(String mode) {
		this();
		setMode(mode);
	}
	
	// The switching flag is ignored; this behaves exactly like setMode(String).
	public void setMode(String mode, boolean modeIsSwitching) {
		setMode(mode);
	}
		
	/**
	 * Sets the mode and initializes the delegate state required by it.
	 */
	public void setMode(String mode) {
		super.setMode(mode);
		// The crosstab delegate is created only for the exact mode "crosstab". Any mode ending in
		// "ichart", such as "olap_ichart", gets the intelligent chart delegate.
		if(mode.equals("crosstab"))
			initCrosstabStateIfRequired();
		if(mode.endsWith("ichart")) 
			initIntelligentChartStateIfRequired();
		// Page dimensions are recomputed after the delegates exist, so they reflect the new mode.
		calculatePageDimensions();
	}
	
	@EasyXML.MapToAttribute
	public String getSummaryRowTitle() {
		return summaryRowTitle;
	}

	public void setSummaryRowTitle(String summaryRowTitle) {
		this.summaryRowTitle = summaryRowTitle;
	}
	
	@EasyXML.MapTo(EasyXML.Mapping.Element)
	public String getFilterString() {
		return filterString;
	}

	public void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	@EasyXML.MapToAttribute
	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	@EasyXML.MapToAttribute
	public String getLaunchType() {
		return launchType;
	}

	public void setLaunchType(String launchType) {
		this.launchType = launchType;
	}

	// The delegate receives this state through its constructor, so no separate back-reference call
	// is needed here.
	private void initCrosstabStateIfRequired() {
		if(crosstabState == null)
			setCrosstabState(new CrosstabStateDelegate(this));
	}

	private void initChartStateIfRequired() {
		if(chartState == null){
			setChartState(new ChartStateDelegate());
			getChartState().setUnifiedState(this);
		}
	}
	
	// The back reference is set even when the delegate already exists, for example one installed
	// by setIntelligentChartState, so it always points at this state.
	private void initIntelligentChartStateIfRequired() {
		if(intelligentChartState == null){
			intelligentChartState = new IntelligentChartStateDelegate();
		}
		intelligentChartState.setUnifiedState(this);
	}

	
	
	public String getFilterStatusCode() {
		return filterStatusCode;
	}

	public void setFilterStatusCode(String filterStatusCode) {
		this.filterStatusCode = filterStatusCode;
	}

	// Creates the chart delegate on first access, so this getter never returns null, even when it
	// is called during serialization.
	@EasyXML.MapToElement
	@Deprecated
	public ChartStateDelegate getChartState() {
		initChartStateIfRequired();
		return chartState;
	}

	@EasyXML.MapToElement
	public CrosstabStateDelegate getCrosstabState() {
		initCrosstabStateIfRequired();
		return crosstabState;
	}
	
	@Deprecated
	public void setChartState(ChartStateDelegate chartState) {
		this.chartState = chartState;
	}

	public void setCrosstabState(CrosstabStateDelegate crosstabState) {
		this.crosstabState = crosstabState;
	}
	
	@EasyXML.MapToElement
	public IntelligentChartStateDelegate getIntelligentChartState() {
		initIntelligentChartStateIfRequired();
		return intelligentChartState;
	}
	
	public void setIntelligentChartState(
			IntelligentChartStateDelegate intelligentChartState) {
		this.intelligentChartState = intelligentChartState;
	}

	public static int getStandardHeaderBandHeight() {
		return STANDARD_HEADER_BAND_HEIGHT;
	}

	// Zero means "not loaded yet", so the value is read once from the "titleHeight" property. When
	// there is no title the result is 0, but the cached height is kept for later.
	@EasyXML.MapToAttribute
	public int getTitleHeight() {
		if (titleHeight == 0) {
			titleHeight = getIntProperty("titleHeight");
		}
		
		return hasTitle() ? titleHeight : 0;
	}

	public void setTitleHeight(int titleHeight) {
		this.titleHeight = titleHeight;
	}

	public void toggleTitleBar() {
		setTitleBarShowing(!titleBarShowing);
	}

	@EasyXML.MapToAttribute
	public boolean getTitleBarShowing() {
		return titleBarShowing;
	}

	public void setTitleBarShowing(boolean titleBarShowing) {
		this.titleBarShowing = titleBarShowing;
	}

	//------  Measures ------
	
	public AdhocColumn getFirstValidMeasure() {
		// Spacer columns count as valid only in table mode, so in other modes a leading spacer is
		// skipped.
		for (AdhocColumn measure : getMeasures()) {
			if (isValidMeasure(measure)) 
				return measure;
		}
		return null;
	}

	public AdhocColumn getMeasure(int index) {
		return getMeasures().get(index);
	}
	
	public AdhocColumn getMeasure(String name) {
		for(AdhocColumn measure : getMeasures()){
			if(measure.getName().equals(name)){
				return measure;
			}
		}
		return null;
	}
	
	// Counts over the field directly. It applies the same validity rule as getValidMeasures, so
	// the count matches that list's size.
	public int getValidMeasureCount() {
		int count = 0;
		for (AdhocColumn measure : measures) {
			if (isValidMeasure(measure)) count++;
		}
		return count;
	}
	
	// A non-spacer is always valid. A spacer is valid only where supportsSpacer is true, which is
	// table mode.
	public boolean isValidMeasure(AdhocColumn measure){
		return !measure.getIsSpacer() ||supportsSpacer();
	}
	
	public boolean hasExactlyOneMeasure() {
		return getValidMeasureCount()==1;
	}
	
	// -1 means append. The names go into consecutive slots, so their order is kept: position 2
	// with names a, b puts a at 2 and b at 3.
	public void insertMeasure(int position, String ...names) {
		if(position == -1)
			position = measures.size();
		
		for (int i=0; i<names.length; i++) {
			String name = names[i];
			insertSingleMeasure(position+i, name);
		}
	}
	
	// For each measure with the same name, appends GROUP_SUFFIX and passes the result through
	// getUniqueMeasureName, which renames any existing group holding that name. Later measures are
	// then compared against the suffixed name. For example, group "Region" beside measure "Region"
	// becomes "Region_JRS_Group".
	private String getUniqueGroupName(String groupName) {
	    for (AdhocColumn col : measures) {
	    	if(col.getName().equals(groupName)) {
	    		groupName += GROUP_SUFFIX;
	    		groupName = getUniqueMeasureName(groupName);
	    	}
	    }
		
	    return groupName;
	}
	
	// Returns the argument unchanged. Any existing group already named that way is renamed by
	// appending GROUP_SUFFIX and resolving the result again through getUniqueGroupName. The two
	// methods recurse into each other until no clash remains.
	private String getUniqueMeasureName(String measureName) {
	    for (AdhocGroup gro : groups) {
	    	if(gro.getName().equals(measureName)) {
	    		String str = gro.getName();
	    		str += GROUP_SUFFIX;
	    		gro.setName(getUniqueGroupName(str));
	    	}
	    }
		
	    return measureName;
	}
	
	/**
	 * Returns true when a TimeBalance function has been applied to a measure
	 */
	public boolean hasTimeBalanceAggregate() {
		// Any first-level aggregate other than "TimeBalanceDefault" counts as a time-balance
		// function; null means none is set.
		for(AdhocColumn c: getMeasures()) {
			if(c.getAggregateFirstLevelFunction()!= null && !c.getAggregateFirstLevelFunction().equals("TimeBalanceDefault"))
				return true;
		}
		return false;
	}
	
	/**
	 * Returns the name of the measure to which the TimeBalance aggregate has been applied
	 * @return name of the aggregate field
	 */
	public String getTimeBalanceAggregateName() {
		// Returns the field name of the first measure that passes the same test as
		// hasTimeBalanceAggregate, or null when none does.
		for(AdhocColumn c: getMeasures()) {
			if(c.getAggregateFirstLevelFunction() != null && !c.getAggregateFirstLevelFunction().equals("TimeBalanceDefault"))
				return c.getFieldName();
		}
		return null;
	}

	
	// Rejects a date, time or timestamp field whose name equals the field of the time-balance
	// measure, by throwing JSTimeBalanceException. Every other field passes and the method returns
	// true.
	private boolean checkIfInsertLegal(AdhocField ad) throws JSException {
		if(hasTimeBalanceAggregate() && getTimeBalanceAggregateName().equals(ad.getName())) {
			if(TypeUtil.isDateType(ad.getType()) || TypeUtil.isTimeType(ad.getType()) || TypeUtil.isTimestampType(ad.getType()))
				throw new JSTimeBalanceException("query.timebalance.multiple.datefield");
		}
		return true;
	}
	
	// Adds suffixes until getMeasure finds no clash. If "Sales" and "Sales_JRS_Measure" both
	// exist, the loop tries "Sales", then "Sales_JRS_Measure" (i = 0 adds no number), then returns
	// "Sales_JRS_Measure_1".
	public String getUniqueMeasureName(AdhocField f) {

		String colName = f.getName();
		int i = 0;
		while (getMeasure(colName) != null) {
			colName = f.getName() + MEASURE_SUFFIX + ((i == 0) ? "" : "_" + i);
			i++;
		}
		return colName;
	}
	
	// "_spacer" and "_artificial" are reserved names that build special columns through the
	// factory. Any other name must resolve to a field, or IllegalArgumentException is thrown. The
	// column now at the position is returned.
	public AdhocColumn insertSingleMeasure(int position, String name){
		if(position == -1)
			position = measures.size();
		if (name.equals("_spacer")) {
			measures.add(position, getAdhocFactory().createColumnSpacer());
		} else if (name.equals("_artificial")) {
			measures.add(position, getAdhocFactory().createArtificialColumn());
		} else {    
			AdhocField f = findField(name);
			if (f == null) throw new IllegalArgumentException("field '"+name+"' not found");
			
			checkIfInsertLegal(f);
			
			// Assure that we don't have a name clash with another measure.
			String colName = getUniqueMeasureName(f);
			AdhocColumn col = new AdhocColumn(f, colName);
			// Whether the column acts as a measure is taken from the field's kind.
			col.setMeasure(Field.Kind.MEASURE.equals(f.getKind()));
			// New measures show a summary only when table totals are currently switched on.
			col.setShowSummary(isShowTableTotals());
			measures.add(position, col);
		}
		return measures.get(position);
	}
	
	// Adds the group's field as a measure and carries over the group's label override.
	public void insertSingleMeasure(int pos, AdhocGroup group) {
		AdhocColumn measure = insertSingleMeasure(pos, group.getFieldName());
		measure.setLabelOverride(group.getLabelOverride());
	}

	public void insertMeasureAsLast(String ...names) {
		insertMeasure(measures.size(), names);
	}

	// c2 is an index into the list after the removal: moving 0 to 2 in [a, b, c] gives [b, c, a].
	public void moveMeasure(int c1, int c2) {
		AdhocColumn o1 = measures.remove(c1);
		measures.add(c2, o1);
	}
	
	// The name must match a measure; otherwise from stays -1 and the list rejects the removal with
	// an index exception.
	public void moveMeasure(String name, int to) {
		if(name == null)
			return;
		int from = -1;
		for(int i=0;i<measures.size(); i++){
			if(name.equals(measures.get(i).getName())){
				from = i;
				break;
			}
		}
		moveMeasure(from, to);
	}

	// Sorts the caller's array in place. A negative offset moves the entries left to right, and a
	// positive one right to left, so each remove/add pair leaves the pending indexes valid. For
	// [a, b, c, d], indexes {1, 2} and offset 1 give [a, b, d, c] and then [a, d, b, c].
	public void moveMeasure(int[] indexes, int offset) {
		Arrays.sort(indexes);
		if (offset < 0) {
			for (int index : indexes) {
				AdhocColumn o1 = measures.remove(index);
				measures.add(index+offset, o1);				
			}
		} else {
			// iterate from right to left to avoid adding items back in the way
			// that might subsequently be affected.
			for (int i=indexes.length-1; i >=0; i--) {
				AdhocColumn o1 = measures.remove(indexes[i]);
				measures.add(indexes[i]+offset, o1);				
			}			
		}
		calculatePageDimensions();
	}

	// An index at or past the size returns null and changes nothing. Page dimensions are
	// recomputed only when a column was actually removed.
	public AdhocColumn removeMeasure(int c) {
		if (measures.size() > c) {
			AdhocColumn measure = measures.remove(c);
			calculatePageDimensions();
			return measure;
		}
		return null;
	}
	
	// Removes only the first measure with the name; later duplicates stay.
	public void removeMeasure(String name) {
		int i = 0;
		for(AdhocColumn m : measures) {
			if(m.getName().equals((name))){
				removeMeasure(i);
				break;
			}
			i++;
		}
	}
	
	// For indexes {3, 1}, sorting gives {1, 3}; removing 3 before 1 keeps index 1 pointing at the
	// intended column.
	public void removeMeasure(int[] indexes) {
		if (indexes == null || indexes.length < 1) {
			return;
		}
		
		Arrays.sort(indexes);
		
		// Need to remove descending to avoid problems with index shift
		for (int i = indexes.length-1; i >= 0; i--) {
			removeMeasure(indexes[i]);
		}
	}

	public void replaceMeasures(String ...names) {
		measures = new ArrayList<AdhocColumn>();
		insertMeasure(0, names);
	}

	public void removeLastMeasure() {
		if (!measures.isEmpty()) {
			removeMeasure(measures.size()-1);
		}
	}

	public void removeAllMeasures() {
		measures = new ArrayList<AdhocColumn>();
	}

	public AdhocColumn findMeasure(String name) {
		for (AdhocColumn m : measures) {
			if (m.getName().equals(name)) return m;
		}
		return null;
	}
    
	@EasyXML.MapToElement
	public List<AdhocColumn> getMeasures() {
		return measures;
	}
	
	// Drops repeats as judged by AdhocColumn.equals and keeps the first occurrence's position.
	public List<AdhocColumn> getUniqueMeasures(){
		List<AdhocColumn> result = new ArrayList<AdhocColumn>();
		for(AdhocColumn f : getValidMeasures()){
			if(!result.contains(f)) 
				result.add(f);
		}
		return result;
	} 
	
	public List<AdhocColumn> getValidMeasures(){
		List<AdhocColumn> result = new ArrayList<AdhocColumn>();
		for(AdhocColumn f : measures){
			if(isValidMeasure(f)) 
				result.add(f);
		}
		return result;
	}

	// Translates an index among valid measures into an index in the full list. With [m0, spacer,
	// m1] outside table mode, valid index 1 maps to 2. An index one past the last valid measure
	// maps to one past the last column (3 here), which supports moving a measure to the end;
	// anything else throws.
	public int getFullMeasureIndexForValidMeasure(int validMeasureIndexInput) throws Exception {
		int allMeasureIndex = -1;
		int validMeasureIndex = -1;
		for(AdhocColumn measure : measures) {
			allMeasureIndex++;
			if (isValidMeasure(measure)) {
				validMeasureIndex++;
				if(validMeasureIndex==validMeasureIndexInput) {
					return allMeasureIndex;
				}
			}
		}
		if(validMeasureIndexInput-validMeasureIndex ==1) // handle 'move measure to last position' case
			return allMeasureIndex+1;
		throw new Exception("cannot find index for valid measure index "+validMeasureIndex);
	}

	
	public boolean hasMeasures() {
		return !measures.isEmpty();
	}

	public boolean hasValidMeasures() {
		return !getValidMeasures().isEmpty();
	}
	
	public boolean hasNonNumericMeasure() {
		for (AdhocColumn f : getValidMeasures()) {
			if (!f.isNumeric()) return true;
		}
		return false;
	}

	public void setMeasures(List<AdhocColumn> measures) {
		this.measures = measures;
		calculatePageDimensions();
	}
	
	// The position indexes the full measure list, spacers included.
	public void setMeasureFunction(String function, int measurePosition){
		getMeasure(measurePosition).setFunction(function);
	}
	
    public void setMeasureTimeFunction(String function, int measurePosition){
    	getMeasure(measurePosition).setAggregateFirstLevelFunction(function);
 	}
	
	public void setMeasureMask(String mask, int measurePosition){
		getMeasure(measurePosition).setMask(mask);
	}

	public void setMeasureFunctionMask(String mask, int measurePosition){
		getMeasure(measurePosition).setFunctionMask(mask);
	}
	
	// Modes that summarize by default store the mask as the function mask; the others store it as
	// the plain mask.
	public void setMask(String mask, int measurePosition){
		if(summarizeByDefault())
			setMeasureFunctionMask(mask, measurePosition);
		else
			setMeasureMask(mask, measurePosition);
	}
	
	public boolean hasVisibleSummaries() {
		for (AdhocColumn thisMeasure : measures){
			if(thisMeasure.isShowSummary())
				return true;
		}
		return false;
	}
	
	// True only when the first measure carries the reserved "_artificial" name that
	// insertSingleMeasure uses.
	public boolean isFirstMeasureArtificial(){
		return !measures.isEmpty() && measures.get(0).getName().equals("_artificial");
	}
	
	//------  Groups ------
	
	@EasyXML.MapToElement
	public List<AdhocGroup> getGroups() {
		// The condition reads as (neither table nor chart) or persisting. In those cases the live
		// list is returned; otherwise the list is a filtered copy, so changes made to it do not
		// reach the state.
		if (!forTable() && !forChart() || isPersisting()) 
			return groups;
		// strip out "Measures" crosstab group if we're not persisting OR if we're charting
		List<AdhocGroup> nonCrosstabGroups = new ArrayList<AdhocGroup>();
		for (AdhocGroup g : groups) {
			if (!g.getName().equals("Measures")) nonCrosstabGroups.add(g);
		}
		return nonCrosstabGroups;
	}
	
	// Each group goes through insertGroup, so names are made unique, fields are checked and
	// clashing sort fields are dropped, just as for a single insert.
	public void setGroups(List<AdhocGroup> groups) {
		clearGroups();
		for (AdhocGroup g : groups) insertGroup(g, -1);
	}
	
	public void clearGroups() {
		groups = new ArrayList<AdhocGroup>();
	}

	// Uses the filtered view, so in table and chart modes the "Measures" group alone does not
	// count.
	public boolean hasGroup() {
		return !getGroups().isEmpty();
	}
	
	/**
	 * @return the first group, or null if there are no groups
	 */
	public AdhocGroup getGroup() {
		if (getGroups().isEmpty()) {
			return null;
		}
		
		return getGroups().get(0);
	}
	
	// The index refers to the view returned by getGroups, which in table and chart modes excludes
	// "Measures".
	public AdhocGroup getGroup(int index) {
		if (getGroups().isEmpty()) {
			return null;
		}
		
		return getGroups().get(index);
	}
	
	public AdhocGroup getLastGroup() {
		if (getGroups().isEmpty()) {
			return null;
		}
		
		return getGroups().get(getGroups().size()-1);
	}
	
	/**
	 * This method is to prevent grouping on the same field twice.
	 */
	public boolean groupAlreadyExists(String name){
		// Compares field names, so two groups with different names on the same field are detected.
		for (AdhocGroup adhocGroup : getGroups()) {
			if(adhocGroup.getFieldName().equals(name))
				return true;
		}
		return false;
	}
	
	/**
	 * This 2-param insertion method is used as the primary insert group.
	 * insertGroup(AdhocGroup, int) is used more for initialization elsewhere in this class. 
	 * @param fieldName
	 * @param position
	 * @return the inserted group
	 */
	public AdhocGroup insertGroup(String fieldName, int position) {
		// The field must be a dimension; otherwise IllegalArgumentException. The new group wraps
		// that dimension and is appended when position is -1.
		AdhocDimension d = (AdhocDimension) findField(fieldName, Field.Kind.DIMENSION);
		if (d == null) throw new IllegalArgumentException("adding group with unknown field: "+fieldName);
		AdhocQueryDimension qd = null;
		qd = new AdhocQueryDimension(d);
		insertGroup(qd, position);
		return qd;
	}

	// Position is an index into the raw group list, with -1 meaning append. The field is checked
	// only when a field manager is present, so groups can be inserted before metadata is attached.
	void insertGroup(AdhocGroup group, int position) {
		if (position==-1) position = groups.size();
		if (group.getFieldName() == null) {
			group.setFieldName(group.getName());
		}
		if (getFieldManager() != null) {
			AdhocDimension d = (AdhocDimension) findField(group.getFieldName(), Field.Kind.DIMENSION);
			if (d == null) throw new IllegalArgumentException("adding group with unknown field: "+group.getFieldName());
		}
		// Uniqueness is resolved first against the crosstab delegate's names and then against
		// measure names, which may also rename a clashing existing group.
		String groupName = getCrosstabState().getUniqueGroupName(group.getName());
		groupName = getUniqueGroupName(groupName);
		group.setName(groupName);
		
		// Make sure the level names of the new group stay unique.
		getCrosstabState().ensureUniqueLevelName(group);
		groups.add(position, group);
		
		// Removes the first table sort field on the same field once the group is in place.
		removeSortField(group.getFieldName());
	}
	
	public AdhocGroup removeGroup(int g) {
		return groups.remove(g);
	}
		
	// Matches on group name, not field name, and removes only the first match.
	public boolean removeGroup(String name) {
		for(Iterator<AdhocGroup> gi = groups.iterator(); gi.hasNext(); ){
			if(gi.next().getName().equals(name)){
				gi.remove();
				return true;
			}
		}
	return false;
		
	}
	
	public void removeGroup() {
		removeLastGroup();
	}

	public void removeLastGroup() {
		if (!groups.isEmpty()) {
			removeGroup(groups.size()-1);
		}
	}
	
	public void removeAllGroups() {
		clearGroups();
	}

	public void moveGroup(int g1, int g2) {
		AdhocGroup o1 = groups.remove(g1);
		groups.add(g2, o1);
	}

	public void setGroupLabel(int groupPosition, String label){
		getGroup(groupPosition).setLabelOverride(label);
	}

	public void setGroupMask(String mask, int groupPosition){
		getGroup(groupPosition).setMask(mask);
	}
	
	public int getNumberOfGroups(){
		return getGroups().size();
	}
	 
	// True only in crosstab modes where the crosstab delegate reports at least one group.
	public boolean getCanPivot() {
		return (mode.equals("crosstab") || mode.equals("olap_crosstab")) && getCrosstabState().hasAnyGroups();
	}
	
	// Reads the field, so asking whether column groups exist does not create the crosstab
	// delegate.
	private boolean hasColumnGroups() {
		return crosstabState != null && getCrosstabState().hasColumnGroups(); 
	}
	
	private List<AdhocGroup> getColumnGroups() {
		if (hasColumnGroups()) {
			return getCrosstabState().getColumnGroups();
		}
		else return null;
	}
	
	// Swaps row groups, as seen by getGroups, with the crosstab's column groups. It also flips the
	// sort axes, drops column sorting and swaps the explicitly uncollapsed node sets, with
	// isReplacingGroups raised for the duration.
	public void pivot(CategorizerFactory catFact){
	    setIsReplacingGroups(true);
		// Copies are taken before the clear calls, so the swap does not depend on whether those
		// calls empty or replace the lists the getters returned.
		List<AdhocGroup> rowGroupsCopy = null;
		if(getGroups() != null){
			rowGroupsCopy = new ArrayList(getGroups());			
		} else {
		    rowGroupsCopy = new ArrayList();
		}
		List<AdhocGroup> colGroupsCopy = null;
		if(getColumnGroups() != null) {
			colGroupsCopy = new ArrayList(getColumnGroups());
		} 
		else {
			colGroupsCopy = new ArrayList();
		}
		
		getCrosstabState().clearColumnGroups();
		getCrosstabState().clearRowGroups();
		getCrosstabState().setRowGroups(colGroupsCopy);
		getCrosstabState().setColumnGroups(rowGroupsCopy);
		
		// Flip sorting state
		getCrosstabState().getSortingState().flipAxes();
		getCrosstabState().getSortingState().clearColumnSorting();
		
		
		// Trade locations of explicitly uncollapsed nodes as well in order to preserve selective drilldown
		Set<String> rowUncollapsed = getCrosstabState().getUncollapsedRowNodes();
		getCrosstabState().setUncollapsedRowNodes(getCrosstabState().getUncollapsedColumnNodes());
		getCrosstabState().setUncollapsedColumnNodes(rowUncollapsed);
		
	    setIsReplacingGroups(false);

	}
	
	
	//------  Columns ------
	
	public List<AdhocColumn> getColumns() {
		return getMeasures();
	}
	
	public void setColumnWidth(int columnPosition, int width) {
		getMeasure(columnPosition).setWidth(width);
		calculatePageDimensions();
	}
	
	public void setColumnLabel(String label, int columnPosition){
		getMeasure(columnPosition).setLabelOverride(label);
	}
	
	// A width below 0, such as -1, keeps the current width and changes only the label.
	public void setColumnHeader(int i, String title, int newWidth){
		getMeasure(i).setLabelOverride(title);
		if(newWidth > -1)
			getMeasure(i).setWidth(newWidth);
	}
	
	public int getActualTableWidth() {
		return actualTableWidth;
	}

	public void setActualTableWidth(int actualTableWidth) {
		this.actualTableWidth = actualTableWidth;
	}

	public int getNumberOfColumns(){
		return getMeasures().size();
	}
	
	@EasyXML.MapToNone
	public int getMaxViewModelRows() {
		if (maxViewModelRows == null){
			maxViewModelRows = getProperty("maxViewModelRows");
		}
		// If the property is "1000", hiding details while measures exist gives 50000 rows;
		// otherwise 1000. A missing or non-numeric property makes parseInt throw
		// NumberFormatException.
		int baseSize = Integer.parseInt(maxViewModelRows);		
		return (!getShowTableDetails() && hasMeasures()) ? (baseSize * 50) : baseSize;
	}
	
	// Places at most one spacer, at a boundary where a right-aligned column meets a left-aligned
	// one, checking the previous neighbour first. For [R, new L] the spacer goes into the new
	// column's slot, pushing the new column right.
	private void addSpacerIfRequired(int indexOfLastAddition) {
		AdhocColumn previousCol = indexOfLastAddition > 0 ? getMeasures().get(indexOfLastAddition-1) : null;
		AdhocColumn thisCol = getMeasures().get(indexOfLastAddition);
		AdhocColumn nextCol = indexOfLastAddition < getMeasures().size()-1 
				? getMeasures().get(indexOfLastAddition+1) : null;
		
		if(thisCol instanceof AdhocColumnSpacer)
			return;
		
		if(previousCol!=null && previousCol.getAlignment().equals("Right") && thisCol.getAlignment().equals("Left"))
			measures.add(indexOfLastAddition, getAdhocFactory().createColumnSpacer());
		else
			if(nextCol!= null && thisCol.getAlignment().equals("Right") && nextCol.getAlignment().equals("Left"))
				measures.add(indexOfLastAddition+1, getAdhocFactory().createColumnSpacer());
	}
	
	// Builds a field descriptor carrying a spacer column's name and title, so the spacer can be
	// offered among the available fields.
	private BaseField getSpacer(){
		AdhocField f = new AdhocField();
		AdhocColumn sp = getAdhocFactory().createColumnSpacer();
		f.setName(sp.getName());
		f.setDisplay(sp.getFieldTitle());
		return f;
	}
	
	public void addSortField(String fieldName, boolean isAscending) {
		sortFields.add(new AdhocTableSortField(fieldName, isAscending));
	}
	
	public void addSortField(AdhocTableSortField sortField) {
		sortFields.add(sortField);
	}
	
	@EasyXML.MapToElement
	public List<AdhocTableSortField> getSortFields() {
		return sortFields;
	}
	
	public void setSortFields(List<AdhocTableSortField> sortFields) {
		this.sortFields = sortFields;
	}
	
	// Removes only the first sort entry on that field; a null list is ignored.
	public void removeSortField(String fieldName) {
		if(sortFields != null) {
			for (Iterator<AdhocTableSortField> it = sortFields.iterator(); it.hasNext(); ) {
				AdhocTableSortField sf = it.next();
				if (sf.getFieldName().equals(fieldName)) {
					it.remove();
					return;
				}
			}
		}
	}
	
	// Indexes at or past the list size are ignored.
	public void setSortDirection(int index, boolean isAscending) {
		if (index < sortFields.size()) {
			AdhocTableSortField sf = sortFields.get(index);
			sf.setAscending(isAscending);
		}
	}

	
	// Appends "title":[{"name":"x","isAsc":true},...] to the buffer. Commas go only between
	// entries, and the same buffer is returned so calls can be chained.
	protected StringBuffer appendSortFieldList(StringBuffer sb, String title, List list) {
		sb.append('"').append(title).append("\":[");
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			AdhocTableSortField sf = (AdhocTableSortField) iter.next();
			String name = sf.getFieldName();
			boolean isAsc = sf.isAscending();
			sb.append("{\"name\":\"").append(name).append("\",\"isAsc\":").append(isAsc).append('}');
			if (iter.hasNext()) {
				sb.append(',');
			}
		}
		sb.append(']');
		return sb;
	}
	
	// Parsing happens before the sort list is cleared, so malformed JSON leaves the current
	// sorting untouched and surfaces as JSException.
	public void resort(String sortOptions) {
		try {
			List<Map<String,Object>> sortInfos = mapper.readValue(sortOptions, new TypeReference<List<Map<String,Object>>>(){});
			// Entries missing "name" or "isAsc", or naming a field that findField cannot resolve,
			// are dropped. The list is refilled in place, keeping its identity for holders of the
			// reference.
			if (sortFields != null) {
				sortFields.clear();
				for (Map<String, Object> sortInfo : sortInfos) {
					if (sortInfo.containsKey(NAME) && sortInfo.containsKey(IS_ASC)){
						String name = (String) sortInfo.get(NAME);
						boolean isAsc = (Boolean) sortInfo.get(IS_ASC);
						if(findField(name) != null){
							AdhocTableSortField sf = new AdhocTableSortField(name, isAsc);
							sortFields.add(sf);
						}
					}
				}
			}
		} catch (IOException e) {
			throw new JSException("Error. Badly formatted JSON for sort options.");
		}
	}
	
	public void clearSorting() {
		sortFields.clear();
	}
	
	/**
	 * @param sortField
	 * @return position of the sort field in the list of valid measures, -1 if that field doesn't exist
	 */
	public int getFirstIndexForMeasureName(AdhocTableSortField sortField) {
		// The counter advances over valid measures only, so the result is a position among
		// getValidMeasures, not in the full list.
		int counter =-1;
		for(AdhocColumn m : getValidMeasures()) {
			counter++;
			if(m.getName().equals(sortField.getFieldName())) return counter;
		}
		return -1;
	}

	// The superclass is updated first so that findField resolves against the new metadata. Each
	// non-spacer measure is then bound to its field, with fieldName defaulted from the column
	// name. An unknown field throws, and aggregate function names are upgraded through the
	// metadata.
	public void setFieldManager(AdhocMetadata fieldManager) {
		super.setFieldManager(fieldManager);
		
		for (AdhocColumn col : getMeasures()) {
			if (col.getIsSpacer()) continue;
			String fieldName = col.getFieldName();
			
			if (fieldName == null) {
				fieldName = col.getName();
				col.setFieldName(fieldName);
			}
			
			AdhocField f = findField(fieldName);
			if (f == null) throw new IllegalArgumentException("field '"+fieldName+"' not found");
			col.setField(f);
			col.setState(this);
			col.setAggregateFunction(fieldManager.updateTo5dot6FunctionName(col.getAggregateFunction()));
		}
		
		// Group conversion and the reference check run only after every measure is bound.
		initAdhocQueryDimension(fieldManager, false);
		checkReferences();

	}

    // Only table and chart modes refresh the query dimensions here, with isInitFromXml set to
    // true.
    public void initAdhocQueryDimension(){
        if (forTable() || forChart()) {
            initAdhocQueryDimension(getFieldManager(), true);
        }
    }
	
	// Rebuilds the crosstab row and column group lists so every entry is an AdhocQueryDimension
	// bound to the current metadata. Existing instances are reused and rebound, and plain groups
	// are wrapped. updateSortModel runs last, after both axes have been rebuilt.
	private synchronized void initAdhocQueryDimension(AdhocMetadata fieldManager, boolean isInitFromXml) {
			List<AdhocGroup> rowGroups = null;
			if (getCrosstabState() != null) rowGroups = getCrosstabState().getRowGroups();
			if (rowGroups != null) {
				List<AdhocGroup> newRowDimensions = new ArrayList<AdhocGroup>();
				for (AdhocGroup g : rowGroups) {
					String fieldName = g.getFieldName();
					if (fieldName == null) {
						fieldName = g.getName();
						g.setFieldName(fieldName);
					}
					AdhocQueryDimension qd;
					if (g instanceof AdhocQueryDimension) {
						qd = (AdhocQueryDimension) g;
                        // Without metadata, an existing row dimension keeps whatever dimension it
                        // already held.
                        if (fieldManager != null) {
            				qd.setDimension(fieldManager.getDimension(fieldName));
                        }
					}
					else if (fieldManager != null) {
						qd = new AdhocQueryDimension(g, fieldManager.getDimension(fieldName));
					}
					else {
						qd =new AdhocQueryDimension(g, null);
					}
					newRowDimensions.add(qd);
				}
			    getCrosstabState().setRowGroups(newRowDimensions);
			}
			
			List<AdhocGroup> columnGroups = null;
			if (getCrosstabState() != null) columnGroups = getCrosstabState().getColumnGroups();
			if (columnGroups != null) {
				List<AdhocGroup> newColumnDimensions = new ArrayList<AdhocGroup>();
				for (AdhocGroup g : getCrosstabState().getColumnGroups()) {
					AdhocDimension dim = null;
					String fieldName =  g.getFieldName();
					if (fieldName == null) {
						fieldName = g.getName();
						g.setFieldName(fieldName);
					}
					// For column groups, a failed lookup leaves an existing dimension untouched,
					// and new wrappers receive a null dimension.
					if (fieldManager != null) dim = fieldManager.getDimension(fieldName);
					AdhocQueryDimension qd = null;
					if (g instanceof AdhocQueryDimension) {
						qd = (AdhocQueryDimension) g;
						if (dim != null) qd.setDimension(dim);
					}
					else {
						qd =new AdhocQueryDimension(g, dim);
					}
					newColumnDimensions.add(qd);
				}
				getCrosstabState().setColumnGroups(newColumnDimensions);
			}
		getCrosstabState().updateSortModel(isInitFromXml);
	}

    // Collects measures, groups as currently viewed, sort fields, crosstab column groups and axis
    // transforms, and raw subfilters into the superclass's set.
    @Deprecated
	public java.util.Set<FieldUser> getFieldUsers() {
		Set<FieldUser> users = super.getFieldUsers();
		users.addAll(getMeasures());
		users.addAll(getGroups());
		users.addAll(getSortFields());
		if (crosstabState != null) {
			users.addAll(crosstabState.getColumnGroups());
			users.addAll(crosstabState.getAxisTransforms().values());
		}
		users.addAll(getRawSubFilterList());
		// Sets.filter returns a live filtered view of the set, not a copy.
		return Sets.filter(users, Predicates.notNull());
	}

	
	// OLAP metadata switches every raw filter to quoted (bracketed) parsing.
	protected void updateFilterParsingConfiguration(AdhocMetadata metadata) {
		for (SubFilter filter : getRawSubFilterList()) {
			filter.setHasQuotes(metadata.isOLAP());		
		}
	}
	
	/**
	 * Returns a list of all fields used in the currently available filters.
	 * Will return an empty list if no filters are present.
	 * If a value is returned, it will be the list of matching fields to the
	 * available field from the current datasource.
	 * @param filters
	 * @return the fields used by the filters
	 */
	public List<AdhocField> findFieldsUsedByFilters(List<SubFilter> filters) {
		// Returns an empty list for null input. Duplicate filters are collapsed through a HashSet,
		// so the order of the result does not follow the input, and a field used by two filters is
		// listed twice.
		List<AdhocField> filterUserFields = new ArrayList<AdhocField>();
		// Lets deal with NPE or avoiding
		if(filters == null){
			return filterUserFields;
		}
		else // Lets make sure we only have unique filters. Saves expensive operations
		{
			// OLAP sources parse references with bracket quoting. Unknown references are skipped,
			// and any parsing failure becomes JSException naming the expression.
			Set<SubFilter> allFilters = new HashSet<SubFilter>(filters);
			for (SubFilter subFilter : allFilters) {
				try {
					if (subFilter.getExpressionString() != null) {
						boolean hasQuotes = getFieldManager().isOLAP();
						Set<String> filterFields = ExpressionEvaluator.getVariableReferences(
								subFilter.getExpressionString(), hasQuotes ? Variable.QuoteType.BRACKETS : Variable.QuoteType.NONE);
						if (filterFields != null) {
							for (String filterFieldName : filterFields) {
								AdhocField adhocField = findField(filterFieldName);
								if (adhocField != null)
									filterUserFields.add(adhocField);
							}
						}

					}
				} catch (Exception ex) {
					throw new JSException("Cannot evaluate the following expression: " + subFilter.getExpressionString(), ex);
				}
			}
		}
		return filterUserFields;
	}
	
	/**
	 * This method finds filters that reference fields not available in the data source.
	 * @param filters
	 * @return the obsolete filters
	 */
	public List<SubFilter> findObsoleteFilters(List<SubFilter> filters) {
		// A filter is listed once for each reference that findField cannot resolve, so a filter
		// with two missing fields appears twice. References are parsed without a quoting argument
		// here.
		List<SubFilter> obsoleteFilters = new ArrayList<SubFilter>();
		// Lets deal with NPE or avoiding
		if(filters == null){
			return obsoleteFilters;
		}
		else // Lets make sure we only have unique filters. Saves expensive operations
		{
			Set<SubFilter> allFilters = new HashSet<SubFilter>(filters);
			for (SubFilter subFilter : allFilters) {
				try {
					if (subFilter.getExpressionString() != null) {
						Set<String> filterFields = ExpressionEvaluator.getVariableReferences(subFilter.getExpressionString());
						if (filterFields != null) {
							for (String filterFieldName : filterFields) {
								AdhocField adhocField = findField(filterFieldName);
								if (adhocField == null)
									obsoleteFilters.add(subFilter);
							}
						}
					}
				} catch (Exception ex) {
					throw new JSException("Cannot evaluate the following expression: " + subFilter.getExpressionString(), ex);
				}
			}
		}
		return obsoleteFilters;
	}
	
	// Gathers the field names used by the field list, measures, groups and column groups, then
	// again with the sort fields added. It returns the difference: with only a sort on "Region"
	// and no other use of it, the result is {"Region"}.
	public Set<String> getFieldsUsedOnlyInSorts() {
		Set<FieldUser> users = new HashSet<FieldUser>();
		users.addAll(getFieldList());
		users.addAll(getMeasures());
		users.addAll(getGroups());
		if (hasColumnGroups()) {
			users.addAll(getColumnGroups());
		}
		Set<String> fieldNamesWithoutSorts = new HashSet<String>();
		for (FieldUser u : users) {
			fieldNamesWithoutSorts.addAll(u.getFieldNamesUsed());
		}
		users.addAll(getSortFields());
		Set<String> fieldNamesWithSorts = new HashSet<String>();
		for (FieldUser u : users) {
			fieldNamesWithSorts.addAll(u.getFieldNamesUsed());
		}
		fieldNamesWithSorts.removeAll(fieldNamesWithoutSorts);
		return fieldNamesWithSorts;
	}
	
	// The || chain stops at the first list that held the user, so at most one list is changed.
	protected void deleteFieldUser(FieldUser u) {
		boolean removed = measures.remove(u) || groups.remove(u) || sortFields.remove(u) ;
	}
	
	
	// Gathers the same kinds of references as getFieldUsers into an immutable set.
	public Set<ReferenceDescriptor> getDependentReferences() {
		ImmutableSet.Builder<ReferenceDescriptor> refs = ImmutableSet.<ReferenceDescriptor>builder();
		refs.addAll(getMeasures());
		refs.addAll(getGroups());
		refs.addAll(getSortFields());
		if (crosstabState != null) {
			refs.addAll(crosstabState.getColumnGroups());
			// Null transforms are removed before adding because ImmutableSet.Builder rejects
			// nulls.
			FluentIterable<AxisTransformation> transformations = FluentIterable.from(crosstabState.getAxisTransforms().values())
                                    .filter(Predicates.notNull());
			refs.addAll(transformations);
		}
		refs.addAll(getRawSubFilterList());
		return Sets.<ReferenceDescriptor>filter(refs.build(), Predicates.notNull());
	}
	

	// If no measure, group or sort field held the reference, the crosstab delegate removes a group
	// by its name.
	public void deleteReference(ReferenceDescriptor ref) {
		boolean isDeleted = measures.remove(ref) || groups.remove(ref) || sortFields.remove(ref);
		if (!isDeleted) {
			getCrosstabState().removeGroupByName(ref.getName());				
		}
			
		if(ref instanceof AdhocTableSortField)
			getSortFields().remove(ref);
		else if(ref instanceof SubFilter){
			// The reference's name is used as the raw filter id. The removal is then applied at
			// once, so queries stop using it.
			deleteSubFilter(getFieldManager().getFieldExpressionEvaluator(), ref.getName());
			applyFilters();
		}
	}

	// In table mode a pseudo-field for the spacer column is appended to the field list.
	public List getAvailableFields() {
       List result = new ArrayList(getFieldList());
		if(supportsSpacer())
			result.add(getSpacer());
       return result;
    }
	
	public SubFilter getSubFilterForField(String fieldName){
		SubFilter result = null;
		if(hasFilters()){
			for(Iterator iterator = getRawSubFilterList().iterator(); iterator.hasNext();)
			{
				SubFilter currentFilter = (SubFilter)iterator.next();
				// Matches the first raw filter whose expression text starts with the field name,
				// optionally after "[", and has at least one more character. Pattern.quote makes
				// characters in the name literal.
				if(Pattern.matches("^\\[?"+Pattern.quote(fieldName)+".+", currentFilter.getExpressionString())){
					result = currentFilter;
					break;
				}
			}		
		}
		return result;
	}

	// Column groups, then row groups, then valid measures claim names in that order. A later
	// duplicate gets a suffix and its index in its own list: row group "Year" at index 0 after
	// column group "Year" becomes "Year_r0".
	public void setUniqueNames(){
		Set<String> nameSet = new HashSet<String>();
		if(getColumnGroups() != null){				
			for(int i = 0; i < getColumnGroups().size(); i++){
				AdhocGroup group = getColumnGroups().get(i);
				String name = group.getName();
				if(nameSet.contains(name))
					name = name+ "_c" + i;
				group.setUniqueName(name);
				nameSet.add(name);
			}
		}			
		if(getGroups() != null){
			for(int i = 0; i < getGroups().size(); i++){
				AdhocGroup group= getGroups().get(i);
				String name = group.getName();
				if(nameSet.contains(name))
					name = name + "_r" + i;
				group.setUniqueName(name);
				nameSet.add(name);
			}
		} 
		//Measures
		List<AdhocColumn> measures = getValidMeasures();
		for(int i = 0; i < measures.size(); i++){
			AdhocColumn measure = measures.get(i);
			String name = measure.getName();
			
			if(nameSet.contains(name))
				name = name+ "_m" + i;
			measure.setUniqueName(name);
			nameSet.add(name);
		}
	}


	// Reads the field, so this is false until something has created the chart delegate.
	public boolean showsChart() {
		return mode.equals("chart") && chartState != null;
	}

	public boolean printsChart() {
		return showsChart() && getGroup() != null && !getMeasures().isEmpty();
	}
	
	/**
	 * Indicates if the current mode is an intelligent chart mode.
	 */
	public boolean printsIChart(){
		return "ichart".equals(getMode()) || "olap_ichart".equals(getMode());
	}
	
	// Chart mode defers to the chart delegate. Only plain "crosstab" and "ichart" summarize by
	// default; the "olap_" modes do not.
	public boolean summarizeByDefault(){
		if(mode.equals("chart"))
			return getChartState().useSummaries();
		return mode.equals("crosstab") || mode.equals("ichart");
	}

	
	public int getPageHeightForJRXML() {
		return this.getPageHeight();
	}
	
	// For "content" paper the minimum is the table width plus 30, the crosstab's actual width, or
	// the chart width plus padding and offset. The page width still sets the lower bound.
	public int getPageWidthForJRXML() {
		
		int minSize = 0;
		if (getPaperSize().equals("content")) {
			
			if (forTable()) minSize = getActualTableWidth() + 30;
			else {
				if (forCrosstab()) minSize = getCrosstabState().getActualCrosstabWidth();
				else if (forChart()) minSize = getContentWidth() + getTotalHorizontalPadding() + getChartState().getOffsetX();
			}
		}
		
		return Math.max(minSize, pageWidth);
	}
	
	// Table mode never goes below the page width. Other modes use their content width, with 0 or
	// anything wider than the JRXML page width replaced by that page width.
	public int getTitleWidthForJRXML() {
		
		int minTitleSize = 0;
		
		if (forTable()) {
			minTitleSize = getActualTableWidth();
			return Math.max(pageWidth, minTitleSize);
		}
		
		if (forCrosstab()) minTitleSize = getCrosstabState().getActualCrosstabWidth();
		else if (forChart()) minTitleSize = getContentWidth();
		
		if (minTitleSize == 0 || minTitleSize > getPageWidthForJRXML()) minTitleSize = getPageWidthForJRXML();
		
		return minTitleSize;
		
	}
	
	// For "content" paper the height is the sum of content height, vertical padding, title height
	// and offset, with chart mode using the chart delegate's offset. Any other paper size uses the
	// stored page height.
	public int getPageHeight() {
		if (getPaperSize().equals("content")) {
			int offset = forChart() ? getChartState().getOffsetY() : getOffsetY();
			return  getContentHeight() + getTotalVerticalPadding() + getTitleHeight() + offset;
		} else {
			return pageHeight;
		}
	}
	
	public int getPageWidth() {
		if (getPaperSize().equals("content")) {
			return getContentWidth() + getTotalHorizontalPadding() + getOffsetX();
		} else {
			return pageWidth;
		}
	}
	
	// Outside chart display the content height is the stored page height itself.
	public int getContentHeight() {
		if (showsChart()) {
			return getChartState().getChartHeight();
		} else {
			return pageHeight;
		}
	}
	
	public int getContentWidth() {
		if (showsChart()) {
			return getChartState().getChartWidth();
		} else {
			return contentWidth;
		}
	}
	
	public int getTotalVerticalPadding() {
		if (showsChart()) {
			return getChartState().getTotalVerticalPadding();
		} else {
			return verticalMargin * 2; 
		}
	}
	
	public int getTotalHorizontalPadding() {
		if (showsChart()) {
			return getChartState().getTotalHorizontalPadding();
		} else {
			return horizontalMargin * 2;
		}
	}
	
	private boolean supportsSpacer() {
		return mode.equals("table");
	}
	
	// Puts on the map returned while the field is null are not kept.
	@EasyXML.MapToElement
	public Map<String, String> getFilterPodStates() {
		if(filterPodStates == null){
			return new HashMap<String, String>();
		}
		return filterPodStates;
	}
	
	public void setFilterPodState(Map<String, String> podStates) {
		this.filterPodStates = podStates;
	}
	
	@EasyXML.MapToElement
	public Map<String, String> getFilterPodOperatorStates() {
		if(filterPodOperatorStates == null){
			return new HashMap<String, String>();
		}
		return filterPodOperatorStates;
	}

	public void setFilterPodOperatorStates(Map<String, String> podOperatorStates) {
		this.filterPodOperatorStates = podOperatorStates;
	}

	public boolean isComplexFilterPodShown() {
		return isComplexFilterPodShown;
	}

	public void setComplexFilterPodShown(boolean complexPodShown) {
		this.isComplexFilterPodShown = complexPodShown;
	}

	public boolean isComplexFilterPodMinimized() {
		return isComplexFilterPodMinimized;
	}

	public void setComplexFilterPodMinimized(boolean complexFilterPodOpen) {
		this.isComplexFilterPodMinimized = complexFilterPodOpen;
	}

	// The pod state map uses each filter id as both key and value.
	public void removeFilterPodState(String filterId){
		this.filterPodStates.remove(filterId);
	}
	
	public void addFilterPodState(String filterId){
		this.filterPodStates.put(filterId, filterId);
	}

	@EasyXML.MapToAttribute
	public boolean getShowTableDetails() {
		return showTableDetails;
	}
	
	public void setShowTableDetails(boolean showTableDetails) {
		this.showTableDetails = showTableDetails;
	}
	
	@EasyXML.MapToAttribute
	public boolean isShowTableTotals() {
		return showTableTotals;
	}

	public void setShowTableTotals(boolean showTableTotals) {
		this.showTableTotals = showTableTotals;
	}

	@EasyXML.MapToAttribute
	public boolean isShowDistinctRowValues() {
		return showDistinctRowValues;
	}

	public void setShowDistinctRowValues(boolean showDistinctRowValues) {
		this.showDistinctRowValues = showDistinctRowValues;
	}

	@EasyXML.MapToAttribute
	public boolean getInitedSubFilterList() {
		return initedSubFilterList;
	}

	public void setInitedSubFilterList(boolean initedSubFilterList){
		this.initedSubFilterList = initedSubFilterList;
	}

	// Details are skipped when they are hidden or there are no measures at all.
	public boolean skipDetails() {
		return !showTableDetails || !hasMeasures();
	}
	
	// Summarizing modes never show detail rows, whatever the details flag says.
	public boolean showDetailRows() {
		return !summarizeByDefault() && getShowTableDetails() && hasMeasures();
	}

	@EasyXML.MapToNone
	public boolean isReplacingGroups() {
		return isReplacingGroups;
	}

	public void setIsReplacingGroups(boolean isPivoting) {
		this.isReplacingGroups = isPivoting;
	}
	
	public Map<String, SubFilter> getRawSubFilterMap() {
		return rawFiltersMap;
	}

	public Map<String, SubFilter> getAppliedFiltersMap() {
		return appliedFiltersMap;
	}
	
	// The applied map receives clones, so later edits to raw filters do not reach queries until
	// this is called again.
	public void applyFilters() {
		appliedFiltersMap =  cloneFiltersMap(rawFiltersMap);
	}
	
	// Compares applied and raw lists with element counts via SubFilter.equals. The applied entries
	// are clones, so the result rests on equality, not identity.
	public boolean isFiltersDraft() {
		return !CollectionUtils.isEqualCollection(getSubFilterList(), getRawSubFilterList());
	}
	
	// Existing ids are kept unless they are null or collide. The new filters' letters are assigned
	// afterwards in one pass, cascade links are resolved, and the result is applied at once.
	public void setSubFilterList(List<SubFilter> subFilterList) {
		rawFiltersMap = new LinkedHashMap<String, SubFilter>();
		setSubFilters(subFilterList, true, false, rawFiltersMap);
		setComplexFilterIds(getRawSubFilterList());
		updateFiltersCascadingSource(getRawSubFilterMap());
		applyFilters();
		this.initedSubFilterList = true;
		
	}

	// The cascade reference is looked up by filter id; a null or unknown reference leaves the
	// filter with no cascade source.
	private void updateFiltersCascadingSource(Map<String, SubFilter> subFilterMap) {
		for (SubFilter filter : subFilterMap.values()) {
			filter.setCascadeFrom(subFilterMap.get(filter.getCascadeFromReference()));
		}
		
	}

	// Returns a copy of the applied filters, so changing the list does not change the state.
	@EasyXML.MapTo(EasyXML.Mapping.Element)
	public List<SubFilter> getSubFilterList() {
		return new ArrayList<SubFilter>(appliedFiltersMap.values());
	}
	
	public List<SubFilter> getRawSubFilterList() {
		List<SubFilter> list = new ArrayList<SubFilter>();
		list.addAll(getRawSubFilterMap().values());
		return list;
	}
	
	// Keys and values are moved in parallel so each id stays paired with its filter. For ids [f1,
	// f2, f3], moving 0 to 2 gives [f2, f3, f1]. Letters and the applied map are unchanged.
	public void reorderSubFilter(int oldIndex, int newIndex){
		LinkedList<String> keys = new LinkedList<String>(getRawSubFilterMap().keySet());		
	    LinkedList<SubFilter> values = new LinkedList<SubFilter>(getRawSubFilterMap().values());
	    reorderElements(keys, oldIndex, newIndex);
	    reorderElements(values, oldIndex, newIndex);
	    
	    Map<String, SubFilter> newSubFilterMap = new LinkedHashMap<String, SubFilter>(); 
	    for (int i = 0; i < keys.size(); i++) {
	    	newSubFilterMap.put(keys.get(i), values.get(i));
		}
	    rawFiltersMap = newSubFilterMap;
	}
	
    private <T> void reorderElements(LinkedList<T> list, int from, int to) {
        T t = list.remove(from);
        list.add(to, t);
    }
	
	// Keys applied filters by their letter. If two share a letter, the later one wins.
	public Map <String, SubFilter> getSubFiltersByComplexFilterId() {
		Map <String, SubFilter> map = new LinkedHashMap <String, SubFilter>();
		List<SubFilter> subFilterList =  getSubFilterList();
		if (subFilterList != null) {
			for (SubFilter sf : subFilterList) {
				map.put(sf.getLetter(), sf);
			}
		}
		
		return map;
	}
	
	public void setSubFilter(SubFilter subFilter, boolean isNew) {
		setSubFilter(subFilter, isNew, true, rawFiltersMap);
	}

	private void setSubFilter(SubFilter subFilter, boolean isNew, boolean setComplexFilterIds, Map<String, SubFilter> filterMap) {
		setSubFilters(Collections.singletonList(subFilter), isNew, setComplexFilterIds, filterMap);
	}

    // An id is generated only when it is null or isNew is true, and then only while it is null or
    // already taken. With "filter_1" stored and the counter at 1, a new filter becomes "filter_2".
    private void setSubFilters(List<SubFilter> subFilters, boolean isNew, boolean setComplexFilterIds, Map<String, SubFilter> filterMap) {
        for (SubFilter subFilter : subFilters) {
            if (subFilter.getId() == null || isNew) {
                while (subFilter.getId() == null || filterMap.containsKey(subFilter.getId())) {
                    subFilter.setId("filter_" + filterId++);
                }
            }
            // Replacing a stored id copies the old filter's letter, so complex expressions that
            // reference the letter keep working. Letters are then reassigned over the whole map
            // when requested.
            if (filterMap.containsKey(subFilter.getId())) {
                subFilter.setLetter(filterMap.get(subFilter.getId()).getLetter());
            }
            filterMap.put(subFilter.getId(), subFilter);
        }
        if (setComplexFilterIds) {
            setComplexFilterIds(filterMap.values());
        }
    }

	// Treated as new, yet a filter arriving with a free id keeps it.
	public void addSubFilter(SubFilter subFilter) {
		setSubFilter(subFilter, true);
	}
    
    public void addSubFilters(List<SubFilter> subFilter) {
        setSubFilters(subFilter, true, true, rawFiltersMap);
    }

    // Slice filters go straight into the applied map, bypassing the raw map and applyFilters.
    protected void setSliceFilter(SubFilter subFilter, boolean isNew) {
		setSubFilter(subFilter, isNew, true, appliedFiltersMap);
	}
	
	public void setSliceFilter(SubFilter subFilter) {
		setSliceFilter(subFilter, false);
	}
	
	public void addSliceFilter(SubFilter subFilter) {
		setSliceFilter(subFilter, true);
	}
	
	public void replaceOrAddSubFilter(SubFilter filter, ExpressionEvaluator evaluator, AdhocDataStrategy strategy) {
		addSubFilter(filter);
	}
	
	// Stored under the same id with isNew false, so the filter keeps its letter.
	public void updateSubfilter(SubFilter subfilter, Expression expression) {
		subfilter.setExpression(expression);			
		setSubFilter(subfilter);		
	}
	
	public void setSubFilter(SubFilter subFilter) {
		setSubFilter(subFilter, false);
	}

	public SubFilter getSubFilter(String id){
		return rawFiltersMap.get(id);
	}
	
	// Removes the raw filter, reletters the rest, and rewrites the complex filter with the
	// old-to-new letter map. For A, B, C with B deleted, the map is {A→A, C→B}, so an AND over A,
	// B, C loses its B operand and its C is renamed B.
	public void deleteSubFilter(ExpressionEvaluator eval, String id){
		rawFiltersMap.remove(id);
		// old2new has no key for the deleted filter's letter; FilterTransformer drops variable
		// operands missing from that map.
		Map<String, String> old2new = setComplexFilterIds(getRawSubFilterList());
		if (complexFilter != null) {
			try {
				// The override renames each surviving variable to its new letter, wrapping the
				// resolved expression. It returns null for letters with no mapping.
				FilterTransformer ft = new FilterTransformer(eval, false, old2new){
                    @Override
                    protected Expression getVariable(Variable var) {
                        Expression expression = super.getVariable(var);
                        String newName = old2new.get(var.getName());
                        return newName != null ? new Variable(newName, expression) : null;
                    }
                };
				Expression oldFilter = complexFilter.getExpression(eval);
				if (oldFilter != null) {
					Expression newFilter = ft.get(oldFilter);
					log.debug("old filter = '"+oldFilter+"', new filter = '"+newFilter+"', map = "+old2new);
					// If anything stayed unresolved, the complex filter is cleared, so the default
					// AND of all letters applies from then on.
					if (ft.getUnresolvedVariables().size() > 0) {
						log.debug("unresolved: "+ft.getUnresolvedVariables());
						complexFilter = null;
					} else {
						complexFilter.setExpression(newFilter);
					}
				}
			} catch (Exception e) {
				throw new JSException(e);
			}
		}
	}

	protected Map<String, Expression> getFilterMap(ExpressionEvaluator eval, boolean withParams) throws Exception{
		Map<String, SubFilter> filterMap = getSubFiltersByComplexFilterId();
		return getFilterMap(eval, withParams, filterMap);
	}

	// Keys are complex-filter letters. withParams selects each subfilter's parameterized
	// expression instead of its plain one.
	protected Map<String, Expression> getFilterMap(ExpressionEvaluator eval, boolean withParams, Map<String, SubFilter> filterMap) throws Exception{
		Map<String, Expression> exprMap = new LinkedHashMap<String, Expression>();
		for (String complexFilterId : filterMap.keySet()) {
			SubFilter subFilter = filterMap.get(complexFilterId);
			if (withParams) {
				exprMap.put(complexFilterId, subFilter.getParameterizedExpression(eval));
			} else {
				exprMap.put(complexFilterId, subFilter.getExpression(eval));
			}
		}
		return exprMap;
	}
	
	// Parses the text and expands it through FilterTransformer. Unknown letters and any literal,
	// such as the 5 in "A or 5", raise INVALID_REF. Non-logical operators raise INVALID_OP. Parse
	// errors pass through, and other failures are wrapped.
	public Expression validateComplexFilter(ExpressionEvaluator eval,
			String expressionString) throws DomELParsingException{
		
		Expression expr = null;
		FilterTransformer eft;
		try {
			eft = new FilterTransformer(eval, false);
			expr = eval.parseExpression(expressionString);
			eft.get(expr);
		} catch (DomELParsingException e) {
			throw e;
		} catch (Exception e) {
			throw new DomELParsingException(e);
		}
		
		// The unresolved set belongs to this transformer instance, so adding the literals to it
		// has no effect elsewhere.
		Set<String> bogusRefs = eft.getUnresolvedVariables();
		bogusRefs.addAll(eft.getLiterals());
		if (!bogusRefs.isEmpty()) {
			throw new DomELParsingException("INVALID_REF", new Object[]{bogusRefs});
		}
		Set<String> bogusOps = eft.getInvalidOperators();
		if (!bogusOps.isEmpty()) {
			throw new DomELParsingException("INVALID_OP", new Object[]{bogusOps});
		}

		return expr;
		
	}
	
	// Reassigns letters in sorted order: A through Z, then AA through ZZ, then AAA, and so on.
	// Index 27 gives letter 'B' repeated twice, "BB". Returns old letter to new letter, with a
	// null key for filters that had none.
	public Map <String, String> setComplexFilterIds(Collection<SubFilter> existingFilters) {		
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int abcLength = alphabet.length();
		int filterPrefixLength = "filter_".length();
		Map <String, String> old2new = new HashMap<String, String>();

		List<SubFilter> existing = new ArrayList<SubFilter>(existingFilters);
		
		// Null letters sort last; otherwise shorter letters come first, then alphabetical order.
		// So "Z" sorts before "AA", and existing filters keep their relative order.
		Collections.sort(existing, new Comparator<SubFilter>(){
			public int compare(SubFilter o1, SubFilter o2) {
				String letter1 = o1.getLetter();
				String letter2 = o2.getLetter();
				if (letter1 == null && letter2 == null) {
					return 0;
				}
				if (letter1 == null) {
					return 1;
				}
				if (letter2 == null) {
					return -1;
				}
				return letter1.length() < letter2.length() ? -1 : 
					letter1.length() == letter2.length() ? letter1.compareTo(letter2) : 1;
			}
			
		});
		
		for (int i = 0; i < existing.size(); i++) {
			StringBuffer newcfid = new StringBuffer();
			char letter = alphabet.charAt(i % abcLength);
			int i1 = i / abcLength;
			for (int j = 0; j <= i1; j++) {
				newcfid.append(letter);
			}
			SubFilter f = existing.get(i);
			old2new.put(f.getLetter(), newcfid.toString());
			f.setLetter(newcfid.toString());
		}
		
		return old2new;
	}
	
	// Copies the parameterized text from an applied filter to its raw counterpart only when their
	// expression strings are equal, so edited raw filters keep their own parameters.
	public void applySubFiltersParameterizedExpressionString() {
		for (SubFilter appliedFilter : getSubFilterList()) {	
			SubFilter rawFilter = rawFiltersMap.get(appliedFilter.getId());
			if (rawFilter != null && rawFilter.getExpressionString() != null 
					&& rawFilter.getExpressionString().equals(appliedFilter.getExpressionString())) {
				rawFilter.setParameterizedExpressionString(appliedFilter.getParameterizedExpressionString());
			}
		}
	}
		
	// Expands a complex filter whose variables are subfilter letters into one combined expression.
	// Along the way it records unresolved letters, literals and non-logical operators, which
	// validateComplexFilter reports.
	public class FilterTransformer extends ExpressionTransformerImpl{
		private Set<String> unresolvedVariables = new LinkedHashSet<String>();
		private Set<String> invalidOperators = new LinkedHashSet<String>();
		private Set<String> literals = new LinkedHashSet<String>();
		/**
		 * Optional map from old to new letters. When present, lookups go through it and variables
		 * absent from it are pruned from logical operators.
		 */
		Map<String, String> varMap = null;
		Map<String, Expression> exprMap;

		/**
		 * The letter-to-expression map is built from the applied subfilters.
		 */
		public FilterTransformer(ExpressionEvaluator eval, boolean withParams) throws Exception{
			super(eval);
			exprMap = AdhocUnifiedState.this.getFilterMap(eval, withParams);
		}
		
		public FilterTransformer(ExpressionEvaluator eval, Map<String, Expression> map) throws Exception{
			super(eval);
			exprMap = map;
		}
		
		public FilterTransformer(ExpressionEvaluator eval, boolean withParams,
				Map<String, String> varMap) throws Exception {
			this(eval, withParams);
			this.varMap = varMap;
		}

		/**
		 * An unresolved letter is recorded and left as a variable. An operator result is cloned,
		 * so the stored subfilter is never mutated.
		 */
		@Override
		protected Expression getVariable(Variable var) {
			Expression filterExpr = null;
			if(varMap == null)
				filterExpr = exprMap.get(var.getName());
			else{
				String newVar = varMap.get(var.getName());
				if(newVar != null)
					filterExpr = exprMap.get(newVar);
			}
			if (filterExpr == null) {
				unresolvedVariables.add(var.getFullName());
				filterExpr = var;
			} else if (filterExpr instanceof Operator) {
				// Negations combine by XOR: "not A" where A is "x in (1,2)" gives the negated
				// in-operator, and a negated A under "not" becomes un-negated. Parentheses keep
				// precedence once the result is spliced into an and/or.
				Operator filterOp = (Operator) filterExpr.clone();
				filterOp.setNot(filterOp.isNot() ^ var.isNot());
				filterOp.setParen(true);
				filterExpr = filterOp;
			}
			return filterExpr;
		}

		/**
		 * Any literal is recorded, since a complex filter is expected to hold only letters and
		 * logical operators.
		 */
		@Override
		protected Expression get(Literal expr) {
			literals.add(expr.toString());
			return super.get(expr);
		}

		/**
		 * Records each non-logical operator by its symbol, or by its name when it has no symbol.
		 */
		@Override
		protected Expression get(Operator expr) {
			if (expr.getExpressionType() != Expression.ExpressionType.LOGICAL) {
				invalidOperators.add(expr.getSymbol() != null ? expr.getSymbol() : expr.getName());
			}else if(!MapUtils.isEmpty(varMap)) {
				// Removes operands from the expression being walked, so the caller's expression
				// tree is changed in place.
				for(Iterator<Expression> iterator = expr.getOperands().iterator(); iterator.hasNext();) {
					Expression operand = iterator.next();
					if(operand.getExpressionType() == Expression.ExpressionType.VARIABLE && !varMap.containsKey(((Variable)operand).getName()))
						iterator.remove();
				}
			}
			return super.get(expr);
		}

		public Set<String> getInvalidOperators() {
			return invalidOperators;
		}

		public Set<String> getUnresolvedVariables() {
			return unresolvedVariables;
		}

		public Set<String> getLiterals() {
			return literals;
		}				
		
	}
	
	public Expression getEffectiveFilter(ExpressionEvaluator eval,
			boolean withParams, Map<String, Expression> map) throws Exception {
		return getEffectiveFilter(eval, withParams, getSubFilterList(), map);
	}
		
	// Returns null when there is neither a complex filter nor any subfilter. A supplied map
	// replaces the one built from applied filters, and an operator result is parenthesized so it
	// can be combined further.
	public Expression getEffectiveFilter(ExpressionEvaluator eval, boolean withParams, List<SubFilter> subFilters, Map<String, Expression> map) throws Exception {
		SubFilter complexSubFilter = getComplexFilterOrDefault(eval, subFilters);
		if (complexSubFilter == null) {
			return null;
		}
		
		Expression complexFilter = complexSubFilter.getExpression(eval);

		Expression effectiveFilter = null;
		if(map != null)
			effectiveFilter = new FilterTransformer(eval, map).get(complexFilter);
		else
			effectiveFilter = new FilterTransformer(eval, withParams).get(complexFilter);
		
		if (effectiveFilter instanceof Operator) {
			((Operator)effectiveFilter).setParen(true);
		}
		if (log.isDebugEnabled()) log.debug("complex filter "+complexFilter.toString()+" converted to "+effectiveFilter.toString());
		return effectiveFilter;		
	}

	public void toggleFilterPanel(){
		setFilterPanelShowing(!filterPanelShowing);	
	}
	
	public void setFilterPanelOff(){
		setFilterPanelShowing(false);
	}
	
	public void setFilterPanelOn(){
		setFilterPanelShowing(true);
	}

	@EasyXML.MapToAttribute
	public boolean getFilterPanelShowing() {
		return filterPanelShowing;
	}
	
	@Override
	public void setFilterPanelShowing(boolean filterPanelShowing) {
		this.filterPanelShowing = filterPanelShowing;
	}

	@EasyXML.MapToAttribute
	public String getDiagnosticMode() {
		return diagnosticMode;
	}
	
	public void setDiagnosticMode(String diagnosticMode) {
		if (diagnosticMode == null) {
			throw new IllegalArgumentException("diagnosticMode is null");
		}
		this.diagnosticMode = diagnosticMode;
	}
	
	// On first read a missing value defaults to "false" and is written back to the properties.
	public String getHideEmptyRowsString() {
		String tf = getProperty("hideEmptyRows");
		if (tf == null) {
			tf = "false";
			setProperty("hideEmptyRows", tf);
		}
		return tf;
	}
	
	// Accepts only "true" or "false" in any case; any other stored value raises JSException.
	public boolean getHideEmptyRows() {
		String tf=getHideEmptyRowsString();
		if (tf.equalsIgnoreCase("true")){
			return true;
        }else if (tf.equalsIgnoreCase("false")){
			return false;
        }else{
			throw new JSException("Error. Unknown OlapAdhoc hideEmptyRows property value = '" + tf + "'");
		}
		
	}
	
	public void setHideEmptyRows(boolean b) {
		setProperty("hideEmptyRows", b ? "true" : "false");
	}
	
	
	// ROWS uses its own map; every other axis goes to the COLUMNS map. A path recorded again
	// replaces the earlier level.
	public void addOlapToggledNodePathToQueryLevelMap(AxisName axisName, String path, AdhocQueryLevel level){
		if (axisName.equals(AxisName.ROWS)){
			if (olapToggledNodePathToQueryLevelMapROWS == null){
				olapToggledNodePathToQueryLevelMapROWS = new HashMap<String, AdhocQueryLevel>();
			}
			olapToggledNodePathToQueryLevelMapROWS.put(path, level);
		}else{
			if (olapToggledNodePathToQueryLevelMapCOLUMNS  == null){
				olapToggledNodePathToQueryLevelMapCOLUMNS = new HashMap<String, AdhocQueryLevel>();
			}
			olapToggledNodePathToQueryLevelMapCOLUMNS.put(path, level);
		}
	}
	
	// Returns null when nothing was recorded for the path or the axis map has not been created.
	public AdhocQueryLevel getQueryLevelForOlapToggledNodePath(AxisName axisName, String path){
		if (axisName.equals(AxisName.ROWS)){
			if (olapToggledNodePathToQueryLevelMapROWS == null){
				return null;
			}
			return olapToggledNodePathToQueryLevelMapROWS.get(path);
		}else{
			if (olapToggledNodePathToQueryLevelMapCOLUMNS  == null){
				return null;
			}
			return olapToggledNodePathToQueryLevelMapCOLUMNS.get(path);
		}
	}

	/*******************************
	 * 
	 *       UNDO
	 * 
	 ********************************/ 
	
	
	public void printStacks() {
		// Writes both stacks to standard error in the stacks' iteration order, which for Stack
		// runs from bottom to top.
		Iterator<UndoStackItem> undoStackIt = undoManager.getUndoStack().iterator();
		System.err.println();
		System.err.println("Undo Stack...");
		while(undoStackIt.hasNext()){
			System.err.println("Undo "+undoStackIt.next().getActionId());
		}
		Iterator<UndoStackItem> redoStackIt = undoManager.getRedoStack().iterator();
		System.err.println("Redo Stack...");
		while(redoStackIt.hasNext()){
			System.err.println("Redo "+redoStackIt.next().getActionId());
		}

	}
	
	
	/** 
	 * Checkpoints the current state with an action name.
	 */
	public void checkpoint(String actionName) {
		// Hands this state to the undo manager under the action name; the stacks are dumped only
		// when undoDebug is set.
		undoManager.checkpoint(this, actionName);
		if (undoDebug) {
			printStacks();
		}
	}

	
	
	/**
	 * Returns a deep clone of the current state.
	 */
	public Object getCurrentState() {
		// The snapshot is a deep clone, so later edits to this state do not alter it; a clone
		// failure becomes JSException.
		try {
			return deepClone();
		} catch (CloneNotSupportedException e) {
			throw new JSException("Cannot clone current Ad Hoc state.",e);
		}
		
	}
	
	/**
	 * Returns the next "undo" state.
	 */
	public Object nextUndo() {
		AdhocUnifiedState nextState = (AdhocUnifiedState) undoManager.nextUndo(this);
		
		if (undoDebug) {
			printStacks();
		}
		return nextState;
	}
	
	/**
	 * Returns next "redo" state.
	 */
	public Object nextRedo() {		
		AdhocUnifiedState nextState = (AdhocUnifiedState) undoManager.nextRedo(this);
		
		if (undoDebug) {
			printStacks();
		}
		return nextState;
	}

	/**
	 * Undoes all changes and returns the resulting state.
	 */
	public Object undoAll() {
		AdhocUnifiedState nextState = (AdhocUnifiedState) undoManager.undoAll(this);
		
		if (undoDebug) {
			printStacks();
		}
		return nextState;
	}
	
	public List<String> getUndoModes() {
		return toModeNames(undoManager.getUndoStack());
	}
	
	public List<String> getRedoModes() {
		return toModeNames(undoManager.getRedoStack());
	}
	
	// Each stack item must hold an AdhocUnifiedState; the mode names follow the stack's
	// bottom-to-top order.
	private List<String> toModeNames(Stack<UndoStackItem> historyStack) {
		List<String> modeNames = new ArrayList<String>();
		for (UndoStackItem item:historyStack) {
			modeNames.add(((AdhocUnifiedState)item.getState()).getMode());
		}
		return modeNames;
	}
	
	public UndoManager getUndoManager() {
		return undoManager;
	}

	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}

	public boolean hasFilters() {
		return rawFiltersMap.size() > 0;
	}
	
	/**
	 * Shallow clone which copies groups, measures and sort fields into new lists
	 * and clones the delegate states and filters.
	 */
	public AdhocUnifiedState clone() throws CloneNotSupportedException {
		// Fields not replaced below, such as the undo manager and field manager, stay as
		// super.clone left them. The group and measure lists are new, but their elements are
		// shared.
		AdhocUnifiedState newstate = (AdhocUnifiedState) super.clone();
		newstate.groups = new ArrayList<AdhocGroup>();
		for (AdhocGroup group : groups) newstate.groups.add(group); 
		newstate.measures = new ArrayList<AdhocColumn>();
		for (AdhocColumn measure : measures) newstate.measures.add(measure); 
		newstate.sortFields = new ArrayList<AdhocTableSortField>(sortFields);
		// Each cloned delegate is pointed back at the new state, so its back reference does not
		// reach the original.
		if (chartState != null) {
			newstate.chartState = (ChartStateDelegate) chartState.clone();
			newstate.chartState.setUnifiedState(newstate);
		}
		if (crosstabState != null) {
			newstate.crosstabState = crosstabState.clone();
			newstate.crosstabState.setUnifiedState(newstate);
		}
		if(intelligentChartState != null) {
			newstate.intelligentChartState = (IntelligentChartStateDelegate) intelligentChartState.clone();
			newstate.intelligentChartState.setUnifiedState(newstate);
		}
		newstate.initedSubFilterList = this.initedSubFilterList;
		newstate.rawFiltersMap = cloneFiltersMap(rawFiltersMap); 
		newstate.appliedFiltersMap = cloneFiltersMap(appliedFiltersMap);

		if(complexFilter != null) {
			newstate.setComplexFilter((SubFilter)complexFilter.clone());
		}
		
		return newstate;
	}
	
	// Clones each filter and keeps key order, so ids and list order match the source map.
	private Map<String, SubFilter> cloneFiltersMap(Map<String, SubFilter> filtersMap) {
		Map<String, SubFilter> clonedMap = new LinkedHashMap<String, SubFilter>();
		for(String key : filtersMap.keySet()) {
			clonedMap.put(key, (SubFilter) filtersMap.get(key).clone());
		}
		return clonedMap;
	}
	
	/**
	 * Builds on the shallow clone and additionally clones groups, measures, sort fields,
	 * report parameters and the field manager.
	 */
	public AdhocUnifiedState deepClone() throws CloneNotSupportedException {
		// Starts from clone, then replaces the lists with cloned elements. Each measure is pointed
		// at the new state, sort fields are copied, and report parameters are cloned by key; each
		// value must be an AdhocParameter.
		AdhocUnifiedState newstate = clone();
		newstate.groups = new ArrayList<AdhocGroup>();
		for (AdhocGroup group : groups) newstate.groups.add((AdhocGroup) group.clone()); 
		newstate.measures = new ArrayList<AdhocColumn>();
		for (AdhocColumn measure : measures) { 
			AdhocColumn newMeasure = (AdhocColumn) measure.clone();
			newMeasure.setState(newstate);
			newstate.measures.add(newMeasure); 
		}
		newstate.sortFields = new ArrayList<AdhocTableSortField>(sortFields.size());
		for (AdhocTableSortField sortField : sortFields) newstate.sortFields.add(sortField.clone());
		Map clonedReportParams = new LinkedHashMap();
		for(Object o: this.reportParameters.keySet()){
			String thisKey= (String) o;
			clonedReportParams.put(thisKey, ((AdhocParameter)this.reportParameters.get(thisKey)).clone());
		}
		newstate.setReportParameters(clonedReportParams);
		// Runs after the measures are cloned, so setFieldManager rebinds the new measures and
		// query dimensions to the cloned metadata.
		newstate.setFieldManager(getFieldManager().clone());
		return newstate;
	}

	
	@EasyXML.MapToNone
	public String getLastCalcFieldAddedName() {
		return lastCalcFieldAddedName;
	}

	public void setLastCalcFieldAddedName(String lastCalcFieldAddedName) {
		this.lastCalcFieldAddedName = lastCalcFieldAddedName;
	}
	
	public void setSnapshotEnabled(boolean snapshotEnabled) {
		setBooleanProperty(SNAPSHOT_ENABLED, snapshotEnabled);
	}

	public boolean isSnapshotEnabled() {
		return getBooleanProperty(SNAPSHOT_ENABLED);
	}

	public void setComplexFilter(SubFilter complexFilter) {
		this.complexFilter = complexFilter;
	}
	
	@EasyXML.MapTo(EasyXML.Mapping.WrappedElement)
	public SubFilter getComplexFilter() {
		return complexFilter;
	}
	
	// Without a stored complex filter, each given subfilter's letter is registered as a variable
	// in the evaluator, and the result is a top-level subfilter holding an AND of the applied
	// letters. Letters A and B give "A and B". Nothing is stored.
	private SubFilter getComplexFilterOrDefault(ExpressionEvaluator eval, List<SubFilter> subFilterList){
		SubFilter cf = getComplexFilter();
		
		if (cf == null && subFilterList != null && subFilterList.size() > 0) {
			for (SubFilter filter : subFilterList) {
				Variable var = new Variable(filter.getLetter());
				eval.setVariable(var);
			}
		}
		
		// The AND operands come from the applied filters' letters, resolved through the evaluator
		// variables registered just above.
		if (cf == null && subFilterList != null && subFilterList.size() > 0) {
			Operator and = eval.getOperator("and", new Expression[] {});
			for (String id : getSubFiltersByComplexFilterId().keySet()) {
				and.addOperand(eval.getVariable(id));
			}
			cf = new SubFilter(SubFilter.Source.TOP_LEVEL, null, null, and);
		}
		
		return cf;
	}

	public void setPersisting(boolean persisting) {
		this.persisting = persisting;
	}
	
	public boolean isPersisting() {
		return persisting;
	}
    
	public boolean isUsingTopGroup() {
	    return hasVisibleSummaries();
	}
	
    public void easyXMLisDone() {
        // currently, nothing to do
    }
    
    // Relational sources get the Measures group added or removed and single-level dimensions made
    // visible. OLAP sources get their filtered levels set visible. Both then normalize level
    // expansion before pruning toggled tuples, so pruning sees the final visibility and expansion
    // flags.
    public void normalizeState(AdhocDataStrategy strategy) throws Exception {
    	
    	CrosstabStateDelegate crosstabState = getCrosstabState();
    	
    	if (!strategy.isOLAP())
    	{
			this.addOrRemoveMeasuresDimension();
			
			normalizeLevelVisibility(strategy, crosstabState.getRowDimensions());
			normalizeLevelVisibility(strategy, crosstabState.getColumnDimensions());
    	}
    	else
    	{
    		
    		this.setEffectiveFilters(strategy);
    		
    	}
    	
		normalizeLevels(crosstabState.getRowAxis(), strategy.isOLAP());
		normalizeExpandedTuples(strategy, crosstabState.getRowAxis());
	
		normalizeLevels(crosstabState.getColumnAxis(), strategy.isOLAP());
		normalizeExpandedTuples(strategy, crosstabState.getColumnAxis());

    }
    
    // A dimension with a single level always has that level visible; dimensions with more levels
    // are untouched.
    private void normalizeLevelVisibility(AdhocDataStrategy strategy, List<AdhocQueryDimension> dimensions) {
    	
    	if (!strategy.isOLAP())
    	{
    		for (AdhocQueryDimension dimension : dimensions)
    		{
	    		// If only one level is chosen then it needs to be visible...
	    		if (dimension.getLevels().size() == 1)
		    		dimension.setLevelVisibility(dimension.getLevels().get(0), true);
    		}
    	}
    }
 
    /**
     * Adds the Measures group when there are valid measures and removes it otherwise,
     * for crosstab and intelligent chart modes.
     */
    public void addOrRemoveMeasuresDimension() {
		
		// Only crosstab and intelligent chart modes, both plain and OLAP, carry the Measures
		// group.
		String mode = getMode();

		if (mode.equals("crosstab") || mode.equals("olap_crosstab") || mode.equals("ichart") || mode.equals("olap_ichart")) {
			
			CrosstabStateDelegate xtabState = getCrosstabState();
			
			if (hasValidMeasures()) {
		
				if (!xtabState.isGroupUsed("Measures")) {
					// The Measures group is appended after all current groups.
					int nRows = getNumberOfGroups();
					this.insertGroup("Measures", nRows);
				}
			
			} else {
				if (xtabState.isGroupUsed("Measures")) {
					// A failed removal is logged at debug level and ignored.
					try {
						xtabState.removeGroupByName("Measures");
					} catch (Exception e) {
						// may not be in the group list.
						log.debug("Exception attempting to remove Group Measures "+e.getMessage() );
					}
				}
			}
		}
		
    }

	// Relational axes walk the visible levels from the bottom up. Once an expanded level is seen,
	// every visible level above it is expanded too: with Year, Quarter, Month and Quarter
	// expanded, Year also becomes expanded.
	public void normalizeLevels(AdhocQueryAxis queryAxis, boolean isOlap) throws Exception {
		
		if (!isOlap)
		{
			
			List<QueryLevel> bottomUp = new ArrayList<QueryLevel>(queryAxis.getVisibleLevels());
			Collections.reverse(bottomUp);
			
			boolean foundExpanded = false;
			
			for (QueryLevel level : bottomUp)
			{
				if (foundExpanded)
				{
					// If an upper-level node is expanded then all lower nodes need to be expanded when built or else nodes will be missing...
					((AdhocQueryLevel)level).getQueryDimension().setLevelExpansion(((AdhocQueryLevel)level).getUniqueName(), true);
				}
				else if (level.isExpanded())
					foundExpanded = true;
				
			}
		}
		else
		{
			// OLAP axes are normalized one dimension at a time over the selected hierarchy's
			// levels.
			for(AdhocQueryDimension qd : queryAxis.getDimensions()) {

				if (qd.getVisibleLevels().isEmpty())
				{
					// you can't have an empty select clause, so at least one level has to be visible. (Pick root.)
					String firstLevelName = qd.getLevelsForSelectedHierarchy().get(0).getName();
					log.warn("no visible levels on dimension "+qd.getName()+"; showing level "+firstLevelName);
					qd.setLevelVisibility(firstLevelName, true);
					continue;
				}
				
				// Levels expanded but not visible are collapsed.
				Set<String> xNotV = new HashSet<String>(qd.getExpandedLevels());
				xNotV.removeAll(qd.getVisibleLevels());
				for(String unExpand : xNotV) {
			    	// you have to see a level in order to drill on it. (i.e. have that level expanded.)
					log.warn("level "+unExpand+" was expanded but not visible, unexpanding");
					qd.setLevelExpansion(unExpand, false);
				}
				
				// Finds the first visible level; the backward loop stops just below it, so that
				// level's expansion is never changed there.
				int firstVisible= 0;

				for (firstVisible = 0; firstVisible < qd.getLevelsForSelectedHierarchy().size(); firstVisible++) 
				{
					AdhocQueryLevel aql = qd.getLevelsForSelectedHierarchy().get(firstVisible);
					if (aql.isVisible()) break;
				}
				
				// For All, Year, Quarter, Month with Year to Month visible and Month expanded, the
				// loop sets Month and then Quarter expanded and stops before Year.
				boolean expand = false;
				
				for (int i = qd.getLevelsForSelectedHierarchy().size() - 1; i > firstVisible; i--)
				{
					AdhocQueryLevel aql = qd.getLevelsForSelectedHierarchy().get(i);
					if (aql.isExpanded()) expand = true;
					if (expand && aql.isVisible()) qd.setLevelExpansion(aql.getUniqueName(), true);
				}
					
				
				
			}
		}
	}
	

	// Applies only to MDX strategies. Filters are grouped per dimension in depth order, and every
	// lastFilteredLevel flag on both axes is reset before being recomputed.
	public void setEffectiveFilters(AdhocDataStrategy strategy) throws Exception {
		
		if (!(strategy instanceof MDXDataStrategy)) return;
		
		MDXDataStrategy mdxDataStrategy = (MDXDataStrategy) strategy;
		
		Map<String, List<SubFilter>> filterMap = getFiltersByDimension(strategy, mdxDataStrategy.getExpressionEvaluator());
		
		/*
		 * Reset the lastFilteredLevel property on every level, then
		 * calculate which one is the lastFilteredLevel in the loop below.
		 */
		
		getCrosstabState().resetLevelPropertyInColumnGroups("lastFilteredLevel");
		getCrosstabState().resetLevelPropertyInRowGroups("lastFilteredLevel");
		
		for (String dimName : filterMap.keySet()) {
			
			// If this axis has been turned off by the user...
			if (!getCrosstabState().isGroupUsed(dimName)) {
				
				// A dimension not placed on any axis keeps only its deepest filter enabled;
				// shallower ones are disabled.
				List<SubFilter> dimList = filterMap.get(dimName);

				for (int i = 0; i < dimList.size(); i++) {
					
					SubFilter filter = dimList.get(i);
					boolean last = i == dimList.size() - 1;
					
					filter.setEnabled(last);

				}
				
				continue;
				
			}
			
			// For a dimension on an axis, the deepest filter's level is made visible, and each
			// filtered level is flagged "true" only if it is the deepest one. Filters on Year and
			// Month give Year "false" and Month "true", with Month visible.
			List<SubFilter> dimList = filterMap.get(dimName);

			for (int i = 0; i < dimList.size(); i++) {
				
				SubFilter filter = dimList.get(i);
				boolean last = i == dimList.size() - 1;
				
				AdhocLevel filterLevel = getFilterLevel(mdxDataStrategy.getExpressionEvaluator(), filter);
				
				String dimName1 = filterLevel.getDimension().getName();
				String levelUniqueName = filterLevel.getUniqueName();
				
				AdhocQueryDimension qd = (AdhocQueryDimension) getCrosstabState().getGroupByName(dimName1);
				
				if (last) 
					qd.setLevelVisibility(levelUniqueName, true);
				
				qd.getLevel(levelUniqueName).setProperty("lastFilteredLevel", Boolean.toString(last));

			}
		
		}
		
	}
	

	
	// Applies only to MDX strategies. Each toggled path on the axis is resolved to a tuple over
	// the axis's dimension names. Kept paths are recorded per axis, and failing paths are
	// collected and removed after the loop.
	public void normalizeExpandedTuples(AdhocDataStrategy strategy, AdhocQueryAxis queryAxis) throws Exception {
		
		if (!(strategy instanceof MDXDataStrategy)) return;
		
		AxisName axisName = queryAxis.getAxisName();
		MDXDataStrategy mdxStrategy = (MDXDataStrategy)strategy;
		
		MDXGenerator mdxGen = new MDXGenerator(((MDXDataStrategy)strategy).getOLAPMetadata());
		List<String> dimNames = new ArrayList<String>();
		for (AdhocQueryDimension qd : queryAxis.getDimensions()) {
			dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
		}
		
		Map<String, List<SubFilter>> filterMap = this.getFiltersByDimension(strategy, mdxStrategy.getExpressionEvaluator());
		
		ExpressionEvaluator eval = mdxStrategy.getExpressionEvaluator();
		
		Set<String> pathsToDelete = new HashSet<String>(); // collected to avoid ConcurrentModificationException
		
		// A path is dropped when its lookup fails, when its last member's level is hidden, when a
		// deeper level of that dimension is filtered, or when no deeper level is visible.
		for (String path : queryAxis.getToggledNodes())
		{
			List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
			
			if (tuple == null)
			{ 
				pathsToDelete.add(path);
				log.debug("deleting path '"+path+"': lookup failed");
				continue;
				}
			
			// The last member belongs to the dimension at the tuple's last position, and its depth
			// indexes that dimension's hierarchy levels.
			int dimIndex = tuple.size() - 1;
			
			Member lastMember = tuple.get(dimIndex);
			
			AdhocQueryDimension qd = queryAxis.getDimensions().get(dimIndex);
			
			int lastLevelDepth = lastMember.getLevel().getDepth();
			
			AdhocQueryLevel currentLevel = qd.getLevelsForSelectedHierarchy().get(lastLevelDepth);
			
			if (!currentLevel.isVisible())
			{
				pathsToDelete.add(path);
				log.debug("deleting path '"+path+"': level not visible");
				continue;
			}
			
			List<SubFilter> dimList = filterMap.get(qd.getName());
			
			boolean levelToExpand = false;
			
			// Scans the levels below the member's level; a visible one makes the node drillable,
			// and a filter at such a depth marks the path for deletion.
			for (int i = lastMember.getLevel().getDepth() + 1; i < qd.getLevelsForSelectedHierarchy().size(); i++) {
				
				AdhocQueryLevel level = qd.getLevelsForSelectedHierarchy().get(i);
				
				if (level.isVisible()) levelToExpand = true;
				
				if (dimList == null) continue;

				for (SubFilter filter : dimList) {
					
					AdhocLevel filterLevel = getFilterLevel(eval, filter);
					
					if (filterLevel.getDepth() == level.getDepth())
					{
						pathsToDelete.add(path);
						log.debug("deleting path '"+path+"': child level filtered");
						break;
					}

				}
				
			}
			
			if (!levelToExpand)
			{
				pathsToDelete.add(path);
				log.debug("deleting path '"+path+"': no visible child level");
				continue;
			}
			
			// Save this off for querying later
			addOlapToggledNodePathToQueryLevelMap(axisName, path, currentLevel);
			
		}
		
		queryAxis.getToggledNodes().removeAll(pathsToDelete);
		
	}
	
	// A non-MDX strategy yields an empty map; a null strategy is allowed. draft selects raw
	// instead of applied filters. Each filter is filed under its level's dimension, keeping every
	// list ordered by level depth.
	public Map<String, List<SubFilter>> getFiltersByDimension(AdhocDataStrategy strategy, boolean draft, ExpressionEvaluator eval) throws Exception {

		if (strategy != null && !(strategy instanceof MDXDataStrategy)) 
			return new LinkedHashMap<String, List<SubFilter>>();

		Map<String, List<SubFilter>> filterMap = new LinkedHashMap<String, List<SubFilter>>();

		List<SubFilter> subFilterList = draft ? getRawSubFilterList() : getSubFilterList();

		if (subFilterList != null) 
		{

			for (SubFilter filter : subFilterList) {
				
				AdhocLevel level = getFilterLevel(eval, filter);

				String dimName = level.getDimension().getName();

				List<SubFilter> dimList = filterMap.get(dimName);

				if (dimList == null) {
					
					dimList = new ArrayList<SubFilter>();
					filterMap.put(dimName, dimList);
					
				}

				int pos;

				// Walks past entries of equal or lower depth, so filters on the same depth keep
				// their arrival order. Filters on Month (depth 3) then Year (depth 1) become
				// [Year, Month].
				for (pos = 0; pos < dimList.size() && level.getDepth() >= getFilterLevel(eval, dimList.get(pos)).getDepth(); pos++) { }

				dimList.add(pos, filter);

			}
			
		}
		
		// Each filter cascades from the next shallower filter in its list and the first from none,
		// so Month cascades from Year. The filters themselves are changed.
		for (List<SubFilter> dimList : filterMap.values()) {
			
			SubFilter source = null;

			for (SubFilter filter : dimList) {
				
				filter.setCascadeFrom(source);
				source = filter;

			}
			
		}

		return filterMap;

	}

	
	public Map<String, List<SubFilter>> getFiltersByDimension(AdhocDataStrategy strategy, ExpressionEvaluator eval) throws Exception {
		return getFiltersByDimension(strategy, false, eval);
	}
	
	// Expects an operator whose first operand is an MDX variable bound to an AdhocLevel; other
	// shapes fail with ClassCastException.
	public AdhocLevel getFilterLevel(ExpressionEvaluator eval, SubFilter filter) throws Exception {
		
		Operator expr = (Operator) filter.getExpression(eval);

		MDXVariable lhs = (MDXVariable) expr.getOperand(0);
		
		AdhocLevel level = (AdhocLevel) lhs.getField();

		return level;
	}
	
	// Re-checks every draft filter in the changed filter's dimension against the members still
	// possible under its cascade source. Values that fell out are removed, and an emptied filter
	// is rebuilt from scratch.
	public void updateFilters(SubFilter updatedFilter, AdhocDataStrategy strategy) throws Exception {

		if (!(strategy instanceof MDXDataStrategy)) return;

		MDXDataStrategy mdxDataStrategy = (MDXDataStrategy) strategy;
		ExpressionEvaluator eval = mdxDataStrategy.getExpressionEvaluator();
		
		Map<String, List<SubFilter>> filterMap = this.getFiltersByDimension(mdxDataStrategy, true, eval);

		AdhocLevel level = getFilterLevel(eval, updatedFilter);

		List<SubFilter> listToUpdate = filterMap.get(level.getDimension().getName());

		if (listToUpdate == null) return;

		for (SubFilter filter : listToUpdate) {

			Operator expr = (Operator) filter.getExpression(eval);

			// The override first tests membership against a hash set of c. When every current
			// value is already in c it returns false without calling the list-based retainAll.
			Set<Expression> rhsValues = new LinkedHashSet<Expression>() {

				@Override
				public boolean retainAll(Collection<?> c) {
					Collection<Expression> collection = (Collection<Expression>) c;
					Set<Expression> testSet = new HashSet(collection);
					int testSetSize = testSet.size();
					testSet.addAll(this);
					return testSetSize != testSet.size() && super.retainAll(collection);
				}

			};

			// Equals and not-equal contribute their single value; "in" contributes its list; any
			// other operator throws.
			if (expr.getName().equals("equals") || expr.getName().equals("notEqual")) 
				rhsValues.add(expr.getOperand(1));

			else if (expr.getName().equals("in")) {
				
				ExpressionList list = (ExpressionList) expr.getOperand(1);

				// A negated "in" with an empty list excludes nothing, so it is left unchanged.
				if (expr.isNot() && list.getMembers().isEmpty())
					continue;
				rhsValues.addAll(list.getMembers());
				
			} 
			else 
				throw new IllegalArgumentException("unexpected operator for expression '" + expr + "'");

			Expression valueFilter = null;

			// Possible values are narrowed by the cascade source's expression, or unrestricted
			// when there is none.
			SubFilter cascadeSource = filter.getCascadeFrom();

			if (cascadeSource != null) 
				valueFilter = cascadeSource.getExpression(eval);

			Variable lhs = (Variable) expr.getOperand(0);
			List<Expression> possibleValueList = mdxDataStrategy.getMemberExpressionList(lhs.getFullName(), 0, valueFilter);

			boolean changed = rhsValues.retainAll(possibleValueList);

			// A negated "in" becomes "not in ()". So does a filter whose possible values exceed
			// maxValuesForDefaultFilter: with a limit of 100 and 250 values, the result is "not in
			// ()". Otherwise it becomes "in" over every possible value.
			if (rhsValues.isEmpty()) {
				
				ExpressionList rhs = eval.getList();

				Integer filterValueLimit = mdxDataStrategy.getIntegerProperty("maxValuesForDefaultFilter");

				Operator newExpr;
				
				if (expr.getName().equals("in") && expr.isNot()) {
					
					newExpr = eval.getOperator("in", new Expression[] {lhs, rhs});
					newExpr.setNot(true);
					
				} else if (filterValueLimit != null && possibleValueList.size() > filterValueLimit.intValue()) {
					
					newExpr = eval.getOperator("in", new Expression[] {lhs, rhs});
					newExpr.setNot(true);
					
					log.debug("possible value size is " + possibleValueList.size() + ", exceeds limit of " + filterValueLimit + ", setting to " + newExpr);
					
				} else 
				{
					
					rhs.setMembers(possibleValueList);
					newExpr = eval.getOperator("in", new Expression[] { lhs, rhs });
					
					if (log.isDebugEnabled()) {
						String exprStr = newExpr.toString();
						if (exprStr.length() > 100) exprStr = exprStr.substring(0, 100) + "...";
						log.debug("expression reinitted to " + exprStr);
					}
					
				}

				filter.setExpression(newExpr);
				continue;
				
			}

			// When some values were dropped, the second operand is replaced by a list of the
			// remaining values and the expression is stored back.
			if (changed) {
				
				ExpressionList rhs = eval.getList();
				rhs.setMembers(rhsValues);
				expr.setOperand(1, rhs);

				if (log.isDebugEnabled()) {
					String exprString = expr.toString();
					if (exprString.length() > 100) {
						exprString = exprString.substring(0, 100) + "...";
					}
					log.debug("expression updated to " + exprString);
				}
				filter.setExpression(expr);
			}
		}
	}
	
	// Returns the deepest draft filter in the level's dimension that sits strictly shallower than
	// the level. With filters on Year (1) and Month (3), Quarter (2) gets Year, and Year itself
	// gets null.
	public SubFilter getCascadeSource(AdhocLevel level, ExpressionEvaluator eval) throws Exception {
		
		List<SubFilter> dimList = getFiltersByDimension(null, true, eval).get(level.getDimension().getName());
		
		if (dimList == null) return null;
		
		int pos;
		
		for (pos = 0; pos < dimList.size() && level.getDepth() > getFilterLevel(eval, dimList.get(pos)).getDepth(); pos++) {  }
		
		return pos == 0 ? null : dimList.get(pos - 1);
		
	}
	
	// Combines a new filter with an existing one on the same field in the same dimension. Slices
	// are compared against applied filters, edits against raw ones. With no match the filter is
	// added as new, to the applied map for slices.
	public void mergeFilters(SubFilter newFilter, boolean isSlice, ExpressionEvaluator eval) throws Exception {
		
		AbstractOperator newExpression = (AbstractOperator) newFilter.getExpression(eval);
		Variable newLhs = (Variable) newExpression.getOperand(0);
		String newLhsString = newLhs.getFullName();
		Variable childVar = (Variable) eval.parseExpression(newLhsString);
		Variable hierarchyVar = childVar.getParent();
		
		// A variable without a parent hierarchy makes the call return without storing anything.
		if (hierarchyVar == null) return;
		
		String dimName = null;
		
		if (hierarchyVar instanceof MDXVariable && ((MDXVariable) hierarchyVar).getField() instanceof AdhocDimension)
			dimName = ((MDXVariable) hierarchyVar).getField().getName();
		else
			dimName = hierarchyVar.getName();
		
		// The dimension name comes from the parent variable's field when that field is an
		// AdhocDimension, and from the variable's own name otherwise.
		List<SubFilter> dimFilterList = getFiltersByDimension(null, !isSlice, eval).get(dimName);
		boolean newIsNot = newExpression.getName().equals("notEqual") || newExpression.isNot();
		Set<Expression> newMembers = getRHSMembers(newExpression);
		
		log.debug("Merging new filter '" + newExpression + "'");
		
		boolean merged = false;
		
		if (dimFilterList != null) {
			
			for (SubFilter filter : dimFilterList) {
				
				AbstractOperator fExpression = (AbstractOperator) filter.getExpression(eval);
				Variable lhs = (Variable) fExpression.getLHS();
				
				String lhsString = lhs.getFullName();

				if (lhsString.equals(newLhsString)) {
					// found a match
					
					if (merged) {
						// how'd we get here with two matches on one branch? should it even be possible?
						log.warn("did not expect two filters on the same field; second one is '" + fExpression + "'");
						break;
					}
					
					merged = true;
					
					log.debug("found another filter on the same field: '" + fExpression + "'");
					
					Set<Expression> mergedMembers;
					boolean oldIsNot = fExpression.getName().equals("notEqual") || fExpression.isNot();
					Set<Expression> oldMembers = getRHSMembers(fExpression);
					boolean mergedIsNot = false;

					// Exclude with exclude gives the union, excluded. Exclude then include gives
					// new minus old, included. Include with include gives the intersection.
					// Include then exclude gives old minus new, included. Old "in {a, b, c}"
					// merged with new "!= b" gives "in {a, c}".
					if (oldIsNot) 				
						if (newIsNot) { mergedMembers = new LinkedHashSet<Expression>(newMembers); mergedMembers.addAll(oldMembers); mergedIsNot = true; } 
						else 		  { mergedMembers = new LinkedHashSet<Expression>(newMembers); mergedMembers.removeAll(oldMembers); 				}
					else 
						if (!newIsNot)  { mergedMembers = new LinkedHashSet<Expression>(newMembers); mergedMembers.retainAll(oldMembers); 	}
						else 		  { mergedMembers = new LinkedHashSet<Expression>(oldMembers); mergedMembers.removeAll(newMembers); 				}
					
					log.debug("old: " + (oldIsNot ? "(-)" : "(+)") + " " + oldMembers);
					log.debug("new: " + (newIsNot ? "(-)" : "(+)") + " " + newMembers);
					log.debug("merged: " + (mergedIsNot ? "(-)" : "(+)") + " " + mergedMembers);
					
					// An empty merge result leaves the stored filter unchanged. merged is still
					// true, so the new filter is not added either.
					if (mergedMembers.size() > 0) {

						ExpressionList newList = eval.getList();
						newList.setMembers(mergedMembers);
						Operator mergedFilter = eval.getOperator("in", new Expression[] { lhs, newList });
						mergedFilter.setNot(mergedIsNot);
						
						log.debug("merged filter: '" + mergedFilter + "'");
						
						filter.setExpression(mergedFilter);

						if (isSlice)
							setSliceFilter(filter);
						else 
							setSubFilter(filter);

					}

				}
				
			}
			
		}
		
		// Reached only when no filter on the same field existed in the dimension.
		if (!merged) {
			
			log.debug("No match found, let's just add it");

			if (isSlice) addSliceFilter(newFilter);
			else addSubFilter(newFilter);

		}
	}

	// "in" with a list yields its members; equals and not-equal yield their single right operand.
	// Any other operator throws UnsupportedOperationException.
	private Set<Expression> getRHSMembers(AbstractOperator newExpression) {
		
		Set<Expression> members = new LinkedHashSet<Expression>();
		
		if ((Object) newExpression instanceof In && newExpression.getRHS() instanceof ExpressionList) {
			
			ExpressionList list = (ExpressionList) newExpression.getRHS();
			members.addAll(list.getMembers());
			
		} else if (newExpression.getName().equals("notEqual") || newExpression.getName().equals("equals"))
			members.add(newExpression.getRHS());
		
		else throw new UnsupportedOperationException("not expecting operators other than ==, !=, or in, but we got '" + newExpression + "'");
		
		return members;
	}

	public AdhocFactory getAdhocFactory() {
		return adhocFactory;
	}

	// Returns this so creation and factory setup can be chained.
	public AdhocUnifiedState setAdhocFactory(AdhocFactory adhocFactory) {
		this.adhocFactory = adhocFactory;
		
		return this;
	}
	
	// Only measures count; a state with groups or filters but no measures is still empty.
	public boolean isEmpty(){
		return getMeasures()== null || getMeasures().isEmpty();
	}
	
}
