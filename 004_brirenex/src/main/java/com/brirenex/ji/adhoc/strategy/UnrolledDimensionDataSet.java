/*
 * Presents a crosstab DimensionDataSet as a flat table in which each visible pair of lowest-level
 * row and column nodes is one record. The constructor reads locale, time zone and state from the
 * wrapped strategy. It then registers columns in a fixed order: row levels, column levels,
 * measures, then discriminator and raw-value columns, recording each in fieldMappings with its
 * kind and axis depth. setDimensionDataSet must be called before getIterator. The inner iterator
 * walks row and column leaves, and getObject fills each column by walking the current node up to
 * the mapped depth and reading its label, raw value, totals flag or measure cell.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dimengine.AllValuesDimensionMember;
import com.brirenex.commons.dimengine.DimensionDataSet;
import com.brirenex.commons.dimengine.DimensionMember;
import com.brirenex.commons.dimengine.MeasureDimensionMember;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * A "flattened" dataset made out of a DimensionDataSet. Compatibility layer between the 
 * "crosstab" representation of OLAP datasets and the traditional database-style dimensions/measures flattened dataset.
 */
public class UnrolledDimensionDataSet extends AbstractDataSet {

	protected static Logger log = Logger.getLogger(UnrolledDimensionDataSet.class);

	public static final String DEFAULT_MEASURE_ID_SUFFIX = "__IDENTIFIER";
	public static final String DEFAULT_DISCRIMINATOR_SUFFIX = "__DISCRIMINATOR";
	public static final String DEFAULT_RAW_SUFFIX = "__RAW";

	/**
	 * Crosstab source read by the iterator; stays null until setDimensionDataSet, and getIterator
	 * refuses to run while it is null.
	 */
	private DimensionDataSet dds;
	protected String grandTotalColumnLabel = "_GRAND__TOTAL_";
	protected String discriminatorSuffix = DEFAULT_DISCRIMINATOR_SUFFIX;
	protected String rawSuffix = DEFAULT_RAW_SUFFIX;
	protected String measureIDSuffix = DEFAULT_MEASURE_ID_SUFFIX;

	protected boolean fromDomain = true;
	
	protected AdhocEngineServiceImpl adhocEngine;
	private DimensionMember.Formatter formatter;
	private TimeZone timeZone;
	private AdhocUnifiedState state;
	private Locale locale;   
	
	/**
	 * Column name to mapping, in registration order; a repeated name replaces the earlier mapping
	 * here, and getObject reads only this map to decide how to fill a column.
	 */
	protected Map<String, AdhocDDSField> fieldMappings = new LinkedHashMap<String, AdhocDDSField>();
	
	public UnrolledDimensionDataSet() {

	}
	
	/**
	 * Time zone comes from the engine for this state, falling back to the JVM default; locale
	 * comes from the REPORT_LOCALE report parameter, falling back to the thread's current Spring
	 * locale. Both feed formatObject and the formatter.
	 */
	protected void init(AdhocDataStrategy wrappedStrategy) {
		adhocEngine = wrappedStrategy.getAdhocEngine();
		state = wrappedStrategy.getState(); 
		
		timeZone = adhocEngine.getTimeZone(state);
				
		locale = (wrappedStrategy.getReportParameters() != null) ? (Locale) wrappedStrategy.getReportParameters().get("REPORT_LOCALE") : null;
		locale = (locale != null) ? locale : LocaleContextHolder.getLocale();
		
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		
		// fromDomain is true only when the launch type equals this exact string.
		fromDomain = state.getLaunchType().equals("ADH_045a_DOMAIN");
	}

	public UnrolledDimensionDataSet(AdhocDataStrategy wrappedStrategy) {
		init(wrappedStrategy);
		// Level indices start at 1 on each axis and rise by one per visible level, so the second
		// visible row level maps to depth 2; getLevelIndex lets a subclass renumber them.
		int levelIndex = 1;		
		for(AdhocQueryLevel level : state.getCrosstabState().getRowAxis().getVisibleLevels()) {
			levelIndex = getLevelIndex(level, levelIndex);
			addRowLevel(getLevelName(level), level.getType(), levelIndex);
			// A measures level gets an extra measure-ID column named with measureIDSuffix, holding
			// the measure's name rather than its formatted label.
			if(level.isMeasuresLevel()) {
				addRowMeasureID(getMeasureIDName(level), level.getType(), levelIndex);
			}
			levelIndex++;
		}
		levelIndex = 1;	
		for(AdhocQueryLevel level : state.getCrosstabState().getColumnAxis().getVisibleLevels()) {
			levelIndex = getLevelIndex(level, levelIndex);
			addColumnLevel(getLevelName(level), level.getType(), levelIndex);
			if(level.isMeasuresLevel()) {
				addColumnMeasureID(getMeasureIDName(level), level.getType(), levelIndex);
			}
			levelIndex++;
		}
		// Only MEASURE mappings from the wrapped strategy become columns here; other mapping kinds
		// fall through this switch unused.
		for (AdhocDDSField mapping : wrappedStrategy.getDimensionDataSetMapping().values()) {
			switch(mapping.getMappingType()) {
			case MEASURE:
				addMeasure(mapping);
				break;
			}
		}
		
		//Discriminator and raw value fields are added after the regular defined fields.
		levelIndex = 1;		
		// Example: a visible row level Region of type java.lang.Integer yields
		// Region__DISCRIMINATOR and Region__RAW. A String-typed level gets no raw column, and a
		// level named Measures, in any case, gets no discriminator.
		for(AdhocQueryLevel level : state.getCrosstabState().getRowAxis().getVisibleLevels()) {
			levelIndex = getLevelIndex(level, levelIndex);
			if (addDiscriminatorColumn(level)) 
				addRowDiscriminatorColumn(getDiscriminatorColumnName(level), levelIndex);
				
			if (toAddRawValueColumn(level)) 
				addRowRawValueColumn(getRawColumnName(level), levelIndex);
			levelIndex++;
		}
		levelIndex = 1;	
		for(AdhocQueryLevel level : state.getCrosstabState().getColumnAxis().getVisibleLevels()) {
			levelIndex = getLevelIndex(level, levelIndex);
			if (addDiscriminatorColumn(level)) 
				addColumnDiscriminatorColumn(getDiscriminatorColumnName(level), levelIndex);
			if (toAddRawValueColumn(level)) 
				addColumnRawValueColumn(getRawColumnName(level), levelIndex);
			levelIndex++;
		}
	}

	/**
	 * Identity hook; the returned value becomes the depth stored in the mapping and later passed
	 * to getTreeNode.
	 */
	protected int getLevelIndex(AdhocQueryLevel level, int index) {
		return index;
	}
	protected String getLevelName(AdhocQueryLevel level) {
		return level.getName();
	}
	protected String getDiscriminatorColumnName(AdhocQueryLevel level) {
		return getLevelName(level) + discriminatorSuffix;
	}	
	
	protected String getRawColumnName(AdhocQueryLevel level) {
		return getLevelName(level) + rawSuffix;
	}
	
	protected String getMeasureIDName(AdhocQueryLevel level) {
		return getLevelName(level) + measureIDSuffix;
	}

	protected DimensionDataSet getBaseDimensionDataSet() {
		return dds;
	}
	
	protected boolean addDiscriminatorColumn(AdhocQueryLevel level) {
		return !level.getName().equalsIgnoreCase("Measures");
	}
	
	protected boolean toAddRawValueColumn(AdhocQueryLevel level) {
		// Raw-value columns are skipped only when the level type is java.lang.String, compared
		// ignoring case; every other type gets one.
		return !level.getType().equalsIgnoreCase(String.class.getCanonicalName());
	}
	
	public void setDimensionDataSet(DimensionDataSet dds) {
		this.dds = dds;
	}

	/**
	 * @return Returns the grandTotalColumnLabel.
	 */
	public String getGrandTotalColumnLabel() {
		return grandTotalColumnLabel;
	}

	/**
	 * @param grandTotalColumnLabel
	 *            The grandTotalColumnLabel to set.
	 */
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
	
	protected String getMeasureName(AdhocColumn measure) {
		return measure.getName();
	}
	
	/**
	 * Level and measure-ID columns are declared as String because they carry labels or names; the
	 * level's own type is kept only in the mapping. Row mappings store the depth as row level and
	 * 0 as column level, and column mappings the reverse.
	 */
	public void addRowLevel(String name, String type, int level) {
		super.addColumnInfo(name, String.class.getCanonicalName());
		fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.ROW_LEVEL, level, 0, null, type));
	}
	
	public void addRowMeasureID(String name, String type, int level) {
		super.addColumnInfo(name, String.class.getCanonicalName());
		fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.ROW_MEASURE_ID, level, 0, null, type));
	}
		
	public void addColumnLevel(String name, String type, int level) {
		super.addColumnInfo(name, String.class.getCanonicalName());
		fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.COLUMN_LEVEL, 0, level, null, type));
	}
	
	public void addColumnMeasureID(String name, String type, int level) {
		super.addColumnInfo(name, String.class.getCanonicalName());
		fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.COLUMN_MEASURE_ID, 0, level, null, type));
	}
	
	/**
	 * Discriminator columns are Boolean and report whether the node at that depth is an all-values
	 * member.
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
	 * Raw-value columns are typed Comparable and carry the member's unformatted value, or null for
	 * totals and placeholders.
	 */
	public void addRowRawValueColumn(String name, int level) {
		super.addColumnInfo(name, Comparable.class.getCanonicalName());
		fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.ROW_RAW_VALUE, level, 0, null, Comparable.class.getCanonicalName()));
	}
	
	public void addColumnRawValueColumn(String name, int level) {
		super.addColumnInfo(name, Comparable.class.getCanonicalName());
		fieldMappings.put(name, new AdhocDDSField(AdhocDDSField.MappingType.COLUMN_RAW_VALUE, 0, level, null, Comparable.class.getCanonicalName()));
	}

	/**
	 * A member flagged isAll, or whose type is ALL or EMPTY_PLACEHOLDER, shows the localized
	 * totals label. Other members are labeled through getFormatter, so dates and numbers use the
	 * report locale and time zone.
	 */
	protected Object getMemberValue(TreeNode node) {
		DimensionMember dm = node.getMember();
		if(dm.isAll()) {
			return getTotalsLabel();
		}
		
		DimensionMember.DimensionMemberType dmt = dm.getDimensionMemberType();
		if(dmt != null) {
			switch (dmt) {
				case ALL:
				case EMPTY_PLACEHOLDER:
					return getTotalsLabel();					
			}
		}
		

		return node.getMember().getLabel(getFormatter());
	}
	
	/**
	 * Mirrors getMemberValue but returns null where that returns the totals label, and the
	 * member's unformatted value otherwise.
	 */
	protected Object getMemberRawValue (TreeNode node) {
		DimensionMember dm = node.getMember();

		if(dm.isAll()) return null;

		DimensionMember.DimensionMemberType dmt = dm.getDimensionMemberType();
		if(dmt != null) {
			switch (dmt) {
				case ALL:
				case EMPTY_PLACEHOLDER:
					return null;			
			}
		}
		
		return node.getMember().getValue();
	}
	
	protected Object getMemberName(TreeNode node) {
		// Measure members report the name of their measure, not the member's own name.
		if(node.getMember() instanceof MeasureDimensionMember) {
			return ((MeasureDimensionMember)node.getMember()).getMeasure().getName();
		} else {
			return node.getMember().getName();
		}
	}
	
	protected Object getMeasureId(TreeNode node) {
		//the member name (for measures, the measure name) serves as the measure id
		return getMemberName(node);
	}

	protected String getTotalsLabel() {
		if(adhocEngine != null) {
			// The message is looked up in the thread's current Spring locale, not the report
			// locale stored in this object.
			return adhocEngine.getMessages().getMessage("ADH_231_TOTALS", null, LocaleContextHolder.getLocale());
		}
		return "All"; //fallback when no engine is set
	}
	
	/**
	 * Checks the member's class only, so a member flagged isAll through another class yields false
	 * here.
	 */
	protected Boolean isAllField (TreeNode node) {
		return node.getMember() instanceof AllValuesDimensionMember;	
	}
	
	public void addMeasure(AdhocDDSField mapping) {
		// Unlike level columns, measure columns keep the mapping's own type and display setting.
		ColumnInfo newColumnInfo = super.addColumnInfo(mapping.getName(),  mapping.getType());
		newColumnInfo.setDisplay(mapping.getDisplay());
		fieldMappings.put(mapping.getName(), mapping);
	}

	/**
	 * When both mapped depths are 0 the cell is read with null row and column nodes; otherwise
	 * each current leaf is first walked up to its mapped depth. Example: a measure mapped to row
	 * depth 1 on a depth-3 row leaf reads the cell of its depth-1 ancestor.
	 */
	protected Object getMeasure(String measureName, TreeNode rowNode, int rowNodeLevel, TreeNode colNode, int colNodeLevel, String type) {
		if(rowNodeLevel == 0 && colNodeLevel == 0) {
			return getMeasure(measureName, null, null, type);
		} else {
			return getMeasure(measureName, getTreeNode(rowNode, rowNodeLevel), getTreeNode(colNode, colNodeLevel), type);
		}
	}

	private Object getMeasure(String measureName, TreeNode rowNode, TreeNode colNode, String type) {
		Object o = dds.getObject(measureName, rowNode, colNode);
		return o;
	}
	
	/**
	 * Uses the mask of the last state column whose name matches, or null if none match; a null
	 * value returns null without calling the engine.
	 */
	protected String formatObject(Object o,  String colName, String type) {
		if(o != null) {
				List <AdhocColumn> adhocColumns =  state.getColumns();
				String mask = null;
				for(AdhocColumn col : adhocColumns) {
					if(col.getName().equals(colName)) {
						mask = col.getFunctionMaskOrDefault();
					}
				}
				
				return adhocEngine.formatValue(o, mask, type, locale, timeZone, true);
			}
		return null;
	}
	
	/**
	 * A negative depth returns the node unchanged; otherwise the node climbs parents until its
	 * level is no deeper than nodeLevel. Example: a leaf at level 3 with nodeLevel 1 climbs two
	 * parents. Each ancestor chain must reach that level for the loop to stop.
	 */
	protected TreeNode getTreeNode(TreeNode node, int nodeLevel) {
		if(nodeLevel < 0) {
			return node; 
		}
		TreeNode tmpNode = node;
		while(nodeLevel < tmpNode.getLevel()) {
			tmpNode = tmpNode.getParent(); 
		}
		return tmpNode;
	}
	
	private boolean isValidCrosstabNode(TreeNode node) {
		return node.isVisible();
	}
	
	/**
	 * Leaves come in the sorted order supplied by the tree; subclasses can override this to change
	 * which nodes become records.
	 */
	protected Iterator<TreeNode> iterateLowestLevel(TreeNode node) {
		return node.iterateLowestLevelSorted();
	}
	
	protected AdhocDDSField getMapping(String name) {
		return fieldMappings.get(name);
	}
	
	/**
	 * Holds the current row and column leaf; these are meaningful only after next has returned
	 * true.
	 */
	public class DimensionDataSetCellIterator extends AbstractDataSetIterator {

		Iterator<TreeNode> rowIterator;

		Iterator<TreeNode> columnIterator;

		TreeNode currentRow;

		TreeNode currentColumn;

		public DimensionDataSetCellIterator() {
			this.rowIterator = UnrolledDimensionDataSet.this.iterateLowestLevel(UnrolledDimensionDataSet.this.dds.getRowAxisNode());
		}

		/**
		 * Produces the cross product of visible row leaves and visible column leaves, row by row.
		 * A fresh column iterator is created for each accepted row; invisible rows are skipped
		 * before that, and invisible columns by looping again. Exhausting the columns clears
		 * currentRow so the next pass pulls the next row, and an empty row axis returns false at
		 * once.
		 */
		public boolean next() throws DataSetException {
			while (true) {
				if (currentRow == null) {
					if (rowIterator.hasNext()) {
						currentRow = rowIterator.next();
						if (!UnrolledDimensionDataSet.this.isValidCrosstabNode(currentRow)) {
							currentRow = null;
							continue;
						}
						columnIterator = UnrolledDimensionDataSet.this.iterateLowestLevel(UnrolledDimensionDataSet.this.dds.getColumnAxisNode());
						currentColumn = null;
					} else {
						return false;
					}
				}
				if (columnIterator.hasNext()) {					
					currentColumn = columnIterator.next();
					if (UnrolledDimensionDataSet.this.isValidCrosstabNode(currentColumn))
						return true;
				} else {
					//row exhausted: move on to the next row on the next pass
					currentRow = null;
				}
			}
		}

		/**
		 * Names without a mapping, and any mapping kind not handled below, return null.
		 */
		public Object getObject(String name) throws DataSetException {
			AdhocDDSField mapping = fieldMappings.get(name);
			if(mapping == null) {
				return null;
			}
			switch (mapping.getMappingType()) {
			case MEASURE:
				return UnrolledDimensionDataSet.this.getMeasure(mapping.getName(), currentRow, mapping.getRowNodeLevel(), currentColumn, mapping.getColumnNodeLevel(), mapping.getType());
			case COLUMN_LEVEL:
				return UnrolledDimensionDataSet.this.getMemberValue(UnrolledDimensionDataSet.this.getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
			case ROW_LEVEL:
				return UnrolledDimensionDataSet.this.getMemberValue(UnrolledDimensionDataSet.this.getTreeNode(currentRow, mapping.getRowNodeLevel()));
			case COLUMN_MEASURE_ID:
				return UnrolledDimensionDataSet.this.getMeasureId(UnrolledDimensionDataSet.this.getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
			case ROW_MEASURE_ID:
				return UnrolledDimensionDataSet.this.getMeasureId(UnrolledDimensionDataSet.this.getTreeNode(currentRow, mapping.getRowNodeLevel()));
			case ROW_DISCRIMINATOR:
				return UnrolledDimensionDataSet.this.isAllField(UnrolledDimensionDataSet.this.getTreeNode(currentRow, mapping.getRowNodeLevel()));
			case COLUMN_DISCRIMINATOR:
				return UnrolledDimensionDataSet.this.isAllField(UnrolledDimensionDataSet.this.getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
			case ROW_RAW_VALUE:
				return UnrolledDimensionDataSet.this.getMemberRawValue(UnrolledDimensionDataSet.this.getTreeNode(currentRow, mapping.getRowNodeLevel()));
			case COLUMN_RAW_VALUE:
				return UnrolledDimensionDataSet.this.getMemberRawValue(UnrolledDimensionDataSet.this.getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
			}
			return null;
		}

		/**
		 * Positions resolve through the column list to a name, so index order follows registration
		 * order in the constructor.
		 */
		public Object getObject(int index) throws DataSetException {
			return getObject(getColumnInfo(index).getName());
		}

		protected DataSet getDataSet() {
			return UnrolledDimensionDataSet.this;
		}

		}

	@Override
	public DataSetIterator getIterator() {
		// Enforces the call order: setDimensionDataSet must come first.
		if(dds == null) {
			throw new IllegalArgumentException("hey, you forgot to give me something to iterate!");
		}
		return new DimensionDataSetCellIterator();
	}	
	
	/**
	 * A self-contained Formatter to ensure the JVM's TimeZone does not affect the value of the dimension member inside the Formatter.
	 */
	public DimensionMember.Formatter getFormatter() {
		// Created once and cached; it carries the report locale and formats values through the
		// engine with this data set's time zone rather than the JVM's. A null value is formatted
		// as a java.lang.String.
		if (formatter == null){
			formatter = new DimensionMember.Formatter () {
				private Locale locale;   
				
				@Override
				public void setLocale(Locale locale) {
					this.locale = locale;
				}
				
				public Locale getLocale() {
					return locale;
				}

				public String format(Object value, String formatMask) {
					Class valueClass = (value == null) ? String.class : value.getClass();				
		        	String label = adhocEngine.formatValue(value, formatMask, valueClass.getName(), locale, timeZone, false);        
					return label;
				}
			};	
			formatter.setLocale(locale);
		}
		
		return formatter;
	}

}
