/*
 * Holds the editable state of an ad hoc view that is shared by table, chart and crosstab modes. It
 * keeps an ordered list of measure columns, row groups and table sort fields. Filters live in two
 * id-keyed maps: a raw one that edits change, and an applied one that is rebuilt only by
 * applyFilters. Filters also carry an optional complex filter written over filter letters, which
 * getEffectiveFilter expands into the applied sub-filter expressions. Per-mode delegates are
 * created lazily and given a back-reference to this state. Undo and redo go through the
 * UndoManager, which receives deep clones from getCurrentState.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformer;
import com.brirenex.commons.dataset.expr.Literal;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.ji.adhoc.history.UndoManager;
import com.brirenex.ji.adhoc.history.UndoStackItem;
import com.brirenex.ji.adhoc.history.Undoable;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.ji.adhoc.metadata.AdhocAbstractMetadata;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;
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
import org.apache.log4j.Logger;

/**
 * Implements Undoable so the UndoManager can snapshot and restore it, and Cloneable for clone and
 * deepClone below.
 */
@EasyXML.Unused( "showTableGrandTotalOnly" )
public class AdhocUnifiedState extends AdhocState implements Undoable, Cloneable {

      /**
       * NAME and IS_ASC are the JSON keys written by appendSortFieldList and read back by resort,
       * so the two methods must stay in step.
       */
      private static final String NAME = "name";
    private static final String IS_ASC = "isAsc";
    /**
     * Zero means the height has not been loaded yet; getTitleHeight then reads the "titleHeight"
     * property and caches it here.
     */
    private int titleHeight;
    private boolean titleBarShowing = true;
    private String topicName;
    private String launchType;
    /**
     * Ordered columns of the view; besides real fields it may hold spacer and artificial
     * placeholder columns, and spacers count as valid only in table mode.
     */
    protected List<AdhocColumn> measures;
    /**
     * Raw group list; getGroups hides any group named "Measures" from callers in table and chart
     * modes unless the state is persisting.
     */
    protected List<AdhocGroup> groups;
    protected List<AdhocTableSortField> sortFields;
    protected String summaryLabel;
        private String filterString;
     /**
      * Becomes true once setSubFilterList has run, and clone carries it over to copies.
      */
     private boolean initedSubFilterList = false;

    /**
     * Raised by pivot for the duration of the row/column swap and read through isReplacingGroups.
     */
    private boolean isReplacingGroups = false;
    private String lastCalcFieldAddedName;
    // table
    protected boolean showTableDetails = true;
    protected boolean showTableTotals = false;
    private int actualTableWidth;
    
    /**
     * Cached string value of the "maxViewModelRows" property; it is parsed again on every
     * getMaxViewModelRows call.
     */
    private String maxViewModelRows;
    
    @Deprecated
    private ChartStateDelegate chartState;


    private IntelligentChartStateDelegate intelligentChartState;

    private CrosstabStateDelegate crosstabState;

    public static final int STANDARD_HEADER_BAND_HEIGHT = 25;
    public static final int SHORTER_HEADER_BAND_HEIGHT = 20;


    private String summaryRowTitle;
    private UndoManager undoManager;
    /**
     * When true, each checkpoint, undo, redo and undoAll dumps both history stacks to standard
     * error.
     */
    private boolean undoDebug = false;
    /**
     * Filters as edited, keyed by filter id; LinkedHashMap keeps insertion order, which is the
     * order reorderSubFilter rearranges and getRawSubFilterList returns.
     */
    private Map<String, SubFilter> rawFiltersMap = new LinkedHashMap<String, SubFilter>();
    /**
     * Filters in effect, built by applyFilters from clones of the raw entries; getSubFilterList,
     * letter lookups and the effective filter read this map, and slice filters are written
     * straight into it.
     */
    private Map<String, SubFilter> appliedFiltersMap = new LinkedHashMap<String, SubFilter>();

    private Map<String,String> filterPodStates;
    private Map<String,String> filterPodOperatorStates;
    private boolean isComplexFilterPodShown = true;
    private boolean isComplexFilterPodMinimized = true;

    /**
     * Expression that combines sub-filters by their letters; when null, getComplexFilterOrDefault
     * substitutes an AND over all applied filters.
     */
    private SubFilter complexFilter;
    /**
     * While true, getGroups returns the live group list including any "Measures" group.
     */
    private boolean persisting;

    /**
     * No method here resets this counter, so a deleted filter's id number is not handed out again
     * by this state.
     */
    private int filterId = 1; // for unique filter ids

    private String filterStatusCode = "uniqueIdentifier";

    private boolean usingTopGroup = true;

    private static final Logger log = Logger.getLogger(AdhocUnifiedState.class);

    public static final String SNAPSHOT_ENABLED = "snapshot_enabled";

    public static final String HIDE_ALL_FOR_SINGLE_MEMBER = "hideAllForSingleMember";

    /**
     * Jackson mapper used only by resort to parse the sort options JSON.
     */
    ObjectMapper mapper = new ObjectMapper();

    /**
     * Starts with empty measure, group and sort lists and a fresh undo history; the filter maps
     * are set up at their declarations and the mode delegates stay null until first accessed.
     */
    public AdhocUnifiedState() {
        super();
        undoManager = new UndoManager();
        measures = new ArrayList<AdhocColumn>();
        groups = new ArrayList<AdhocGroup>();
        sortFields = new ArrayList<AdhocTableSortField>();
        
   }

    /**
     * Calls this() first so the lists exist before setMode recomputes page dimensions.
     */
    public AdhocUnifiedState(String mode) {
        this();
        setMode(mode);
    }

    /**
     * The switching flag is not used; this simply delegates to setMode(String).
     */
    public void setMode(String mode, boolean modeIsSwitching) {
        setMode(mode);
    }

    /**
     * Creates the delegate the new mode needs, then recomputes page dimensions because in chart
     * mode the sizes come from the chart delegate. The mode must not be null, as equals is called
     * on it.
     */
    public void setMode(String mode) {
        super.setMode(mode);
        if (mode.equals("crosstab")) {
            initCrosstabStateIfRequired();
        }
        if (mode.equals("chart")) {
            initChartStateIfRequired();
        }
        // endsWith matches "ichart" and any longer mode name ending in it; plain "chart" does not
        // match, since it lacks the leading "i".
        if (mode.endsWith("ichart")) {
            initIntelligentChartStateIfRequired();
        }
        calculatePageDimensions(); // page height and width change; esp. for chart
    }

    @EasyXML.MapToAttribute
    public String getSummaryRowTitle() { return summaryRowTitle; }
    public void setSummaryRowTitle(String title) { summaryRowTitle = title; }

    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public String getFilterString()
    {
    	return filterString;
    }
    
    public void setFilterString(String filterString)
    {
    	this.filterString = filterString;
    }
    
    /**
     * The adhoc topic that the data snaphshot was launched from
     * @return The topic name
     */
    @EasyXML.MapToAttribute
    public String getTopicName()
    {
    	return this.topicName;
    }
    
    public void setTopicName(String topicName)
    {
    	this.topicName = topicName;
    }
    
    /**
     * The launch type of the adhoc view.
     * @return The launch type
     */
    @EasyXML.MapToAttribute
    public String getLaunchType()
    {
    	return this.launchType;
    }
    
    public void setLaunchType(String launchType)
    {
    	this.launchType = launchType;
    }

    /**
     * The delegate receives this state through its constructor, so no separate back-reference call
     * is needed, unlike the chart delegate.
     */
    private void initCrosstabStateIfRequired() {
        if (crosstabState == null) {
            setCrosstabState(new CrosstabStateDelegate(this));
        }
    }

    private void initChartStateIfRequired() {
        if (chartState == null) {
            setChartState(new ChartStateDelegate());
            getChartState().setUnifiedState(this);
        }
    }

    /**
     * Unlike the other two initialisers, this one re-attaches the back-reference on every call, so
     * a delegate installed through the setter is bound to this state the next time it is read.
     */
    private void initIntelligentChartStateIfRequired() {
        if (intelligentChartState == null) {
            setIntelligentChartState(new IntelligentChartStateDelegate());
        }
        intelligentChartState.setUnifiedState(this);
    }

    public String getFilterStatusCode() {
        return filterStatusCode;
    }

    public void setFilterStatusCode(String filterStatusCode) {
        this.filterStatusCode = filterStatusCode;
    }

    /**
     * Because of the lazy initialiser this getter never returns null, even after
     * setChartState(null); a fresh delegate is created instead.
     */
    @EasyXML.MapToElement
    @Deprecated
    public ChartStateDelegate getChartState() {
        initChartStateIfRequired();
        return chartState;
    }

    /**
     * Lazily creates the crosstab delegate, so merely reading it, as insertGroup and
     * initAdhocQueryDimension do, creates one even outside crosstab mode.
     */
    @EasyXML.MapToElement
    public CrosstabStateDelegate getCrosstabState() {
        initCrosstabStateIfRequired();
        return crosstabState;
    }

    @Deprecated
    public void setChartState(ChartStateDelegate chartState1) {
        this.chartState = chartState1;
    }

    public void setCrosstabState(CrosstabStateDelegate crosstabState) {
        this.crosstabState = crosstabState;
    }

    @EasyXML.MapToElement
    public IntelligentChartStateDelegate getIntelligentChartState() {
        initIntelligentChartStateIfRequired();
        return intelligentChartState;
    }

    public void setIntelligentChartState(IntelligentChartStateDelegate intelligentChartState) {
        this.intelligentChartState = intelligentChartState;
    }

    public static int getStandardHeaderBandHeight() { return STANDARD_HEADER_BAND_HEIGHT; }

    /**
     * The cached height is kept even when there is no title, and 0 is returned in that case. If
     * the property itself yields 0, the property is read again on each call.
     */
    @Override
    @EasyXML.MapToAttribute
    public int getTitleHeight() {
        if (titleHeight == 0) {
            titleHeight = getIntProperty("titleHeight");
        }
        return hasTitle() ? titleHeight : 0  ;
    }

    public void setTitleHeight(int titleHeight1) {
        this.titleHeight = titleHeight1;
    }

    public void toggleTitleBar() { setTitleBarShowing(!titleBarShowing); }

    @Override
    @EasyXML.MapToAttribute
    public boolean getTitleBarShowing() { return titleBarShowing; }
    public void setTitleBarShowing(boolean b) { titleBarShowing = b; }

    // ...measures...

    public AdhocColumn getFirstValidMeasure() {
        for (AdhocColumn measure : getMeasures()) {
            if (isValidMeasure(measure)) {
                return  measure;
            }
        }
        return null;
    }

    public AdhocColumn  getMeasure(int index) { return (AdhocColumn)(getMeasures().get(index)); }
    /**
     * Linear search by column name that returns the first match, or null.
     */
    public AdhocColumn  getMeasure(String name) {
        for (AdhocColumn measure : getMeasures()) {
            if (measure.getName().equals(name)) {
                return measure;
            }
        }
        return null;
    }

    /**
     * Counts columns accepted by isValidMeasure, so in table mode spacers are included in the
     * count.
     */
    public int getValidMeasureCount(){
        int count = 0;
        for (AdhocColumn measure : measures){
             if (isValidMeasure(measure)) count++;
        }
        return count;
    }

    /**
     * Non-spacer columns are always valid; a spacer is valid only in table mode. For example, in
     * chart mode [Sales, spacer, Cost] has two valid measures, and in table mode it has three.
     */
    public boolean isValidMeasure(AdhocColumn measure) {
        return !measure.getIsSpacer()
                    || supportsSpacer();
    }

    public boolean hasExactlyOneMeasure() {
         return getValidMeasureCount() == 1 ;
    }

    /**
     * An index of -1 appends. Names go in consecutively, so they keep their given order: position
     * 2 with names a and b puts a at 2 and b at 3.
     */
    public void insertMeasure(int position, String... names) {
        if (position == -1) position = measures.size();
        for (int i=0; i<names.length; i++) {
            String name = names[i];
              insertSingleMeasure(position + i, name);
        }
    }

    /**
     * The reserved names "_spacer" and "_artificial" insert placeholder columns. Any other name
     * must resolve to a field, or an IllegalArgumentException is thrown. The column name is made
     * unique by appending a counter: with Sales and Sales1 already present, a new Sales column is
     * named Sales2. The measure flag follows the field's kind, and the summary flag follows the
     * table totals setting. The column now at position is returned.
     */
    public AdhocColumn insertSingleMeasure(int position, String name) {
        if (position == -1) position = measures.size();

        if (name.equals("_spacer")) {
            measures.add(position, new AdhocColumnSpacer());
        } else if (name.equals("_artificial")) {
            measures.add(position, new AdhocArtificialColumn());
        } else {
            AdhocField f = findField(name);
            if (f == null) {
                throw new IllegalArgumentException("field '" + name + "' not found");
            }
            int i = 0;
            while (true) {
                String colName =  i == 0 ? f.getName() : f.getName() + i;
                if(getMeasure(colName) == null ) {
                    AdhocColumn col = new AdhocColumn(f, colName);
                    col.setMeasure(Field.Kind.MEASURE.equals(f.getKind()));
                    col.setShowSummary(isShowTableTotals());
                    measures.add(position, col);
                    break;
                }
                i++;
            }
        }
        return measures.get(position);
    }

    /**
     * Turns a group into a column, carrying over the group's label override onto the new column.
     */
    public void insertSingleMeasure(int pos, AdhocGroup group) {
        AdhocColumn measure = insertSingleMeasure(pos, group.getName());
        measure.setLabelOverride(group.getLabelOverride());

    }

    public void insertMeasureAsLast(String... names) {
        insertMeasure(measures.size(), names);
    }

    /**
     * Removes first and then inserts, so c2 is an index into the shortened list: [A,B,C] with
     * (0,2) gives [B,C,A]. Page dimensions are not recomputed here.
     */
    public void moveMeasure(int c1, int c2) {
        AdhocColumn o1 = (AdhocColumn)measures.remove(c1);
        measures.add(c2, o1);
    }

    /**
     * A null name is ignored; otherwise the first column with that name is moved.
     */
    public void moveMeasure(String name, int to) {
        if(name == null) return;

        int from = -1;
        for(int i=0;  i<measures.size(); i++) {
           if(name.equals(measures.get(i).getName())) {
               from = i;
               break;
           }

        }
        moveMeasure(from, to);
    }

    /**
     * @param indexes
     * @param offset should be positive if the column need to move to the right, negative to the left, 0 does not do anything
     */
    public void moveMeasure(int[] indexes, int offset) {
        Arrays.sort(indexes);  // ascending order

        if (offset < 0) {
            for (int index: indexes) {
                AdhocColumn o1 = measures.remove(index);
                measures.add(index + offset, o1);
            }
        } else {
            for (int i=indexes.length - 1; i>=0; i--) {
                AdhocColumn o1 = measures.remove(indexes[i]);
                measures.add(indexes[i] + offset, o1);
            }
        }

        calculatePageDimensions();
    }
    
    /**
     * Returns null instead of throwing when the index is at or past the end, and recomputes page
     * dimensions after a removal.
     */
    public AdhocColumn removeMeasure(int c) {
        if (measures.size() > c) {
            AdhocColumn measure = measures.remove(c);
            calculatePageDimensions();
            return measure;
        } else {
            return null;
        }
    }
    
    /**
     * Stops right after the first match; continuing the for-each loop after removing from the same
     * list would fail with a concurrent modification error.
     */
    public void removeMeasure(String name) {
        int i = 0;
        for (AdhocColumn m : measures) {
            if (m.getName().equals(name)) {
                removeMeasure(i);
                break;
            }
            i++;
        }
    }
    
    /**
     * Sorts the caller's array and removes from the highest index down, so the lower indexes still
     * point at their original columns: [A,B,C] with {0,2} removes C and then A, leaving [B]. Null
     * or empty input does nothing.
     */
    public void removeMeasure(int[] indexes) {
        if (indexes == null || indexes.length <= 0) return;

        Arrays.sort(indexes);

        for (int i=indexes.length-1; i>=0; i--) {
            removeMeasure(indexes[i]);
        }

    }

    /**
     * Starts from a brand new list, so any list previously returned by getMeasures no longer
     * reflects the state.
     */
    public void replaceMeasures(String... names) {
        measures = new ArrayList<AdhocColumn>();
        insertMeasure(0, names);
    }
    
    public void removeLastMeasure() {
        if (!measures.isEmpty()) removeMeasure(measures.size() - 1);
    }
    
    /**
     * Same lookup as getMeasure(String), but it reads the field directly instead of going through
     * getMeasures.
     */
    public AdhocColumn findMeasure(String name) {
    	for(AdhocColumn m : measures) {
    		if (m.getName().equals(name)) {
    			return m;
    		}
    	}
    	return null;
    }
    
    @EasyXML.MapToElement
    public List<AdhocColumn> getMeasures() {
        return measures;
    }

    /**
     * Removes duplicates by AdhocColumn.equals, keeping the first occurrence and the original
     * order.
     */
    public List<AdhocColumn> getUniqueMeasures() {
        List<AdhocColumn> result = new ArrayList<AdhocColumn>();
        for (AdhocColumn f : getValidMeasures()) {
            if (!result.contains(f)) result.add(f);
        }
        return result;
    }
    
    /**
     * Builds a new list on each call, so changes to the result do not reach the state.
     */
    public List<AdhocColumn> getValidMeasures() {
        List<AdhocColumn> result = new ArrayList<AdhocColumn>();
        for (AdhocColumn f : measures) {
            if (isValidMeasure(f)) result.add(f);
        }
        return result;
    }

    /**
     * Maps a position counted among valid measures to a position in the full list. In chart mode,
     * [A, spacer, B] maps valid index 1 to full index 2. A valid index equal to the valid count
     * returns one past the last full index, here 3, which serves as an append position. Any larger
     * index throws.
     */
    public int getFullMeasureIndexForValidMeasure(int validMeasureIndexInput) throws Exception {

        int allMeasureIndex = -1;
        int validMeasureIndex = -1;

        for (AdhocColumn measure:measures) {
            allMeasureIndex++;
            if (isValidMeasure(measure)) {
                validMeasureIndex++;
                if (validMeasureIndex == validMeasureIndexInput) {
                    return allMeasureIndex;
                }
            }
        }

        // the requested index may point just past the last valid measure
        if (validMeasureIndexInput - validMeasureIndex == 1) {
            return allMeasureIndex+1;
        } else {
            throw new Exception("cannot find index for valid measure index " + validMeasureIndex);
        }
    }

    public boolean hasMeasures() { return !measures.isEmpty(); }

    public boolean hasValidMeasures() { return !getValidMeasures().isEmpty(); }

    
    public boolean hasNonNumericMeasure() {
        for (AdhocColumn f: getValidMeasures()) {
            if (!f.isNumeric()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the caller's list itself rather than a copy, then recomputes page dimensions.
     */
    public void setMeasures(List<AdhocColumn> measures1) {
        this.measures = measures1;
        calculatePageDimensions();
    }

    public void setMeasureFunction(String function, int measurePosition) {
        getMeasure(measurePosition).setFunction(function);
    }

    public void setMeasureMask(String mask, int measurePosition) {
        getMeasure(measurePosition).setMask(mask);
    }

    public void setMeasureFunctionMask(String mask, int measurePosition) {
        getMeasure(measurePosition).setFunctionMask(mask);
    }

    /**
     * Modes that summarise by default put the mask on the aggregated value; other modes put it on
     * the raw value.
     */
    public void setMask(String mask, int measurePosition) {
        if (summarizeByDefault()) {
            setMeasureFunctionMask(mask, measurePosition);
        } else {
            setMeasureMask(mask, measurePosition);
        }
    }

    public boolean hasVisibleSummaries() {
        for (AdhocColumn thisMeasure : measures){
            if (thisMeasure.isShowSummary()) return true;
        }
        return false;
    }

    /**
     * Only the first column is checked for the artificial placeholder name.
     */
    public boolean isFirstMeasureArtificial() {
        return !measures.isEmpty() && measures.get(0).getName().equals("_artificial");
    }

    /**
     * In table and chart modes, unless persisting, this returns a new filtered list, so adding to
     * it has no effect, and its indexes can differ from those used by removeGroup(int) and
     * moveGroup, which work on the raw list.
     */
    @EasyXML.MapToElement
    public List<AdhocGroup> getGroups() {
        if ((forTable() || forChart()) && ! isPersisting()) {
            List<AdhocGroup> nonCrosstabGroups  = new ArrayList<AdhocGroup>();
            for (AdhocGroup g : groups) {
                if (!g.getName().equals("Measures")) nonCrosstabGroups.add(g);
            }
            return nonCrosstabGroups;
        } else {
            return groups;
        }
    }

    /**
     * Re-inserts each group through insertGroup, so every group is validated against the metadata,
     * renamed if needed, and clears a matching sort field.
     */
    public void setGroups(List<AdhocGroup> groups1) {
        clearGroups();
        for (AdhocGroup g : groups1) {
            insertGroup(g, -1);
        }
    }

    public void clearGroups() {
        groups = new ArrayList<AdhocGroup>();
    }

    public boolean hasGroup() { return !getGroups().isEmpty(); }


    public AdhocGroup getGroup() {
        if (getGroups().isEmpty()){
            return null;
        }else
        return (AdhocGroup)getGroups().get(0);
    }

    /**
     * Returns null only when there are no visible groups; an out-of-range index on a non-empty
     * list throws.
     */
    public AdhocGroup getGroup(int index) {
           if (getGroups().isEmpty()) {
            return null;
        } else
            return (AdhocGroup)getGroups().get(index) ;
    }

    public AdhocGroup getLastGroup() {
        if (getGroups().isEmpty()) {
            return null;
        } else
            return (AdhocGroup)getGroups().get(getGroups().size() - 1) ;
    }

    public boolean groupAlreadyExists(String name){
        for (AdhocGroup adhocGroup : getGroups()) {
            if (adhocGroup.getName().equals(name)) return true;
        }
        return false;
    }
    
    /**
     * The field must be of dimension kind; it is wrapped in an AdhocQueryDimension, inserted, and
     * returned.
     */
    public AdhocGroup insertGroup(String fieldName, int position) {
        AdhocDimension d = (AdhocDimension) findField(fieldName, Field.Kind.DIMENSION);
        if (d == null) {
                throw new IllegalArgumentException("adding group with unknown field: " + fieldName);
        }

        AdhocQueryDimension qd = new AdhocQueryDimension(d);

        insertGroup(qd, position);
        return qd;
    }

    /**
     * -1 appends. The field check runs only when a field manager is attached, so groups set before
     * the metadata skip it. The name is made unique through the crosstab delegate (creating it if
     * needed). Finally, the first sort field on the same field is dropped, because a grouped field
     * is no longer a table sort.
     */
    void insertGroup(AdhocGroup group, int position) {
        if (position == -1) position = groups.size();
        if (group.getFieldName() == null) {
            // groups without a fieldName fall back to their name
            group.setFieldName(group.getName());
        }
        if (getFieldManager() != null) {
            AdhocDimension d = (AdhocDimension) findField(group.getFieldName(), Field.Kind.DIMENSION);
            if (d == null) {
                    throw new IllegalArgumentException("adding group with unknown field: " + group.getFieldName());
            }
        }

        group.setName(getCrosstabState().getUniqueGroupName(group.getName()));
        getCrosstabState().ensureUniqueLevelName(group);

        groups.add(position, group);

        removeSortField(group.getFieldName());
    }


    public AdhocGroup removeGroup(int g) {
        return (AdhocGroup)groups.remove(g);
    }

    /**
     * Matches by name against the raw list, including any hidden "Measures" group, and removes
     * only the first match.
     */
    public boolean removeGroup(String name){
        for (Iterator gi = groups.iterator(); gi.hasNext();) {
            if (((AdhocGroup)gi.next()).getName().equals(name)) {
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
        if (!groups.isEmpty()) removeGroup(groups.size() - 1);
    }

    public void removeAllGroups() {
        clearGroups();
    }

    public void moveGroup(int g1, int g2) {
        AdhocGroup o1 = (AdhocGroup)groups.remove(g1);
        groups.add(g2, o1);
    }

    public void setGroupLabel(int groupPosition, String label)
    {
      getGroup(groupPosition).setLabelOverride(label);
    }

    public void setGroupMask(String mask, int groupPosition)
    {
      getGroup(groupPosition).setMask(mask);
    }

    public int getNumberOfGroups()
    {
        return getGroups().size();
    }

    public boolean getCanPivot() {
        return (mode.equals("crosstab") || mode.equals("olap_crosstab")) && getCrosstabState().hasAnyGroups();
    }

    /**
     * Reads the field rather than the getter, so this check does not create a crosstab delegate.
     */
    private boolean hasColumnGroups() {
        return (crosstabState != null) && getCrosstabState().hasColumnGroups();
    }

    private List<AdhocGroup> getColumnGroups() {
        return hasColumnGroups() ? getCrosstabState().getColumnGroups() : null;
    }

    /**
     * Swaps crosstab row and column groups. Both lists are copied before the clear calls, so the
     * swap does not depend on whether clearing empties the same list objects. Row groups come from
     * getGroups, which in table and chart modes excludes "Measures". Column sorting is cleared,
     * and the expanded-node sets are exchanged through a temporary variable.
     */
    public void pivot(CategorizerFactory catFact) {
        setIsReplacingGroups(true);

        List<AdhocGroup> rowGroupsCopy;
        if (getGroups() != null) {
            rowGroupsCopy = new ArrayList<AdhocGroup>(getGroups());
        } else {
            rowGroupsCopy = new ArrayList<AdhocGroup>();
        }

        List<AdhocGroup> colGroupsCopy;
        if (getColumnGroups() != null) {
            colGroupsCopy = new ArrayList<AdhocGroup>(getColumnGroups());
        } else {
            colGroupsCopy = new ArrayList<AdhocGroup>();
        }

        getCrosstabState().clearColumnGroups();
        getCrosstabState().clearRowGroups();
        getCrosstabState().setRowGroups(colGroupsCopy);
        getCrosstabState().setColumnGroups(rowGroupsCopy);
        getCrosstabState().getSortingState().clearColumnSorting();
        Set<String> rowUncollapsed = getCrosstabState().getUncollapsedRowNodes();
        getCrosstabState().setUncollapsedRowNodes(getCrosstabState().getUncollapsedColumnNodes());
        getCrosstabState().setUncollapsedColumnNodes(rowUncollapsed);
        setIsReplacingGroups(false);
    }

    public List<AdhocColumn> getColumns() { return getMeasures(); }

    /**
     * Changes the width of the column at that index and recomputes page dimensions, since the
     * table width feeds the page size.
     */
    public void setColumnWidth(int columnPosition, int width)
    {
        getMeasure(columnPosition).setWidth(width);
        calculatePageDimensions();
    }

    public void setColumnLabel(String label, int columnPosition)
    {
        getMeasure(columnPosition).setLabelOverride(label);
    }

      /**
       * A width of -1 or less leaves the current width unchanged.
       */
      public void setColumnHeader(int i, String title, int newWidth) {
        getMeasure(i).setLabelOverride(title);
        if (newWidth > -1) getMeasure(i).setWidth(newWidth);
    }

    public int getActualTableWidth() { return actualTableWidth; }

    public void setActualTableWidth(int actualTableWidth) { this.actualTableWidth = actualTableWidth; }

    public int getNumberOfColumns()
    {
        return getMeasures().size();
    }

    /**
     * The property is parsed on every call, so a missing or non-numeric value throws
     * NumberFormatException. When details are hidden and measures exist, the limit is 50 times
     * larger: a base of 200 becomes 10000.
     */
    @EasyXML.MapToNone
    public int getMaxViewModelRows(){
        if (maxViewModelRows ==  null) {
            maxViewModelRows = getProperty("maxViewModelRows");
        }
        int baseSize= Integer.parseInt(maxViewModelRows);
        return (!getShowTableDetails() && hasMeasures()) ? 50*baseSize :  baseSize;
    }

    // inserts a spacer between a right-aligned and a left-aligned column
    private void addSpacerIfRequired(int indexOfLastAddition) {
        AdhocColumn previousCol = (indexOfLastAddition > 0) ?  measures.get(indexOfLastAddition -1) : null;
        AdhocColumn thisCol = measures.get(indexOfLastAddition);
        AdhocColumn nextCol = (indexOfLastAddition< measures.size() -1) ?  measures.get(indexOfLastAddition + 1) : null;

        if (thisCol instanceof AdhocColumnSpacer) {
            // this is a spacer after a drop on a spacer, leave it
            return;
        }

        if  ((previousCol != null) && previousCol.getAlignment().equals("Right")
            && thisCol.getAlignment().equals("Left")) {
            measures.add(indexOfLastAddition, new AdhocColumnSpacer());
        } else {
            if ((nextCol != null) && thisCol.getAlignment().equals("Right")
                    && nextCol.getAlignment().equals("Left")) {
                measures.add(indexOfLastAddition + 1, new AdhocColumnSpacer());
            }
        }
    }

    private BaseField getSpacer() {
        AdhocField f = new AdhocField();
        AdhocColumn sp = new AdhocColumnSpacer();
        f.setName(sp.getName());
        f.setDisplay(sp.getFieldTitle());
        return f;
    }

    /**
     * Appends without checking for an existing sort on the same field.
     */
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

    /**
     * Tolerates a null list and removes only the first sort on the given field.
     */
    public void removeSortField(String fieldName) {
        if (sortFields != null) {
            Iterator<AdhocTableSortField> it = sortFields.iterator();
            while(it.hasNext()) {
                AdhocTableSortField sf = it.next();
                if (sf.getFieldName().equals(fieldName)) {
                    it.remove();
                    return;
                }
            }
        }
    }


    /**
     * Indexes at or past the end are ignored.
     */
    public void setSortDirection(int index, boolean isAscending) {
        if (index < sortFields.size() )  {
            AdhocTableSortField sf = sortFields.get(index);
            sf.setAscending(isAscending)  ;
        }
    }


    /**
     * Writes a JSON fragment for the sort list. For the title "sorts" and one descending sort on
     * Sales, it appends "sorts":[{"name":"Sales","isAsc":false}]. An empty list gives "sorts":[].
     */
    protected StringBuffer appendSortFieldList(StringBuffer sb, String title, List list) {
        sb.append("\"").append(title).append("\":[");
        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            AdhocTableSortField sf = (AdhocTableSortField) iter.next();
            String name = sf.getFieldName();
            boolean isAsc = sf.isAscending();
            sb.append("{\"").append(NAME).append("\":\"").append(name)
              .append("\",\"").append(IS_ASC).append("\":").append(isAsc).append('}');
            if (iter.hasNext()) sb.append(',');
        }
        sb.append(']');
        return sb;
    }

    /**
     * Expects a JSON array of objects such as [{"name":"Sales","isAsc":true}] and replaces the
     * whole sort list. Entries that lack either key, or that name a field unknown to the metadata,
     * are dropped. isAsc must be a JSON boolean for the cast to succeed. A parse failure becomes a
     * JSException.
     */
    public void resort(String sortOptions) {
        try {
            List<Map<String,Object>> sortInfos =
                    (List)mapper.readValue(sortOptions,
                                                           new TypeReference<List<HashMap<String,Object>>>(){});
            if (sortFields != null) {
                sortFields.clear();
                for (Map<String,Object> sortInfo : sortInfos) {
                    if (sortInfo.containsKey(NAME) && sortInfo.containsKey(IS_ASC)) {
                        String name = (String)sortInfo.get(NAME);
                        boolean isAsc = (Boolean)sortInfo.get(IS_ASC);
                        if (findField(name) != null) {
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
     * Returns the position among valid measures of the first column named like the sort field, or
     * -1.
     */
    public int getFirstIndexForMeasureName(AdhocTableSortField sortField) {
        int counter = -1;
        for (AdhocColumn m : getValidMeasures()) {
            counter++;
            if ( m.getName().equals(sortField.getFieldName())){
                return counter;
            }
        }
        return -1;


    }

    /**
     * Rebinds every non-spacer column to its field in the new metadata. A missing field name falls
     * back to the column name, and an unknown field throws. Each column also gets its state
     * back-reference and an updated aggregate-function name. The crosstab groups are then
     * converted to query dimensions. The base call comes first, and the findField lookups follow
     * it.
     */
    public void setFieldManager(AdhocMetadata fieldManager) {
        super.setFieldManager(fieldManager);

        for (AdhocColumn col : getMeasures()) {
            if (col.getIsSpacer()) continue;

            String fieldName = col.getFieldName();
            if (fieldName == null) {
                // measures without a fieldName fall back to their name
                fieldName = col.getName();
                col.setFieldName(fieldName);
            }
            AdhocField f = findField(fieldName);
            if (f == null) {
                    throw new IllegalArgumentException("field '" + fieldName + "' not found");
            }

            col.setField(f);
            col.setState(this);
            col.setAggregateFunction(fieldManager.updateTo5dot6FunctionName(col.getAggregateFunction()));
        }

        initAdhocQueryDimension(fieldManager);
    }

    /**
     * Outside table and chart modes this does nothing.
     */
    public void initAdhocQueryDimension() {
        if (forTable() || forChart()) {
            initAdhocQueryDimension(getFieldManager());
        }
    }

    /**
     * Rebuilds the crosstab row and column group lists so that each entry is an
     * AdhocQueryDimension. Existing ones are kept and updated in place, and others are wrapped.
     * Row groups take whatever dimension the manager returns, even null. Column groups keep their
     * current dimension when the lookup gives null. It synchronizes on this state.
     */
    private synchronized void initAdhocQueryDimension(AdhocMetadata fieldManager) {
        List<AdhocGroup> rowGroups = null;
        if (getCrosstabState() != null) {
            rowGroups = getCrosstabState().getRowGroups();
        }

        if (rowGroups != null) {
            List<AdhocGroup> newRowDimensions = new ArrayList<AdhocGroup>();

            for (AdhocGroup g : rowGroups) {

                String fieldName = g.getFieldName();
                if (fieldName == null) {
                    // groups without a fieldName fall back to their name
                    fieldName = g.getName();
                    g.setFieldName(fieldName);
                }

                AdhocQueryDimension qd;
                if (g instanceof AdhocQueryDimension)    {
                    qd = (AdhocQueryDimension) g;
                    if (fieldManager != null) {
                        qd.setDimension(fieldManager.getDimension(fieldName));
                    }

                }  else {
                    if (fieldManager != null) {
                        qd = new AdhocQueryDimension(g, fieldManager.getDimension(fieldName));
                    } else  {
                        qd = new AdhocQueryDimension(g, null);
                    }
                }

                newRowDimensions.add(qd);
            }
            getCrosstabState().setRowGroups(newRowDimensions);
        }

        List<AdhocGroup> columnGroups = null;
        if (getCrosstabState() != null) {
            columnGroups = getCrosstabState().getColumnGroups();
        }

        if (columnGroups != null) {
            List<AdhocGroup> newColumnDimensions = new ArrayList<AdhocGroup>();

            for (AdhocGroup g : getCrosstabState().getColumnGroups()) {
                AdhocDimension dim = null;

                String fieldName = g.getFieldName();
                if (fieldName == null) {
                    // groups without a fieldName fall back to their name
                    fieldName = g.getName();
                    g.setFieldName(fieldName);
                }

                if (fieldManager != null) {
                    dim = fieldManager.getDimension(fieldName);
                }
                AdhocQueryDimension qd = null;
                if (g instanceof AdhocQueryDimension)    {
                    qd = (AdhocQueryDimension) g;

                    if (dim != null) {
                        qd.setDimension(dim);
                    }
                } else  {
                    qd = new AdhocQueryDimension(g, dim);
                }
                newColumnDimensions.add(qd);
            }
            getCrosstabState().setColumnGroups(newColumnDimensions);
        }
    }


    /**
     * Extends the set returned by the base class with measures, visible groups, sort fields,
     * crosstab column groups if the delegate exists, and fields referenced by both applied and raw
     * filters.
     */
    public Set<FieldUser> getFieldUsers() {
        Set<FieldUser> users = super.getFieldUsers();
        users.addAll(getMeasures());
        users.addAll(getGroups());
        users.addAll(getSortFields());

        if (crosstabState != null) users.addAll(crosstabState.getColumnGroups());

        users.addAll(findFieldsUsedByFilters(getSubFilterList()));
        users.addAll(findFieldsUsedByFilters(getRawSubFilterList()));

        return users;
    }

    /**
     * Duplicate filter objects are dropped through a HashSet before parsing, but two filters
     * naming the same field each add it. Names that do not resolve to a field are skipped. Any
     * parse or lookup failure is rethrown as a JSException that quotes the expression.
     */
    public List<AdhocField> findFieldsUsedByFilters(List<SubFilter> filters) {
        List<AdhocField> filterUserFields = new ArrayList<AdhocField>();

        if (filters == null) {
            return filterUserFields;
        }

        Set<SubFilter> allFilters = new HashSet<SubFilter>(filters);
        for (SubFilter subFilter : allFilters) {
            try {
                if(subFilter.getExpressionString() != null) {
                    Set<String> filterFields = ExpressionEvaluator.getVariableReferences(subFilter.getExpressionString());
                    if(filterFields != null) {
                        for (String filterFieldName : filterFields) {
                            AdhocField adhocField = findField(filterFieldName);
                            if (adhocField != null) {
                                filterUserFields.add(adhocField);
                            }
                        }
                    }
                }
            }
             catch (Exception ex) {
                throw new JSException("Cannot evaluate the following expression: " + subFilter.getExpressionString(), ex);
            }
        }

        return filterUserFields;
    }


    /**
     * Collects filters whose expressions name at least one field that the metadata cannot resolve;
     * parse failures are wrapped in the same way as in findFieldsUsedByFilters.
     */
    public List<SubFilter> findObsoleteFilters(List<SubFilter> filters) {
        List<SubFilter> obsoleteFilters = new ArrayList<SubFilter>();

         if (filters == null)
                return  obsoleteFilters;

        Set<SubFilter> allFilters = new HashSet<SubFilter>(filters);
         for (SubFilter subFilter : allFilters)
         {
            try {
                if(subFilter.getExpressionString() != null) {
                    Set<String> filterFields = ExpressionEvaluator.getVariableReferences(subFilter.getExpressionString());
                    if(filterFields != null) {
                        for (String filterFieldName : filterFields) {
                            AdhocField adhocField = findField(filterFieldName);
                            if(adhocField == null) {
                                 obsoleteFilters.add(subFilter);
                            }
                        }
                    }
                }
            }
             catch (Exception ex) {
                throw new JSException("Cannot evaluate the following expression: " + subFilter.getExpressionString(), ex);
            }
         }

         return obsoleteFilters;
    }


    /**
     * Collects field names once from fields, measures and groups, then again after adding the sort
     * fields, and returns the difference. A view sorted on Region that never displays Region
     * returns {"Region"}.
     */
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

    protected void deleteFieldUser(FieldUser u) {
        // The || chain stops at the first list that held the user, so it is removed from at most
        // one of the three lists.
        boolean foo = measures.remove(u) || groups.remove(u) || sortFields.remove(u);
    }

    /**
     * Adds the spacer pseudo-field only in table mode, where spacers are valid.
     */
    public List getAvailableFields() {
        List result = new ArrayList(getFieldList());
        if (supportsSpacer()) result.add(getSpacer());
        return result;
    }

    /**
     * Searches the raw filters in map order and returns the first one whose expression starts with
     * the field name, optionally preceded by "[" and followed by at least one more character.
     * Pattern.quote makes regex characters in the name literal.
     */
    public SubFilter getSubFilterForField(String fieldName) {
        SubFilter result = null;
        if (hasFilters()) {
            for (Iterator filterIterator = getRawSubFilterList().iterator(); filterIterator.hasNext();) {
                SubFilter currentFilter = (SubFilter) filterIterator.next();
                if (Pattern.matches("^\\[?" + Pattern.quote(fieldName) + ".+", currentFilter.getExpressionString())) {
                    result = currentFilter;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Assigns names unique across column groups, row groups and valid measures, in that order. A
     * repeated name gets a suffix with its index in its own list: with a column group "Region", a
     * row group "Region" at index 1 becomes "Region_r1".
     */
    public void setUniqueNames(){
        Set<String> nameSet = new HashSet<String>();

        if (getColumnGroups() != null){
            for (int i = 0; i < getColumnGroups().size(); i++) {
                AdhocGroup group = (AdhocGroup) getColumnGroups().get(i);

                String name = group.getName();
                if (nameSet.contains(name)){
                    name = name + "_c" + i;
                }
                group.setUniqueName(name);
                nameSet.add(name);
            }
        }

        if (getGroups() != null) {
            for (int i = 0; i < getGroups().size(); i++) {
                AdhocGroup group = (AdhocGroup) getGroups().get(i);

                String name = group.getName();
                if (nameSet.contains(name)){
                    name = name + "_r" + i;
                }
                group.setUniqueName(name);
                nameSet.add(name);
            }
        }

        List<AdhocColumn> measures = getValidMeasures();
        for (int i = 0; i < measures.size(); i++) {
            AdhocColumn measure = measures.get(i);

            String name = measure.getName();
            if (nameSet.contains(name)){
                name = name + "_m" + i;
            }
            measure.setUniqueName(name);
            nameSet.add(name);
        }
    }


    /**
     * Uses the field rather than getChartState, so this check never creates the chart delegate.
     */
    public boolean showsChart() {
        return mode.equals("chart") && chartState != null;
    }

    public boolean printsChart() {
        return showsChart() && getGroup() != null && !getMeasures().isEmpty();
    }

    /**
     * Chart mode asks the chart delegate. Crosstab and exactly "ichart" always summarise, and
     * every other mode does not.
     */
    public boolean summarizeByDefault() {
        if (mode.equals("chart"))
            return getChartState().useSummaries();
        else return mode.equals("crosstab")
                        || mode.equals("ichart");

    }


    public int getPageHeightForJRXML() {
        return getPageHeight();
    }

    /**
     * With "content" paper size, a minimum width is derived from the mode: table width plus 30,
     * the crosstab width, or chart content width plus padding and X offset. The larger of that and
     * the page width wins: a 700-wide table on a 595 page gives 730.
     */
    public int getPageWidthForJRXML() {
        int minSize = 0;
        if (getPaperSize().equals("content")) {
            if (forTable()) {
               minSize = getActualTableWidth() + 30;
            } else if (forCrosstab()) {
                minSize = getCrosstabState().getActualCrosstabWidth();
            } else if (forChart()) {
                minSize = getContentWidth() + getTotalHorizontalPadding() + getChartState().getOffsetX();
            }
        }
        return Math.max(minSize, pageWidth);
    }

    /**
     * Tables return the larger of page width and table width directly. Other modes use their
     * content width when it is non-zero and fits the JRXML page width, and otherwise use the page
     * width: a 400-wide crosstab on a 595 page gives 400.
     */
    public int getTitleWidthForJRXML() {
        int minTitleSize = 0;
        if (forTable()) {
            minTitleSize = getActualTableWidth();
            return Math.max(pageWidth, minTitleSize);
        } else if (forCrosstab()) {
            minTitleSize = getCrosstabState().getActualCrosstabWidth();
        } else if (forChart()) {
            minTitleSize = getContentWidth();
        }

        if (minTitleSize != 0 && minTitleSize <= getPageWidthForJRXML()) {
            return minTitleSize;
        }
       return getPageWidthForJRXML();
    }


    /**
     * For "content" paper size the height is the sum of content, vertical padding, title and Y
     * offset; chart mode takes the offset from the chart delegate. For example, 300 + 40 + 25 + 10
     * gives 375.
     */
    public int getPageHeight() {
        if (getPaperSize().equals("content")) {
            int offset = forChart()
                    ? getChartState().getOffsetY()
                    : getOffsetY();
            return getContentHeight() + getTotalVerticalPadding() + getTitleHeight() + offset;
        }
        return pageHeight;
    }

    /**
     * Unlike getPageHeight, this always uses this state's own X offset, even in chart mode.
     */
    public int getPageWidth() {
        if (getPaperSize().equals("content")) {
            return getContentWidth() + getTotalHorizontalPadding() + getOffsetX();
        }
        return pageWidth;
     }

    /**
     * Chart state returns the content height when a chart is shown.
     * @return
     */
    @Override
    public int getContentHeight() {
        if (showsChart()) {
            return getChartState().getChartHeight();
        }
        return pageHeight;
    }

    /**
     * Chart state returns the content width when a chart is shown.
     * @return
     */
    @Override
    public int getContentWidth() {
        if (showsChart()) {
            return getChartState().getChartWidth();
        }
        return contentWidth;
    }

    /**
     * The margin counts once for each side, so a margin of 20 gives 40.
     */
    @Override
    public int getTotalVerticalPadding() {
        if (showsChart()) {
            return getChartState().getTotalVerticalPadding();
        }
        return verticalMargin * 2;
    }

    @Override
    public int getTotalHorizontalPadding() {
        if (showsChart()) {
            return getChartState().getTotalHorizontalPadding();
        }
        return horizontalMargin * 2;
    }


    private boolean supportsSpacer() { return mode.equals("table"); }

    /**
     * When unset, a new empty map is returned and not stored, so entries put into it are lost;
     * addFilterPodState creates the stored map instead.
     */
    @EasyXML.MapToElement
    public Map<String,String> getFilterPodStates() {
        if (filterPodStates == null) {
            return new HashMap<String, String>();
        }
        return filterPodStates;
    }

    public void setFilterPodState(Map<String,String> podStates)
    {
        filterPodStates = podStates;
    }

    @EasyXML.MapToElement
    public Map<String,String> getFilterPodOperatorStates() {
        if(filterPodOperatorStates == null) {
            return new HashMap<String, String>();
        }
        return  filterPodOperatorStates;
    }

    public void setFilterPodOperatorStates(Map<String,String> podOperatorStates) {
        filterPodOperatorStates = podOperatorStates;
    }

    public boolean isComplexFilterPodShown() {
        return isComplexFilterPodShown;
    }

    public void setComplexFilterPodShown(boolean complexPodShown) {
        isComplexFilterPodShown = complexPodShown;
    }

    public boolean isComplexFilterPodMinimized() {
        return isComplexFilterPodMinimized;
    }

    public void setComplexFilterPodMinimized(boolean complexFilterPodMinimized)
    {
        isComplexFilterPodMinimized = complexFilterPodMinimized;
    }

    public void removeFilterPodState(String filterId)
    {
        if (filterPodStates != null) {
            filterPodStates.remove(filterId);
        }
    }

    /**
     * Creates the map on first use and records the id as both key and value.
     */
    public void addFilterPodState(String filterId) {
        if (filterPodStates == null) {
            filterPodStates = new HashMap<String, String>();
        }
        filterPodStates.put(filterId, filterId);
    }

    @EasyXML.MapToAttribute
    public boolean getShowTableDetails() {
        return showTableDetails;
    }
    
    public void setShowTableDetails(boolean showTableDetails1) { 
        this.showTableDetails = showTableDetails1;
    }

    @EasyXML.MapToAttribute
    public boolean isShowTableTotals() { return showTableTotals; }

    public void setShowTableTotals(boolean showTotals) { this.showTableTotals = showTotals; }

    @EasyXML.MapToAttribute
    public boolean getInitedSubFilterList()
    {
      return initedSubFilterList;
    }

    public void setInitedSubFilterList(boolean initedSubFilterList1) { 
        this.initedSubFilterList = initedSubFilterList1;
    }

    /**
     * True when details are hidden or there are no columns at all.
     */
    public boolean skipDetails() {
        return !showTableDetails || !hasMeasures();
    }

    /**
     * Detail rows appear only in modes that do not summarise by default, with details switched on
     * and at least one column.
     */
    public boolean showDetailRows() {
        return !summarizeByDefault() && getShowTableDetails() && hasMeasures();
    }

    // set while groups are being replaced, e.g. during pivoting

    @EasyXML.MapToNone
    public boolean isReplacingGroups() { return isReplacingGroups; }

    public void setIsReplacingGroups(boolean isPivoting) { isReplacingGroups = isPivoting; }



        public Map<String, SubFilter> getRawSubFilterMap() {
        return rawFiltersMap;
    }

    public Map<String, SubFilter> getAppliedFiltersMap() {
        return appliedFiltersMap;
    }

    /**
     * Each SubFilter is cloned, so later edits to raw filters leave the applied ones unchanged
     * until the next call.
     */
    public void applyFilters() {
        appliedFiltersMap = cloneFiltersMap(rawFiltersMap);
    }

    /**
     * isEqualCollection compares element counts using equals, and applied entries are clones, so
     * the result depends on SubFilter.equals rather than on identity.
     */
    public boolean isFiltersDraft() {
        return !CollectionUtils.isEqualCollection(getSubFilterList(), getRawSubFilterList());
    }
    
    /**
     * Stores each filter in the raw map, keeping its id and skipping per-item relettering. It then
     * letters the whole raw list once, links cascade parents, applies the filters and marks the
     * list as initialised. A null list still reletters and applies whatever is already stored.
     */
    public void setSubFilterList(List<SubFilter> subFilterList){
        if(subFilterList != null) {
            for (SubFilter sf : subFilterList) {
               setSubFilter(sf,true,false,getRawSubFilterMap());
            }
        }
        setComplexFilterIds(getRawSubFilterList());
        updateFiltersCascadingSource(getRawSubFilterMap());
        applyFilters();
        initedSubFilterList = true;
     }

    /**
     * Points each filter at the filter in the same map whose id matches its cascade reference, or
     * null when none does.
     */
    private void updateFiltersCascadingSource(Map<String, SubFilter> subFilterMap) {
        for (SubFilter filter: subFilterMap.values()) {
            filter.setCascadeFrom(subFilterMap.get(filter.getCascadeFromReference()));
        }
    }

    /**
     * A copy of the applied values in map order; edits to the list do not reach the state.
     */
    @EasyXML.MapTo(EasyXML.Mapping.Element)
    public List<SubFilter> getSubFilterList() {
        return new ArrayList<SubFilter>(appliedFiltersMap.values());
    }

    public List<SubFilter> getRawSubFilterList(){
        List<SubFilter> list = new ArrayList<SubFilter>();
        list.addAll(getRawSubFilterMap().values());
        return list;
    }

    /**
     * Keys and values are moved with the same indexes, so each id stays paired with its filter:
     * [f1,f2,f3] with (0,2) becomes [f2,f3,f1]. Only the raw map changes.
     */
    public void reorderSubFilter(int oldIndex, int newIndex) {
        LinkedList<String> keys = new LinkedList<String>(getRawSubFilterMap().keySet());
        LinkedList<SubFilter> values = new LinkedList<SubFilter>(getRawSubFilterMap().values());

        reorderElements(keys, oldIndex, newIndex);
        reorderElements(values, oldIndex, newIndex);


        Map<String, SubFilter> newSubFilterMap = new LinkedHashMap<String, SubFilter>();

        for (int i=0; i<keys.size(); i++) {
            newSubFilterMap.put(keys.get(i), values.get(i));
        }

        rawFiltersMap = newSubFilterMap;
    }

    private <T> void reorderElements(LinkedList<T> list, int from, int to) {
        T t = list.remove(from);
        list.add(to, t);
    }

    /**
     * Keys the applied filters by letter; if two share a letter, the later one in map order wins.
     */
    public Map<String, SubFilter> getSubFiltersByComplexFilterId() {
        Map<String, SubFilter> map = new HashMap<String, SubFilter>();
        List<SubFilter> subFilterList = getSubFilterList();
        if (subFilterList != null) {
            for (SubFilter sf : subFilterList) {
                map.put(sf.getLetter(),sf);
            }
        }
        return map;
    }

    public String setSubFilter(SubFilter subFilter, boolean isNew) {
        return setSubFilter(subFilter, isNew, true, getRawSubFilterMap());
    }

    /**
     * A null id or isNew draws "filter_" ids until one is free: with filter_1 present and the
     * counter at 1, filter_1 is tried, then filter_2 is taken. With isNew, an id not yet in the
     * map is kept. A replaced entry passes its letter on so references stay valid. The map is then
     * optionally relettered.
     */
    private String setSubFilter(SubFilter subFilter, boolean isNew, boolean setComplexFilterIds, Map<String, SubFilter> filterMap) {
        if(subFilter.getId() == null || isNew) {
            while(subFilter.getId() == null || filterMap.containsKey(subFilter.getId())) {
                subFilter.setId("filter_" + filterId++);
            }
        }

        if (filterMap.containsKey(subFilter.getId())) {
            subFilter.setLetter(filterMap.get(subFilter.getId()).getLetter());
        }
        filterMap.put(subFilter.getId(), subFilter);

        if (setComplexFilterIds) setComplexFilterIds(filterMap.values());
        return subFilter.getId();
    }

    /**
     * Always treated as new, so the filter gets an id not already in the raw map.
     */
    public String addSubFilter(SubFilter subFilter) {
        return setSubFilter(subFilter, true);
    }

    /**
     * Slice filters go straight into the applied map and are not added to the raw filters.
     */
    protected void setSliceFilter(SubFilter subFilter, boolean isNew) { 
        setSubFilter(subFilter, isNew, true, appliedFiltersMap);
     
    }

    public void setSliceFilter(SubFilter subFilter) { // set => replace, if exists
        setSliceFilter(subFilter, false);
    }

    public void addSliceFilter(SubFilter subFilter) { // add => always append 
        setSliceFilter(subFilter, true);
    }

    public void replaceOrAddSubFilter(SubFilter filter, ExpressionEvaluator evaluator, AdhocDataStrategy strategy) {
        addSubFilter(filter);
     }

     /**
      * Stores the filter under its existing id, replacing the entry with that id and keeping its
      * letter.
      */
     public String updateSubfilter(SubFilter subfilter, Expression expression) {
        subfilter.setExpression(expression);
        return setSubFilter(subfilter);
     }

    public String setSubFilter(SubFilter subFilter) {
        return setSubFilter(subFilter, false);
    }

    public SubFilter getSubFilter(String id) {
        return getRawSubFilterMap().get(id);
    }

    /**
     * Removes the filter from the raw map and reletters the remaining raw filters, getting an
     * old-to-new letter map. The complex filter is then rewritten by a transformer that looks up
     * replacements among the applied filters' expressions. Any letter with no mapping, such as the
     * deleted filter's, counts as unresolved and drops the complex filter entirely.
     */
    public void deleteSubFilter(ExpressionEvaluator eval, String id) throws Exception {
        getRawSubFilterMap().remove(id);
        Map<String, String> old2new = setComplexFilterIds(getRawSubFilterList());
        if (getComplexFilter() != null) {
            FilterTransformer ft = new FilterTransformer(eval, false, old2new);
            Expression oldFilter = getComplexFilter().getExpression(eval);
            if (oldFilter != null) {
                Expression newFilter = ft.get(oldFilter);
                log.debug("old filter = '" + oldFilter + "', new filter = '" + newFilter + "', map = " + old2new);
                if (ft.getUnresolvedVariables().size() > 0) {
                    // the complex filter no longer resolves, so it is dropped
                    log.debug("unresolved: " + ft.getUnresolvedVariables());
                    complexFilter = null;
                } else {
                    complexFilter.setExpression(newFilter);
                }
            }
        }
    }

    /**
     * Maps each applied filter's letter to its expression, either with parameters or plain, in the
     * order of the letter map.
     */
    protected Map<String, Expression> getFilterMap(ExpressionEvaluator eval, boolean withParams) throws Exception {
            Map<String, SubFilter> filterMap = getSubFiltersByComplexFilterId();

            Map<String, Expression> exprMap = new LinkedHashMap<String, Expression>();
            for (String complexFilterId : filterMap.keySet()) {
                SubFilter subFilter = (SubFilter) filterMap.get(complexFilterId);
                if (withParams) {
                    exprMap.put(complexFilterId, subFilter.getParameterizedExpression(eval));
                } else {
                    exprMap.put(complexFilterId, subFilter.getExpression(eval));
                }
            }
            return exprMap;

    }

    /**
     * Parses the text, then walks it with a transformer only to collect problems. Unresolved
     * letters and any literal value are both reported as INVALID_REF, since a complex filter may
     * only combine filter letters. Non-logical operators are reported as INVALID_OP. Parse
     * exceptions pass through unchanged, and other failures are wrapped.
     */
    public Expression validateComplexFilter(ExpressionEvaluator eval, String expressionString) throws DomELParsingException {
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

        // This adds the literals into the transformer's own unresolved set; that transformer is
        // not used again.
        Set<String> bogusRefs = eft.getUnresolvedVariables();
        bogusRefs.addAll(eft.getLiterals());
        if (! bogusRefs.isEmpty()) {
            throw new DomELParsingException("INVALID_REF", new Object[]{bogusRefs});            
        }

        Set<String> bogusOps = eft.getInvalidOperators();
        if (! bogusOps.isEmpty()) {
            throw new DomELParsingException("INVALID_OP", new Object[]{bogusOps});            
        }

        return expr;
    }

    /**
     * Sorts the filters by current letter and then relabels them in that order, returning a map
     * from each old letter to its new one.
     */
    public Map<String, String> setComplexFilterIds(Collection<SubFilter> existingFilters) {
    	String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    	Map<String, String> old2new = new HashMap<String, String>();

    	List<SubFilter> existing = new ArrayList<SubFilter>(existingFilters);
        //Very important to sort by the existing letter. Mapping will break otherwise.
    	Collections.sort(existing,new Comparator<SubFilter>()
        {
            // Filters without a letter sort after lettered ones, so new filters take the letters
            // after existing ones; lettered filters compare as plain strings.
            public int compare(SubFilter o1, SubFilter o2) {
                if(o1.getLetter() == null && o2.getLetter() == null)
                    return 0;
                else if(o1.getLetter() == null && o2.getLetter() != null)
                    return 1;
                else if(o1.getLetter() != null && o2.getLetter() == null)
                    return -1;
                return o1.getLetter().compareTo(o2.getLetter());
            }
        });


    	// The letter cycles through the alphabet, and the count of copies grows each round: index
    	// 0 gives A, 25 gives Z, 26 gives AA, 27 gives BB, and 52 gives AAA.
    	for (int i = 0; i < existing.size(); i++) {
    		StringBuffer newcfid = new StringBuffer();
    		char letter = alphabet.charAt(i % alphabet.length());
    		for (int j = 0; j <= i / alphabet.length(); j++) {
    			newcfid.append(letter);
    		}
    		SubFilter f = existing.get(i);
            old2new.put(f.getLetter(), newcfid.toString());
    		f.setLetter(newcfid.toString());
    	}


    	return old2new;
    }

    /**
     * Walks an expression and replaces each letter variable with the expression of the applied
     * filter that has that letter. Along the way it records unresolved names, literal texts and
     * non-logical operators for validation. It is an inner class because it needs this state's
     * getFilterMap.
     */
    public class FilterTransformer extends ExpressionTransformer {
        private Set<String> unresolvedVariables = new LinkedHashSet<String>();
        private Set<String> invalidOperators = new LinkedHashSet<String>();
        private Set<String> literals = new LinkedHashSet<String>();
        Map<String, String> varMap = null; //for updating complex filters on delete only
        /**
         * Letter-to-expression map taken once at construction; filter changes made afterwards are
         * not seen by this transformer.
         */
        Map<String, Expression> exprMap;

         public FilterTransformer(ExpressionEvaluator eval, boolean withParams) throws Exception {
            this(eval, withParams, null);
        }

        /**
         * Use this constructor only when updating the complex filter on deletion.
         * @param eval
         * @param withParams
         * @param varMap Map of old variant names to new one, i.e. {'F1':'A', 'F2':'B'}
         * @throws Exception
         */        
        public FilterTransformer(ExpressionEvaluator eval, boolean withParams, Map<String, String> varMap) throws Exception {
            super(eval);
            this.varMap = varMap;
            exprMap = getFilterMap(eval, withParams);
        }

        /**
         * With varMap, a letter is first translated to its new letter, and a letter without a
         * translation is unresolved. Unresolved variables are recorded and left in place. Operator
         * results are cloned so the sub-filter's own expression is never changed. A NOT on the
         * variable is folded in by XOR, so "not A" with A already negated cancels out. Parentheses
         * keep "p or q" grouped inside "A and B".
         */
        protected Expression getVariable(Variable var) {
            Expression filterExpr = null;
            if (varMap == null) {
                filterExpr = exprMap.get(var.getName());
            } else {
                String newVar = varMap.get(var.getName());
                if (newVar != null) {
                    filterExpr = exprMap.get(newVar);
                }            
            }
            if (filterExpr == null) {
                // This is a problem, collect it
                unresolvedVariables.add(var.getFullName());
                filterExpr = var;
            } else if (filterExpr instanceof Operator) {
                Operator filterOp = (Operator) filterExpr.clone();
                filterOp.setNot(filterOp.isNot() ^ var.isNot());
                filterOp.setParen(true);
                filterExpr = filterOp;
            }
            return filterExpr;
        }

        /**
         * Every literal is recorded, because validateComplexFilter treats a literal as an invalid
         * reference.
         */
        protected Expression get(Literal expr) {
            literals.add(expr.toString());
            return super.get(expr);
        }

        /**
         * Records each operator that is not logical, by its symbol or else its name.
         */
        protected Expression get(Operator expr) {
            if (!expr.getExpressionType().equals(Expression.ExpressionType.LOGICAL)) {
                invalidOperators.add(expr.getSymbol() != null ? expr.getSymbol() : expr.getName());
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

    
    /**
     * Returns null when there is neither a complex filter nor any applied filter. Otherwise the
     * letters are expanded into sub-filter expressions; unresolved letters stay in the result,
     * since no validation happens here.
     */
    public Expression getEffectiveFilter(ExpressionEvaluator eval, boolean withParams) throws Exception {
        SubFilter complexSubFilter = getComplexFilterOrDefault(eval);
        if (complexSubFilter == null) return null;

        Expression complexFilter = complexSubFilter.getExpression(eval);
        Expression effectiveFilter = new FilterTransformer(eval, withParams).get(complexFilter);
        if (log.isDebugEnabled()) {
            log.debug("complex filter " + complexFilter.toString() + " converted to " + effectiveFilter.toString());
        }
        return effectiveFilter;
    }

    public void toggleFilterPanel() {
            setFilterPanelShowing(!filterPanelShowing);
    }

      public void setFilterPanelOff() {
        setFilterPanelShowing(false);
    }

     public void setFilterPanelOn() {
        setFilterPanelShowing(true);
    }


    @EasyXML.MapToAttribute
    public boolean getFilterPanelShowing() {
        return filterPanelShowing;
    }

    public void setFilterPanelShowing(boolean filterPanelShowing) {
        this.filterPanelShowing = filterPanelShowing;
    }

    /**
     * On first read a missing value defaults to "false" and is written back into the properties.
     */
    public String getHideEmptyRowsString() {
        String tf = getProperty("hideEmptyRows");
        if (tf == null) {
            tf = "false" ;
            setProperty("hideEmptyRows", tf);
        }
        return tf;
    }

    /**
     * Only "true" or "false", in any case, are accepted; any other stored value throws a
     * JSException.
     */
    public boolean getHideEmptyRows() {
        String tf = getHideEmptyRowsString();
        if (tf.equalsIgnoreCase("true")) return true;
        if (tf.equalsIgnoreCase("false")) return false;
        throw new JSException("Error. Unknown OlapAdhoc hideEmptyRows property value = '" + tf + "'");
    }

    public void setHideEmptyRows(boolean b) {
        setProperty("hideEmptyRows", b ? "true" : "false");
    }




    /**
     * Prints the action id of each entry in both history stacks to standard error, in stack
     * iteration order.
     */
    public void printStacks() {
       Iterator<UndoStackItem> undoStackIt = undoManager.getUndoStack().iterator();
       System.err.println();
       System.err.println("Undo Stack...");
       while(undoStackIt.hasNext()) {
           System.err.println("Undo " + undoStackIt.next().getActionId());
       }

      Iterator<UndoStackItem> redoStackIt = undoManager.getRedoStack().iterator();
       System.err.println("Redo Stack...");
       while(redoStackIt.hasNext()) {
           System.err.println("Redo " + redoStackIt.next().getActionId());
       }
   }


     /**
      * Hands this state and the action name to the undo manager, which takes its snapshot through
      * getCurrentState.
      */
     public void checkpoint(String actionName) {
        undoManager.checkpoint(this, actionName);
        if(undoDebug) {
            printStacks();
        }
    }

    /**
     * Returns a deep clone, so later edits to this state do not change the stored snapshot.
     */
    public Object getCurrentState() {
        try {
            return deepClone();
        } catch (CloneNotSupportedException e) {
            throw new JSException("Cannot clone current Ad Hoc state.", e);
        }
    }

    /**
     * Returns whatever state the manager produces for undo, cast to this type; nothing here copies
     * it into this object.
     */
    public Object nextUndo() {
        AdhocUnifiedState nextState = (AdhocUnifiedState) undoManager.nextUndo(this);
        if (undoDebug) {
            printStacks();
        }
        return nextState;
    }

    public Object nextRedo() {
        AdhocUnifiedState nextState = (AdhocUnifiedState) undoManager.nextRedo(this);
        if (undoDebug) {
            printStacks();
        }
        return nextState;
    }

    public Object undoAll() {
        AdhocUnifiedState nextState = (AdhocUnifiedState) undoManager.undoAll(this);
        if (undoDebug) {
            printStacks();
        }
        return nextState;
    }

    /**
     * Lists the mode of each stored state, from the bottom of the stack to the top.
     */
    public List<String> getUndoModes() {
        return toModeNames(undoManager.getUndoStack());
    }
    
    public List<String> getRedoModes() {
        return toModeNames(undoManager.getRedoStack());    	
    }
    
    private List<String> toModeNames(Stack<UndoStackItem> historyStack) {
        List<String> modeNames = new ArrayList<String>();
        for (UndoStackItem item: historyStack) {
            modeNames.add(((AdhocUnifiedState) item.getState()).getMode());
        }
    	return modeNames;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    /**
     * Checks the raw filters, so filters that are added but not yet applied already count.
     */
    public boolean hasFilters() {
        return rawFiltersMap.size() > 0 ;
    }

    /**
     * The clone gets its own group, measure and sort lists holding the same element objects. The
     * mode delegates are cloned and pointed at the clone. Both filter maps are cloned entry by
     * entry, and so is the complex filter.
     */
    @Override
    public AdhocUnifiedState clone() throws CloneNotSupportedException {
        // shallow
        AdhocUnifiedState newstate = (AdhocUnifiedState) super.clone();
        newstate.groups = new ArrayList<AdhocGroup>();
        for (AdhocGroup group : groups) {
             newstate.groups.add(group);
        }

        newstate.measures= new ArrayList<AdhocColumn>();
        for (AdhocColumn measure : measures) {
             newstate.measures.add(measure);
        }

        newstate.sortFields =  new ArrayList<AdhocTableSortField>(sortFields);

        if (chartState != null) {
            newstate.chartState = (ChartStateDelegate)chartState.clone();
            newstate.chartState.setUnifiedState(newstate);
        }
        if (crosstabState != null) {
            newstate.crosstabState = crosstabState.clone();
            newstate.crosstabState.setUnifiedState(newstate);
        }
        if (intelligentChartState != null) {
            newstate.intelligentChartState = (IntelligentChartStateDelegate)intelligentChartState.clone();
            newstate.intelligentChartState.setUnifiedState(newstate);
        }
        newstate.initedSubFilterList = initedSubFilterList;
        newstate.rawFiltersMap = cloneFiltersMap(rawFiltersMap);
        newstate.appliedFiltersMap = cloneFiltersMap(appliedFiltersMap);

        if(complexFilter != null) newstate.setComplexFilter((SubFilter)complexFilter.clone());

        return newstate;
    }

    /**
     * Keeps keys and insertion order, and clones each SubFilter value.
     */
    private Map<String, SubFilter> cloneFiltersMap(Map<String, SubFilter> filtersMap) {
        Map<String, SubFilter>  clonedMap = new LinkedHashMap<String, SubFilter>();
        String key;

        for (Iterator iterator = filtersMap.keySet().iterator(); iterator.hasNext();) {
            key = (String) iterator.next();
            clonedMap.put(key, (SubFilter)filtersMap.get(key).clone());
        }

        return clonedMap;
    }

    /**
     * Builds on clone by also cloning every group, column (re-pointed at the new state), sort
     * field, report parameter and the field manager. The field manager must be an
     * AdhocAbstractMetadata for the cast to succeed.
     */
    public AdhocUnifiedState deepClone() throws CloneNotSupportedException {
        AdhocUnifiedState newstate = (AdhocUnifiedState) clone();

        newstate.groups =  new ArrayList<AdhocGroup>();
        for (AdhocGroup group : groups) {
             newstate.groups.add((AdhocGroup)group.clone());
        }

        newstate.measures = new ArrayList<AdhocColumn>();
        for (AdhocColumn measure : measures) {
            AdhocColumn newMeasure = (AdhocColumn)measure.clone();
             newMeasure.setState(newstate);
             newstate.measures.add(newMeasure);
        }

        newstate.sortFields = new ArrayList<AdhocTableSortField>(sortFields.size());
        for (AdhocTableSortField sortField : sortFields) {
            newstate.sortFields.add(sortField.clone());
        }

        Map clonedReportParams = new LinkedHashMap();
        for (Object o : reportParameters.keySet()) {
            String thisKey = (String) o;

            clonedReportParams.put(thisKey, ((AdhocParameter) reportParameters.get(thisKey)).clone());
        }
        newstate.setReportParameters(clonedReportParams);
        
        // Going through setFieldManager rebinds the cloned columns to the cloned metadata and
        // rebuilds the crosstab dimensions; a column whose field is missing there throws.
        newstate.setFieldManager(((AdhocAbstractMetadata) getFieldManager()).clone());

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
        setBooleanProperty(SNAPSHOT_ENABLED,  snapshotEnabled);
    }

    public boolean isSnapshotEnabled() {
        return getBooleanProperty(SNAPSHOT_ENABLED);
    }

    public void setComplexFilter(SubFilter complexFilter) {
        this.complexFilter = complexFilter;
    }

    @EasyXML.MapTo(EasyXML.Mapping.WrappedElement)
    public SubFilter getComplexFilter() { return complexFilter; }

    /**
     * When no complex filter is set and applied filters exist, it builds a fresh AND with one
     * variable per letter, for example and(A, B) for two filters, without storing it. The operands
     * follow the key order of a HashMap. It returns null when there are no filters at all.
     */
    public SubFilter getComplexFilterOrDefault(ExpressionEvaluator eval) {
        SubFilter cf = getComplexFilter();

        List<SubFilter> subFilterList = getSubFilterList();
	    if ((cf == null) && (subFilterList != null && subFilterList.size() > 0)) {
	    	Operator and = eval.getOperator("and", new Expression[]{});
	    	for (String id : getSubFiltersByComplexFilterId().keySet()) {
	    		and.addOperand(eval.getVariable(id));
	    	}
	    	cf = new SubFilter(SubFilter.Source.TOP_LEVEL, null, null, and);
	    }
        return cf;
    }

    /**
     * Controls whether getGroups returns the live list including a "Measures" group.
     */
    public void setPersisting(boolean persisting) {
        this.persisting = persisting;
    }

    public boolean isPersisting() {
        return persisting;
    }

    public boolean isUsingTopGroup() {
        return usingTopGroup;
    }

     public void setUsingTopGroup(boolean usingTopGroup) {
        this.usingTopGroup = usingTopGroup;
    }
}
