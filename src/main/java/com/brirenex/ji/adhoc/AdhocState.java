/*
 * Holds the shared, serializable state of an ad hoc view: its mode, page layout, report
 * parameters, property lookups and the field metadata it reads through, with abstract hooks for
 * the chart check, filters, reference deletion and normalization. Page geometry starts from paper
 * size and orientation, which come from explicit setters or are read lazily from properties, and
 * calculatePageDimensions turns them into page and content sizes. Properties resolve first from
 * the state's own map, then from defaults keyed by the current mode. Field lookups, calculation
 * dependency checks and the folder tree all go through the field manager, so setFieldManager has
 * to be called before any of them.
 */
package com.brirenex.ji.adhoc;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.AdhocTreeFieldSet;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceNormalizer;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.jasperserver.core.util.StringUtil;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.normalization.DeleteAllUnresolvedState;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.MessageSource;

/**
 * Padding, title height and offsets return zero in this class, so the base page arithmetic uses
 * the whole page unless a subclass overrides those getters.
 */
public abstract class AdhocState implements FieldUser, ReferenceNormalizer<NormalizationStrategy<AdhocState>>, Serializable, Cloneable {

    /**
     * Paper size ids; for CONTENT, calculatePageDimensions keeps the current page size and
     * recomputes only the content width.
     */
    public static final String LETTER = "letter";
    public static final String A4 = "a4";
    public static final String CONTENT = "content";

    public static final String PORTRAIT = "Portrait";
    public static final String LANDSCAPE = "Landscape";

    /**
     * Portrait dimensions; a new state starts as letter portrait through the default values of the
     * pagePortrait* and page* fields.
     */
    public static final int LETTER_WIDTH = 612;
    public static final int LETTER_HEIGHT = 792;

    public static final int A4_WIDTH = 595;
    public static final int A4_HEIGHT = 842;

    /**
     * Used by updateMargins only when the hasMargins property is "true"; otherwise both margins
     * are zero.
     */
    public static final int HORIZONTAL_MARGIN = 30;
    public static final int VERTICAL_MARGIN = 20;

    /**
     * Sentinel that setTitle stores as a null title.
     */
    public static final String STATE_NULL_VALUE = "_null";
    public static final String STATE_SCHEMA_VALUE = "_schema";
    public static final String DEFAULT_THEME = "default";

    /**
     * Values of mode; forAdHoc is true only for TABLE, CROSSTAB and CHART, and forOLAP only for
     * the two OLAP modes.
     */
    public static final String DASHBOARD = "dashboard";
    public static final String CROSSTAB = "crosstab";
    public static final String OLAP_CROSSTAB = "olap_crosstab";
    public static final String TABLE = "table";
    public static final String CHART = "chart";
    public static final String ICHART = "ichart";
    public static final String OLAP_ICHART = "olap_ichart";
    public static final String DASHBOARD_FRAME = "dashboardFrame";

    public static final int DEFAULT_COLUMN_WIDTH = 125;
    public static final int DEFAULT_SPACER_COLUMN_WIDTH = 25;
    public static final int DEFAULT_ARTIFICIAL_COLUMN_WIDTH = 125;

    /**
     * Values of paramDefaultsState, chosen by updateParameters from the parameters it receives.
     */
    public static final int NO_PARAMS = 0;
    public static final int ALL_DEFAULTS = 1;
    public static final int MISSING_DEFAULTS = 2;

    public static final String MAX_ROWS = "maxRows";
    public static final String MAX_VIEW_MODEL_ROWS = "maxViewModelRows";

    public static final String MAX_ROW_CHOICES = "maxRowChoices";
    public static final String PAGE_ORIENTATION = "pageOrientation";
    public static final String PAPER_SIZE = "paperSize";
    public static final String TITLE_HEIGHT = "titleHeight";
    public static final String HAS_MARGINS = "hasMargins";
    public static final String CUSTOM_TYPE = "customType";
    public static final String THEME = "theme";
    public static final String ZOOM_FACTOR = "zoomFactor";

    public static final String CUBE_NAME = "cubeName";
    public static final String CONTROLS_LAYOUT = "controlsLayout";
    public static final String CONTROLS_RENDERING_VIEW = "controlsRenderingView";
    public static final String CONTROLS_ALWAYS_SHOW = "controlsAlwaysShow";

    /**
     * Values of dataSize; FULL_DATA is kept in step with ignoreMaxRows by setIgnoreMaxRows and
     * setDataSize.
     */
    public static final String FULL_DATA= "full";
    public static final String SAMPLE_DATA = "sample";
    public static final String NO_DATA = "nodata";

    public static final String DIAGNOSTIC_MODE_NONE = "none";

    private static Logger log = LogManager.getLogger(AdhocState.class);

    /**
     * getProperty(name) also uses the mode as the defaults type, so changing the mode changes
     * which default properties apply.
     */
    public String mode = TABLE;
    protected String title;
    /**
     * Maps a paper size id to a dimension string that getPaperWidth and getPaperLength split at
     * the first 'x'.
     */
    private Map<String, String> paperSizes = new HashMap<String, String>();
    /**
     * A null value here means not yet loaded: getPageOrientation reads it from properties on first
     * use and caches it.
     */
    protected String pageOrientation;
    private String paperSize;
    private AdhocMetadata fieldManager;
    /**
     * The portrait pair keeps the paper's own dimensions; the page pair holds them after
     * orientation is applied by calculatePageDimensions.
     */
    protected int pagePortraitHeight = LETTER_HEIGHT;
    protected int pagePortraitWidth = LETTER_WIDTH;
    protected int pageHeight = LETTER_HEIGHT;
    protected int pageWidth = LETTER_WIDTH;
    protected int horizontalMargin = HORIZONTAL_MARGIN;
    protected int verticalMargin = VERTICAL_MARGIN;
    /**
     * Set by calculatePageDimensions as the page size minus padding and, for the height, title
     * height.
     */
    protected int contentWidth;
    protected int contentHeight;
    private String theme;
    private String customType;
    private String baseResourceBundle;
    private String maxRows;
    private int offset;
    private String dataSize = SAMPLE_DATA;

    private String useFullDataSet;
    private boolean ignoreMaxRows = false;
    private boolean formatTimestampInGMT = false;
    public int maxRowChoices;
    public int maxDisplayRows;
    public int maxDisplayColumns;
    public boolean filterPanelShowing = true;
    private boolean cleanStart = true;

    protected String diagnosticMode = DIAGNOSTIC_MODE_NONE;

    /**
     * Parameter name to AdhocParameter; the LinkedHashMap keeps insertion order, which
     * getReportParameterValues carries over.
     */
    protected Map reportParameters;
    @Deprecated
    protected Map<String, AdhocParameter> baseQueryReportParameters;
    /**
     * Kept current by updateParameters only; setReportParameters and removeParametersByName leave
     * it unchanged.
     */
    protected int paramDefaultsState = NO_PARAMS;
    protected boolean bSaveParamsAsDefault = true;

    /**
     * The state's own properties, which win over defaultProperties; defaultProperties maps a type
     * to its own map of name to value.
     */
    private Map propertyMap = new HashMap();
    private Map defaultProperties = new HashMap();

    private boolean allowBandSplit = false;

    /**
     * Zero means not loaded; getZoomFactor reads the property again while it stays zero.
     */
    private int zoomFactor;
    
    private boolean isWritable = true;

    /**
     * Cleared together with the report parameters by clearParameters.
     */
    protected Map<String, String[]> formattedInputControlValues = new LinkedHashMap<String, String[]>();

    private MessageSource messageSource;

    //Marks if query was fetched correct
    private boolean queryValid;

    private boolean useDomainLabelsInitially;

    private int endDataRow;

    public AdhocState() {
        reportParameters = new LinkedHashMap();
    }


    public AdhocState clone() throws CloneNotSupportedException{
        try {
            // Only the two maps are copied, so adding parameters or properties on the clone leaves
            // the original alone; every other reference, including defaultProperties and
            // formattedInputControlValues, is shared by the shallow Object.clone.
            AdhocState newState = (AdhocState)super.clone();
            // shallow copy fields
            newState.reportParameters = new LinkedHashMap(reportParameters);
            newState.propertyMap = new HashMap(propertyMap);
            return newState;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here; the checked
            // exception is rethrown unchecked.
            throw new IllegalStateException("highly unlikely", e);
        }
    }

    public boolean forDashboard() {
        return mode.equals(DASHBOARD);
    }

    public boolean forTable() {
        return mode.equals(TABLE);
    }

    public boolean forCrosstab() {
        return mode.equals(CROSSTAB);
    }

    public boolean forOLAPCrosstab() {
            return mode.equals(OLAP_CROSSTAB);
        }

    public boolean forChart() {
        return mode.equals(CHART);
    }

    public boolean forIChart() {
        return mode.equals(ICHART);
    }

    public boolean forOLAPIChart() {
        return mode.equals(OLAP_ICHART);
    }

    public boolean forAdHoc() {
        return mode.equals(TABLE) || mode.equals(CROSSTAB) || mode.equals(CHART);
    }

    public boolean forOLAP() {
        return forOLAPCrosstab() || forOLAPIChart();
    }

    public abstract boolean showsChart();

    @EasyXML.MapToAttribute
    public String getTheme() {
        return DEFAULT_THEME;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public boolean hasDefaultTheme() {
        // A theme that was never set counts as the default.
        return  theme == null || DEFAULT_THEME.equals(theme);
    }

    public void toggleMargins() {
        // Goes through setMargins so the flipped property is also applied to the page dimensions.
        setMargins(!getHasMargins());
    }

    public boolean hasTitle() {
        // getTitleBarShowing is always true here, so a title alone decides the result unless a
        // subclass overrides it.
        return getTitleBarShowing() && getTitle() != null;
    }

    @EasyXML.MapToElement
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Both null and "_null" give a null title, which makes hasTitle false.
        if (title != null && !title.equals(STATE_NULL_VALUE)) {
            this.title = title;
        } else {
            this.title = null;
        }
    }

    public boolean getTitleBarShowing() {
        return true;
    }

    @EasyXML.MapToAttribute
    public String getPageOrientation() {
        // Cached after the first read, so a later change of the property or mode is seen only
        // after clearDefaults resets the field.
        if(pageOrientation == null)
            pageOrientation = getProperty(PAGE_ORIENTATION);
        return pageOrientation;
    }

    public void setPageOrientation(String pageOrientation) {
        this.pageOrientation = pageOrientation;
        // Recomputed at once, so page and content sizes follow the new orientation.
        calculatePageDimensions();
    }

    public String getPaperDimensions(String sizeId) {
        return paperSizes.get(sizeId);
    }

    public int getPaperWidth() {
        String dimString = getPaperDimensions(paperSize);
        // For a dimension string "612x792" the text before the 'x' gives 612; an id with no entry
        // in paperSizes throws NullPointerException.
        return Integer.parseInt(getPaperDimensions(paperSize).substring(0, dimString.indexOf('x')));
    }

    public int getPaperLength() {
        String dimString = getPaperDimensions(paperSize);
        // The text after the first 'x' is the length: "612x792" gives 792.
        return Integer.parseInt(dimString.substring(dimString.indexOf('x') + 1));
    }

    public void setPaperSizes(Map<String, String> sizes) {
        paperSizes = sizes;
    }

    @EasyXML.MapToAttribute

    public String getPaperSize() {
        if(paperSize == null)
            paperSize = getProperty(PAPER_SIZE);
        return paperSize;
    }

    public void setPaperSize(String size) {
        // A null size is ignored and leaves every dimension as it was.
        if (size != null) {
            paperSize = size;
            // Content sizing has no fixed paper, so the portrait dimensions are looked up only for
            // a real paper id.
            if(!isActualSize()){
                pagePortraitHeight = getPaperLength();
                pagePortraitWidth = getPaperWidth();
            }
            calculatePageDimensions();
        }
    }

    public boolean isActualSize(){
        // Throws NullPointerException when no paper size is set and the property is missing.
        return getPaperSize().equals(CONTENT);
    }

    /**
     * The property is written first because updateMargins, called from calculatePageDimensions,
     * reads it back.
     */
    public void setMargins(boolean on) {
        setHasMargins(on);
        calculatePageDimensions();
    }

    public void updateMargins() {
        if (getHasMargins()) {
            horizontalMargin = HORIZONTAL_MARGIN;
            verticalMargin = VERTICAL_MARGIN;
        } else {
            horizontalMargin = 0;
            verticalMargin = 0;
        }
    }

    /**
     * Does nothing until a paper size is known; recomputes margins first because the paddings
     * subclasses add can depend on them.
     */
    public void calculatePageDimensions() {
        if (getPaperSize() != null) {
            updateMargins();
            if(paperSize.equals(CONTENT)){
                // For content sizing the page size stays as it is and only the content width is
                // refreshed; content height is not touched.
                contentWidth = pageWidth - getTotalHorizontalPadding();
            } else if (getPageOrientation() != null) {
                // Landscape swaps the portrait pair: letter 612 by 792 becomes pageWidth 792 and
                // pageHeight 612, and with the base zero paddings and title height the content is
                // 792 by 612.
                pageHeight = getPageOrientation().equals(LANDSCAPE) ? pagePortraitWidth : pagePortraitHeight;
                pageWidth = getPageOrientation().equals(LANDSCAPE) ? pagePortraitHeight : pagePortraitWidth;
                contentWidth = pageWidth - getTotalHorizontalPadding();
                contentHeight = pageHeight - getTotalVerticalPadding() - getTitleHeight();
            }else return;

            // A subclass whose showsChart returns true must be an AdhocUnifiedState, or the cast
            // throws ClassCastException.
            if(showsChart()){
                ((AdhocUnifiedState) this).getChartState().calculateAvailableChartSpace(!paperSize.equals(CONTENT));
            }
        }
    }

    /**
     * The minimum size defaults to the page size computed by calculatePageDimensions.
     */
    protected int getMinimumHeight() {
        return getPageHeight();
    }

    protected int getMinimumWidth() {
        return getPageWidth();
    }

    /**
     * Needs a field manager; the result is cast, so the manager must return AdhocField instances
     * or null.
     */
    public AdhocField findField(String name) {
        return (AdhocField) fieldManager.findField(name);
    }

    public AdhocField findField(String name, Field.Kind kind) {
        return (AdhocField) fieldManager.findField(name, kind);
    }

    @EasyXML.MapToAttribute
    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * Drops the cached orientation and row limit so their getters read them again from the
     * properties.
     */
    public void clearDefaults() {
        pageOrientation = null;
        maxRows = null;
    }

    public abstract List getAvailableFields();

    @EasyXML.MapToAttribute
    public int getHorizontalMargin() {
        return horizontalMargin;
    }

    public int getVerticalMargin() {
        return verticalMargin;
    }

    /**
     * Base paddings are zero, which makes content width equal page width in
     * calculatePageDimensions.
     */
    public int getTotalHorizontalPadding() {
        return 0;
    }

    public int getTotalVerticalPadding() {
        return 0;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public void setContentWidth(int width) {
        contentWidth = width;
    }

    public void setContentHeight(int height) {
        contentHeight = height;
    }

    public int getPageHeight() {
        return pageHeight;
    }

    @EasyXML.MapToAttribute
    public String getDataSize() {
        return dataSize;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getOffsetX() {
        return 0;
    }

    public int getOffsetY() {
        return 0;
    }

    public List<AdhocField> getFieldList() {
        return fieldManager.getFieldList();
    }

    // ------------------------------------------------------------------------
    // P A R A M E T E R S
    // ------------------------------------------------------------------------

    public void clearParameters() throws Exception {
        // Clears both parameter values and their formatted input control values so the two stay in
        // step.
        reportParameters.clear();
        formattedInputControlValues.clear();
    }

    public boolean hasParameters() {
        return reportParameters != null && !reportParameters.isEmpty();
    }

    public void updateParameters(Map paramValues) throws Exception {

        if (paramValues != null) {
            // A non-null map replaces the old parameters completely, while a null map leaves
            // parameters and paramDefaultsState untouched.
            clearParameters();

            reportParameters.putAll(paramValues);

            // An empty map gives NO_PARAMS; otherwise ALL_DEFAULTS holds until the first parameter
            // without an expression, which gives MISSING_DEFAULTS and stops the scan.
            if (reportParameters.size() == 0)
                paramDefaultsState = NO_PARAMS;
            else {
                paramDefaultsState = ALL_DEFAULTS;

                Iterator iter = reportParameters.keySet().iterator();
                while (iter.hasNext()) {
                    // Every value must be an AdhocParameter, or the cast throws
                    // ClassCastException.
                    AdhocParameter ap = (AdhocParameter) reportParameters.get(iter.next());
                    if (ap.getExpression() == null) {
                        paramDefaultsState = MISSING_DEFAULTS;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Removes the Parameters with the given names from the report's parameters.
     *
     * @param parameterNames
     *            Names of the parameters to remove.
     */
    public void removeParametersByName(Collection<String> parameterNames) {
        // Names not present are ignored; the formatted input control values and paramDefaultsState
        // are left as they are.
        if (parameterNames != null && !parameterNames.isEmpty()) {
            for (String paramName: parameterNames) {
                reportParameters.remove(paramName);
            }
        }
    }

    public Map<String, AdhocParameter> getReportParameters() {
        return reportParameters;
    }

    public void setReportParameters(Map<String, AdhocParameter> params) {
        reportParameters = params;
    }

    public Map<String, AdhocParameter> getBaseQueryReportParameters() {
        return baseQueryReportParameters;
    }

    public void setBaseQueryReportParameters(Map<String, AdhocParameter> baseQueryReportParameters) {
        this.baseQueryReportParameters = baseQueryReportParameters;
    }

    public int getParamDefaultsState() {
        return paramDefaultsState;
    }

    /**
     * Returns a new map of name to current value in parameter order, skipping null parameters;
     * null only when the parameter map itself is null.
     */
    public Map getReportParameterValues() {
        if (reportParameters != null) {
            Map map = new LinkedHashMap();
            Iterator iter = reportParameters.keySet().iterator();
            while (iter.hasNext()) {
                String name = (String) iter.next();
                AdhocParameter param = (AdhocParameter) reportParameters.get(name);
                if (param != null)
                    map.put(name, param.getValue());
            }
            return map;
        }
        return null;
    }

    // ------------------------------------------------------------------------
    // P R O P E R T I E S
    // ------------------------------------------------------------------------

    protected StringBuffer appendColumnList(StringBuffer sb, String title, List list) {
        // Builds a JSON-style fragment into the given buffer and returns it for chaining: title
        // "columns" with columns a and b writes "columns":["a","b"], and an empty list writes
        // "columns":[].
        sb.append("\"" + title + "\":[");
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            AdhocColumn c = (AdhocColumn) iter.next();
            String name = c.getName();
            sb.append('"').append(name).append('"');
            if (iter.hasNext())
                sb.append(',');
        }
        sb.append(']');
        return sb;
    }

    protected StringBuffer appendGroupList(StringBuffer sb, String title, List list) {
        // Same output format as appendColumnList, but every element must be an AdhocGroup.
        sb.append("\"" + title + "\":[");
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            AdhocGroup c = (AdhocGroup) iter.next();
            String name = c.getName();
            sb.append('"').append(name).append('"');
            if (iter.hasNext())
                sb.append(',');
        }
        sb.append(']');
        return sb;
    }

    public String getProperty(String type, String name) {
        // The state's own value wins; only when it is absent is the default for the given type
        // consulted.
        String value = (String) propertyMap.get(name);
        if (value == null)
            value = getDefaultProperty(type, name);
        return value;
    }

    public List getListProperty(String type, String name) {
        List value = (List) propertyMap.get(name);
        if (value == null)
            value = getDefaultListProperty(type, name);
        return value;
    }

    public void setListProperty(String name, List value) {
        propertyMap.put(name, value);
    }

    public void addToListProperty(String type, String name, String addThis) {
        List value = getListProperty(type, name);
        if (value == null) {
            value = new ArrayList();
            setListProperty(name, value);
        }

        value.add(addThis);
    }

    protected String getDefaultProperty(String type, String name) {
        // An unknown type gets an empty default map stored for it, so a later
        // getPropertyMapWithDefaults for that type finds a map.
        Map subMap = (Map) defaultProperties.get(type);
        if (subMap == null) {
            subMap = new HashMap();
            defaultProperties.put(type, subMap);
        }
        return (String) subMap.get(name);
    }

    protected List getDefaultListProperty(String type, String name) {
        Map subMap = (Map) defaultProperties.get(type);
        if (subMap == null) {
            subMap = new HashMap();
            defaultProperties.put(type, subMap);
        }
        return (List) subMap.get(name);
    }

    /**
     * Uses the current mode as the defaults type, so the same name can resolve to different
     * defaults per mode.
     */
    public String getProperty(String name) {
        return getProperty(getMode(), name);
    }

    public int getIntProperty(String name) {
        int value = 0;
        String prop = getProperty(name);
        // A missing or non-numeric value such as "abc" yields 0, since the parse failure is
        // swallowed.
        try {
            value = Integer.parseInt(prop);
        } catch (Exception e) {
            // NOP = missing or bad property returns 0
        }
        return value;
    }

    public boolean getBooleanProperty(String name) {
        String prop = getProperty(name);
        // Only the exact string "true" counts; "TRUE" or a missing value gives false.
        return prop != null && prop.equals("true");
    }

    public void setBooleanProperty(String name, boolean value) {
        setProperty(name, Boolean.toString(value));
    }

    public void setProperty(String name, String value) {
        propertyMap.put(name, value);
    }

    public void setProperty(String name, int value) {
        setProperty(name, String.valueOf(value));
    }

    public void setPropertyMap(Map propertyMap) {
        // A null map is ignored; otherwise the given map is used as is, not copied.
        if (propertyMap != null)
            this.propertyMap = propertyMap;
    }

    @EasyXML.MapToElement
    public Map getPropertyMap() {
        return propertyMap;
    }

    /**
     * The type must already have an entry in defaultProperties, or the HashMap copy constructor
     * throws NullPointerException.
     */
    public Map getPropertyMapWithDefaults(String type) {
        // Override default properties with those supplied by the state.
        Map map = new HashMap((Map) defaultProperties.get(type));
        map.putAll(propertyMap);
        return map;
    }

    @EasyXML.MapToAttribute
    public String getMaxRows() {
        // Cached like the orientation, so clearDefaults is needed before a changed property is
        // read again.
        if(maxRows == null)
            maxRows = getProperty(MAX_ROWS);
        return maxRows;
    }

    public void setMaxRows(String maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Get the offset value from which to read table data.
     *
     * @return int Offset value.
     */
    public int getOffset(){
        return offset;
    }

    /**
     * Set offset value
     * @param offset offset from which to read table data
     */
    public void setOffset(int offset){
        this.offset = offset;
    }

    public String getUseFullDataSet() {
        return useFullDataSet;
    }

    public void setUseFullDataSet(String useFullDataSet) {
        this.useFullDataSet = useFullDataSet;
    }

    public int getMaxRowsValue() {
        // The flag bypasses the limit; otherwise "200" gives 200, and "0" or a negative value
        // means no limit; a missing or non-numeric value throws NumberFormatException.
        if (ignoreMaxRows)
            return Integer.MAX_VALUE;
        else {
            int val = Integer.parseInt(getMaxRows());
            return val <= 0 ? Integer.MAX_VALUE : val;
        }
    }

    @EasyXML.MapToAttribute
    public int getMaxDisplayRows() {
        return maxDisplayRows;
    }

    public void setMaxDisplayRows(int maxDisplayRows) {
        this.maxDisplayRows = maxDisplayRows;
    }

    @EasyXML.MapToAttribute
    public int getMaxDisplayColumns() {
        return maxDisplayColumns;
    }

    public void setMaxDisplayColumns(int maxDisplayColumns) {
        this.maxDisplayColumns = maxDisplayColumns;
    }

    @EasyXML.MapToAttribute
    public int getMaxRowChoices() {
        return maxRowChoices;
    }

    public void setMaxRowChoices(int maxRowChoices) {
        this.maxRowChoices = maxRowChoices;
    }

    @EasyXML.MapToAttribute
    public boolean getHasMargins() {
        // Stored as a string property, so it resolves through the state's own map and then the
        // current mode's defaults.
        return getBooleanProperty(HAS_MARGINS);
    }

    public void setHasMargins(boolean hasMargins) {
        setProperty(HAS_MARGINS, hasMargins + "");
    }

    public void setDefaultProperties(Map defaultProperties) {
        this.defaultProperties = defaultProperties;
        // Page dimensions are recomputed because paper size, orientation and margins may now come
        // from the new defaults.
        calculatePageDimensions();
    }

    public boolean isSaveParamsAsDefault() {
        return bSaveParamsAsDefault;
    }

    public void setSaveParamsAsDefault(boolean saveParamsAsDefault) {
        bSaveParamsAsDefault = saveParamsAsDefault;
    }

    public int getTitleHeight() {
        return 0;
    }

    public AdhocMetadata getFieldManager() {
        return fieldManager;
    }

    public void setFieldManager(AdhocMetadata fieldManager) {
        // The field is stored before the two follow-up steps, which both work on the same metadata
        // object.
        this.fieldManager = fieldManager;
        setDataAdapterTopicUriProperty(fieldManager);
        updateFilterParsingConfiguration(fieldManager);
    }

    private void setDataAdapterTopicUriProperty(AdhocMetadata fieldManager){
        // Only topic metadata with a data adapter records its topic report unit URI as a property;
        // anything else leaves the properties unchanged.
        if(fieldManager != null && fieldManager instanceof AdhocTopicMetadata) {
            if(((AdhocTopicMetadata) fieldManager).getDataAdapter() != null) {
                setProperty(AdhocTopicMetadata.TOPICREPORTUNITURI_PROP, ((AdhocTopicMetadata) fieldManager).getOriginalTopicReportUnitUri());
            }
        }
    }

    public String getDataAdapterTopicUriProperty(){
        return getProperty(AdhocTopicMetadata.TOPICREPORTUNITURI_PROP);
    }

    public boolean hasBaseResourceBundle() {
        // Since && binds tighter than ||, this is true for an explicit bundle or for a field
        // manager that reports one.
        return baseResourceBundle != null || getFieldManager() != null
                && getFieldManager().getResourceBundle() != null;
    }

    public String getBaseResourceBundle() {
        if (baseResourceBundle != null)
            return baseResourceBundle;
        else
            return getFieldManager() != null ? getFieldManager().getResourceBundle() : null;
    }

    public void setBaseResourceBundle(String baseResourceBundle) {
        this.baseResourceBundle = baseResourceBundle;
    }

    /**
     * Finds the set of all field names used in calculations.
     *
     * @return The set of all field names used in calculations.
     */
    public Set<String> findAllFieldsInCalcs() {
        // A TreeSet gives the names in sorted order and without duplicates.
        Set<String> fieldsInCalcs = new TreeSet<String>();
        for (AdhocField adhocField : getFieldList()) {
            if (adhocField.isCalculated()) {
                fieldsInCalcs.addAll(adhocField.getFieldNamesUsed());
            }
        }
        return fieldsInCalcs;
    }

    @EasyXML.MapToAttribute
    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public Set<String> getUnresolvedFields() {
        Set<String> unresolved = new HashSet<String>();
        // A name counts as unresolved when the field manager cannot find it; in this class there
        // are no field users, so the set is empty.
        for (String n : getFieldNamesUsed())
            if (findField(n) == null) {
                unresolved.add(n);
            }
        return unresolved;
    }

    @Override
    @Deprecated
    public Set<String> getFieldNamesUsed() {
        // Collects the names used by each field user, expanding calculated fields through
        // resolveCalculatedField, and adds the name of every calculated field that is itself a
        // user.
        Set<String> names = new HashSet<String>();
        Iterator ui = getFieldUsers().iterator();
        while (ui.hasNext()) {
            FieldUser u = (FieldUser) ui.next();
            resolveCalculatedField(u.getFieldNamesUsed(), names);
            if (u instanceof AdhocField) {
                AdhocField paramField = (AdhocField) u;
                if (paramField.isCalculated()) {
                    names.add(paramField.getName());
                }
            }
        }
        return names;
    }

    public void checkReferences() {
        if (fieldManager != null) {
            fieldManager.checkReferences();
        }
        // The field manager checks its own references first; then the state's dependent references
        // are passed along with it.
        new MarkUnresolvedFieldSources(getDependentReferences(), fieldManager);
    }

    public Set<SourceDescriptor> getSources() {
        return RefSets.collectSources(getDependentReferences());
    }

    public Set<ReferenceDescriptor> getDependentReferences() {
        // No references in this class, so getSources is empty too unless a subclass overrides
        // this.
        return ImmutableSet.of();
    }

    public abstract void deleteReference(ReferenceDescriptor r);

    public boolean normalizeReferences()
    {
        // Without an explicit strategy, DeleteAllUnresolvedState is used.
        return normalizeReferences(new DeleteAllUnresolvedState());
    }

    public boolean normalizeReferences(NormalizationStrategy<AdhocState> strategy)
    {
        return strategy.normalizeReferences(this);
    }

    private void resolveCalculatedField(Set<String> unresolvedFieldNameList, Set<String> names) {
        // The names set doubles as a visited set, so cycles end: if calc a uses b and calc b uses
        // a, a is added, b is added and expanded, and a is then skipped.
        for (String unresolvedFieldName : unresolvedFieldNameList) {
            if (names.contains(unresolvedFieldName)) {
                continue;
            }
            names.add(unresolvedFieldName);
            AdhocField adhocField = (AdhocField) getFieldManager().findField(unresolvedFieldName);
            if (adhocField != null && adhocField.isCalculated()) {
                resolveCalculatedField(adhocField.getFieldNamesUsed(), names);
            }
        }
    }

    @Deprecated
    protected Set<FieldUser> getFieldUsers() {
        // Returns a fresh empty set in this class, so the methods built on field users find
        // nothing.
        return new HashSet<FieldUser>();
    }

    @Deprecated
    public boolean deleteUnresolvedFieldUsers() {
        Set unresolved = getUnresolvedFields();
        // These two names are exempt and never cause a user to be deleted.
        unresolved.remove("Measures");
        unresolved.remove("_artificial");

        boolean deletedSomething = false;
        for (FieldUser u : getFieldUsers()) {
            Set<String> test = new HashSet<String>(u.getFieldNamesUsed());
            // removeAll returns true when at least one name was removed, so a user that needs any
            // unresolved name is deleted.
            if (test.removeAll(unresolved)) {
                deletedSomething = true;
                deleteFieldUser(u);
            }
        }
        return deletedSomething;
    }

    /**
     * No-op here, so deleteUnresolvedFieldUsers can report true without removing anything unless a
     * subclass overrides it.
     */
    protected void deleteFieldUser(FieldUser u) {
    }

    protected String escapeSingleQuotes(String str) {
        return StringUtil.escapeSingleQuotes(str);
    }

    @EasyXML.MapToAttribute
    public boolean getIgnoreMaxRows() {
        return ignoreMaxRows;
    }

    public void setIgnoreMaxRows(boolean ignoreMaxRows) {
        this.ignoreMaxRows = ignoreMaxRows;
        // Turning the flag on sets full data; turning it off leaves dataSize as it was.
        if (ignoreMaxRows)
            dataSize = FULL_DATA;
    }

    public void setDataSize(String strSize) {
        dataSize = strSize;
        // The flag is true only for "full"; a null size throws NullPointerException.
        ignoreMaxRows = strSize.equals(FULL_DATA);
    }

    public void toggleAdhocDataSetSize() {
        setIgnoreMaxRows(!ignoreMaxRows);
    }

    /**
     * Reads the flag, while the sample and no-data checks read dataSize.
     */
    public boolean usingFullDataSet() {
        return ignoreMaxRows;
    }

    public boolean usingSampleDataSet() {
        return dataSize.equals(SAMPLE_DATA);
    }

    public boolean usingNoDataSet() {
        return dataSize.equals(NO_DATA);
    }

    public boolean isQueryValid() {
        return queryValid;
    }

    public void setQueryValid(boolean queryValid) {
        this.queryValid = queryValid;
    }

    public boolean getFilterPanelShowing() {
        return filterPanelShowing;
    }

    public void setFilterPanelShowing(boolean filterPanelShowing) {
        this.filterPanelShowing = filterPanelShowing;
    }

    public String getDiagnosticMode() {
        return diagnosticMode;
    }

    public void setDiagnosticMode(String diagnosticMode) {
        // Null is rejected so that diagnosticMode always holds a string.
        if (diagnosticMode == null)
            throw new IllegalArgumentException("diagnosticMode is null");
        this.diagnosticMode = diagnosticMode;
    }

    public boolean isAllowBandSplit() {
        return allowBandSplit;
    }

    public void setAllowBandSplit(boolean allowBandSplit) {
        this.allowBandSplit = allowBandSplit;
    }

    public int getZoomFactor() {
        // A stored zero counts as unset, so a missing or zero property is read again on every
        // call.
        if (zoomFactor == 0) {
            zoomFactor = getIntProperty(ZOOM_FACTOR);
        }
        return zoomFactor;
    }

    public boolean isWritable() {
        return isWritable;
    }

    public void setWritable(boolean writable) {
        isWritable = writable;
    }

    public Map<String, String[]> getFormattedInputControlValues() {
        return formattedInputControlValues;
    }

    public void setFormattedInputControlValues(Map<String, String[]> formattedInputControlValues) {
        this.formattedInputControlValues = formattedInputControlValues;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    public boolean isDiagnostic() {
        String mode = getDiagnosticMode();
        // A blank mode or "none" both count as not diagnostic.
        return StringUtils.isNotBlank(mode) && !DIAGNOSTIC_MODE_NONE.equals(mode);
    }

    public Map getDefaultProperties() {
        return defaultProperties;
    }

    public abstract void normalizeState(AdhocDataStrategy dataStrategy) throws Exception;
    /**
     * Should be overwritten in subclasses in order to update filters parsing configuration
     */
    protected void updateFilterParsingConfiguration(AdhocMetadata metadata) {
        // NO-OP
    }

    /**
     * Applies the state's filters.
     */
    public abstract void applyFilters();

    public boolean isCleanStart() {
        return cleanStart;
    }

    /**
     * The setter name differs from the isCleanStart getter, which matters for anything that binds
     * bean properties by name.
     */
    public void setIsCleanStart(boolean cleanStart) {
        this.cleanStart = cleanStart;
    }

    public boolean isUseDomainLabelsInitially() {
        return useDomainLabelsInitially;
    }

    public void setUseDomainLabelsInitially(boolean useDomainLabelsInitially) {
        this.useDomainLabelsInitially = useDomainLabelsInitially;
    }

    @EasyXML.MapToNone
    public int getEndDataRow() {
        return endDataRow;
    }

    public void setEndDataRow(int endDataRow) {
        this.endDataRow = endDataRow;
    }

    public boolean isFormatTimestampInGMT() {
        return formatTimestampInGMT;
    }

    public void setFormatTimestampInGMT(boolean formatTimestampInGMT) {
        this.formatTimestampInGMT = formatTimestampInGMT;
    }

    /**
     * Deletes the field from the field manager. The state's own users of the field are left to
     * the subclasses.
     */
    public void deleteField(String name) {
        // Needs a field manager; any reference to the field elsewhere in the state is left as it
        // is.
        getFieldManager().deleteField(name);
    }

    /**
     * The fields as a tree of folders, built anew on each call from each field's "adhoc.tree.uri":
     * "/g/sub/f" puts f into folder sub of folder g, and a field without a folder sits at the root.
     * A folder takes its label from the "adhoc.tree.labels" entry of its uri on the first field,
     * else its id.
     */
    public AdhocTreeFieldSet getTreeFieldSet() {
        AdhocTreeFieldSet root = new AdhocTreeFieldSet();
        root.setId("root");
        root.setLabel("root");
        root.setTreeUri("/");
        List<AdhocField> fields = getFieldList();
        Map<String, String> labels = new HashMap<String, String>();
        // Folder labels are read only from the first field's property; labels on other fields are
        // ignored.
        String labelsJSON = fields.isEmpty() ? null : fields.get(0).getProperty("adhoc.tree.labels");
        if (labelsJSON != null) {
            // A malformed labels string, or an entry without uri or label, makes org.json throw
            // JSONException.
            JSONArray array = new JSONArray(labelsJSON);
            for (int i = 0; i < array.length(); i++) {
                JSONObject folder = array.getJSONObject(i);
                labels.put(folder.getString("uri"), folder.getString("label"));
            }
        }
        Map<String, AdhocTreeFieldSet> folders = new HashMap<String, AdhocTreeFieldSet>();
        for (AdhocField field : fields) {
            String treeUri = field.getProperty("adhoc.tree.uri");
            // Everything before the last '/' is the folder: "/g/sub/f" gives "/g/sub", while "f"
            // or "/f" give an empty folder and land at the root.
            String folderUri = treeUri == null || treeUri.lastIndexOf('/') < 0 ? "" : treeUri.substring(0, treeUri.lastIndexOf('/'));
            getTreeFolder(root, folders, labels, folderUri).getFields().add(field);
        }
        return root;
    }

    private AdhocTreeFieldSet getTreeFolder(AdhocTreeFieldSet root, Map<String, AdhocTreeFieldSet> folders,
                                            Map<String, String> labels, String uri) {
        // Both the empty string and "/" stand for the root, which ends the climb through parent
        // folders.
        if (uri.length() == 0 || uri.equals("/")) {
            return root;
        }
        // The folders map makes each folder uri build only once per call, so fields from the same
        // folder share one node.
        AdhocTreeFieldSet folder = folders.get(uri);
        if (folder == null) {
            folder = new AdhocTreeFieldSet();
            // The id is the last path segment: "/g/sub" gives "sub".
            folder.setId(uri.substring(uri.lastIndexOf('/') + 1));
            folder.setLabel(labels.containsKey(uri) ? labels.get(uri) : folder.getId());
            folder.setTreeUri(uri);
            // The parent is built first, recursively, and the new folder is added to its field
            // list: "/g/sub" creates "/g" under the root and then "sub" under "/g".
            getTreeFolder(root, folders, labels, uri.substring(0, uri.lastIndexOf('/'))).getFields().add(folder);
            folders.put(uri, folder);
        }
        return folder;
    }

    /**
     * A read-only map telling for each field name (the key) whether the field is in use, as a
     * Boolean: here, whether a calculated field uses it. Subclasses widen get with their own
     * users of the field.
     */
    protected class InUseFakeMap extends AbstractMap<Object, Object> {
        public Object get(Object key) {
            // Each call rebuilds the set of fields used by calculations, so a key that is not such
            // a field gives FALSE.
            return findAllFieldsInCalcs().contains(key) ? Boolean.TRUE : Boolean.FALSE;
        }

        public Set<Map.Entry<Object, Object>> entrySet() {
            // Lists every field from the field manager in its order, each with its in-use flag;
            // that makes one rebuild of the calculation set per field.
            Map<Object, Object> inUse = new LinkedHashMap<Object, Object>();
            for (AdhocField field : getFieldList()) {
                inUse.put(field.getName(), get(field.getName()));
            }
            return inUse.entrySet();
        }
    }
}
