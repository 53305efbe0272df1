/*
 * Holds the table model for a crosstab view. Header rows hold the column-group headers, and detail
 * rows hold the row-group headers and measure cells. The model also keeps sizing values, safe-mode
 * row and column limits, and query status. It is filled through addColumnHeader or addHeaderRow
 * per column-group level and addDetailRow per body row. Counts such as getNumberOfColumnGroups,
 * getNumberOfRows and isCollapsible are then derived from what was added. The header, row and cell
 * classes are non-static inner classes, so they read the outer model's row and column levels and
 * its node-index maps. Each header or cell builds a string of style class selectors from its
 * level, span, sibling position and summary flags. Jackson writes only the getters marked
 * @JsonProperty on those classes.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.ji.adhoc.view.CrosstabBaseViewModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents a data model for displaying data in a crosstab.
 */

public class CrosstabViewModel extends CrosstabBaseViewModel {

    public final String DATA_ROWS = "dataRows";
    public final String CROSSTAB_ROWS = "crosstabRows";
    public final String CROSSTAB_COLUMNS = "crosstabColumns";

    /**
     * Returned by getActionModelContext as the context name for this view's actions.
     */
    private static String ACTION_MODEL_CONTEXT = "adhocCrosstab";
    public static final String TITLE_CLASS = "XTTitleStyle";

    /**
     * Fixed width used for every cell; calculateTableWidth multiplies it by the column count.
     */
    public static final int DEFAULT_CELL_WIDTH = 100;
    private List<List<CrosstabHeader>> headerRows = new ArrayList<List<CrosstabHeader>>(); //top header row and all column group sub-rows
    private List<CrosstabRow> detailRows = new ArrayList<CrosstabRow>(); //rows containing row group headers and all measure values
    /**
     * Count of column header cells across the table body. getNumberOfColumns and
     * getMaxNumberOfColumns add the row-group count to it.
     */
    @JsonProperty private int numberOfColumnHeaderCells;
    /**
     * Give each row or column tree node a stable 0-based index the first time a cell asks for it,
     * through getTreeNodeIndex. Insertion order keeps getRowNodeSet and getColumnNodeSet in index
     * order.
     */
    private Map<TreeNode,Integer> rowNodeMap = new LinkedHashMap<TreeNode,Integer>();
    private Map<TreeNode,Integer> columnNodeMap = new LinkedHashMap<TreeNode,Integer>();
    private String defaultTitleHeight;
    private String defaultHeaderHeight;
    /**
     * Indexes of row and column groups that contain collapsed nodes. Both are null until set, and
     * the deprecated JSON builders read them without a null check.
     */
    private List<Integer> rowGroupsWithCollapsedNodes;
    private List<Integer> columnGroupsWithCollapsedNodes;
    private boolean showLabels = false;
    /**
     * Cap applied by getNumberOfColumns and getNumberOfRows while the matching safe mode is on;
     * both safe modes start on.
     */
    private int safeMemberCount;
    private boolean safeRowMode = true;
    private boolean safeColumnMode = true;
    private String queryStatus;
    private String queryStatusMessagePrefix;
    private AdhocMetadata metadata;
    private boolean mergeCrosstabCells;

    public static final String TOTAL_MEMBER = "Total";

    /**
     * Header carrying OLAP state: expanded and expandable flags, a measure-label flag, a sort
     * status and sliceable, inner and all flags. The sort status is one of the NO_SORT,
     * SORT_ASCENDING or SORT_DESCENDING codes. As a non-static inner class, it needs an enclosing
     * CrosstabViewModel to be constructed.
     */
    public class OLAPCrosstabHeader extends CrosstabHeader {
        private boolean expanded;
        private boolean expandable;
        protected boolean isMeasureLabel;
        private int sortStatus = NO_SORT;
        private boolean sliceable;
        private boolean isInner = false;
        private boolean isAll;

        public static final int NO_SORT = 0;
        public static final int SORT_ASCENDING = 1;
        public static final int SORT_DESCENDING = 2;

        public OLAPCrosstabHeader() {}

        public OLAPCrosstabHeader(int level, String label, int span, int inwardSpan, String path,
                                       boolean collapsed, boolean forColumnGroup, TreeNode node) {
            super(level, label, span, inwardSpan, path, collapsed, forColumnGroup, node);
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @JsonProperty
        public boolean isExpanded() {
            return expanded;
        }

        public void setExpandable(boolean expandable) {
            this.expandable = expandable;
        }

        @JsonProperty
        public boolean isExpandable() {
            return expandable;
        }

        public boolean getMeasureLabel() {
            return isMeasureLabel;
        }

        public void setMeasureLabel(boolean measureLabel) {
            this.isMeasureLabel = measureLabel;
        }

        @JsonProperty
        public int getSortStatus() {
            return sortStatus;
        }

        public void setSortStatus(int sortStatus) {
            this.sortStatus = sortStatus;
        }

        /**
         * A simpler selector builder than the six-argument one: a prefix, an optional "total" and
         * an optional "inner", always joined by single spaces. Empty parts therefore leave extra
         * spaces. Example: (true, false, true) gives "measure total " and (false, true, false)
         * gives "member  inner".
         */
        public void setHierarchicalClassSelectors(boolean isMeasure, boolean isInner, boolean isSummary) {
            String defaultPrefix = isMeasure ? "measure" : "member";
            String total = isSummary ? "total" : "";
            String boundary = isInner ? "inner" : "";
            hierarchicalSelectors = defaultPrefix + " " + total + " " + boundary;
        }

        public void setSliceable(boolean sliceable) {
            this.sliceable = sliceable;
        }

        @JsonProperty
        public boolean isSliceable() {
            return sliceable;
        }

        /**
         * Marks this header as inner when the current grouping
         * level plus its span reaches the last level.
         * @param lastLevel number of spans in a grouping
         * @param currentLevel current grouping level
         * @param span span of the current grouping
         */
        public void setIsInner(int lastLevel, int currentLevel, int span) {
            // Example: lastLevel 3, currentLevel 1 and span 2 give 1 + 2 == 3, so the header is
            // inner; span 1 at the same level gives false.
            this.isInner = (currentLevel + span == lastLevel);
        }

        @JsonProperty
        public boolean getIsInner() {
            return isInner;
        }

        public void setIsAll(boolean isAll) {
            this.isAll = isAll;
        }

        @JsonProperty
        public boolean getIsAll() {
            return isAll;
        }
    }

    /**
     * Cell whose selectors leave out the base cell's sibling-order and condition classes and mark
     * blank cells instead.
     */
    public class OLAPCrosstabCell extends CrosstabCell {

        public static final String EMPTY_REPLACEMENT = "&nbsp;";

        public OLAPCrosstabCell(TreeNode rowNode, TreeNode colNode, boolean hasRowGroups, boolean hasColumGroups) {
            super(rowNode, colNode, hasRowGroups, hasColumGroups);
        }

        @Override
        public void setHierarchicalSelectors() {
            // A cell is blank when it has no values, or only the single placeholder
            // EMPTY_REPLACEMENT; two placeholders do not count as blank.
            boolean isEmpty = getValues().isEmpty() ||
                    (getValues().size() == 1 && EMPTY_REPLACEMENT.equals(getValues().get(0)));
            // Example: a single "&nbsp;" value on a row-summary cell gives "value blank total",
            // while a filled non-summary cell gives just "value".
            hierarchicalSelectors = "value" + (isEmpty?" blank":"") +
                    ((isColumnSummaryCell() || isRowSummaryCell())?" total":"");
        }
    }

    @JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE)
    public class CrosstabHeader {
        private int level;
        private String label;
        private int span;
        /**
         * Defaults to 1, and the seven-argument constructor also passes 1. isCollapsible treats
         * any other value as not collapsible.
         */
        private int inwardSpan = 1;
        private String path;
        private boolean collapsed;
        private boolean forColumnGroup;
        /**
         * Set by one of the setHierarchicalClassSelectors overloads; it stays null, and is
         * serialized as null, until one of them runs.
         */
        protected String hierarchicalSelectors;
        private TreeNode node;

        public CrosstabHeader() {
        }

        public CrosstabHeader(int level, String label, int span, String path, boolean collapsed, boolean forColumGroup,
                              TreeNode node) {
            this(level, label, span, 1, path, collapsed, forColumGroup, node);
        }

        public CrosstabHeader(int level, String label, int span, int inwardSpan, String path, boolean collapsed,
                              boolean forColumGroup, TreeNode node) {
            this.level = level;
            this.label = label;
            this.span = span;
            this.inwardSpan = inwardSpan;
            this.path = path;
            this.collapsed = collapsed;
            this.forColumnGroup = forColumGroup;
            this.node = node;
        }

        @JsonProperty
        public int getInwardSpan() {
            return inwardSpan;
        }

        public void setInwardSpan(int inwardSpan) {
            this.inwardSpan = inwardSpan;
        }

        @JsonProperty
        public String getLabel() {
            return label;
        }

        public void setLabel(String value) {
            this.label = value;
        }

        @JsonProperty
        public int getSpan() {
            return span;
        }

        public void setSpan(int span) {
            this.span = span;
        }

        @JsonProperty
        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        @JsonProperty
        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public boolean isCollapsed() {
            return collapsed;
        }

        public void setIsCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }

        /**
         * Reads the outer model's group counts: column groups are the header rows and row groups
         * are the row levels. With 3 row groups, headers at levels 0 and 1 can collapse and level
         * 2 cannot. A header with inwardSpan 2 never can.
         */
        public boolean isCollapsible() {
            int numberOfGroups = this.forColumnGroup ? getNumberOfColumnGroups() : getNumberOfRowGroups();
            return (level < numberOfGroups - 1) && (getInwardSpan() == 1);
        }

        public TreeNode getNode() {
            return node;
        }

        public void setNode(TreeNode node) {
            this.node = node;
        }

        public void setIsForColumn(boolean bool) {
        	this.forColumnGroup = bool;
        }

        // A header is a summary header when its node's member is the "all values" member.
        @JsonProperty
        public boolean getIsSummaryCrosstabHeader() {
            TreeNode treenode = getNode();
            if (treenode!=null) {
                DimensionMember member = treenode.getMember();
                return (member instanceof AllValuesDimensionMember);
            }
            return false;
        }

        @JsonProperty
        public String getHierarchicalClassSelectors() {
            return hierarchicalSelectors;
        }

        /**
         * Sets classes for different levels in header {@link OLAPCrosstabHeader}
         * also this takes into account if transformed crosstab headers are row headers or
         * column headers.
         *
         * @param lastLevel last level of hierarchy relative to the set
         * @param currentLevel current level of the hierarchy relative to the set
         * @param span span of hierarchical level set
         * @param indexInGroupMember index of the position of a element in the hierarchy
         * @param maxGroupIndex max number of hierarchy levels available
         * @param conditionLevel level appended to the condition selector
         */
        public void setHierarchicalClassSelectors(int lastLevel, int currentLevel, int span,
                                    int indexInGroupMember, int maxGroupIndex, int conditionLevel) {
            String defaultMemberPrefix = "label member";
            // The summary prefix is crossed over: a column-group summary header is labelled
            // rowSummary and a row-group one columnSummary.
            String defaultSummaryPrefix = this.forColumnGroup? "label rowSummary" : "label columnSummary";
            String boundary = "";
            String interactiveSelector = "";
            String order = this.forColumnGroup ? "columnOrder_" : "rowOrder_";
            String condition = this.forColumnGroup ? "columnCondition_" : "rowCondition_";
            // Index of the last level, used only so that a set with one level is not marked outer.
            int actualLast = lastLevel-1;

            boolean isSummaryCell = getIsSummaryCrosstabHeader();
            String defaultPrefix = isSummaryCell? defaultSummaryPrefix: defaultMemberPrefix;

            // Boundary is picked in order: grand for a level-0 summary header, then inner when
            // currentLevel + span reaches lastLevel, then outer at level 0 when that is not also
            // the last level; otherwise it is empty. Example: lastLevel 3, currentLevel 0, span 1
            // and no summary fall through to outer.
            if(currentLevel==0 && isSummaryCell){
                boundary = "grand"; //Summary row or column with last level set
            }else if(currentLevel+span==lastLevel){
                boundary = "inner";
            }else if(currentLevel==0 && currentLevel!=actualLast){
            	boundary = "outer";
            }

            // Inner headers get no open or closed class; every other header reflects its collapsed
            // flag.
            if (!boundary.equalsIgnoreCase("inner")) {
                interactiveSelector = (collapsed ? "closed" : "open");
            }
            // Position 0 is tested before last, so a one-member group is marked first. Positions
            // between first and maxGroupIndex get no order class.
            if (indexInGroupMember == 0) {
                order += "first";
            } else if(indexInGroupMember >= maxGroupIndex){
                order += "last";
            } else{
                order = "";
            }
            condition += conditionLevel;

            // Summary headers carry only the prefix and boundary. Example: a non-summary column
            // header with the values above, not collapsed, index 0 and conditionLevel 0 gives
            // "label member outer open columnCondition_0 columnOrder_first".
            if(isSummaryCell){
                hierarchicalSelectors = defaultPrefix + " " + boundary;
            }else{
                hierarchicalSelectors = defaultPrefix + " " + boundary + " " + interactiveSelector + " " + condition
                        +  " " + order;
            }

        }
    }




    @JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE)
    public class CrosstabRow {
        private List<CrosstabHeader> rowHeaders = new ArrayList<CrosstabHeader>(); //row group cells along left side of table
        private List<CrosstabCell> cells = new ArrayList<CrosstabCell>(); //cells for measures within table body

        public CrosstabRow() {
        }

        @JsonProperty
        public List<CrosstabCell> getCells() {
            return cells;
        }

        public void addCell(CrosstabCell cell) {
            cells.add(cell);
        }

        public int getRowHeaderCount() {
            return rowHeaders.size();
        }

        @JsonProperty
        public List<CrosstabHeader> getRowHeaders() {
            return rowHeaders;
        }

        /**
         * Implicitly adds row headers as needed up to the level given.
         * @param level: 0 based
         * @param rowHeader
         */
        public void setRowHeader(int level, CrosstabHeader rowHeader) {
            // Pads with null so the header lands at its level index. Example: an empty row given
            // level 2 becomes [null, null, header], and getRowHeaderCount then reports 3.
            while (rowHeaders.size() <= level) {
                rowHeaders.add(null);
            }
            rowHeaders.set(level, rowHeader);
        }
    }

    @JsonAutoDetect(getterVisibility= JsonAutoDetect.Visibility.NONE, isGetterVisibility= JsonAutoDetect.Visibility.NONE)
    public class CrosstabCell {
        private TreeNode rowNode;
        private TreeNode columnNode;
        private boolean hasRowGroups;
        private boolean hasColumnGroups;
        protected String hierarchicalSelectors;
        private List values = new ArrayList();
        private boolean drillable;

        public CrosstabCell() {
        }

        public CrosstabCell(TreeNode rowNode, TreeNode colNode, boolean hasRowGroups, boolean hasColumnGroups) {
            this.rowNode = rowNode;
            this.columnNode = colNode;
            this.hasRowGroups = hasRowGroups;
            this.hasColumnGroups = hasColumnGroups;
        }

        public int getRowNodeLevel() {
            return rowNode.getLevel();
        }

        public int getColNodeLevel() {
            return columnNode.getLevel();
        }

        @JsonProperty
        public String getHierarchicalSelectors() {
            return hierarchicalSelectors;
        }

        /**
         * Builds the base selector string from summary flags, node levels and sibling positions. A
         * flags string of exactly "1" marks the last, grand, row or column.
         */
        public void setHierarchicalSelectors() {
        	String index = "";
        	String grand = "";
        	String summary = "";
        	String rowOrder = "";
        	String colOrder = "";
        	String conditionLevels = "";
        	String defaultPrefix = "value summary";

            // A summary column is labelled rowSummary and a summary row columnSummary. Both carry
            // a leading space that the later overrides drop.
            if(isColumnSummaryCell()){
            	summary = " rowSummary";
            }else if(isRowSummaryCell()){
            	summary = " columnSummary";
            }

            conditionLevels = "rowCondition_" + getRowNodeLevel() + " columnCondition_" + getColNodeLevel();

            // Sibling order is computed only when both nodes have parents, so cells on root nodes
            // get no order classes.
            TreeNode rowParent = getParent(this.rowNode);
            TreeNode colParent = getParent(this.columnNode);

            boolean lastRow = this.rowNode.getSummaryFlags().equals("1");
            boolean lastColumn = this.columnNode.getSummaryFlags().equals("1");

            if (rowParent != null  && colParent != null) {

                int maxRowSiblings = rowParent.getChildren().size();
                int maxColSiblings = colParent.getChildren().size();
                // Middle siblings, and a node not found among its parent's children, get no order
                // class. With a single child, index 0 is marked first, not last.
                int rowNodeGroupIndex = getTreeNodeRowIndex(this.rowNode, rowParent.getChildren());
                if (rowNodeGroupIndex > -1) {
                    if (rowNodeGroupIndex == 0) {
                        rowOrder += "rowOrder_first";
                    } else if(rowNodeGroupIndex == maxRowSiblings - 1) {
                        rowOrder += "rowOrder_last";
                    }
                }
                int columnNodeGroupIndex = getTreeNodeColumnIndex(this.columnNode, colParent.getChildren());
                if (columnNodeGroupIndex > -1) {
                    if (columnNodeGroupIndex == 0) {
                        colOrder += "columnOrder_first";
                    } else if (columnNodeGroupIndex == maxColSiblings - 1) {
                        colOrder += "columnOrder_last";
                    }
                }
            }

            if(lastRow || lastColumn){
            	grand = "grand";
            }

            // At the last row and last column of their sibling groups, the cell takes both summary
            // classes and drops the condition classes.
            if(colOrder.equals("columnOrder_last") && rowOrder.equals("rowOrder_last")){
            	summary = "rowSummary columnSummary";
            	conditionLevels = "";
            }

            // Checked last, so it overrides the previous case. Example: column flags "2" and row
            // flags "1" give "value summary grand rowSummary columnSummary bottom" followed by the
            // condition and order parts.
            if(isColumnSummaryCell() && lastRow){
            	summary = "rowSummary columnSummary bottom";
            }

            hierarchicalSelectors = defaultPrefix +  " "  +  grand +  " "  + summary +  " "  + conditionLevels +  " "  + rowOrder +  " "  + colOrder;
        }



        private int getTreeNodeColumnIndex(TreeNode node, List<TreeNode> siblings) {
           return getTreeNodeGroupIndex(node, siblings);
        }

        private int getTreeNodeRowIndex(TreeNode node, List<TreeNode> siblings) {
            return getTreeNodeGroupIndex(node, siblings);
        }

        /**
         * Compares by reference, not equals, and scans the whole list, so a node listed twice
         * yields its later index; -1 means not found.
         */
        private int getTreeNodeGroupIndex(TreeNode node, List<TreeNode> siblings) {
            int index = -1;
            for(int i = 0; i < siblings.size(); i++) {
                if(node == siblings.get(i)) {
                    index = i;
                }
            }
            return index;
        }

        private TreeNode getParent(TreeNode node) {
            return node.getParent();
        }

        public String getColumnSummaryFlags() {
            return columnNode.getSummaryFlags();
        }

        public String getRowSummaryFlags() {
            return rowNode.getSummaryFlags();
        }

        /**
         * Index comes from the outer model's node map and is assigned on first request. Each call,
         * including serialization of a cell, adds unseen nodes to rowNodeMap or columnNodeMap in
         * the order cells are visited.
         */
        @JsonProperty
        public int getRowGroupPathIndex() {
            return getTreeNodeIndex(rowNode, true);
        }

        @JsonProperty
        public int getColumnGroupPathIndex() {
            return getTreeNodeIndex(columnNode, false);
        }

        /**
         * True whenever the column node's summary flags are non-empty; the flags must not be null.
         */
        protected boolean isColumnSummaryCell() {
            return !this.columnNode.getSummaryFlags().equalsIgnoreCase("") ||
                    this.columnNode.getSummaryFlags().length() > 0;
        }

        protected boolean isRowSummaryCell() {
            return !this.rowNode.getSummaryFlags().equalsIgnoreCase("") ||
                    this.rowNode.getSummaryFlags().length() > 0;
        }

        public boolean isSummaryCell() {
            return isColumnSummaryCell() || isRowSummaryCell();
        }

        /**
         * For a summary column the name comes from the group one level above the node: level 1
         * maps to group 0 and level 3 to group 1. For a regular column it is group level - 1, with
         * level 0 clamped to group 0.
         */
        public String getNonSummaryColumnGroupName() {
            if (!getColumnSummaryFlags().equals("")) {
                if (columnNode.getLevel() == 1) {
                    return getColumnLevels().get(0).getName();
                }
               return getColumnLevels().get(columnNode.getLevel() - 2).getName();
            }
            int groupIndex = Math.max(0, columnNode.getLevel() - 1);
            return getColumnLevels().get(groupIndex).getName();
        }

        /**
         * Without column groups every cell reports "Total". A summary column at level 1 also
         * reports "Total", and deeper summary columns report their parent member's name.
         */
        public String getNonSummaryColumnGroupMember() {
            if (!hasColumnGroups) {
                return TOTAL_MEMBER;
            }

            if(!getColumnSummaryFlags().equals("")) {
                if(columnNode.getLevel() == 1) {
                    return TOTAL_MEMBER;
                }
                return columnNode.getParent().getMember().getName();
            }

            return columnNode.getMember().getName();
        }

        /**
         * Mirrors getNonSummaryColumnGroupName for the row side.
         */
        public String getNonSummaryRowGroupName() {
            if (!getRowSummaryFlags().equals("")) {
                if (rowNode.getLevel() == 1) {
                    return getRowLevels().get(0).getName();
                }
                return getRowLevels().get(rowNode.getLevel() - 2).getName();
            }
            int groupIndex = Math.max(0, rowNode.getLevel() - 1);
            return getRowLevels().get(groupIndex).getName();
        }

        public String getNonSummaryRowGroupMember() {
            if (!hasRowGroups) {
                return TOTAL_MEMBER;
            }

            if(!getRowSummaryFlags().equals("")) {
                if(rowNode.getLevel() == 1) {
                    return TOTAL_MEMBER;
                }
                return rowNode.getParent().getMember().getName();
            }

            return rowNode.getMember().getName();
        }

        /**
         * Picks the body style class, then appends a border class. Example: row flags "1" and
         * column flags "" give summaryLevel 1, with lastRow true and lastColumn false. The row
         * branch then yields "XTRow1", and both flags "1" yield "XTGrandTotal".
         */
        public String getHTMLClassNameForBuckets() {
            StringBuffer buffer = new StringBuffer();
            String colSummaryFlags = getColumnSummaryFlags();
            String rowSummaryFlags = getRowSummaryFlags();
            //If the # of summary cells for the corresponding row or column is > 0, we build summary row or summary column
            int summaryLevel = Math.max(colSummaryFlags.length(), rowSummaryFlags.length());
            if (summaryLevel == 0) {
                buffer.append("XTMeasureCell");
            }
            else {
                boolean lastRow = rowSummaryFlags.equals("1");
                boolean lastColumn = colSummaryFlags.equals("1");

                if (lastColumn && lastRow) {
                    buffer.append("XTGrandTotal");
                }
                else if(rowSummaryFlags.length() > 0 && !lastColumn) {
                    buffer.append(getStyleForRowSummary(rowSummaryFlags.substring(0, 1)));
                }
                else {
                    buffer.append(getStyleForColSummary(colSummaryFlags.substring(0, 1)));
                }
            }

            // The border suffix depends only on which group axes exist; column groups alone and
            // both axes share XTNoTpLtBrd.
            if (hasColumnGroups && hasRowGroups) {
                buffer.append(" XTNoTpLtBrd");
            }
            else if (hasColumnGroups){
                buffer.append(" XTNoTpLtBrd");
            }
            else if (hasRowGroups){
                buffer.append(" XTNoTpBrd");
            }
            else{
                buffer.append(" XTAllBrd");
            }
            return buffer.toString();
        }

        /**
         * Only the first flag character is passed in; any value other than "1" or "2" maps to the
         * third style.
         */
        public String getStyleForColSummary(String level) {
            if(level.equals("1")) {
                return "XTColumn1";
            }
            else if (level.equals("2")) {
                return "XTColumn2";
            }

            return "XTColumn3";
        }

        public String getStyleForRowSummary(String level) {
            if(level.equals("1")) {
                return "XTRow1";
            }
            else if (level.equals("2")) {
                return "XTRow2";
            }

            return "XTRow3";
        }

        public int getNumberOfValues() {
            return values.size();
        }

        /**
         * Stacked values share one cell, so each gets a smaller height when there are two or more.
         */
        public String getHeightPerValue() {
            return values.size() > 1? "20px":"30px";
        }

        public List getValues() {
            return values;
        }

        public void addValue(String value) {
            values.add(value);
        }

        public void setDrillable(boolean drillable) {
            this.drillable = drillable;
        }

        @JsonProperty
        public boolean isDrillable() {
            return drillable;
        }

        @JsonProperty
        public String getCellValue() {
            // Reads the first value only, so the cell must hold at least one value.
            return String.valueOf(getValues().get(0));
        }
    }

    @Override
    public String getRegularTitleClass() {
        return TITLE_CLASS;
    }
    
    public int getHeaderRowCount() {
        return headerRows.size();
    }
    
    public List<List<CrosstabHeader>> getHeaderRows() {
        return headerRows;
    }
    
    public void addHeaderRow() {
        headerRows.add(new ArrayList<CrosstabHeader>());
    }
    
    public int getDetailRowCount() {
        return detailRows.size();
    }
    
    public List<CrosstabRow> getDetailRows() {
        return detailRows;
    }
    
    /**
     * Column groups are counted as header rows, so addColumnHeader at a new level raises this
     * count.
     */
    public int getNumberOfColumnGroups() {
        return getHeaderRowCount();
    }
    
    /**
     * Counts every row level, including null placeholder groups that getHasConcreteRowGroups
     * rejects.
     */
    public int getNumberOfRowGroups() {
        return getRowLevels().size();
    }

    @JsonProperty
    public int getNumberOfMeasures() {
    	return getMeasures().size();
    }
    
    /**
     * At least 1, so the spacer still spans a column when there are no row groups.
     */
    public int getColumnSpanForSpacer() {
        return getNumberOfRowGroups() > 0 ? getNumberOfRowGroups() : 1;
    }
    
    /**
     * Never below 2, even with zero or one column header cell.
     */
    public int getColumnSpanForMeasuresPlaceholder() {
    	return Math.max(2, getNumberOfColumnHeaderCells());
    }
    
    /**
     * At least 1, so the placeholder still spans a row when the body is empty.
     */
    public int getRowSpanForMeasuresPlaceholder() {
        return getDetailRowCount() > 0 ? getDetailRowCount() : 1;
    }
    
    /**
     * Reads the first detail row, so at least one row must have been added. That row's header list
     * length, null padding included, is the count.
     */
    public int getRowGroupCount() {
    	return detailRows.get(0).getRowHeaderCount();
    }
    
    /**
     * Only the first level's summary setting is consulted.
     */
    public boolean getIsRowGroupSummaryShowing() {
        if (getRowLevels() != null && getRowLevels().size() > 0) {
            CrosstabGroup group = getRowLevels().get(0);
            return group.getIsShowingSummary();
        }
        return false;
    }
    
    public boolean getIsColGroupSummaryShowing() {
        if (getColumnLevels() != null && getColumnLevels().size() > 0) {
            CrosstabGroup group = getColumnLevels().get(0);
            return group.getIsShowingSummary();
        }
        return false;
    }
    
    /**
     * Adds empty header rows up to the level, then appends the header. Example: a first call with
     * level 2 creates rows 0, 1 and 2 and puts the header in row 2.
     */
    public void addColumnHeader(int level, CrosstabHeader header) {
    	while (headerRows.size() <= level) {
    		headerRows.add(new ArrayList<CrosstabHeader>());
    	}
        headerRows.get(level).add(header);
    }
    
    public void addDetailRow(CrosstabRow row) {
        detailRows.add(row);
    }

    /**
     * False when there are no row levels, or when the first one is a null placeholder group or
     * level.
     */
    @JsonProperty
    public boolean getHasConcreteRowGroups() {
        return getRowLevels().size() > 0 && !(getRowLevels().get(0) instanceof NullCrosstabGroup)
            && !(getRowLevels().get(0) instanceof NullCrosstabLevel);
    }
    
    public List<Integer> getRowGroupsWithCollapsedNodes() {
        return rowGroupsWithCollapsedNodes;
    }

    public void setRowGroupsWithCollapsedNodes(List<Integer> rowGroupsWithCollapsedNodes) {
        this.rowGroupsWithCollapsedNodes = rowGroupsWithCollapsedNodes;
    }
    
    public List<Integer> getColumnGroupsWithCollapsedNodes() {
        return columnGroupsWithCollapsedNodes;
    }

    public void setColumnGroupsWithCollapsedNodes(List<Integer> columnGroupsWithCollapsedNodes) {
        this.columnGroupsWithCollapsedNodes = columnGroupsWithCollapsedNodes;
    }
    
    public int getDefaultCellWidth() {
        return DEFAULT_CELL_WIDTH;
    }
    
    public String getDefaultHeaderHeight() {
        return defaultHeaderHeight;
    }

    public void setDefaultHeaderHeight(String defaultHeaderHeight) {
        this.defaultHeaderHeight = defaultHeaderHeight;
    }
    
    public String getDefaultTitleHeight() {
        return defaultTitleHeight;
    }

    public void setDefaultTitleHeight(String defaultTitleHeight) {
        this.defaultTitleHeight = defaultTitleHeight;
    }

    /**
     * In safe column mode, header cells are capped at safeMemberCount. Example: 120 header cells,
     * a cap of 50 and 2 row groups give 52; with safe mode off the result is 122.
     */
    public int getNumberOfColumns() {
        if(isSafeColumnMode()) {
            return Math.min(getSafeMemberCount(), numberOfColumnHeaderCells) + getNumberOfRowGroups();
        }
        return getMaxNumberOfColumns();
    }

    public int getMaxNumberOfColumns() {
        return numberOfColumnHeaderCells + getNumberOfRowGroups();
    }

    /**
     * Same cap on detail rows. Example: 300 detail rows, a cap of 50 and 2 column groups give 52.
     */
    public int getNumberOfRows() {
        if(isSafeRowMode()) {
            return Math.min(getSafeMemberCount(), getDetailRowCount()) + getNumberOfColumnGroups();
        }
        return getDetailRowCount() + getNumberOfColumnGroups();
    }

    @JsonProperty
    public int getNumberOfColumnHeaderCells() {
        return numberOfColumnHeaderCells;
    }
    
    public void setNumberOfColumnHeaderCells(int numberOfColumnHeaderCells) {
        this.numberOfColumnHeaderCells = numberOfColumnHeaderCells;
    }
    
    public boolean getShowLabels() {
        return showLabels;
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    /**
     * Lists, in ascending order, the column group indexes below the group count that appear in the
     * collapsed list, such as "[ 0, 2 ]". With none it returns "[  ]"; the collapsed list must be
     * set first.
     */
    @Deprecated
    public String getColumnGroupsWithCollapsedNodeJSON() {
        StringBuffer stringBuffer = new StringBuffer();
        boolean first = true;
        stringBuffer.append("[ ");
        int numberOfGroups = getNumberOfColumnGroups();
        for(int index = 0; index < numberOfGroups; index++) {
            if(getColumnGroupsWithCollapsedNodes().contains(index)) {
                if(!first) {
                    stringBuffer.append(", ");
                }
                stringBuffer.append(index);
                first = false;
            }
        }
        stringBuffer.append(" ]");
        return stringBuffer.toString();
    }

    /**
     * Same format, bounded by the row-group count and the row collapsed list.
     */
    @Deprecated
    public String getRowGroupsWithCollapsedNodeJSON() {
        StringBuffer stringBuffer = new StringBuffer();
        boolean first = true;
        stringBuffer.append("[ ");
        int numberOfGroups = getNumberOfRowGroups();
        for(int index = 0; index < numberOfGroups; index++) {
            if(getRowGroupsWithCollapsedNodes().contains(index)) {
                if(!first) {
                    stringBuffer.append(", ");
                }
                stringBuffer.append(index);
                first = false;
            }
        }
        stringBuffer.append(" ]");
        return stringBuffer.toString();
    }
    
    /**
     * Example: 5 columns give 500, so with minimumWidth 600 the table width is 600.
     */
    public void calculateTableWidth(int minimumWidth) {
        //we currently use a fixed cell width, so just multiply number of cells and the size of each
        setTableWidth(Math.max(DEFAULT_CELL_WIDTH * getNumberOfColumns(), minimumWidth));
    }

    /**
     * Removes "0" from the list stored under maxRowChoices and returns that same list object; the
     * property must be present.
     */
    public List getNonZeroMaxRowChoices() {
        List choices = (List)getPropertyMap().get("maxRowChoices");
        if (choices.contains("0")) {
            choices.remove("0");
        }
        return choices;
    }
    
    public boolean getIsCrosstab() {
        return true;
    }
    
    @Override
    public boolean getHasGroupTarget() {
        // Does not support group target
        return false;
    }
    
    @Override
    public String getActionModelContext() {
        return ACTION_MODEL_CONTEXT;
    }

    @Override
    public String getViewStylesheets() {
        return getViewResource("viewStylesheets");
    }
    
    @Override
    public String getViewScripts() {
        return getViewResource("viewScripts");
    }
    
    @Override
    public String getAjaxControllerURL() {
        return getViewResource("ajaxControllerURL");
    }

    @Override
    public String getMainViewName() {
        return getViewResource("mainViewName");
    }

    public String getReportPage() {
        return getViewResource("reportPage");
    }

    /**
     * Any casing of "true" counts, and every other value shows empty rows; the property must not
     * be null.
     */
    public boolean getIsHideEmptyRows() {
        String tf = getHideEmptyRows();
        if (tf.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }
    
    public boolean getIsNotHideEmptyRows() {
        return !getIsHideEmptyRows();
    }
    
    /**
     * Hands out indexes in first-seen order: the first new node gets 0 and the next new one 1,
     * while repeat nodes get their stored index. Lookups rely on TreeNode's equals and hashCode.
     */
    private int getTreeNodeIndex(TreeNode node, boolean isRow) {
        Map<TreeNode, Integer> map = isRow ? rowNodeMap : columnNodeMap;
        Integer i = map.get(node);
        if (i == null) {
            i = map.size();
            map.put(node, i);
        }
        return i;
    }

    public Set<TreeNode> getRowNodeSet() {
        return rowNodeMap.keySet();
    }

    public Set<TreeNode> getColumnNodeSet() {
        return columnNodeMap.keySet();
    }

    @JsonProperty
    public int getSafeMemberCount() {
        return safeMemberCount;
    }

    public void setSafeMemberCount(int count) {
        this.safeMemberCount = count;
    }

    @JsonProperty
    public boolean isSafeRowMode() {
        return safeRowMode;
    }

    public void setSafeRowMode(boolean safeRowMode) {
        this.safeRowMode = safeRowMode;
    }

    @JsonProperty
    public boolean isSafeColumnMode() {
        return safeColumnMode;
    }

    public void setSafeColumnMode(boolean safeColumnMode) {
        this.safeColumnMode = safeColumnMode;
    }

    @Override
    public void setQueryStatus(String queryStatus) {
        this.queryStatus = queryStatus;
    }

    @Override
    @JsonProperty
    public String getQueryStatus() {
        return queryStatus;
    }

    public void setQueryStatusMessagePrefix(String queryStatusMessagePrefix) {
        this.queryStatusMessagePrefix = queryStatusMessagePrefix;
    }

    @JsonProperty
    public String getQueryStatusMessagePrefix() {
        // In OLAP mode a fixed message prefix is returned and the stored prefix is ignored.
        return getIsOlapMode()?"ADH_264_XTAB_STATUS_":queryStatusMessagePrefix;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /**
     * Cache built by getColumnGroups on first use and then returned as is, so later changes to the
     * column levels are not reflected.
     */
    private List<CrosstabLevel> columnLevelsNoRecursion = null;

    /**
     * Keeps levels whose recursive level number is 0 or less. Every column group must be a
     * CrosstabLevel, or the cast fails.
     */
    private List<CrosstabLevel> getColumnGroups(boolean includeRecursive) {
        if (columnLevelsNoRecursion != null) {
            return columnLevelsNoRecursion;
        }
        columnLevelsNoRecursion = new ArrayList<CrosstabLevel>();
        for (CrosstabGroup cg: getColumnLevels()) {
            CrosstabLevel cl = (CrosstabLevel) cg;
            if (cl.getRecursiveLevelNumber() <= 0) {
                columnLevelsNoRecursion.add(cl);
            }
        }
        return columnLevelsNoRecursion;
    }

    /**
     * Row-side cache with the same build-once behaviour as the column cache.
     */
    private List<CrosstabLevel> rowLevelsNoRecursion = null;

    /**
     * Same filter and cast as getColumnGroups, applied to the row levels.
     */
    private List<CrosstabLevel> getRowGroups(boolean includeRecursive) {
        if (rowLevelsNoRecursion != null) {
            return rowLevelsNoRecursion;
        }
        rowLevelsNoRecursion = new ArrayList<CrosstabLevel>();
        for (CrosstabGroup cg: getRowLevels()) {
            CrosstabLevel cl = (CrosstabLevel) cg;
            if (cl.getRecursiveLevelNumber() <= 0) {
                rowLevelsNoRecursion.add(cl);
            }
        }
        return rowLevelsNoRecursion;
    }

    @Override
    public String getViewType() {
        return viewType;
    }

    /**
     * Default view type until setViewType replaces it.
     */
    private String viewType = "olap_crosstab";

    public void setMetadata(AdhocMetadata metadata) {
        this.metadata = metadata;
    }

    public AdhocMetadata getMetadata() {
        return metadata;
    }

    public void setMergeCrosstabCells(boolean mergeCrosstabCells) {
        this.mergeCrosstabCells = mergeCrosstabCells;
    }

    public boolean isMergeCrosstabCells() {
        return mergeCrosstabCells;
    }
}
