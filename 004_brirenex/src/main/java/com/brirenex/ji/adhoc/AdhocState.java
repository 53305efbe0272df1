/*
 * Holds the serializable state shared by every kind of ad hoc view: the display mode, page layout,
 * a string property store, report parameters and the fields the view uses. Properties are looked
 * up first in an explicit property map and then in a per-type default map, and several getters
 * read their value from there once and keep it. Any change to paper size, orientation, margins or
 * defaults reruns calculatePageDimensions, which turns portrait paper dimensions and orientation
 * into page and content sizes. The field methods walk the field users that subclasses supply,
 * expand names through calculated fields, and check them against the field manager, which must be
 * set before any lookup.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.core.util.StringUtil;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * AdhocState is the base AdHoc state object for all types of AdHoc components.
 */
public abstract class AdhocState implements Serializable, Cloneable
{
    public static final String LETTER = "letter";
    public static final String A4 = "a4";
    public static final String CONTENT = "content";

    public static final String PORTRAIT = "Portrait";
    public static final String LANDSCAPE = "Landscape";

    public static final int LETTER_WIDTH = 612;
    public static final int LETTER_HEIGHT = 792;
    public static final int A4_WIDTH = 595;
    public static final int A4_HEIGHT = 842;

    public static final int HORIZONTAL_MARGIN = 30;
    public static final int VERTICAL_MARGIN = 20;


    /**
     * Marker that setTitle turns into a null title.
     */
    public static final String STATE_NULL_VALUE = "_null";
    public static final String STATE_SCHEMA_VALUE = "_schema";
    
    public static final String DEFAULT_THEME = "default";

    public static final String DASHBOARD = "dashboard";
    public static final String CROSSTAB = "crosstab";
    public static final String OLAP_CROSSTAB = "olap_crosstab";
    public static final String TABLE = "table";
    public static final String CHART = "chart";
    public static final String ICHART = "ichart";
    public static final String OLAP_ICHART = "olap_ichart";
    public static final String DASHBOARD_FRAME = "dashboardFrame";

    /**
     * The three values paramDefaultsState can take; updateParameters chooses among them.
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

    public static final String FULL_DATA = "full";
    public static final String SAMPLE_DATA = "sample";
    public static final String NO_DATA = "nodata";
   
    private static Logger log = Logger.getLogger(AdhocState.class);

    /**
     * Drives the forXxx tests and getProperty(name), whose default-property lookup is keyed by
     * this mode.
     */
    public String mode = TABLE;
    protected String title;
    /**
     * Maps a paper size id to a dimension string in the form width, 'x', height, which
     * getPaperWidth and getPaperLength split at the 'x'.
     */
    private Map<String,String> paperSizes = new HashMap<String,String>();
    protected String pageOrientation;
    private String paperSize;
    private AdhocMetadata fieldManager;

    /**
     * Paper dimensions in portrait orientation; calculatePageDimensions swaps them for landscape.
     */
    protected int pagePortraitHeight = LETTER_HEIGHT;
    protected int pagePortraitWidth = LETTER_WIDTH;

    /**
     * Oriented page size, derived from the portrait size by calculatePageDimensions, except for
     * content-sized pages, which keep whatever value they already have.
     */
    protected int pageHeight = LETTER_HEIGHT;
    protected int pageWidth = LETTER_WIDTH;
    protected int horizontalMargin = HORIZONTAL_MARGIN;
    protected int verticalMargin = VERTICAL_MARGIN;

    /**
     * Page size minus padding (and title height for the height), also derived in
     * calculatePageDimensions.
     */
    protected int contentWidth;
    protected int contentHeight;
    
    private String theme;
    private String customType;
    private String baseResourceBundle;

    private String maxRows;
    private String dataSize = SAMPLE_DATA;
    
    private String useFullDataSet;
    private boolean ignoreMaxRows = false;
    public int maxRowChoices;
    public int maxDisplayRows;
    public int maxDisplayColumns;
    
    public boolean filterPanelShowing = true;

    /**
     * Parameter name to AdhocParameter, kept in insertion order so getReportParameterValues
     * returns values in the same order.
     */
    protected Map reportParameters;
    protected int paramDefaultsState = NO_PARAMS;
    protected boolean bSaveParamsAsDefault = true;
    /**
     * Explicit properties, keyed by name; may hold strings or lists, and always wins over
     * defaultProperties.
     */
    private Map propertyMap = new HashMap();
    /**
     * Default properties, keyed by type and then by name; the type is normally the mode.
     */
    private Map defaultProperties = new HashMap();
    private boolean allowBandSplit = false;
    private int zoomFactor;
    private boolean isWritable = true;

    protected Map<String,String[]> formattedInputControlValues = new LinkedHashMap<String,String[]>();

    private boolean formatTimestampInGMT = false;

    public AdhocState()
    {
        reportParameters = new LinkedHashMap();
    }
    
    /**
     * Makes a shallow copy, but gives the copy its own reportParameters and propertyMap, so adding
     * or removing entries on one state does not change the other; the entries themselves, and the
     * remaining maps, are still shared.
     */
    public AdhocState clone() throws CloneNotSupportedException
    {
        try
        {
            AdhocState newState = (AdhocState)super.clone();
            newState.reportParameters = new LinkedHashMap(reportParameters);
            newState.propertyMap = new HashMap(propertyMap);
            return newState;
        }
        catch (CloneNotSupportedException e)
        {
            // super.clone cannot fail here because the class implements Cloneable, so the checked
            // exception is rethrown as an unchecked one.
            throw new IllegalStateException("highly unlikely", e);
        }
    }

    public boolean forDashboard()
    {
        return mode.equals(DASHBOARD);
    }


    public boolean forTable()
    {
        return mode.equals(TABLE);
    }

    public boolean forCrosstab()
    {
        return mode.equals(CROSSTAB);
    }

    public boolean forOLAPCrosstab()
    {
        return mode.equals(OLAP_CROSSTAB);
    }

    public boolean forChart()
    {
        return mode.equals(CHART);
    }

    public boolean forIChart()
    {
        return mode.equals(ICHART);
    }

    public boolean forOLAPIChart()
    {
        return mode.equals(OLAP_ICHART);
    }

    /**
     * True only for the three basic modes; interactive chart, OLAP and dashboard modes return
     * false.
     */
    public boolean forAdHoc()
    {
        return mode.equals(TABLE) || mode.equals(CROSSTAB) || mode.equals(CHART);
    }


    public abstract boolean showsChart ();


    @EasyXML.MapToAttribute
    public String getTheme()
    {
        return DEFAULT_THEME;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
    }

    /**
     * Reads the stored field, so a theme that was never set counts as the default.
     */
    public boolean hasDefaultTheme()
    {
        return theme == null || DEFAULT_THEME.equals(theme);
    }

    /**
     * Flips the hasMargins property through setMargins, which also recomputes page dimensions.
     */
    public void toggleMargins()
    {
        setMargins(!getHasMargins());
    }



    /**
     * Needs both a showing title bar and a non-null title; the title bar always shows in this
     * class.
     */
    public boolean hasTitle ()
    {
        return getTitleBarShowing() && getTitle() != null;
    }

    @EasyXML.MapToElement
    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        // The null marker is stored as a real null, so hasTitle treats it as having no title.
        if (title == null || title.equals(STATE_NULL_VALUE)) this.title = null;
        else this.title = title;
    }


    public boolean getTitleBarShowing ()
    {
        return true;
    }


    @EasyXML.MapToAttribute
    public String getPageOrientation()
    {
        // Read from the mode's properties on first use and kept; clearDefaults sets it back to
        // null so the next call reads the property again.
        if (pageOrientation == null)
            pageOrientation = getProperty(PAGE_ORIENTATION);
        return pageOrientation;
    }



    public void setPageOrientation(String pageOrientation)
    {
        // Stores the orientation and then recomputes, so page width and height swap right away for
        // landscape.
        this.pageOrientation = pageOrientation;
        calculatePageDimensions();
    }



    public String getPaperDimensions(String sizeId)
    {
        return paperSizes.get(sizeId);
    }

    /**
     * Parses the part of the current paper size's dimension string before the 'x', e.g. "612x792"
     * gives 612; the paper size must have an entry in paperSizes.
     */
    public int getPaperWidth()
    {
        String dimString = getPaperDimensions(paperSize);
        return Integer.parseInt(getPaperDimensions(paperSize).substring(0, dimString.indexOf('x')));
    }

    public int getPaperLength()
    {
        String dimString = getPaperDimensions(paperSize);
        // Parses the part after the 'x', e.g. "612x792" gives 792.
        return Integer.parseInt(dimString.substring(dimString.indexOf('x') + 1));
    }


    public void setPaperSizes(Map<String,String> sizes)
    {
        this.paperSizes = sizes;
    }


    @EasyXML.MapToAttribute
    public String getPaperSize()
    {
        // Read from the mode's properties on first use and kept; clearDefaults does not reset it.
        if (paperSize == null)
            paperSize = getProperty(PAPER_SIZE);
        return paperSize;
    }

    public void setPaperSize(String size)
    {
        // A null size is ignored, and the current paper size and dimensions stay as they are.
        if (size == null) return;

        this.paperSize = size;
        // Content-sized pages have no paper dimensions, so the portrait size is only loaded from
        // paperSizes for real paper sizes.
        if (!isActualSize())
        {
            this.pagePortraitHeight = getPaperLength();
            this.pagePortraitWidth = getPaperWidth();
        }
        calculatePageDimensions();
    }

    /**
     * @return true if the page is sized to its content rather than to a paper size
     */
    public boolean isActualSize()
    {
        // The paper size must not be null, since equals is called on it.
        return (getPaperSize().equals(CONTENT));
    }



    public void setMargins(boolean on)
    {
        setHasMargins(on);
        calculatePageDimensions();
    }


    /**
     * Sets both margins to the constant values when hasMargins is "true", otherwise to zero.
     */
    public void updateMargins()
    {
        if (getHasMargins())
        {
            this.horizontalMargin = HORIZONTAL_MARGIN;
            this.verticalMargin = VERTICAL_MARGIN;
        }
        else
        {
            this.horizontalMargin = 0;
            this.verticalMargin = 0;
        }
    }

    /**
     * Recomputes margins, page size and content size from the paper size, orientation and padding,
     * in that order. Example for a letter page in landscape with zero padding and title height:
     * the portrait size 612 by 792 becomes pageWidth 792 and pageHeight 612, so contentWidth is
     * 792 and contentHeight is 612. Does nothing until a paper size is known.
     */
    public void calculatePageDimensions()
    {
        if (getPaperSize() == null) return;

        updateMargins();

        if (paperSize.equals(CONTENT))
        {
            // A content-sized page keeps its current page width and height; only contentWidth is
            // derived from them.
            this.contentWidth = pageWidth - getTotalHorizontalPadding();
        }
        else
        {
            // Without an orientation the derived sizes are left unchanged.
            if (getPageOrientation() == null) return;
            this.pageHeight = (getPageOrientation().equals(LANDSCAPE) ? pagePortraitWidth : pagePortraitHeight);
            this.pageWidth = (getPageOrientation().equals(LANDSCAPE) ? pagePortraitHeight : pagePortraitWidth);

            this.contentWidth = pageWidth - getTotalHorizontalPadding();
            this.contentHeight = pageHeight - getTotalVerticalPadding() - getTitleHeight();
        }

        // When the view shows a chart, this must be an AdhocUnifiedState, or the cast fails; the
        // chart recomputes its space, told whether the page has a fixed paper size.
        if (showsChart())
        {
            ((AdhocUnifiedState)this).getChartState().calculateAvailableChartSpace(!paperSize.equals(CONTENT));
        }

    }

    protected int getMinimumHeight()
    {
        return getPageHeight();
    }

    protected int getMinimumWidth()
    {
        return getPageWidth();
    }

    /**
     * Finds a AdhocField object with the given name.
     *
     * @param name The name of the field to return
     *
     */
    public AdhocField findField(String name)
    {
        // Delegates to the field manager, which must be set first; the result is cast to
        // AdhocField.
        return (AdhocField)fieldManager.findField(name);
    }

    public AdhocField findField(String name, Field.Kind kind)
    {
        return (AdhocField)fieldManager.findField(name,kind);
    }


    @EasyXML.MapToAttribute
    public String getMode()
    {
        return mode;
    }


    public void setMode(String mode)
    {
        this.mode = mode;
    }

    /**
     * Drops the cached orientation and max rows so the next getters read them from properties
     * again.
     */
    public void clearDefaults()
    {
        this.pageOrientation = null;
        this.maxRows = null;
    }


    /**
     * Returns a list of "available fields" for this state.  This list will either be 
     * in the form of columns or measures depending on state type.  The methods isAttribute() and
     * isMeasure() can be used to differentiate AdhocFields.
     *
     * @return List The internal list of available dimension/measure AdhocFields.
     */
    public abstract List getAvailableFields();

    @EasyXML.MapToAttribute
    public int getHorizontalMargin()
    {
        return horizontalMargin;
    }


    public int getVerticalMargin()
    {
        return verticalMargin;
    }


    /**
     * Zero here; subclasses can override, and calculatePageDimensions subtracts the value from the
     * page width.
     */
    public int getTotalHorizontalPadding()
    {
        return 0;
    }

    public int getTotalVerticalPadding()
    {
        return 0;
    }

    public int getContentWidth()
    {
        return contentWidth;
    }

    public int getContentHeight()
    {
        return contentHeight;
    }

    public void setContentWidth(int width)
    {
        this.contentWidth = width;
    }

    public void setContentHeight(int height)
    {
        this.contentHeight = height;
    }

    public int getPageHeight()
    {
        return pageHeight;
    }

    @EasyXML.MapToAttribute
    public String getDataSize()
    {
        return dataSize;
    }

    public int getPageWidth()
    {
        return pageWidth;
    }

    public int getOffsetX()
    {
        return 0;
    }

    public int getOffsetY()
    {
        return 0;
    }


    /**
     * Returns a list of all the AdhocFields for the state, taken from the field manager.
     *
     */
    public List<AdhocField> getFieldList()
    {
        // Delegates to the field manager, which must be set first.
        return fieldManager.getFieldList();
    }


    /**
     * Also empties formattedInputControlValues, so formatted values never outlive the parameters
     * they belong to.
     */
    public void clearParameters() throws Exception
    {
        reportParameters.clear();
        formattedInputControlValues.clear();
    }

    /**
     * A null map is ignored and keeps the current parameters; any other map replaces them, and
     * every value must be an AdhocParameter.
     */
    public void updateParameters(Map paramValues) throws Exception
    {
        if (paramValues == null) return;

        clearParameters();
        reportParameters.putAll(paramValues);

        if (reportParameters.size() == 0)
        {
            paramDefaultsState = NO_PARAMS;
            return;
        }

        // Starts from ALL_DEFAULTS and drops to MISSING_DEFAULTS at the first parameter whose
        // expression is null; e.g. two parameters, the second without an expression, give
        // MISSING_DEFAULTS.
        paramDefaultsState = ALL_DEFAULTS;
        Iterator iter = reportParameters.keySet().iterator();
        while (iter.hasNext())
        {
            AdhocParameter ap = (AdhocParameter)reportParameters.get(iter.next());
            if (ap.getExpression() == null)
            {
                paramDefaultsState = MISSING_DEFAULTS;
                return;
            }
        }
    }


    public Map<String,AdhocParameter> getReportParameters()
    {
        return reportParameters;
    }


    public void setReportParameters(Map<String,AdhocParameter> params)
    {
        this.reportParameters = params;
    }


    public int getParamDefaultsState()
    {
        return paramDefaultsState;
    }

    /**
     * Builds an ordered name to value map, skipping names whose parameter is null; returns null if
     * there are no parameters at all.
     */
    public Map getReportParameterValues() throws Exception
    {
        if (reportParameters != null)
        {
            Map map = new LinkedHashMap();
            Iterator iter = reportParameters.keySet().iterator();
            String name;
            AdhocParameter param;
            while (iter.hasNext())
            {
                name = (String)iter.next();
                param = (AdhocParameter)reportParameters.get(name);
                if (param != null)
                {
                    map.put(name, param.getValue());
                }
            }
            return map;
        }

        return null;
    }

    /**
     * Appends a JSON-style named array of column names, e.g. title "cols" with columns a and b
     * gives "cols":["a","b"], and an empty list gives "cols":[]. Names are appended exactly as
     * they are.
     */
    protected StringBuffer appendColumnList(StringBuffer sb, String title, List list)
    {
        sb.append('"').append(title).append("\":[");
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            AdhocColumn c = (AdhocColumn)iter.next();
            String name = c.getName();
            sb.append('"').append(name).append('"');
            if (iter.hasNext()) sb.append(',');
        }
        sb.append(']');
        return sb;
    }

    /**
     * Same format as appendColumnList, but the list must hold AdhocGroup objects.
     */
    protected StringBuffer appendGroupList(StringBuffer sb, String title, List list)
    {
        sb.append('"').append(title).append("\":[");
        Iterator iter = list.iterator();
        while (iter.hasNext())
        {
            AdhocGroup c = (AdhocGroup)iter.next();
            String name = c.getName();
            sb.append('"').append(name).append('"');
            if (iter.hasNext()) sb.append(',');
        }
        sb.append(']');
        return sb;
    }

    /**
     * An explicit value for the name wins; only when it is absent is the default for the given
     * type used.
     */
    public String getProperty(String type, String name)
    {
        String value = (String)propertyMap.get(name);
        if (value == null) value = getDefaultProperty(type, name);
        return value;
    }

    /**
     * Shares propertyMap with the string properties, so the name must map to a List, or the cast
     * fails.
     */
    public List getListProperty(String type, String name)
    {
        List value = (List)propertyMap.get(name);
        if (value == null) value = getDefaultListProperty(type, name);
        return value;
    }

    public void setListProperty(String name, List value)
    {
        propertyMap.put(name, value);
    }

    /**
     * When neither an explicit nor a default list exists, a new list is created and stored;
     * otherwise the string is added to the list that was found, which may be the default list
     * itself.
     */
    public void addToListProperty(String type, String name, String addThis)
    {
        List value = getListProperty(type, name);
        if(value == null) {
            value = new ArrayList();

            setListProperty(name, value);
        }

        value.add(addThis);
    }

    /**
     * Creates and stores an empty map for an unknown type as a side effect, so later lookups and
     * getPropertyMapWithDefaults find a map for that type.
     */
    protected String getDefaultProperty(String type, String name)
    {
        Map subMap = (Map)defaultProperties.get(type);
        if (subMap == null)
        {
            subMap = new HashMap();
            defaultProperties.put(type, subMap);
        }

        String value = (String)subMap.get(name);
        return value;
    }

    protected List getDefaultListProperty(String type, String name)
    {
        Map subMap = (Map)defaultProperties.get(type);
        if (subMap == null)
        {
            subMap = new HashMap();
            defaultProperties.put(type, subMap);
        }

        List value = (List)subMap.get(name);
        return value;
    }


    public String getProperty(String name)
    {
        return getProperty(getMode(), name);
    }


    /**
     * A missing or non-numeric value is swallowed and gives 0.
     */
    public int getIntProperty(String name)
    {
        int value = 0;
        String prop = getProperty(name);
        try
        {
            value = Integer.parseInt(prop);
        }
        catch (Exception e)
        {
        }

        return value;
    }


    /**
     * Only the exact string "true" counts; any other value, or none, is false.
     */
    public boolean getBooleanProperty(String name)
    {
        String prop = getProperty(name);
        return prop != null && prop.equals("true");
    }


    public void setBooleanProperty(String name, boolean value)
    {
        setProperty(name, Boolean.toString(value));
    }

    public void setProperty(String name, String value)
    {
        propertyMap.put(name, value);
    }

    public void setProperty(String name, int value)
    {
        setProperty(name, String.valueOf(value));
    }


    /**
     * A null map is ignored, so propertyMap is never null.
     */
    public void setPropertyMap(Map propertyMap)
    {
        if (propertyMap != null) this.propertyMap = propertyMap;
    }

    @EasyXML.MapToElement
    public Map getPropertyMap()
    {
        return propertyMap;
    }

    /**
     * Copies the type's defaults and then lays the explicit properties over them, so explicit
     * values win on shared names.
     */
    public Map getPropertyMapWithDefaults(String type)
    {
        Map map = new HashMap((Map)defaultProperties.get(type));
        map.putAll(propertyMap);
        return map;
    }

    @EasyXML.MapToAttribute
    public String getMaxRows()
    {
        // Read from the mode's properties on first use and kept until clearDefaults or setMaxRows.
        if (maxRows == null)
            maxRows = getProperty(MAX_ROWS);
        return maxRows;
    }


    public void setMaxRows(String maxRows)
    {
        this.maxRows = maxRows;
    }


    public String getUseFullDataSet()
    {
        return this.useFullDataSet;
    }

    public void setUseFullDataSet(String useFullDataSet)
    {
        this.useFullDataSet = useFullDataSet;
    }
    
    
    /**
     * With full data requested there is no limit; otherwise zero or a negative value also means no
     * limit, e.g. "0" gives Integer.MAX_VALUE and "200" gives 200. The max rows value must parse
     * as an int.
     */
    public int getMaxRowsValue()
    {
    	if (ignoreMaxRows) return Integer.MAX_VALUE;
        int val = Integer.parseInt(getMaxRows());
        return val <= 0 ? Integer.MAX_VALUE : val;
    }

    @EasyXML.MapToAttribute
    public int getMaxDisplayRows()
    {
        return maxDisplayRows;
    }

    public void setMaxDisplayRows(int maxDisplayRows)
    {
        this.maxDisplayRows = maxDisplayRows;
    }

    @EasyXML.MapToAttribute
    public int getMaxDisplayColumns()
    {
        return maxDisplayColumns;
    }

    public void setMaxDisplayColumns(int maxDisplayColumns)
    {
        this.maxDisplayColumns = maxDisplayColumns;
    }


    @EasyXML.MapToAttribute
    public int getMaxRowChoices()
    {
        return this.maxRowChoices;
    }

    public void setMaxRowChoices(int maxRowChoices)
    {
        this.maxRowChoices = maxRowChoices;
    }


    @EasyXML.MapToAttribute
    public boolean getHasMargins()
    {
        return getBooleanProperty(HAS_MARGINS);
    }

    public void setHasMargins(boolean hasMargins)
    {
        // Stored as "true" or "false" so that getBooleanProperty can read it back.
        setProperty(HAS_MARGINS, hasMargins + "");
    }


    /**
     * Recomputes right away, because paper size, orientation and margins can come from the new
     * defaults.
     */
    public void setDefaultProperties(Map defaultProperties)
    {
        this.defaultProperties = defaultProperties;

        calculatePageDimensions();
    }


    public boolean isSaveParamsAsDefault()
    {
        return bSaveParamsAsDefault;
    }


    public void setSaveParamsAsDefault(boolean saveParamsAsDefault)
    {
        this.bSaveParamsAsDefault = saveParamsAsDefault;
    }

    public int getTitleHeight()
    {
        return 0;
    }

    public AdhocMetadata getFieldManager()
    {
        return fieldManager;
    }


    /**
     * For topic metadata that has a data adapter, also records the original topic report unit URI
     * as a property, so it is kept in propertyMap.
     */
    public void setFieldManager(AdhocMetadata fieldManager)
    {
        this.fieldManager = fieldManager;
        setDataAdapterTopicUriProperty(fieldManager);
    }
    
    private void setDataAdapterTopicUriProperty(AdhocMetadata fieldManager) {
		if (fieldManager != null && fieldManager instanceof AdhocTopicMetadata && ((AdhocTopicMetadata)fieldManager).getDataAdapter() != null)
			setProperty(AdhocTopicMetadata.TOPICREPORTUNITURI_PROP,  ((AdhocTopicMetadata)fieldManager).getOriginalTopicReportUnitUri());
	}

    public String getDataAdapterTopicUriProperty() {
        return getProperty(AdhocTopicMetadata.TOPICREPORTUNITURI_PROP);
    }


    public boolean hasBaseResourceBundle()
    {
        return baseResourceBundle != null;
    }


    public String getBaseResourceBundle()
    {
        return baseResourceBundle;
    }


    public void setBaseResourceBundle(String baseResourceBundle)
    {
        this.baseResourceBundle = baseResourceBundle;
    }


    /**
     * Collects the names that calculated fields use directly, sorted by the TreeSet; it does not
     * follow the names into nested calculations.
     */
    public Set<String> findAllFieldsInCalcs() {
        Set<String> fieldsInCalcs = new TreeSet<String>();
        for (AdhocField adhocField: getFieldList()) {
            if (adhocField.isCalculated()) {
                fieldsInCalcs.addAll(adhocField.getFieldNamesUsed());
            }
        }

        return fieldsInCalcs;
    }



    @EasyXML.MapToAttribute
    public String getCustomType()
    {
        return customType;
    }


    public void setCustomType(String customType)
    {
        this.customType = customType;
    }


    /**
     * Names used by any field user, including those reached through calculated fields, that the
     * field manager cannot find.
     */
    public Set<String> getUnresolvedFields()
    {
        Set<String> unresolved = new HashSet<String>();
        for (String n: getFieldNamesUsed())
        {
            if (findField(n) == null) unresolved.add(n);
        }

        return unresolved;
    }

    /**
     * For each field user, adds every name it uses plus all names those names depend on through
     * calculated fields; a calculated field that is itself a user also adds its own name. E.g. a
     * user of C, where C is calculated from A and B, gives {C, A, B}.
     */
    public Set<String> getFieldNamesUsed()
    {
        FieldUser u;
        Set<String> names = new HashSet<String>();
        for (Iterator ui = getFieldUsers().iterator(); ui.hasNext();) {
            u = (FieldUser)ui.next();

            resolveCalculatedField(u.getFieldNamesUsed(), names);

            if (u instanceof AdhocField && ((AdhocField) u).isCalculated()) {
                names.add(((AdhocField)u).getName());
            }
        }

        return names;
    }

    /**
     * The names set is also the visited set: a name already in it is skipped, so calculations that
     * refer to each other in a loop cannot recurse forever.
     */
    private void resolveCalculatedField(Set<String> unresolvedFieldNameList, Set<String> names) {
        for (String unresolvedFieldName : unresolvedFieldNameList) {
            if (names.contains(unresolvedFieldName)) continue;

            names.add(unresolvedFieldName);

            AdhocField adhocField = (AdhocField) getFieldManager().findField(unresolvedFieldName);
            if(adhocField != null && adhocField.isCalculated()) {
                resolveCalculatedField(adhocField.getFieldNamesUsed(), names);
            }
        }
    }


    /**
     * Empty here, so the field-usage methods find nothing unless a subclass overrides this.
     */
    protected Set<FieldUser> getFieldUsers()
    {
        return new HashSet<FieldUser>();
    }

    /**
     * Removes every field user that refers to at least one unresolved name and reports whether any
     * were removed.
     */
    public boolean deleteUnresolvedFieldUsers()
    {
        Set unresolved = getUnresolvedFields();
        //HACK
        unresolved.remove("Measures");
        unresolved.remove("_artificial");

        Set<String> test;
        boolean deletedSomething = false;
        for (FieldUser u: getFieldUsers())
        {
            // Works on a copy so that removeAll, whose result says whether the sets overlapped,
            // does not change the user's own name set.
            test = new HashSet<String>(u.getFieldNamesUsed());
            if (test.removeAll(unresolved))
            {
                deletedSomething = true;
                deleteFieldUser(u);
            }
        }

        return deletedSomething;
    }


    /**
     * Does nothing here; subclasses that hold field users do the removal.
     */
    protected void deleteFieldUser(FieldUser u) { }

    protected String escapeSingleQuotes(String str)
    {
        return StringUtil.escapeSingleQuotes(str);
    }

    @EasyXML.MapToAttribute
    public boolean getIgnoreMaxRows()
    {
		return ignoreMaxRows;
	}

	/**
	 * Turning full data on also sets dataSize to full; turning it off leaves dataSize as it was.
	 */
	public void setIgnoreMaxRows(boolean ignoreMaxRows)
	{
		this.ignoreMaxRows = ignoreMaxRows;
		if (ignoreMaxRows) dataSize = FULL_DATA;
		
	}

    /**
     * Keeps ignoreMaxRows in step with the size: only FULL_DATA lifts the row limit. The size must
     * not be null.
     */
    public void setDataSize(String strSize)
    {
        dataSize = strSize;
        ignoreMaxRows = strSize.equals(FULL_DATA);
    }
	
	public void toggleAdhocDataSetSize()
	{
		setIgnoreMaxRows(!ignoreMaxRows);
	}
	
	/**
	 * Reads the flag rather than dataSize, so it follows the last call to either setter.
	 */
	public boolean usingFullDataSet()
	{
		return ignoreMaxRows;
	}
	
	public boolean usingSampleDataSet()
	{
		return dataSize.equals(SAMPLE_DATA);
	}

	public boolean usingNoDataSet()
	{
		return dataSize.equals(NO_DATA);
	}

	public boolean getFilterPanelShowing()
	{
		return filterPanelShowing;
	}

	public void setFilterPanelShowing(boolean filterPanelShowing)
	{
		this.filterPanelShowing = filterPanelShowing;
	}


	public boolean isAllowBandSplit()
	{
		return allowBandSplit;
	}

	public void setAllowBandSplit(boolean allowBandSplit)
	{
		this.allowBandSplit = allowBandSplit;
	}

	/**
	 * Zero means not yet read, so the property is read until a nonzero value is found; a missing
	 * or invalid property gives 0 and is read again on the next call.
	 */
	public int getZoomFactor()
	{
		if (zoomFactor == 0) zoomFactor = getIntProperty(ZOOM_FACTOR);
		return zoomFactor;
	}


    public boolean isWritable()
    {
        return isWritable;
    }

    public void setWritable(boolean writable)
    {
        isWritable = writable;
    }

    public Map<String,String[]> getFormattedInputControlValues()
    {
        return formattedInputControlValues;
    }

    public void setFormattedInputControlValues(Map<String, String[]> formattedInputControlValues)
    {
        this.formattedInputControlValues = formattedInputControlValues;
    }
    
    public boolean isFormatTimestampInGMT()
    {
        return formatTimestampInGMT;
	}

	public void setFormatTimestampInGMT(boolean formatTimestampInGMT)
	{
		this.formatTimestampInGMT = formatTimestampInGMT;
	}
}
