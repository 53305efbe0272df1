/*
 * Flattens a two-axis dimension result into a flat dataset in which each row is one pairing of a
 * visible lowest-level row-axis node with a visible lowest-level column-axis node. Construction
 * registers columns in a fixed order: row level labels, column level labels, measures, then
 * discriminator and raw-value columns. Each column name is recorded in fieldMappings with its kind
 * and the axis level it reads. The inner iterator walks rows in the outer loop and columns in the
 * inner loop, and getObject answers a column by climbing the current row or column node to the
 * mapped level and reading that ancestor or the cell from the DimensionDataSet.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.PagedDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dimengine.formatting.Formatter;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.query.AdhocMultiAxisQuery;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.service.AdhocEngineService;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * This class is what you want to get access to datarator, or how to implement a "crosstab dataset".
 * To use this class, do the following:
 * <ol>
 *   <li>Instantiate an instance of UnrolledDimensionDataSet</li>
 *   <li>Set the DimensionDataSet</li>
 *   <li>Add appropriate level columns</li>
 *   <li>Add appropriate measures</li>
 *   <li>Get fields or whatever is listed in AbstractDataset</li>
 * </ol>
 */
public class UnrolledDimensionDataSet extends AbstractDataSet implements PagedDataSet {

    protected static Logger log = LogManager.getLogger(UnrolledDimensionDataSet.class);

	/**
	 * Default suffix appended to a measures level's name to form its measure-ID column name.
	 */
	public static final String DEFAULT_MEASURE_ID_SUFFIX = "__IDENTIFIER";

	/**
	 * Default suffix appended to a level name to form its Boolean discriminator column name.
	 */
	public static final String DEFAULT_DISCRIMINATOR_SUFFIX = "__DISCRIMINATOR";

	/**
	 * Default suffix appended to a level name to form its raw-value column name.
	 */
	public static final String DEFAULT_RAW_SUFFIX = "__RAW";

	/**
	 * Message key that getTotalsLabel looks up for "all" and placeholder members.
	 */
	public static final String ADHOC_CROSSTAB_TOTAL_KEY = "ADH_231_TOTALS";
	
	/**
	 * Message key that getOtherLabel looks up for OTHER members.
	 */
	public static final String ADHOC_CROSSTAB_OTHER_KEY = "ADH_231_OTHER";
	
	public static final String ADHOC_CROSSTAB_ALL_KEY = "ADH_231_ALL";
    
	/**
	 * Source of the axis trees and cell values; getIterator throws IllegalArgumentException while
	 * it is null.
	 */
	private DimensionDataSet dds;

    protected String grandTotalColumnLabel = "_GRAND__TOTAL_";
    /**
     * Read while addFields runs in the constructor, so changing it later does not rename columns
     * already registered.
     */
    protected String discriminatorSuffix = DEFAULT_DISCRIMINATOR_SUFFIX;
    protected String rawSuffix = DEFAULT_RAW_SUFFIX;
    protected String measureIDSuffix = DEFAULT_MEASURE_ID_SUFFIX;
    protected boolean fromDomain = true;
    protected AdhocEngineService adhocEngine;
    protected Formatter formatter;
    private TimeZone timeZone;
    private Locale locale;
    /**
     * Paging values set only by getPage on the copy it returns; on any other instance they stay 0.
     */
    private int offset;
    private int pageSize;
	/**
	 * All field mappings for the query; addFields turns only the MEASURE entries into columns, and
	 * getPage hands the same collection to its copy.
	 */
	Collection<AdhocDDSField> adhocDDSFieldList;
    
    /**
     * This is the mapping that tells the dataset what each column represents.
     */
    protected Map<String, AdhocDDSField> fieldMappings = new LinkedHashMap<String, AdhocDDSField>();

    /**
     * Needed by addFields for the axes and by toAddRawValueColumn for the data strategy.
     */
    protected CompiledQuery cq;
    
    /**
     * Maps each measure field name to its display label.
     */
	protected Map<String, String> measueFieldNameToLabel = new LinkedHashMap<String, String>();

    /**
     * Registers no columns and leaves dds null; setDimensionDataSet must be called before
     * iterating.
     */
    public UnrolledDimensionDataSet() {
    }

    /**
     * Takes engine and formatter from the strategy; the locale falls back to the thread's
     * LocaleContextHolder locale when the adhoc data has none, and the time zone comes from
     * TimeZoneContextHolder. The cast requires the strategy to be an InternalDataStrategy, else a
     * ClassCastException.
     */
    protected void init(AdhocDataStrategy wrappedStrategy, CompiledQuery cq) {
        adhocEngine = wrappedStrategy.getAdhocEngine();
        timeZone =TimeZoneContextHolder.getTimeZone();
		locale = wrappedStrategy.getAdhocData().getLocale();
		
		if (locale == null) {
			locale = LocaleContextHolder.getLocale();
		}
		
        formatter = wrappedStrategy.getFormatterFactory().getAdhocCategorizationFormatter(locale,
				timeZone);

		adhocDDSFieldList = ((InternalDataStrategy) wrappedStrategy).getDimensionDataSetMapping(cq).values();
    }
    
    
    /**
     * Slimmed down init method that works for usage in Domain.
     * The wrapped strategy isn't used at all.
     */
    protected void init (AdhocEngineService adhocEngine, Locale locale, Formatter formatter, 
    		Collection<AdhocDDSField> adhocDDSFieldList) {
    	// Unlike the strategy-based init, the given locale is stored as is, with no fallback when
    	// it is null.
    	this.adhocEngine = adhocEngine;
    	timeZone =TimeZoneContextHolder.getTimeZone();
    	this.locale = locale;
    	this.formatter = formatter;
    	this.adhocDDSFieldList = adhocDDSFieldList;
    }
    

    /**
     * Leaves dds unset, so setDimensionDataSet must be called before getIterator.
     */
    public UnrolledDimensionDataSet(AdhocDataStrategy wrappedStrategy, CompiledQuery cq) {
        super();
        this.cq = cq;
        init(wrappedStrategy, cq);
        addFields(cq);                
    }

    /**
     * Also used by getPage, which rebuilds the same columns by running addFields again over the
     * same query and mappings.
     */
    public UnrolledDimensionDataSet(DimensionDataSet dds, AdhocEngineService adhocEngine, Locale locale, 
    		Formatter formatter, Collection<AdhocDDSField> adhocDDSFieldList, CompiledQuery cq) {
        super();
        this.cq = cq;
        this.dds = dds;
        
        init(adhocEngine, locale, formatter, adhocDDSFieldList);
        addFields(cq);                
    }
    
    /**
     * Column order matters because getObject(int) resolves columns by position. Each axis numbers
     * its visible levels from 1, through the getLevelIndex hook. Example: row levels A and M,
     * where M is the measures level, give A at index 1, then M and M plus the measure-ID suffix,
     * both at index 2.
     */
    private void addFields(CompiledQuery cq) {
		int levelIndex = 1;
        for (QueryLevel level : ((AdhocMultiAxisQuery) cq.getExecutionQuery()).getRowAxis().getVisibleLevels()) {
        	levelIndex = getLevelIndex((AdhocQueryLevel) level, levelIndex);
        	addRowLevel(getLevelName((AdhocQueryLevel) level), level.getType(), levelIndex);
        	if (level.isMeasuresLevel()) {
            	addRowMeasureID(getMeasureIDName((AdhocQueryLevel) level), level.getType(), levelIndex);
        	}
        	levelIndex++;
        }

        levelIndex = 1;
        for (QueryLevel level : ((AdhocMultiAxisQuery) cq.getExecutionQuery()).getColumnAxis().getVisibleLevels()) {
        	levelIndex = getLevelIndex((AdhocQueryLevel) level, levelIndex);
        	addColumnLevel(getLevelName((AdhocQueryLevel) level), level.getType(), levelIndex);
        	if (level.isMeasuresLevel()) {
            	addColumnMeasureID(getMeasureIDName((AdhocQueryLevel) level), level.getType(), levelIndex);
        	}
        	levelIndex++;
        }

        // Axis-derived columns were registered above, so only MEASURE mappings are taken from the
        // list here.
        for (AdhocDDSField mapping : adhocDDSFieldList) {
			switch (mapping.getMappingType()) {
			case MEASURE:
				addMeasure(mapping);
				break;
			default:
				break;
			}
        }

        // A second pass places discriminator and raw columns after every measure column; the index
        // restarts at 1 so it matches the indices used in the first pass.
        levelIndex = 1;
        for (QueryLevel level : ((AdhocMultiAxisQuery) cq.getExecutionQuery()).getRowAxis().getVisibleLevels()) {
        	levelIndex = getLevelIndex(level, levelIndex);
        	if (addDiscriminatorColumn(level)) {
            	addRowDiscriminatorColumn(getDiscriminatorColumnName(level), levelIndex);
        	}
        	if (toAddRawValueColumn((AdhocQueryLevel) level)) {
        		// Numeric levels keep their type for the raw column; every other type is exposed
        		// as Comparable.
        		String rawValueType = TypeUtil.isNumeric(level.getType()) ? level.getType() : Comparable.class.getName();
            	addRowRawValueColumn(getRawColumnName((AdhocQueryLevel) level), rawValueType, levelIndex);
        	}
       		levelIndex++;
        }
        
        levelIndex = 1;
        for (QueryLevel level : ((AdhocMultiAxisQuery) cq.getExecutionQuery()).getColumnAxis().getVisibleLevels()) {
        	levelIndex = getLevelIndex(level, levelIndex);
        	if (addDiscriminatorColumn(level)) {
            	addColumnDiscriminatorColumn(getDiscriminatorColumnName(level), levelIndex);
        	}
        	if (toAddRawValueColumn((AdhocQueryLevel) level)) {
            	// Column-axis raw columns are always typed Comparable, whatever the level type.
            	addColumnRawValueColumn(getRawColumnName((AdhocQueryLevel) level), levelIndex);
        	}
        	levelIndex++;
        }
    }
    
    /**
     * Hook for renumbering levels; the default returns the running counter unchanged.
     */
    protected int getLevelIndex(QueryLevel level, int index){
    	return index;
    }
    
    
    protected String getLevelName(QueryLevel level) {
        return level.getName();
    }
    
    protected String getDiscriminatorColumnName(QueryLevel level) {
    	return getLevelName(level) + discriminatorSuffix;
    }

    protected String getRawColumnName(QueryLevel level) {
    	return getLevelName(level) + rawSuffix;
    }

    protected String getMeasureIDName(QueryLevel level) {
    	return getLevelName(level) + measureIDSuffix;
    }

    protected DimensionDataSet getBaseDimensionDataSet() {
        return dds;
    }
    
    /**
     * Every level gets a discriminator except one whose name is "Measures", in any letter case.
     */
    protected boolean addDiscriminatorColumn(QueryLevel level) {
    	return !(level.getName().equalsIgnoreCase("Measures"));
    }
    
    /**
     * For non-OLAP strategies every level gets a raw column; for OLAP strategies only levels whose
     * type is not java.lang.String do.
     */
    protected boolean toAddRawValueColumn(QueryLevel level) {
    	return !(cq.getDataStrategy().isOLAP()) || !(level.getType().equalsIgnoreCase(String.class.getCanonicalName()));
    }
    
    public void setDimensionDataSet(DimensionDataSet dds) {
        this.dds = dds;
    }

    public String getGrandTotalColumnLabel() {
        return grandTotalColumnLabel;
    }

    public void setGrandTotalColumnLabel(String grandTotalColumnLabel) {
        this.grandTotalColumnLabel = grandTotalColumnLabel;
    }
    

    public String getDiscriminatorSuffix() {
        return discriminatorSuffix;
    }

    public void setDiscriminatorSuffix(String discriminatorSuffix) {
        this.discriminatorSuffix = discriminatorSuffix;
    }

    public String getRawSuffix() {
        return rawSuffix;
    }

    public void setRawSuffix(String rawSuffix) {
        this.rawSuffix = rawSuffix;
    }
    
    protected String getMeasureName(AdhocColumn measure){
    	return measure.getName();
    }

    
    /**
     * Label columns are typed String whatever the level type; the level's own type is kept in the
     * mapping. Row mappings carry the level in the row slot and 0 in the column slot.
     */
    public void addRowLevel(String name, String type, int level) {
        super.addColumnInfo(name, String.class.getCanonicalName());
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.ROW_LEVEL, level, 0, null, type));
    }

    public void addRowMeasureID(String name, String type, int level) {
        super.addColumnInfo(name, String.class.getCanonicalName());
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.ROW_MEASURE_ID, level, 0, null, type));
    }

    /**
     * Column mappings carry 0 in the row slot and the level in the column slot, the mirror of the
     * row variants.
     */
    public void addColumnLevel(String name, String type, int level) {
        super.addColumnInfo(name, String.class.getCanonicalName());
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.COLUMN_LEVEL, 0, level, null, type));
    }

    public void addColumnMeasureID(String name, String type, int level) {
        super.addColumnInfo(name, String.class.getCanonicalName());
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.COLUMN_MEASURE_ID, 0, level, null, type));
    }

    /**
     * Discriminator columns hold Boolean values from isAllField.
     */
    public void addRowDiscriminatorColumn(String name, int level) {
        super.addColumnInfo(name, Boolean.class.getCanonicalName());
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.ROW_DISCRIMINATOR, level, 0, null, Boolean.class.getCanonicalName()));
    }

    public void addColumnDiscriminatorColumn(String name, int level) {
        super.addColumnInfo(name, Boolean.class.getCanonicalName());
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.COLUMN_DISCRIMINATOR, 0, level, null, Boolean.class.getCanonicalName()));
    }
    
    /**
     * Unlike the column variant, the caller chooses the type, which addFields sets to the level
     * type or Comparable.
     */
    public void addRowRawValueColumn(String name, String type, int level) {
        super.addColumnInfo(name, type);
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.ROW_RAW_VALUE, level, 0, null, type));
    }

    public void addColumnRawValueColumn(String name, int level) {
        super.addColumnInfo(name, Comparable.class.getCanonicalName());
        fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.COLUMN_RAW_VALUE, 0, level, null, Comparable.class.getCanonicalName()));
    }
    
    /**
     * Members flagged isAll, or typed ALL or EMPTY_PLACEHOLDER, show the localized totals label;
     * OTHER shows the localized other label; any other member is formatted with the shared
     * formatter.
     */
    protected Object getMemberValue(TreeNode node) {
    	// Special handling if the member is "ALL".
    	DimensionMember dm = node.getMember();

    	if (dm.isAll())
    		return getTotalsLabel();
    	
    	DimensionMember.DimensionMemberType dmt = dm.getDimensionMemberType();
    	
    	if (dmt != null) {
    		switch (dmt) {
    			case OTHER: return getOtherLabel();
    			case ALL:
    			case EMPTY_PLACEHOLDER: return getTotalsLabel();
    			default: break;
    		}
    	}
    
        return node.getMember().getLabel(formatter);
    }
    
    /**
     * Gives null where getMemberValue would show the totals label; OTHER members are not special
     * here and return their own value.
     */
    protected Object getMemberRawValue(TreeNode node) {
    	// Special handling if the member is "ALL".
    	DimensionMember dm = node.getMember();

    	if (dm.isAll())
    		return null;
    	
    	DimensionMember.DimensionMemberType dmt = dm.getDimensionMemberType();
    	
    	if (dmt != null) {
    		switch (dmt) {
    			case ALL:
    			case EMPTY_PLACEHOLDER: return null;
    			default: break;
    		}
    	}
    
        return node.getMember().getValue();
    }    
    
    /**
     * Measure members are identified by their measure's name; other members by their own name.
     */
    protected Object getMemberName(TreeNode node) {
    	if (node.getMember() instanceof MeasureDimensionMember)
    		return ((MeasureDimensionMember) node.getMember()).getMeasure().getName();
    	else
    		return node.getMember().getName();
    }    
    
    protected Object getMeasureId(TreeNode node) {
    	return getMemberName(node);
    }
    
    /**
     * The message is looked up in the thread's current LocaleContextHolder locale, not the locale
     * field; the fixed "Other" is used only when no engine is set.
     */
    protected String getOtherLabel() { 
    	if (adhocEngine != null) {
    		return adhocEngine.getMessages().getMessage(ADHOC_CROSSTAB_OTHER_KEY, null, LocaleContextHolder.getLocale());
    	}
    	
    	return "Other";
    }

    /**
     * Same lookup as getOtherLabel, with "All" as the fallback when no engine is set.
     */
    protected String getTotalsLabel() { 
    	if (adhocEngine != null) {
    		return adhocEngine.getMessages().getMessage(ADHOC_CROSSTAB_TOTAL_KEY, null, LocaleContextHolder.getLocale());
    	}
    	
    	return "All";
    }

    /**
     * True only for AllValuesDimensionMember instances; getMemberValue tests isAll and the member
     * type instead.
     */
    protected Boolean isAllField(TreeNode node) {
        return node.getMember() instanceof AllValuesDimensionMember;
    }

    /**
     * The column takes the mapping's effective aggregate type and display label. The label map is
     * keyed by measure field name, while fieldMappings is keyed by column name.
     */
    public void addMeasure(AdhocDDSField mapping) {
        ColumnInfo newColumnInfo = super.addColumnInfo(mapping.getName(), mapping.getEffectiveAggregateType());
        newColumnInfo.setDisplay(mapping.getDisplay());
        measueFieldNameToLabel.put(mapping.getMeasureFieldName(), mapping.getDisplay());
        fieldMappings.put(mapping.getName(), mapping);
    }
    
    /**
     * When both levels are 0, the cell is read with null row and column nodes. Otherwise each
     * current node is first climbed to the mapping's level for its axis.
     */
    protected Object getMeasure(String measureName, TreeNode rowNode, int rowNodeLevel, TreeNode colNode, int colNodeLevel, String type) {
    	// not constrained by rows or columns
    	if (rowNodeLevel == 0 && colNodeLevel == 0) {
    		return getMeasure(measureName, null, null, type);
    	}

    	return getMeasure(measureName, getTreeNode(rowNode, rowNodeLevel), getTreeNode(colNode, colNodeLevel), type);
    }

    /**
     * Reads the cell directly from the DimensionDataSet by measure name and the two nodes.
     */
    private Object getMeasure(String measureName, TreeNode rowNode, TreeNode colNode, String type) {
        return dds.getObject(measureName, rowNode, colNode);
    }

    /**
     * A negative level returns the node itself; otherwise it follows parents while the node is
     * deeper than nodeLevel. Example: a node at level 3 with nodeLevel 1 climbs two parents. An
     * ancestor at or above that level must exist.
     */
    public TreeNode getTreeNode(TreeNode node, int nodeLevel) {
        if (nodeLevel < 0) {
            return node;
        }
        
        TreeNode tmpNode = node;
        while (nodeLevel < tmpNode.getLevel()) {
            tmpNode = tmpNode.getParent();
        }
        
        return tmpNode;
    }

    /**
     * Hidden nodes on either axis are skipped, so they produce no output rows.
     */
    private boolean isValidCrosstabNode(TreeNode node) {
        return node.isVisible();
    }
    
    protected Iterator<TreeNode> iterateLowestLevel(TreeNode node) {
    	return node.iterateLowestLevel();
    }

    protected AdhocDDSField getMapping(String name) {
    	return fieldMappings.get(name);
    }

    /**
     * Unpaged: walks every visible row and column pair.
     */
    public DataSetIterator getIterator() {
        return getIterator (-1, -1);
    }
    
    /**
     * An offset or page size of -1 means no paging.
     */
    public DataSetIterator getIterator(int offset, int pageSize) {
    	if (dds == null)
    		throw new IllegalArgumentException("hey, you forgot to give me something to iterate!");
    		    	
    	return new DimensionDataSetCellIterator(offset, pageSize);
    }
    
    /**
     * Holds the current row and column node; getObject reads them, so it is only meaningful after
     * next has returned true.
     */
    public class DimensionDataSetCellIterator extends AbstractDataSetIterator {

        Iterator<TreeNode> rowIterator;
        Iterator<TreeNode> columnIterator;
        TreeNode currentRow;
        TreeNode currentColumn;

        /**
         * These shadow the outer class's paging fields and come only from the constructor
         * arguments.
         */
        int offset = -1;
        int pageSize = -1;
        
        /**
         * Counts calls to goToNext, including a final call that finds no more cells.
         */
        private int counter = 0;

        public DimensionDataSetCellIterator() {
        	this(-1, -1);
        }

        public DimensionDataSetCellIterator(int offset, int pageSize) {
        	this.offset = offset;
        	this.pageSize = pageSize;
            rowIterator = UnrolledDimensionDataSet.this.iterateLowestLevel(dds.getRowAxisNode());
        }
        
        /**
         * Example with offset 10 and pageSize 5: the first call skips ahead until the counter
         * reaches 10, then a further goToNext returns cell 11. Four more calls bring the counter
         * to 15, and the next call returns false, so exactly five cells are returned. With offset
         * 0 the skip loop never runs.
         */
        public boolean next() throws DataSetException {
        	if (pageSize == -1 || offset == -1) {
        		return goToNext(); 
        	} else {
        		if (counter == (offset+pageSize)) { // check if we reach the end
        			return false;
        		} else if (counter < offset) { // fast forward to the correct offset
        			do {
        				goToNext();
        			} while (counter < offset);
        		} 
        		
        		return goToNext();
        	}
        }

        /**
         * Nested walk over lowest-level nodes: it takes the next visible row, then the next
         * visible column within it. When a row's columns run out, it moves to the next row, and it
         * returns false when the rows run out.
         */
        public boolean goToNext() throws DataSetException {
        	counter++;
        	
            while (true) {
                if (currentRow == null) {
                    if (!rowIterator.hasNext()) {
                        return false;
                    } else {
                        currentRow = rowIterator.next();
                        if (!isValidCrosstabNode(currentRow)) {
                            currentRow = null;
                            continue;
                        }
                        // A new column iterator is made for each row because an iterator cannot be
                        // rewound.
                        columnIterator = iterateLowestLevel(dds.getColumnAxisNode());
                        currentColumn = null;
                    }
                }
                // Clearing currentRow makes the loop fetch the next row on the following pass.
                if (!columnIterator.hasNext()) {
                    currentRow = null;
                    continue;
                }
                currentColumn = columnIterator.next();
                if (isValidCrosstabNode(currentColumn)) {
                    return true;
                }
            }
        }

        /**
         * Names with no mapping return null. Otherwise the mapping kind decides whether the value
         * comes from the cell or from the ancestor node at the mapped level.
         */
        public Object getObject(String name) throws DataSetException {
            AdhocDDSField mapping = fieldMappings.get(name);
            
            if (mapping == null)
            	return null;
            
            switch (mapping.getMappingType()) {
            	case MEASURE: return getMeasure(mapping.getName(), currentRow, mapping.getRowNodeLevel(), currentColumn, 
            			mapping.getColumnNodeLevel(), mapping.getType());
            	
            	case COLUMN_LEVEL: return getMemberValue(getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
            	case ROW_LEVEL: return getMemberValue(getTreeNode(currentRow, mapping.getRowNodeLevel()));
            	
            	case COLUMN_MEASURE_ID: return getMeasureId(getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
            	case ROW_MEASURE_ID: return getMeasureId(getTreeNode(currentRow, mapping.getRowNodeLevel()));

            	case ROW_DISCRIMINATOR: return isAllField(getTreeNode(currentRow, mapping.getRowNodeLevel()));
            	case COLUMN_DISCRIMINATOR: return isAllField(getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
            	
            	case ROW_RAW_VALUE: return getMemberRawValue(getTreeNode(currentRow, mapping.getRowNodeLevel()));
            	case COLUMN_RAW_VALUE: return getMemberRawValue(getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
            	default: break;
            }

            return null;
        }

        /**
         * Positions follow the registration order set up in addFields.
         */
        public Object getObject(int index) throws DataSetException {
            return this.getObject(getColumnInfo(index).getName());
        }

		protected DataSet getDataSet() {
			return UnrolledDimensionDataSet.this;
		}
    }
    
    /**
     * Without a DimensionDataSet there are no rows, and no exception is thrown.
     */
    public boolean hasRows() throws DataSetException {
    	if (dds != null)
    		return dds.hasRows();
    	else
    		return false;
    }

	/**
	 * Returns a new instance that shares this one's dds, engine, formatter and field list, with
	 * columns rebuilt by the constructor and the given paging values stored on it.
	 */
	public UnrolledDimensionDataSet getPage(int offset, int pageSize) {
		UnrolledDimensionDataSet fwds = new UnrolledDimensionDataSet(this.dds, 
				this.adhocEngine, this.locale, this.formatter, this.adhocDDSFieldList, this.cq);
		fwds.setPagingParams (offset, pageSize);
		return fwds;
	}


	private void setPagingParams(int offset, int pageSize) {
        this.offset = offset;
        this.pageSize = pageSize;
	}

	public Integer getOffset() {
		return offset;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	/**
	 * Reports the single page size stored by getPage.
	 */
	public int[] getPageSizes() {
		return new int[] {pageSize};
	}


	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, String> getMeasueFieldNameToLabel() {
		return measueFieldNameToLabel;
	}
}
