/*
 * Serializable view model that turns a crosstab or chart layout into JSON-ready objects: inner
 * classes copy names, labels, types, categorizers and sort codes from the engine's measures,
 * groups, levels and dimensions. They are inner rather than static so that a measures
 * CrosstabLevel can share the enclosing model's measure list and CrosstabDimension can set the
 * model's parent-child flag. The model records which row or column dimension holds the measures
 * through measureDimensionIndex and measureDimensionInColumns; getHasMeasures, getCanSave,
 * getFieldsInUse and getMeasureMembers all depend on that pair. Column and row levels are kept
 * separately from the dimension lists.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dimengine.Categorizer;
import com.brirenex.commons.dimengine.DataDiscriminator;
import com.brirenex.commons.dimengine.DefaultCategorizerWithDiscriminator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Since both the Graph and the Crosstab have similar group representations,
 * we use a common base class to pack those classes.
 */
public abstract class CrosstabBaseViewModel extends DataLayoutViewModel implements Serializable {

	private String queryStatus;
	
	@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
	public class CrosstabMeasure implements Serializable {
		private String name;
		private String displayName;
		private String type;
		private String mask;
		private String function;
		private int sortStatus; // 0 = NO_SORT; 1 = SORT_ASCENDING; 2 = SORT_DESCENDING
		
		public final static int NO_SORT = 0;
		public final static int SORT_ASCENDING = 1;
		public final static int SORT_DESCENDING = 2;

		public CrosstabMeasure(){}
		
		/**
		 * Useful constructor for conversions from the Engine to JSON.
		 */
		public CrosstabMeasure(AdhocColumn thisMeasure, boolean useForSorting, boolean sortAscending) {
			displayName = thisMeasure.getLabel();
			name = thisMeasure.getName();
			type = TypeUtil.getSuperType(
					thisMeasure.getType());
			mask = thisMeasure.getFunctionMaskOrDefault();
			function = thisMeasure.getFunctionOrDefault();
			if(useForSorting) {
				sortStatus = sortAscending ? SORT_ASCENDING : SORT_DESCENDING;
			} else { 
				sortStatus = NO_SORT;
			}
		}

		@JsonProperty
		public String getDisplayName(){
			// The "_null" label is sent as an empty string. A null displayName is sent as null.
			return "_null".equals(displayName) ? "" : displayName;
		}
		
		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}

		@JsonProperty
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		@JsonProperty
		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		@JsonProperty
		public String getMask() {
			return mask;
		}

		public void setMask(String mask) {
			this.mask = mask;
		}
		
		@JsonProperty
		public String getFunction() {
			return function;
		}

		public void setFunction(String function) {
			this.function = function;
		}

		@JsonProperty
		public int getSortStatus() {
			return sortStatus;
		}

		public void setSortStatus(int sortStatus) {
			this.sortStatus = sortStatus;
		}
				
	}

    /**
     * Default auto-detection turns public getters back on for groups and their subclasses, so
     * getters such as getCategorizerName, getCanReBucket and getIsShowingSummary are serialized
     * too.
     */
    @JsonAutoDetect
	public class CrosstabGroup extends CrosstabMeasure implements Serializable {
		
		private String categorizerName;
		private boolean canReBucket;
		protected boolean showingSummary;
		
		public CrosstabGroup(){}
		
		/**
		 * The categorizer name is passed through the sanitizing call before storing, and summaries
		 * start shown; the group's own sort code is copied as is.
		 */
		public CrosstabGroup(AdhocGroup thisGroup, boolean canReBucket) {
			super();
			setName(thisGroup.getName());
			setDisplayName(thisGroup.getLabel());
			String catName = thisGroup.getCategorizerName();
			catName = DefaultCategorizerWithDiscriminator.sanitizeCategorizerWithDiscriminatorName(
					catName);
			setCategorizerName(catName);
			showingSummary = true;
			setType(TypeUtil.getSuperType(thisGroup.getType()));
			this.canReBucket = canReBucket;
			setSortStatus(thisGroup.getSortStatus());
		}

		public String getCategorizerName() {
			return categorizerName;
		}

		public void setCategorizerName(String name) {
			this.categorizerName = name;
		}

		public boolean getCanReBucket() {
			return canReBucket;
		}

		public void setCanReBucket(boolean b) {
			this.canReBucket = b;
		}
		
		public boolean getIsShowingSummary() {
			return showingSummary;
		}
		
		public void setIsShowingSummary(boolean b) {
			showingSummary = b;
		}
		
	}
	
	/**
	 * Placeholder group whose type is the string "null"; getCanReBucket returns false even after
	 * setCanReBucket(true).
	 */
	public class NullCrosstabGroup extends CrosstabGroup implements Serializable {
		public NullCrosstabGroup() {
			super();
			setType("null");
		}
		
		@Override 
		public boolean getCanReBucket() {
			return false;
		}
		
	}

    @JsonAutoDetect
	public class CrosstabLevel extends CrosstabGroup implements Serializable {
		
		private String dimensionName;

		// for measures level, members are the measures
		private List<CrosstabMeasure> members;
		
		private boolean expanded;
		private boolean levelExpanded; // members are expanded
		private boolean levelExpandable; // members can be expanded
		private int depth;
		private boolean isRecursive;
		private int recursiveLevelNumber;
		private boolean all;
		private boolean filtered;
		private boolean measuresLevel;
		private String uniqueName;
		
		/**
		 * Both name and uniqueName take the level's unique name. A measures level gets the
		 * enclosing model's own measure list, not a copy, so measures added later with addMeasure
		 * also appear as its members; other levels keep members null.
		 */
		public CrosstabLevel(AdhocQueryLevel level, String dimensionName, boolean canReBucket, boolean isShowingSummary) {
			super();
			setName(level.getUniqueName());
			setUniqueName(level.getUniqueName());
			setDisplayName(level.getQueryDisplay());
			setDimensionName(dimensionName);
			setExpanded(level.isExpanded());
			setDepth(level.getDepth());
			setAll(level.isAll());
			setIsRecursive(level.isRecursive());
			setRecursiveLevelNumber(level.getRecursiveLevelNumber());
			this.showingSummary = isShowingSummary;
			setCanReBucket(canReBucket);
			setType( TypeUtil.getSuperType(level.getType()) );
			
			if ( level.isMeasuresLevel() ) {
				setMembers(getMeasures());
				setMeasuresLevel(true);
			}
			
			String catName = level.getCategorizerName();
			catName = DefaultCategorizerWithDiscriminator.sanitizeCategorizerWithDiscriminatorName(
					catName);
			setCategorizerName(catName);
			setSortStatus( level.getSortStatus() );
		}
		
		/**
		 * Fixed placeholder values, used by NullCrosstabLevel through its private constructor.
		 */
		protected CrosstabLevel() {
			super();
			setName("NULL Level");
			setDisplayName("");
			setDimensionName("NULL Dimension");
			setExpanded(false);
			setDepth(0);
			setAll(false);
			this.showingSummary = false;
			setType( TypeUtil.getSuperType("java.lang.String") );
		}
		public String getUniqueName() {
			return uniqueName;
		}

		public void setUniqueName(String uniqueName) {
			this.uniqueName = uniqueName;
		}
		
    	public String getDimensionName() {
    		return dimensionName;
    	}

    	public void setDimensionName(String dimensionName) {
    		this.dimensionName = dimensionName;
    	}

    	public void setMembers(List<CrosstabMeasure> members) {
    		this.members = members;
    	}
    	
    	public List<CrosstabMeasure> getMembers() {
    		return members;
    	}

    	public void setDepth(int depth) {
    		this.depth = depth;
    	}

    	public int getDepth() {
    		return depth;
    	}

    	public void setAll(boolean all) {
    		this.all = all;
    	}

    	public boolean isAll() {
    		return all;
    	}

    	public void setLevelExpanded(boolean nextLevelExpanded) {
    		this.levelExpanded = nextLevelExpanded;
    	}

    	public boolean isLevelExpanded() {
    		return levelExpanded;
    	}

    	public void setLevelExpandable(boolean nextLevelExpandable) {
    		this.levelExpandable = nextLevelExpandable;
    	}

    	public boolean isLevelExpandable() {
    		return levelExpandable;
    	}

    	public void setExpanded(boolean expanded) {
    		this.expanded = expanded;
    	}

    	public boolean isExpanded() {
    		return this.expanded;
    	}

    	public void setFiltered(boolean filtered) {
    		this.filtered = filtered;
    	}

    	public boolean isFiltered() {
    		return this.filtered;
    	}

    	public boolean isRecursive() {
    		return isRecursive;
    	}

    	public void setIsRecursive(boolean b) {
    		isRecursive = b;
    	}

    	public int getRecursiveLevelNumber() {
    		return recursiveLevelNumber;
    	}

    	public void setRecursiveLevelNumber(int i) {
    		recursiveLevelNumber = i;
    	}
    	
    	public void setMeasuresLevel(boolean measuresLevel) {
    		this.measuresLevel = measuresLevel;
    	}

    	public boolean isMeasuresLevel() {
    		return measuresLevel;
    	}

    }
	
	public class CrosstabDimension extends CrosstabGroup {

		private List<AdhocQueryLevel> levels;

		/**
		 * Levels are copied into a new list, and canReBucket is always false for a dimension. A
		 * parent-child hierarchy sets the model-wide flag, which nothing here resets.
		 */
		public CrosstabDimension(AdhocQueryDimension dim) {
			super(dim, false);
			levels = new ArrayList<AdhocQueryLevel>(dim.getLevels());

			AdhocDimension adhocDim = dim.getDimension();
			if (adhocDim.isParentChildHierarchy()) {
				hasParentChildDimension = true;
			}
		}

		public void setLevels(List<AdhocQueryLevel> levels) {
			this.levels = levels;
		}

		public List<AdhocQueryLevel> getLevels() {
			return levels;
		}

	}
	
	private List<CrosstabMeasure> measures = new ArrayList<CrosstabMeasure>();
	private boolean hasParentChildDimension = false;
	private List<CrosstabDimension> rowDimensions = new ArrayList<CrosstabDimension>();
	private List<CrosstabDimension> columnDimensions = new ArrayList<CrosstabDimension>();
	private String hideEmptyRows = "false";
	
	protected List<CrosstabGroup> columnGroups = new ArrayList<CrosstabGroup>();
	protected List<CrosstabGroup> rowGroups = new ArrayList<CrosstabGroup>();
	
	// the index in the column or row dimensions of the dimension that refers
	// to the measures dimension...
	int measureDimensionIndex = -1;
	/**
	 * Both indexes stay -1 until set; getHasMeasures reads -1 in measureDimensionIndex as no
	 * measures.
	 */
	int firstMeasureIndex = -1;
	/**
	 * Chooses whether measureDimensionIndex counts into the column dimensions (true) or the row
	 * dimensions (false).
	 */
	boolean measureDimensionInColumns = false;
	
	/**
	 * Raw map read by getCatMapForType as type name to a list of Categorizer objects.
	 */
	private Map categorizerMap;

	
	public void setQueryStatus(String queryStatus){
		this.queryStatus = queryStatus;
	}

	public String getQueryStatus(){
		return queryStatus;
	}

	
	public List<CrosstabMeasure> getMeasures() {
		return measures;
	}
	
	public void addMeasure( CrosstabMeasure m ) {
		measures.add(m);
	}
	
	@JsonProperty public boolean getHasParentChildDimension() {
		return hasParentChildDimension;
	}

	public List<CrosstabDimension> getColumnDimensions() {
		return columnDimensions;
	}

	public void setColumnDimensions(List<CrosstabDimension> columnDimensions) {
		this.columnDimensions = columnDimensions;
	}

	public List<CrosstabDimension> getRowDimensions() {
		return rowDimensions;
	}

	public void setRowDimensions(List<CrosstabDimension> rowDimensions) {
		this.rowDimensions = rowDimensions;
	}

	public String getHideEmptyRows() {
		return hideEmptyRows;
	}
	
	public void setHideEmptyRows(String s) {
		hideEmptyRows = s;
	}
	
	public List<CrosstabGroup> getColumnLevels() {
		return columnGroups;
	}
	
	public void addColumnLevel(CrosstabLevel level) {
		columnGroups.add(level);
	}
	
	public List<CrosstabGroup> getRowLevels() {
		return rowGroups;
	}
	
	public void addRowLevel(CrosstabLevel group) {
		rowGroups.add(group);
	}
	
	public int getMeasureDimensionIndex() {
		return measureDimensionIndex;
	}

	public void setMeasureDimensionIndex(int measureDimensionIndex) {
		this.measureDimensionIndex = measureDimensionIndex;
	}

	@JsonProperty
	public int getFirstMeasureIndex() {
		return firstMeasureIndex;
	}

	public void setFirstMeasureIndex(int firstMeasureIndex) {
		this.firstMeasureIndex = firstMeasureIndex;
	}

	@JsonProperty
	public boolean getMeasureDimensionInColumns() {
		return measureDimensionInColumns;
	}

	public void setMeasureDimensionInColumns(boolean measureDimensionInColumns) {
		this.measureDimensionInColumns = measureDimensionInColumns;
	}
	
	/**
	 * The private constructor leaves this method as the way outside code gets a null level tied to
	 * this model.
	 */
	public NullCrosstabLevel newNullCrosstabLevel() {
		return new NullCrosstabLevel();
	}


	public class NullCrosstabLevel extends CrosstabLevel {
		
		private NullCrosstabLevel(){
			super(); 
		}
	}
	
	/**
	 * Saving needs measures and, in OLAP view types only, a real first column level. For example,
	 * an olap_crosstab with measures but no column levels cannot be saved.
	 */
	@Override
	public boolean getCanSave() {
		return getHasMeasures() && 
			!(getIsOlapMode() && !getHasConcreteColumnGroups());
		
	}


	public boolean getHasMeasures() {
		return getMeasureDimensionIndex() > -1;
	}


	public boolean getIsOlapMode() {
		return getViewType().equals("olap_crosstab") || getViewType().equals("olap_ichart");
	}
	
	
	/**
	 * Only the first column level is checked; a null group or null level there counts as no
	 * concrete column groups.
	 */
	@JsonProperty
	public boolean getHasConcreteColumnGroups() {
		return getColumnLevels().size() > 0 && !(
				getColumnLevels().get(0) instanceof NullCrosstabGroup ||
				getColumnLevels().get(0) instanceof NullCrosstabLevel
				);
	}
	
	
	/**
	 * i counts dimensions, not levels, so the measures dimension is found by its position on the
	 * chosen axis and contributes its measure names instead of level unique names. For example,
	 * columns [Region, Measures] with index 1 in columns give Region's level names, then each
	 * measure name, then the row levels and filter names; duplicates are kept.
	 */
	@Override
	public List<String> getFieldsInUse() {
		List<String> fieldsInUse = new ArrayList<String>();
		int i = 0;
	    for (CrosstabDimension dim: getColumnDimensions()) {
	        for (AdhocQueryLevel level: dim.getLevels()) {
	        	if (getMeasureDimensionInColumns() && i == getMeasureDimensionIndex()){
	        		for (AdhocColumn column: level.getMembers()){
	        			fieldsInUse.add(column.getName());
	        		}
	        	} else {
	        		fieldsInUse.add(level.getUniqueName());
	        	}
	        }
	        i++;
	    }
	    i = 0;
	    for (CrosstabDimension dim: getRowDimensions()) {
	        for (AdhocQueryLevel level: dim.getLevels()) {
	        	if (!getMeasureDimensionInColumns() && i == getMeasureDimensionIndex()){
	        		for (AdhocColumn column: level.getMembers()){
	        			fieldsInUse.add(column.getName());
	        		}
	        	} else {
	        		fieldsInUse.add(level.getUniqueName());
	        	}
	        }
	        i++;
	    }
	    for (DynamicFilterObject filterObj: getExistingFilters()){
	    	fieldsInUse.add(filterObj.getName());
	    }
	    return fieldsInUse;
	}
	

	public Map getCategorizerMap() {
		return this.categorizerMap;
	}
	
	public void setCategorizerMap(Map typeMap){
		categorizerMap = typeMap;
		
	}
	
	/**
	 * DataDiscriminator categorizers are skipped; the LinkedHashMap keeps the list order as name
	 * to label, and a repeated name keeps its first position with the last label.
	 */
	public Map getCatMapForType(String type){
		List choices = (List) getCategorizerMap().get(type);
		Map dateMap = new LinkedHashMap();
		
		// The hidden DataDiscriminator categorizers should be excluded
		for (Iterator iterator = choices.iterator(); iterator.hasNext();) {
			Categorizer cat = (Categorizer) iterator.next();
			
			if (cat instanceof DataDiscriminator)
				continue;
			
			dateMap.put(cat.getName(), cat.getLabel());
		} 
		return dateMap;
	}

	
	/**
	 * Deprecated string forms that serialize the same lists the getters return, using the parent's
	 * toJSON.
	 */
	@Deprecated
	public String getRowGroupsJSON() {
		return toJSON(getRowLevels());
	}
	
	@Deprecated
	public String getColumnGroupsJSON() {
		return toJSON(getColumnLevels());
	}
	
	@Deprecated
	public String getMeasuresJSON() {
		return toJSON(getMeasureMembers());
	}
	
	/**
	 * Returns the members of the first level in the measures dimension that has any; an index of
	 * -1, an index past the list end or no such level gives an immutable empty list.
	 */
	public List<AdhocColumn> getMeasureMembers() {
		if (getMeasureDimensionIndex() >= 0) {
			List<CrosstabDimension> measureDims = 
					getMeasureDimensionInColumns() ? getColumnDimensions() : getRowDimensions();
			if (measureDims != null && measureDims.size() >= getMeasureDimensionIndex() + 1) {
				CrosstabDimension mDim = measureDims.get(getMeasureDimensionIndex());
				for (AdhocQueryLevel level: mDim.getLevels()) {
					List<AdhocColumn> measures = level.getMembers();
					if (!CollectionUtils.isEmpty(measures)) {
						return measures;
					}
				}
			}
		}
		return Collections.emptyList();
	}
	
}
