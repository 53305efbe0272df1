/*
 * Holds the state behind an OLAP crosstab view and turns its row and column levels, dimensions and
 * measures into JSON for the page. The measures dimension is found through two fields:
 * measureDimensionInColumns picks the column or row dimension list, and measureDimensionIndex
 * picks the dimension within it, with -1 meaning no measures. Lists of levels without
 * recursive-hierarchy levels are built on first request and then reused. Inner classes describe
 * headers, cells and levels, and a placeholder level marks an axis with no real grouping so that
 * the save and concrete-group checks can detect it.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dimengine.DefaultCategorizerWithDiscriminator;
import com.brirenex.commons.dimengine.TreeNode;
import com.brirenex.commons.dataset.expr.TypeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class OLAPCrosstabViewModel extends CrosstabViewModel {
	private static final Logger log = Logger.getLogger(OLAPCrosstabViewModel.class);
	
	// metadata lets us access all dimensions
	private AdhocMetadata metadata;
	
	// columnDimensions and rowDimensions contain CrosstabDimension objects
	// so we can determine exactly which dimension a level is in
	private List<CrosstabDimension> columnDimensions = new ArrayList<CrosstabDimension>();
	private List<CrosstabDimension> rowDimensions = new ArrayList<CrosstabDimension>();
	
	// Levels without recursive hierarchy levels, built lazily
	private List<CrosstabLevel>  columnLevelsNoRecursion = null;
	private List<CrosstabLevel>  rowLevelsNoRecursion = null;
    
	/**
	 * Chooses which list, column or row dimensions, getFieldsInUse and getMeasuresJSON search for
	 * the measures dimension.
	 */
	boolean measureDimensionInColumns = false;
	
	/**
	 * Index of the measures dimension within the chosen list; the default -1 makes getHasMeasures
	 * false and getMeasuresJSON return "[]".
	 */
	int measureDimensionIndex = -1;
	int firstMeasureIndex = -1;
	
	/**
	 * Kept as a string and read through getIsHideEmptyRows, which treats only a case-insensitive
	 * "true" as checked.
	 */
	private String hideEmptyRows = "false";

	/**
	 * Starts in OLAP mode; getIsOlapMode compares this exactly, so setViewType also changes the
	 * save rule and the status message prefix.
	 */
	private String viewType = "olap_crosstab";
	public OLAPCrosstabViewModel() {
		super();
		// Starts from the shared immutable empty list, so getFieldsInUse can loop over filters
		// before any are set.
		setExistingFilters(Collections.EMPTY_LIST);
	}
	
	@Override
	public boolean getHasMeasures() {
		return (measureDimensionIndex > -1);
	}
	
	@Override
	public String getViewType() {
		return viewType;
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
	
	//Is hide empty rows checked
	public boolean getIsHideEmptyRows() {
		String tf = getHideEmptyRows();
		// Any other value, such as "yes", gives false; equalsIgnoreCase is called on the stored
		// value, so it must not be null.
		if(tf.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}
	
	public boolean getIsNotHideEmptyRows() {
		getHideEmptyRows();
		return !getIsHideEmptyRows();
	}
	
	//Is hide empty rows checked
	public String getHideEmptyRows() {
		return hideEmptyRows;
	}
	
	public void setHideEmptyRows(String hideEmptyRows) {
		this.hideEmptyRows = hideEmptyRows;
	}

	// ----------------------------  Querying Dimension Model JSON ------------------------------
	
	@Override
	public String getRowGroupsJSON() {
		return toJSON(getRowLevels());
	}
	
	@Override
	public String getColumnGroupsJSON() {
		return toJSON(getColumnLevels());
	}

	public String getRowGroupsNoRecursionJSON() {
		return toJSON(getRowGroups(false));
	}
	
	public String getColumnGroupsNoRecursionJSON() {
		return toJSON(getColumnGroups(false));
	}

	public String getColumnDimensionsJSON() {
		return toJSON(columnDimensions);
	}
	
	public String getRowDimensionsJSON() {
		return toJSON(rowDimensions);
	}

	public String getAllDimensionsJSON() {
		return toJSON(metadata.getDimensions());
	}
	
	/**
	 * Lists the level names in use, then the existing filter labels, with no duplicate removal.
	 * For the measures dimension the member column names stand in for its level names. Example:
	 * column dimensions [Time, Measures], with measures in columns at index 1, give Time's level
	 * names followed by each measure column name.
	 */
	public List<String> getFieldsInUse() {
		
		List<String> fieldsInUse = new ArrayList<String>(); 
		
		// Counts dimensions, not levels; it is raised only after all levels of a dimension are
		// visited, so it lines up with measureDimensionIndex.
		int i = 0;
		
		for (CrosstabDimension dim : columnDimensions) {
			for (AdhocQueryLevel level : dim.getLevels()) {
				if (measureDimensionInColumns && i == measureDimensionIndex ) {
					for (AdhocColumn column : level.getMembers()) {
						fieldsInUse.add(column.getName());
					}
				} else {
					fieldsInUse.add(level.getName());
				}
			}
			i++;
		}
		
		// Restarts the count because measureDimensionIndex indexes within a single axis list.
		i = 0;
		for (CrosstabDimension dim : rowDimensions) {
			for (AdhocQueryLevel level : dim.getLevels()) {
				if (!measureDimensionInColumns && i == measureDimensionIndex ) {
					for (AdhocColumn column : level.getMembers()) {
						fieldsInUse.add(column.getName());
					}
				} else {
					fieldsInUse.add(level.getName());
				}
			}
			i++;
		}
		
		for (DynamicFilterObject filterObj : getExistingFilters()) {
			fieldsInUse.add(filterObj.getFilterLabel());
		}

		return fieldsInUse;
	}
	
	@Override
	public String getMeasuresJSON() {
		
		if (measureDimensionIndex >= 0) {
			List<CrosstabDimension> measureDims;
			
			measureDims = measureDimensionInColumns ? 
					getColumnDimensions() : getRowDimensions();

			// Guards against an index beyond the list; with index 2 and only two dimensions the
			// method falls through to "[]".
			if (measureDims != null && measureDims.size() >= measureDimensionIndex + 1) {
				CrosstabDimension mDim = measureDims.get(measureDimensionIndex);
				
				// Returns the members of the first level that has any, so only one level's
				// measures are serialized.
				for (AdhocQueryLevel level : mDim.getLevels()) {
					List<AdhocColumn> measures = level.getMembers();
					
					if (measures != null && measures.size() > 0) {
						return toJSON(measures);
					}
				}
			}
		}
		
		return "[]"; // measures have not been initialized
	}
	
	/**
	 * Built on the first call and returned unchanged afterwards, so levels added later through
	 * addColumnLevel do not appear here. Levels with a recursive level number of zero or below are
	 * kept; the cast assumes every column group is a CrosstabLevel.
	 */
	private List<CrosstabLevel> getColumnGroups(boolean includeRecursive) {
		if (columnLevelsNoRecursion != null) {
			return columnLevelsNoRecursion;
		}
		
		columnLevelsNoRecursion = new ArrayList<CrosstabLevel>();
		
		for (CrosstabGroup cg : getColumnLevels()) {
			CrosstabLevel cl = (CrosstabLevel) cg;
			if (cl.getRecursiveLevelNumber() <= 0) {
				columnLevelsNoRecursion.add(cl);
			}
		}
		
		return columnLevelsNoRecursion;
	}
	
	
	/**
	 * Same as getColumnGroups but for rows, cached in rowLevelsNoRecursion.
	 */
	private List<CrosstabLevel> getRowGroups(boolean includeRecursive) {
		if (rowLevelsNoRecursion != null) {
			return rowLevelsNoRecursion;
		}
		
		rowLevelsNoRecursion = new ArrayList<CrosstabLevel>();
		
		for (CrosstabGroup cg : getRowLevels()) {
			CrosstabLevel cl = (CrosstabLevel) cg;
			if (cl.getRecursiveLevelNumber() <= 0) {
				rowLevelsNoRecursion.add(cl);
			}
		}
		
		return rowLevelsNoRecursion;
	}
	
	public class NullCrosstabLevel extends CrosstabLevel {
		/**
		 * The constructor is private, so instances come from newNullOLAPCrosstabLevel on the outer
		 * model.
		 */
		private NullCrosstabLevel() {
			super();
		}
		
    }
	
	public class OLAPCrosstabHeader extends CrosstabHeader {
     private boolean expanded;
     private boolean expandable;
     protected boolean isMeasureLabel;
     private int sortStatus;
     private boolean sliceable;
     
     public OLAPCrosstabHeader() {
      super();
     }
     
     public OLAPCrosstabHeader(int level, String label, int span, int inwardSpan, String path, boolean collapsed, boolean forColumnGroup, TreeNode node) {
      super(level, label, span, inwardSpan, path, collapsed, forColumnGroup, node);
     }
     
     public void setExpanded(boolean expanded) {
      this.expanded = expanded;
     }

     public boolean isExpanded() {
      return expanded;
     }
     
     public void setExpandable(boolean expandable) {
      this.expandable = expandable;
     }

     public boolean isExpandable() {
      return expandable;
     }
     
     public boolean getMeasureLabel() {
      return isMeasureLabel;
     }
     
     public void setMeasureLabel(boolean measureLabel) {
      isMeasureLabel = measureLabel;
     }
     
     public int getSortStatus() {
         return sortStatus;
     }
     
     public void setSortStatus(int sortStatus) {
         this.sortStatus = sortStatus;
     }

     /**
      * Builds a space-separated selector string: "measure" or "member", then "total" for summary
      * headers, then "inner" when the header reaches the last level. Example: a measure label on a
      * summary header with currentLevel 1, span 2 and lastLevel 3 gives "measure total inner".
      * Empty parts still leave their separating spaces.
      */
     public void setHierarchicalClassSelectors(int lastLevel, int currentLevel, int span) {
      
      String defaultPrefix = isMeasureLabel? "measure" : "member"; 
      String total = getIsSummaryCrosstabHeader()? "total" : "";
      String boundary = "";
      if(currentLevel + span == lastLevel) {
       boundary = "inner";
      }
      
      hierarchicalSelectors = defaultPrefix + " " + total + " " + boundary;
     }
     
     public void setSliceable(boolean sliceable) {
         this.sliceable = sliceable;
     }

     public boolean isSliceable() {
         return sliceable;
     }
     
     /**
      * Values for sortStatus; an unset header has status 0, which is NO_SORT.
      */
     public static final int NO_SORT = 0;
     public static final int SORT_ASCENDING = 1;
     public static final int SORT_DESCENDING= 2;
    }
    
	public class OLAPCrosstabCell extends CrosstabCell {
		public static final String EMPTY_REPLACEMENT = "&nbsp;";
	
		public OLAPCrosstabCell(TreeNode rowNode, TreeNode colNode, boolean hasRowGroups, boolean hasColumnGroups) {
			super(rowNode, colNode, hasRowGroups, hasColumnGroups);
		}
        
		@Override
		public void setHierarchicalSelectors() {
			// A single "&nbsp;" value is treated as blank, the same as no values.
			boolean isEmpty = getValues().isEmpty() || (getValues().size() == 1 && EMPTY_REPLACEMENT.equals(getValues().get(0))); 
			// Example: a row summary cell whose only value is "&nbsp;" gets "value blank total".
			hierarchicalSelectors = "value" + (isEmpty ? " blank" : "")
					+ ((isColumnSummaryCell() || isRowSummaryCell()) ? " total"
							: "");
		}
	}
	
	/**
	 * Level as shown in the crosstab, copied from an AdhocQueryLevel together with the name of the
	 * dimension it belongs to.
	 */
	public class CrosstabLevel extends CrosstabGroup {

		private String dimensionName;
        private List<CrosstabMeasure> members;
        private boolean expanded;
        private boolean levelExpanded;
        private boolean levelExpandable; //Can the level be drilled on.
        private int depth;
        private boolean isRecursive;
        /**
         * Zero or below marks a level that getColumnGroups and getRowGroups keep in their lists
         * without recursion.
         */
        private int recursiveLevelNumber;
        private boolean all;
        private boolean filtered;
        private boolean measuresLevel;
		
       public CrosstabLevel(AdhocQueryLevel level, String dimensionName, boolean canReBucket, boolean isShowingSummary) {
    	   super();
    	   setName(level.getName());
    	   setDisplayName(level.getQueryDisplay());
    	   setDimensionName(dimensionName);
    	   setExpanded(level.isExpanded());
    	   setDepth(level.getDepth());
    	   setAll(level.isAll());
    	   
           setIsRecursive(level.isRecursive());
           setRecursiveLevelNumber(level.getRecursiveLevelNumber());
           // Sets the summary flag inherited from CrosstabGroup directly.
           showingSummary = isShowingSummary;
           
           setCanReBucket(canReBucket);
    	   // Stores the broader type that TypeUtil.getSuperType maps the level type to, not the
    	   // raw level type.
    	   setType(TypeUtil.getSuperType(level.getType()));
           if(level.isMeasuresLevel()) {
        	   // A measures level takes its members from the enclosing model's getMeasures instead
        	   // of from the query level.
        	   setMembers(OLAPCrosstabViewModel.this.getMeasures());
                 setMeasuresLevel(true);
           } 
           
           String catName = level.getCategorizerName();
           // The categorizer name is passed through the discriminator sanitizer before it is
           // stored.
           catName = DefaultCategorizerWithDiscriminator.sanitizeCategorizerWithDiscriminatorName(catName);
           setCategorizerName(catName); 
       }
       
       // used by NullCrosstabLevel to build a placeholder level
       private CrosstabLevel() {
            // Leaves recursiveLevelNumber at 0 and members null, so a placeholder is still kept by
            // the non-recursive level lists.
            super();
            setName("NULL Level");
            setDisplayName("");
            setDimensionName("NULL Dimension");
            setExpanded(false);
            setDepth(0);
            setAll(false);
            
            showingSummary = false;


            // Gives the placeholder the same type mapping as a string level.
            setType(TypeUtil.getSuperType("java.lang.String"));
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
			return expanded;
		}

		public void setFiltered(boolean filtered) {
			this.filtered = filtered;
		}

		public boolean isFiltered() {
			return filtered;
		}
		
        public boolean isRecursive() {
            return isRecursive;
        }

        public void setIsRecursive(boolean recursive) {
            this.isRecursive = recursive;
        }

        public int getRecursiveLevelNumber() {
            return recursiveLevelNumber;
        }

        public void setRecursiveLevelNumber(int recursiveLevelNumber) {
            this.recursiveLevelNumber = recursiveLevelNumber;
        }
       
        public void setMeasuresLevel(boolean measuresLevel) {
            this.measuresLevel = measuresLevel;
        }

        public boolean isMeasuresLevel() {
            return measuresLevel;
        }
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	/**
	 * Must be set before getAllDimensionsJSON is called, because metadata starts null.
	 */
	public void setMetadata(AdhocMetadata metadata) {
		this.metadata = metadata;
	}

	public AdhocMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Adds to the inherited rowGroups; if rowLevelsNoRecursion was already built, the new level is
	 * missing from the non-recursive JSON.
	 */
	public void addRowLevel(CrosstabLevel crosstabLevel) {
		rowGroups.add(crosstabLevel);
	}
	
	public void addColumnLevel(CrosstabLevel crosstabLevel) {
		columnGroups.add(crosstabLevel);
	}

	public List<CrosstabDimension> getColumnDimensions() {
		return columnDimensions;
	}

	/**
	 * Replaces the list reference; getFieldsInUse and getMeasuresJSON read whatever list is
	 * current when they run.
	 */
	public void setColumnDimensions(List<CrosstabDimension> columnDimensions) {
		this.columnDimensions = columnDimensions;
	}

	public List<CrosstabDimension> getRowDimensions() {
		return rowDimensions;
	}

	public void setRowDimensions(List<CrosstabDimension> rowDimensions) {
		this.rowDimensions = rowDimensions;
	}

	public boolean getMeasureDimensionInColumns() {
		return measureDimensionInColumns;
	}

	public void setMeasureDimensionInColumns(boolean measureDimensionInColumns) {
		this.measureDimensionInColumns = measureDimensionInColumns;
	}

	public int getFirstMeasureIndex() {
		return firstMeasureIndex;
	}

	public void setFirstMeasureIndex(int firstMeasureIndex) {
		this.firstMeasureIndex = firstMeasureIndex;
	}

	public int getMeasureDimensionIndex() {
		return measureDimensionIndex;
	}

	public void setMeasureDimensionIndex(int measureDimensionIndex) {
		this.measureDimensionIndex = measureDimensionIndex;
	}

	@Override
	public String getQueryStatusMessagePrefix() {
	    // In OLAP mode every status message key uses the fixed crosstab prefix; other view types
	    // keep the superclass prefix.
	    return getIsOlapMode()? "ADH_264_XTAB_STATUS_" : super.getQueryStatusMessagePrefix();
	}
	
    /**
     * Saving needs measures. In OLAP mode it also needs real column groups, so an OLAP view whose
     * first column level is a NullCrosstabLevel cannot be saved even when measures exist.
     */
    @Override
    public boolean getCanSave() {
        // Check for viewType to be olap crosstab
        return getHasMeasures() && (!getIsOlapMode() || getHasConcreteColumnGroups());
    }
	
    @Override
    public boolean getHasConcreteColumnGroups() {
        // The && runs the superclass check first, and a NullCrosstabLevel in first position counts
        // as having no concrete column groups.
        return super.getHasConcreteColumnGroups() && (!(getColumnLevels().get(0) instanceof NullCrosstabLevel));
    }
    
    @Override
    public boolean getHasConcreteRowGroups() {
        // Same rule as for columns, applied to the first row level.
        return super.getHasConcreteRowGroups() && (!(getRowLevels().get(0) instanceof NullCrosstabLevel));
    }
    
    // ----------------------------  Null-Related Methods ------------------------------
    
    public boolean getIsOlapMode() {
        return getViewType().equals("olap_crosstab");
    }
    
    /**
     * Returns a new placeholder each call; instances are compared by type, not identity, in the
     * concrete-group checks.
     */
    public NullCrosstabLevel newNullOLAPCrosstabLevel() {
       NullCrosstabLevel ncl = new NullCrosstabLevel();
       
       return ncl;
    }

}
