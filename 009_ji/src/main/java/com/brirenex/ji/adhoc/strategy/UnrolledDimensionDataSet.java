/*
 * Turns a two-axis dimension data set into a flat data set with one row for each visible
 * lowest-level cell, visited in row-major order. The constructor reads the visible row and column
 * levels and the measure mappings, and registers columns in a fixed order: level labels and
 * measure IDs, then measures, then discriminator and raw-value columns. Each column is paired with
 * an AdhocDDSField in fieldMappings under the same name. The cell iterator looks up a requested
 * column's mapping, climbs from the current row or column leaf to the mapped level, and returns a
 * label, raw value, flag or measure read from dds. setDimensionDataSet must be called before
 * getIterator.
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
import com.brirenex.commons.dimengine.DimensionMember.DimensionMemberType;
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
import com.brirenex.ji.adhoc.strategy.AdhocDDSField.MappingType;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

public class UnrolledDimensionDataSet extends AbstractDataSet
{
	protected static Logger log = LogManager.getLogger(UnrolledDimensionDataSet.class);

	public static final String DEFAULT_MEASURE_ID_SUFFIX = "__IDENTIFIER";
	public static final String DEFAULT_DISCRIMINATOR_SUFFIX = "__DISCRIMINATOR";
	public static final String DEFAULT_RAW_SUFFIX = "__RAW";
	public static final String ADHOC_CROSSTAB_TOTAL_KEY = "ADH_231_TOTALS";
	public static final String ADHOC_CROSSTAB_OTHER_KEY = "ADH_231_OTHER";  
	public static final String ADHOC_CROSSTAB_ALL_KEY = "ADH_231_ALL";
	/**
	 * Source of all cell values; it is null until setDimensionDataSet is called, and while null
	 * getIterator throws and hasRows returns false.
	 */
	private DimensionDataSet dds;
	protected String grandTotalColumnLabel = "_GRAND__TOTAL_";
	protected String discriminatorSuffix = DEFAULT_DISCRIMINATOR_SUFFIX;
	protected String rawSuffix = DEFAULT_RAW_SUFFIX;
	protected String measureIDSuffix = DEFAULT_MEASURE_ID_SUFFIX;
	protected boolean fromDomain = true;
	protected AdhocEngineService adhocEngine;
	protected Formatter formatter;
	private TimeZone timeZone;
	private Locale locale;
	/**
	 * Insertion order matches the order of column registration, and a later put under an existing
	 * name replaces that name's mapping.
	 */
	protected Map<String, AdhocDDSField> fieldMappings = new LinkedHashMap<String, AdhocDDSField>();
	protected CompiledQuery cq;

	public UnrolledDimensionDataSet()
	{
		
	}

	protected void init(AdhocDataStrategy wrappedStrategy, CompiledQuery cq)
	{
		adhocEngine = wrappedStrategy.getAdhocEngine();
		timeZone = TimeZoneContextHolder.getTimeZone();
		locale = wrappedStrategy.getAdhocData().getLocale();
		// Falls back to the thread's locale when the adhoc data has none, so the formatter always
		// gets a locale from one of the two sources.
		locale = locale != null ? locale : LocaleContextHolder.getLocale();
		formatter = wrappedStrategy.getFormatterFactory().getAdhocCategorizationFormatter(locale, timeZone);
	}

	public UnrolledDimensionDataSet(AdhocDataStrategy wrappedStrategy, CompiledQuery cq)
	{
		this.cq = cq;
		
		init(wrappedStrategy, cq);

		// Level numbers start at 1 for each axis, so that getTreeNode can climb to that depth. For
		// example, visible row levels Country, City get 1 and 2. A measures level also gets a
		// measure-ID column with the same number.
		int levelIndex = 1;
		for(QueryLevel level : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getRowAxis().getVisibleLevels())
		{
			levelIndex = getLevelIndex((AdhocQueryLevel)level, levelIndex);
			addRowLevel(getLevelName((AdhocQueryLevel)level), level.getType(), levelIndex);
			if(level.isMeasuresLevel())
			{
				addRowMeasureID(getMeasureIDName((AdhocQueryLevel)level), level.getType(), levelIndex);
			}
			levelIndex++;
		}
		
		// Numbering restarts because each mapping stores only its own axis's level, with the other
		// axis's level set to 0.
		levelIndex = 1;
		for(QueryLevel level : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getColumnAxis().getVisibleLevels())
		{
			levelIndex = getLevelIndex((AdhocQueryLevel)level, levelIndex);
			addColumnLevel(getLevelName((AdhocQueryLevel)level), level.getType(), levelIndex);
			if(level.isMeasuresLevel())
			{
				addColumnMeasureID(getMeasureIDName((AdhocQueryLevel)level), level.getType(), levelIndex);
			}
			levelIndex++;
		}
		
		// Only MEASURE mappings from the wrapped strategy become columns here; level columns were
		// already built from the visible levels.
		for (AdhocDDSField mapping : ((InternalDataStrategy)wrappedStrategy).getDimensionDataSetMapping(cq).values())
		{
			switch(mapping.getMappingType())
			{
				case MEASURE:
					addMeasure(mapping);
					break;
				default:
					break;
			}
		}

		// add discriminator and raw value columns for the visible levels of the row and column axes individually
		levelIndex = 1;
		for(QueryLevel level : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getRowAxis().getVisibleLevels())
		{
			// Numbering is recomputed the same way as in the first two loops, so a level's
			// discriminator and raw columns share the level number of its label column.
			levelIndex = getLevelIndex(level, levelIndex);
			if(addDiscriminatorColumn(level))
				addRowDiscriminatorColumn(getDiscriminatorColumnName(level), levelIndex);
			if (toAddRawValueColumn((AdhocQueryLevel)level))
				addRowRawValueColumn(this.getRawColumnName((AdhocQueryLevel)level), levelIndex);
			levelIndex++;
		}
		
		levelIndex = 1;
		for(QueryLevel level : ((AdhocMultiAxisQuery)cq.getExecutionQuery()).getColumnAxis().getVisibleLevels())
		{
			levelIndex = getLevelIndex(level, levelIndex);
			if(addDiscriminatorColumn(level))
				addColumnDiscriminatorColumn(getDiscriminatorColumnName(level), levelIndex);
			if (toAddRawValueColumn((AdhocQueryLevel)level))
				addColumnRawValueColumn(this.getRawColumnName((AdhocQueryLevel)level), levelIndex);
			levelIndex++;
		}
	}

	/**
	 * Hook that returns the running counter unchanged; an override can renumber levels, and every
	 * loop in the constructor goes through it.
	 */
	protected int getLevelIndex(QueryLevel level, int index)
	{
		return index;
	}

	protected String getLevelName(QueryLevel level)
	{
		return level.getName();
	}
	
	protected String getDiscriminatorColumnName(QueryLevel level)
	{
		return getLevelName(level) + discriminatorSuffix;
	}

	protected String getRawColumnName(QueryLevel level)
	{
		return getLevelName(level) + rawSuffix;
	}

	protected String getMeasureIDName(QueryLevel level)
	{
		return getLevelName(level) + measureIDSuffix;
	}
	
	protected DimensionDataSet getBaseDimensionDataSet()
	{
		return dds;
	}
	
	/**
	 * A level named "Measures", compared without regard to case, gets no discriminator column.
	 */
	protected boolean addDiscriminatorColumn(QueryLevel level)
	{
		return !level.getName().equalsIgnoreCase("Measures");
	}

	protected boolean toAddRawValueColumn(QueryLevel level)
	{
		// A non-OLAP strategy always gets a raw column; under OLAP, levels whose type is
		// java.lang.String are skipped.
		return !cq.getDataStrategy().isOLAP() || !level.getType().equalsIgnoreCase(String.class.getCanonicalName());
	}

	public void setDimensionDataSet(DimensionDataSet dds)
	{
		this.dds = dds;
	}


	public String getGrandTotalColumnLabel()
	{
		return grandTotalColumnLabel;
	}

	public void setGrandTotalColumnLabel(String grandTotalColumnLabel)
	{
		this.grandTotalColumnLabel = grandTotalColumnLabel;
	}

	public String getDiscriminatorSuffix()
	{
		return discriminatorSuffix;
	}


	public void setDiscriminatorSuffix(String discriminatorSuffix)
	{
		this.discriminatorSuffix = discriminatorSuffix;
	}


	public String getRawSuffix()
	{
		return rawSuffix;
	}

	public void setRawSuffix(String rawSuffix)
	{
		this.rawSuffix = rawSuffix;
	}

	protected String getMeasureName(AdhocColumn measure)
	{
		return measure.getName();
	}

	public void addRowLevel(String name, String type, int level)
	{
		// Level labels are stored as formatted strings, so the column is typed String while the
		// level's own type is kept in the mapping.
		super.addColumnInfo(name, "java.lang.String");
		fieldMappings.put(name, new AdhocDDSField(MappingType.ROW_LEVEL, level, 0, null, type));
	}

	public void addRowMeasureID(String name, String type, int level)
	{
		super.addColumnInfo(name, "java.lang.String");
		fieldMappings.put(name, new AdhocDDSField(MappingType.ROW_MEASURE_ID, level, 0, null, type));
	}

	public void addColumnLevel(String name, String type, int level)
	{
		super.addColumnInfo(name, "java.lang.String");
		fieldMappings.put(name, new AdhocDDSField(MappingType.COLUMN_LEVEL, 0, level, null, type));
	}

	public void addColumnMeasureID(String name, String type, int level)
	{
		super.addColumnInfo(name, "java.lang.String");
		fieldMappings.put(name, new AdhocDDSField(MappingType.COLUMN_MEASURE_ID, 0, level, null, type));
	}

	/**
	 * Discriminator columns hold Boolean flags that isAllField produces for the node at this
	 * level.
	 */
	public void addRowDiscriminatorColumn(String name, int level)
	{
		super.addColumnInfo(name, "java.lang.Boolean");
		fieldMappings.put(name, new AdhocDDSField(MappingType.ROW_DISCRIMINATOR, level, 0, null, "java.lang.Boolean"));
	}
	
	public void addColumnDiscriminatorColumn(String name, int level)
	{
		super.addColumnInfo(name, "java.lang.Boolean");
		fieldMappings.put(name, new AdhocDDSField(MappingType.COLUMN_DISCRIMINATOR, 0, level, null, "java.lang.Boolean"));
	}

	public void addRowRawValueColumn(String name, int level)
	{
		super.addColumnInfo(name, "java.lang.Comparable");
		fieldMappings.put(name, new AdhocDDSField(MappingType.ROW_RAW_VALUE, level, 0, null, "java.lang.Comparable"));
	}
	
	public void addColumnRawValueColumn(String name, int level)
	{
		super.addColumnInfo(name, "java.lang.Comparable");
		fieldMappings.put(name, new AdhocDDSField(MappingType.COLUMN_RAW_VALUE, 0, level, null, "java.lang.Comparable"));
	}

	/**
	 * Members that are all-members, or have type ALL or EMPTY_PLACEHOLDER, show the totals label,
	 * and OTHER shows the other label. Any other member is formatted with the shared formatter.
	 */
	protected Object getMemberValue(TreeNode node)
	{
		DimensionMember dm = node.getMember();
		if (dm.isAll())
			return getTotalsLabel();
		DimensionMemberType dmt = dm.getDimensionMemberType();
		if (dmt != null)
		{
			switch(dmt)
			{
				case OTHER:
					return getOtherLabel();
				case ALL:
				case EMPTY_PLACEHOLDER:
					return getTotalsLabel();
			}
		}
		return node.getMember().getLabel(formatter);
	}

	/**
	 * Totals members have no raw value and give null. An OTHER member falls through and returns
	 * its value.
	 */
	protected Object getMemberRawValue(TreeNode node)
	{
		DimensionMember dm = node.getMember();
		if (dm.isAll())
			return null;
		DimensionMemberType dmt = dm.getDimensionMemberType();
		if (dmt != null)
		{
			switch(dmt)
			{
				case ALL:
				case EMPTY_PLACEHOLDER:
					return null;
			}
		}
		return node.getMember().getValue();
	}

	/**
	 * Measure members report their measure's name instead of the member name.
	 */
	protected Object getMemberName(TreeNode node)
	{
		if (node.getMember() instanceof MeasureDimensionMember)
		{
			return ((MeasureDimensionMember) node.getMember()).getMeasure().getName();
		}
		return node.getMember().getName();
	}

	protected Object getMeasureId(TreeNode node)
	{
		return getMemberName(node);
	}

	protected String getOtherLabel()
	{
		// The label is localized through the engine's message source; without an engine the fixed
		// English text is returned.
		if (adhocEngine != null) {
			return adhocEngine.getMessages().getMessage(ADHOC_CROSSTAB_OTHER_KEY, null, LocaleContextHolder.getLocale());
		}
		return "Other";
	}


	protected String getTotalsLabel()
	{
		if(adhocEngine != null)
		{
			return adhocEngine.getMessages().getMessage(ADHOC_CROSSTAB_TOTAL_KEY, null, LocaleContextHolder.getLocale());
		}
		return "All";
	}


	/**
	 * True only for AllValuesDimensionMember instances, a narrower test than the isAll and type
	 * checks in getMemberValue.
	 */
	protected Boolean isAllField(TreeNode node)
	{
		return node.getMember() instanceof AllValuesDimensionMember;
	}

	public void addMeasure(AdhocDDSField mapping)
	{
		// The column is typed by the mapping's effective aggregate type, and the mapping is stored
		// whole so that its row and column levels drive the cell lookup.
		ColumnInfo newColumnInfo = super.addColumnInfo(mapping.getName(), mapping.getEffectiveAggregateType());
		newColumnInfo.setDisplay(mapping.getDisplay());
		fieldMappings.put(mapping.getName(), mapping);
	}

	protected Object getMeasure(String measureName, TreeNode rowNode, int rowNodeLevel, TreeNode colNode, int colNodeLevel, String type)
	{
		//This is the grand total, taken without row or column node
		if(rowNodeLevel == 0 && colNodeLevel == 0) {
			return getMeasure(measureName,null,null,type);
		}
		return getMeasure(measureName, getTreeNode(rowNode, rowNodeLevel), getTreeNode(colNode, colNodeLevel), type);
	}

	private Object getMeasure(String measureName, TreeNode rowNode, TreeNode colNode, String type)
	{
		//This line gets the raw value
		return dds.getObject(measureName, rowNode, colNode);
	}


	/**
	 * A negative level returns the node unchanged. Otherwise it climbs parents while the node is
	 * deeper than nodeLevel; for example, a leaf at level 3 with nodeLevel 1 climbs to its
	 * grandparent at level 1. The node must be non-null when the level is not negative.
	 */
	public TreeNode getTreeNode(TreeNode node, int nodeLevel)
	{
		if(nodeLevel < 0)
			return node;
		TreeNode tmpNode = node;
		while(nodeLevel < tmpNode.getLevel())
		{
			tmpNode = tmpNode.getParent();
		}
		return tmpNode;
	}

	private boolean isValidCrosstabNode(TreeNode node)
	{
		// Hidden nodes on either axis never produce a row.
		return node.isVisible();
	}

	protected Iterator<TreeNode> iterateLowestLevel(TreeNode node)
	{
		return node.iterateLowestLevel();
	}

	protected AdhocDDSField getMapping(String name)
	{
		return fieldMappings.get(name);
	}


	/**
	 * Each call creates a fresh iterator starting before the first cell.
	 */
	public DataSetIterator getIterator()
	{
		if (dds == null)
		{
			throw new IllegalArgumentException("hey, you forgot to give me something to iterate!");
		}
		return new DimensionDataSetCellIterator();
	}

	/**
	 * Iterates over the visible lowest level cells in row major order.
	 */
	public class DimensionDataSetCellIterator extends AbstractDataSetIterator
	{
		/**
		 * The row iterator spans the whole iteration, while the column iterator is recreated for
		 * each accepted row.
		 */
		Iterator<TreeNode> rowIterator;
		Iterator<TreeNode> columnIterator;
		TreeNode currentRow, currentColumn;
		
		public DimensionDataSetCellIterator()
		{
			rowIterator = iterateLowestLevel(dds.getRowAxisNode());
		}

		/**
		 * Advances to the next visible row and column pair, skipping hidden rows and columns. For
		 * example, with visible rows R1 and R3, a hidden R2, and visible columns C1 and C2, it
		 * yields (R1,C1), (R1,C2), (R3,C1), (R3,C2), then false.
		 */
		public boolean next() throws DataSetException
		{
			while (true)
			{
				if (currentRow == null)
				{
					if (!rowIterator.hasNext())
						return false;
					currentRow = rowIterator.next(); // get next row
					if (!isValidCrosstabNode(currentRow))
					{
						currentRow = null;
						continue;
					}
					// Restarting the column walk here pairs every visible row with every column
					// leaf.
					columnIterator = iterateLowestLevel(dds.getColumnAxisNode());
					currentColumn = null;
				}

				if (!columnIterator.hasNext())
				{
					currentRow = null;
					continue;
				}
				currentColumn = columnIterator.next();
				if (isValidCrosstabNode(currentColumn))
					break;
			}
			return true;
		}

		/**
		 * An unknown column name gives null. Each mapping type selects the row or column node at
		 * the mapped level before reading from it.
		 */
		public Object getObject(String name) throws DataSetException
		{
			AdhocDDSField mapping = fieldMappings.get(name);
			if (mapping == null)
			{
				return null;
			}
			switch(mapping.getMappingType())
			{
				case MEASURE:
					return getMeasure(mapping.getName(), currentRow, mapping.getRowNodeLevel(), currentColumn, mapping.getColumnNodeLevel(), mapping.getType());
				case COLUMN_LEVEL:
					return getMemberValue(getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
				case ROW_LEVEL:
					return getMemberValue(getTreeNode(currentRow, mapping.getRowNodeLevel()));
				case COLUMN_MEASURE_ID:
					return getMeasureId(getTreeNode(currentColumn, mapping.getColumnNodeLevel()));
				case ROW_MEASURE_ID:
					return getMeasureId(getTreeNode(currentRow, mapping.getRowNodeLevel()));
				case ROW_DISCRIMINATOR:
					return isAllField(getTreeNode(currentRow, mapping.getRowNodeLevel()));
				case COLUMN_DISCRIMINATOR:			
					return isAllField(getTreeNode(currentColumn, mapping.getColumnNodeLevel()));					
				case ROW_RAW_VALUE:
					return getMemberRawValue(getTreeNode(currentRow, mapping.getRowNodeLevel()));
				case COLUMN_RAW_VALUE:
					return getMemberRawValue(getTreeNode(currentColumn, mapping.getColumnNodeLevel()));						
			}
			return null;
		}

		public Object getObject(int index) throws DataSetException
		{
			// The index resolves to a name through the column-info order, which matches the order
			// of registration in the constructor.
			return getObject(getColumnInfo(index).getName());
		}

		protected DataSet getDataSet()
		{
			return UnrolledDimensionDataSet.this;
		}
	}

	/**
	 * Before a dimension data set is attached, no rows are reported.
	 */
	public boolean hasRows() throws DataSetException
	{
		if(dds != null)
		{
			return dds.hasRows();
		}
		return false;
	}
}
