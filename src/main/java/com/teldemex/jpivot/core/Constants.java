/*
 * Collects the shared string names used by the pivot code: XML element and attribute names,
 * resource-bundle message keys paired with English fallback text, action names and a few default
 * values.
 */
package com.teldemex.jpivot.core;

/**
 * Holds only public static final fields and no behaviour.
 */
public class Constants {
    public static final String CORNER_ELEM = "corner";
    public static final String ROWSPAN_ATTR = "rowspan";
    public static final String COLSPAN_ATTR = "colspan";
    /**
     * Key and default are the same text, so a missing message entry still shows "Dimensions".
     */
    public static final String DIMENSIONS_ATTR = "dimensions";
    public static final String DIMENSIONS_KEY = "Dimensions";
    public static final String DIMENSIONS_DEFAULT = "Dimensions";

    public static final String ID_ATTR = "id";
    public static final String IMG_ATTR = "img";
    public static final String TITLE_ATTR = "title";
    public static final String NAME_ATTR = "name";
    public static final String VALUE_ATTR = "value";

    /**
     * Each _KEY is a message lookup key and the matching _DEFAULT is its fallback text.
     */
    public static final String ZOOM_IN_KEY = "JAJ_000_jsp.jpivot.zoomIn";
    public static final String ZOOM_IN_DEFAULT = "Zoom In";
    public static final String ZOOM_OUT_KEY = "JAJ_000_jsp.jpivot.zoomOut";
    public static final String ZOOM_OUT_DEFAULT = "Zoom Out";
    public static final String DRILL_POSITION_MEMBER_KEY = "JAJ_000_jsp.jpivot.drillPositionMember";
    /**
     * The collapse key and SHOW_SOURCE_DATA_KEY have no _DEFAULT partner in this class.
     */
    public static final String COLLAPSE_POSITION_MEMBER_KEY = "JAJ_000_jsp.jpivot.collapsePositionMember";
    public static final String DRILL_POSITION_MEMBER_DEFAULT = "Expand position (single click); Expand member (double click)";
    public static final String SHOW_SOURCE_DATA_KEY = "JAJ_000_showSourceData";

    public static final String MODE_DEFAULT = "up";

    /**
     * The expand-all, collapse-all and zoom-out-all groups each follow one pattern: id, img and
     * title attribute names, then a message key and its default.
     */
    public static final String ID_EXPAND_ALL_ATTR = "id-expand-all";
    public static final String IMG_EXPAND_ALL_ATTR = "img-expand-all";
    public static final String TITLE_EXPAND_ALL_ATTR = "title-expand-all";
    public static final String EXPAND_ALL_KEY = "JAJ_000_jsp.jpivot.expandAll";
    public static final String EXPAND_ALL_DEFAULT = "Expand All";

    public static final String ID_COLLAPSE_ALL_ATTR = "id-collapse-all";
    public static final String IMG_COLLAPSE_ALL_ATTR = "img-collapse-all";
    public static final String TITLE_COLLAPSE_ALL_ATTR = "title-collapse-all";
    public static final String COLLAPSE_ALL_KEY = "JAJ_000_jsp.jpivot.collapseAll";
    public static final String COLLAPSE_ALL_DEFAULT = "Collapse All";

    public static final String ID_ZOOM_OUT_ALL_ATTR = "id-zoom-out-all";
    public static final String IMG_ZOOM_OUT_ALL_ATTR = "img-zoom-out-all";
    public static final String TITLE_ZOOM_OUT_ALL_ATTR = "title-zoom-out-all";
    public static final String ZOOM_OUT_ALL_KEY = "JAJ_000_jsp.jpivot.zoomOutAll";
    public static final String ZOOM_OUT_ALL_DEFAULT = "Zoom Out All";

    public static final String SRC_ATTR = "src";
    public static final String WIDTH_ATTR = "width";
    public static final String HEIGHT_ATTR = "height";
    public static final String STYLE_ATTR = "style";
    /**
     * Default value for the style attribute, a CSS rule that turns off the border.
     */
    public static final String STYLE_ATTR_DEFAULT = "border:0;";
    public static final String USEMAP_ATTR = "usemap";

    public static final String COL_LABEL = "col";
    public static final String ROW_LABEL = "row";

    /**
     * The leading dot marks this as a suffix to append to another name.
     */
    public static final String DOT_DRILL_THROUGH_TABLE = ".drillthroughtable";

    /**
     * Names of the navigation actions the pivot table can perform.
     */
    public static final String EXPAND_ACTION = "expand";
    public static final String DRILL_DOWN_ACTION = "drillDown";
    public static final String DRILL_UP_ACTION = "drillUp";

    public static final String DEFAULT_FONT_LABEL = "defaultfont";

    /**
     * The only int constant here; every other constant is a String.
     */
    public static final int DEFAULT_VALUE = -1;
}
