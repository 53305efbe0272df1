/*
 * Keeps a crosstab's sorting as axis transformations stored on a CrosstabStateDelegate: header
 * sorts by level, sorts of the row axis by a measure column, and top or bottom N limits. New
 * transformations are merged into whatever the axis already holds. Removal flattens the axis
 * transformation into its simple parts, drops those a TransformationFilter accepts, and stores the
 * rest. After most changes, updateAxisHeaderSorting copies the header sorts back into each
 * dimension's per-level sorting map and sort status. The delegate is the only state, and it must
 * be set before any other method is called.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.commons.xml.EasyXML;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CrosstabSortingState implements Serializable {
    private static Logger log = LogManager.getLogger(CrosstabSortingState.class);
    
    /**
     * Source and sink for axes, per-axis transformations and the unified state; the no-arg
     * constructor leaves it null until setCrosstabState is called.
     */
    private CrosstabStateDelegate crosstabState;
    
    /**
     * The integer codes 0, 1 and 2 are what this class writes into dimension level sorting maps
     * and dimension sort status, and what it reads back from level sort status.
     */
    public enum SortingStatus {asc(1), desc(2), none(0);
    
        private int sortStatus;
        
        SortingStatus(int sortStatus) {
        	this.sortStatus = sortStatus;
        }
        
        public int toInt() {
        	return this.sortStatus;
        }
        
        /**
         * Maps a stored code back to its constant; any code other than 0, 1 or 2 throws
         * IllegalArgumentException.
         */
        public static SortingStatus fromInt(int sortStatus) {
        	if (sortStatus == none.sortStatus) return none;
        	if (sortStatus == asc.sortStatus) return asc;
        	if (sortStatus == desc.sortStatus) return desc;
        	throw new IllegalArgumentException(
        			String.format("Unsupported sorting status %s", sortStatus));        	
        }
        
        public boolean isAscending() {
            return this == asc;
        }
        public boolean isNone() {
            return this == none;
        }        
    };
    
    public CrosstabSortingState() {
    }

    public CrosstabSortingState(CrosstabStateDelegate crosstabState) {
        this();
        this.crosstabState = crosstabState;
    }

    /**
     * Sets or clears sorting of the row axis by the given measure column
     * (SortAxisByMeasure transformation).
     * @param measureName the measure to sort by
     * @param path the tree path including the measure to sort by.  When you are sorting
     * on rows, the path's last member should be one of the fully qualified measures.
     * When you are sorting on columns, the path should include &lt;Measures&gt;
     * by which you are sorting, one row member described by levels other than
     * the last row (outer/outer levels with no hierarchy), and--if nested rows are present--
     * one fully qualified member from the last row level.
     * @param sortType "asc", "desc" or "none"
     */
    public void setColumnSorting(String measureName, TreePath path, String sortType) {
        AxisName axisName = AxisName.ROWS; // ROWS because we're sorting by COLUMNS
        // valueOf is case-sensitive, so anything other than exactly "asc", "desc" or "none" throws
        // IllegalArgumentException before the axis is touched.
        SortingStatus sortstat = SortingStatus.valueOf(sortType);
        switch (sortstat) {
        // asc falls through to desc; the direction is carried only by the boolean passed to the
        // transformation.
        case asc:
            ;
        case desc: {
            // For ROWS this is the column axis's visible levels, or an empty list when either axis
            // is missing.
            List<? extends QueryLevel> measureLevels = getMeasureLevels(axisName);
            updateAxisTransform(axisName,
                    new SortAxisByMeasure(path, 
                            sortstat == SortingStatus.asc,
                            (List)measureLevels));
            break;
        }

        case none:
            // Clearing removes every SortAxisByMeasure on the row axis, whatever its path or
            // measure.
            removeAxisTransform(axisName, new TransformationFilter() {

                public boolean filter(AxisTransformation xform) {
                    return xform instanceof SortAxisByMeasure;
                }
                
            });
            break;

        default:
            throw new RuntimeException("unexpected sort status: " + sortstat);
        }
    }
    
    /**
     * Returns the visible levels of the axis opposite axisName, but only when both axes exist; for
     * example ROWS yields the column axis's visible levels.
     */
    public List<? extends QueryLevel> getMeasureLevels(AxisName axisName) {
        QueryAxis thisAxis = crosstabState.getAxis(axisName);
        if (thisAxis == null) {
            return Collections.emptyList();
        }
        QueryAxis otherAxis = crosstabState.getAxis(axisName.other());
        if (otherAxis == null) {
            return Collections.emptyList();
        }
        return otherAxis.getVisibleLevels();
    }
    
    /**
     * Works like setColumnSorting but builds a TopOrBottomN with the limit, other-bucket and
     * all-levels flags; "none" removes every TopOrBottomN from the row axis.
     */
    public void setTopBottom(TreePath path, String sortType, int limit, boolean otherBucket, boolean limitAllLevels, String measureName) {
        AxisName axisName = AxisName.ROWS; // ROWS because we're sorting by COLUMNS
        SortingStatus sortstat = SortingStatus.valueOf(sortType);
        switch (sortstat) {
        case asc:
            ;
        case desc: {
            List<? extends QueryLevel> measureLevels = getMeasureLevels(axisName);
            TopOrBottomN xform = new TopOrBottomN(path, 
                    sortstat == SortingStatus.asc,
                    limit, otherBucket, limitAllLevels, 
                    (List)measureLevels);
            // The measure name is set after construction because the constructor takes only the
            // path, direction, limit, flags and levels.
            xform.setMeasureName(measureName);
            updateAxisTransform(axisName, xform);
            break;
        }

        case none:
            removeAxisTransform(axisName, new TransformationFilter() {

                public boolean filter(AxisTransformation xform) {
                    return xform instanceof TopOrBottomN;
                }
                
            });
            break;

        default:
            throw new RuntimeException("unexpected sort status: " + sortstat);
        }
    }    
    /**
     * Replaces the old measure name with the new one in the row axis transformation path.
     * @param oldMeasureName
     * @param newMeasureName
     * @throws Exception
     */
    public void updateMeasureSortingAfterAggregationChange(String oldMeasureName, String newMeasureName) throws Exception{
    	// Only the row axis is handled; when it has no transformation nothing changes. The updated
    	// object is passed to updateAxisTransform, which merges it with the current row
    	// transformation (the same object) and refreshes header sorting.
    	AxisTransformation xform =  getCrosstabState().getAxisTransform(AxisName.ROWS);
    	if (xform != null){    
		    xform.updateTransformationPath(oldMeasureName,  newMeasureName);
		    updateAxisTransform(AxisName.ROWS, xform);
    	}
    }


    
    /**
     * Sets or clears header sorting of the given level on the column axis
     * if {@code isColumn} is true, otherwise on the row axis.
     */    
    public void setHeaderSorting(AdhocQueryLevel level, 
            final SortingStatus sortstat, boolean isColumn) {
        AxisName axisName = isColumn ? AxisName.COLUMNS : AxisName.ROWS;
        switch (sortstat) {
        case asc:
            ;
        case desc:
            updateAxisTransform(axisName,
                    new SortAxisByHeader(level, sortstat.isAscending()));
            break;

        case none:
            // Only header sorts whose level name equals this level's name are removed, so header
            // sorts on other levels of the same axis stay.
            removeAxisTransform(axisName, new TransformationFilter() {

                public boolean filter(AxisTransformation xform) {
                    return xform instanceof SortAxisByHeader &&
                        ((SortAxisByHeader)xform).getLevelName().equals(level.getName());
                }
                
            });
            break;

        default:
            throw new RuntimeException("unexpected sort status: " + sortstat);
        }
    }
    
    /**
     * The public overload always refreshes the dimension sorting maps after storing the
     * transformation.
     */
    public void updateAxisTransform(final AxisName axisName, AxisTransformation transform) {
        updateAxisTransform(axisName, transform, true);
    }
        
    /**
     * How a new transformation combines with an existing one is decided by the old
     * transformation's merge. With no old transformation, the new one is stored as is.
     * convertOldHeaderSortsToTransformations passes false to skip the refresh.
     */
    private void updateAxisTransform(final AxisName axisName, AxisTransformation transform, boolean updateState) {
        AxisTransformation oldTransform = crosstabState.getAxisTransform(axisName);
        if (oldTransform != null) {
            transform = oldTransform.merge(transform);
        }
        crosstabState.setAxisTransform(axisName, transform);
        if(updateState) {
            updateAxisHeaderSorting(axisName);
        }
    }
    
    /**
     * Returning true marks a simple transformation for removal.
     */
    public static interface TransformationFilter {
        public boolean filter(AxisTransformation xform);
    }
    
    /**
     * Flattens the axis transformation, removes the parts the filter accepts, and stores what is
     * left. For example, a MultiTransform of [header sort A, measure sort, header sort B] with a
     * SortAxisByMeasure filter becomes MultiTransform [A, B]. Returns the removed parts, or an
     * empty list without touching state when the axis has no transformation.
     */
    public List<SimpleAxisTransformation> removeAxisTransform(final AxisName axisName, TransformationFilter transform) {
        List<SimpleAxisTransformation> removedXforms = new ArrayList<SimpleAxisTransformation>();
        AxisTransformation oldxform = crosstabState.getAxisTransform(axisName);
        if (oldxform == null) {
            return removedXforms;
        }

        List<SimpleAxisTransformation> xforms = new ArrayList<SimpleAxisTransformation>();
        // The parts are copied into a new list so that removals below change only this list.
        if (oldxform instanceof MultiTransform) {
            xforms.addAll(((MultiTransform)oldxform).getTransformations());
        } else if (oldxform instanceof SimpleAxisTransformation) {
            xforms.add((SimpleAxisTransformation)oldxform);
        } else {
            // Only MultiTransform or SimpleAxisTransformation instances can be decomposed; any
            // other implementation fails here.
            throw new RuntimeException("AxisTransformation not single or multi: " + oldxform.getClass());
        }

        // Iterator.remove allows deleting while iterating without a
        // ConcurrentModificationException.
        Iterator<SimpleAxisTransformation> xi = xforms.iterator();
        while (xi.hasNext()) {
            SimpleAxisTransformation x = xi.next();
            if (transform.filter(x)) {
                removedXforms.add(x);
                xi.remove();
            }
        }
        Object o;
        // Zero parts leave the axis with no transformation (null), one part is stored unwrapped,
        // and two or more are wrapped in a new MultiTransform.
        if (xforms.size() == 0) {
            o = null;
        } else if (xforms.size() == 1) {
            o = xforms.get(0);
        } else {
            o = new MultiTransform(xforms.toArray(new AxisTransformation[0]));
        }
        // The state is rewritten and the sorting maps are refreshed even when the filter removed
        // nothing.
        crosstabState.setAxisTransform(axisName, (AxisTransformation) o);
        updateAxisHeaderSorting(axisName);        
        return removedXforms;
    }    
     
    /**
     * Only "asc" gives factor 1; any other string, including "none" or null, sorts descending. The
     * axis gets a header sort on its measures level, and the unified state's measure list is
     * sorted by label with the same direction.
     */
    public void sortMeasureHeaders(String sortType, boolean isRow) {
        int sortDirectionFactor = "asc".equals(sortType) ? 1 : -1; 
        final AxisName axisName = isRow ? AxisName.ROWS : AxisName.COLUMNS;
        QueryLevel measuresLevel = null;
        // When several visible levels are measures levels, the last one found is used.
        for (QueryLevel level : getCrosstabState().getAxis(axisName).getVisibleLevels()) {
            if (level.isMeasuresLevel()) {
                measuresLevel = level;
            }
        }
        // An axis without a visible measures level is left unchanged, and the measure list is not
        // sorted.
        if (measuresLevel == null) {return;}
        updateAxisTransform(axisName,
                new SortAxisByHeader(measuresLevel, sortDirectionFactor>0));
        updateAxisHeaderSorting(axisName);
        
        List<AdhocColumn> measures = getUnifiedState().getMeasures();
        // Collections.sort reorders the returned measure list in place, comparing labels through
        // MeasureComparator with the direction factor.
        Collections.sort(measures, new MeasureComparator<String>(sortDirectionFactor) {
            @Override
            public String valueToCompare(AdhocColumn m1) {
                return m1.getLabel();
            }
        });
    }
    
    /**
     * Removes only header sorts on a measures level, from both axes; header sorts on other levels
     * remain.
     */
    public void clearMeasureHeaderSorting() {
        removeAxisTransform(AxisName.COLUMNS, new TransformationFilter() {

            public boolean filter(AxisTransformation xform) {
                return xform instanceof SortAxisByHeader &&
                        ((SortAxisByHeader)xform).isMeasuresLevelSorting();
            }
            
        });
        removeAxisTransform(AxisName.ROWS, new TransformationFilter() {

            public boolean filter(AxisTransformation xform) {
                return xform instanceof SortAxisByHeader &&
                        ((SortAxisByHeader)xform).isMeasuresLevelSorting();
            }
            
        });
    }
    
    /**
     * True when either axis holds any transformation, which includes top or bottom N limits as
     * well as sorts.
     */
    public boolean isSortingApplied() {
        return  crosstabState.getAxisTransform(AxisName.COLUMNS) != null ||
                crosstabState.getAxisTransform(AxisName.ROWS) != null;
    }
    
    /**
     * Reads the unified state's sort fields, which are separate from the axis transformations
     * managed above.
     */
    public boolean hasColumnSorting() {
        return ! getUnifiedState().getSortFields().isEmpty();
    }
    
    public void clearColumnSorting() {
        getUnifiedState().clearSorting();
    }

    public AdhocUnifiedState getUnifiedState() {
        return crosstabState.getUnifiedState();
    }
    
    /*
     * Update the dimension sorting info and level sorting maps of the axis to
     * correspond with its axis transformations (SortAxisByHeader).
     * Levels without a header sort are set to none.
     */
     private void updateAxisHeaderSorting(final AxisName axisName) {
        QueryAxis axis = crosstabState.getAxis(axisName);
        if (axis == null) {
            return;
        }
         
        // A map from level name to ascending flag is built from every SortAxisByHeader the visitor
        // reaches; if two name the same level, the one visited last wins.
        AxisTransformation xform = crosstabState.getAxisTransform(axisName);
        final Map<String,Boolean> headerSorts = new HashMap<String,Boolean>();
        if (xform != null) {
            MultiTransform.visit(xform,
                    new MultiTransform.TransformationVisitor() {

                        public void visit(AxisTransformation xform) {
                            if (xform instanceof SortAxisByHeader) {
                                headerSorts.put(
                                        ((SortAxisByHeader)xform).getLevelName(),
                                        ((SortAxisByHeader)xform).isAscending());
                            }
                        }
                        
                    }); 
        }

        // The axis is cast to AdhocQueryAxis, so the axis must be of that type.
        for (AdhocQueryDimension dim : ((AdhocQueryAxis)axis).getDimensions()) {
            // The dimension status records only whether any visible level is header-sorted, always
            // as asc (1), not the direction. Example: visible levels Year (sorted desc) and
            // Quarter (unsorted) give Year 2, Quarter 0 and dimension status 1.
            int nVisibleInDimension = 0;
            for (String lvl : dim.getVisibleLevels()) {
                if (headerSorts.keySet().contains(lvl)) {
                    nVisibleInDimension++;
                    dim.setLevelSortingMap(lvl, (headerSorts.get(lvl) ? 
                            SortingStatus.asc.toInt() : SortingStatus.desc.toInt()));
                }
                else {
                    dim.setLevelSortingMap(lvl, SortingStatus.none.toInt());
                }
            }
            
            dim.setSortStatus(nVisibleInDimension == 0 ?
                    SortingStatus.none.toInt() : SortingStatus.asc.toInt());            
        }
    }        
    
    /**
     * Turns each visible level's stored non-none sort status into a SortAxisByHeader merged into
     * the axis, without refreshing the maps. The axis must exist, since it is not checked for
     * null.
     */
    void convertOldHeaderSortsToTransformations(AxisName axisName) {
        log.debug("converting axis " + axisName);
        AdhocQueryAxis axis = crosstabState.getAxis(axisName);
        for (QueryLevel qlevel : axis.getVisibleLevels()) {
        	AdhocQueryLevel level = (AdhocQueryLevel)qlevel;
            if (level.getSortStatus() != SortingStatus.none.toInt()) {
                updateAxisTransform(axisName,
                        new SortAxisByHeader(level, 
                                level.getSortStatus() == SortingStatus.asc.toInt()), false);
            }
        }
    }   
    
    @EasyXML.ParentProperty
    public CrosstabStateDelegate getCrosstabState() {
        return crosstabState;
    }

    public void setCrosstabState(CrosstabStateDelegate crosstabState) {
        this.crosstabState = crosstabState;
    }

     /**
      * Swaps the row and column transformations, then removes measure sorting from the column axis
      */
     public void flipAxes() {
    	 // Both transformations are read before either is written, so the swap does not lose one
    	 // of them.
    	 AxisTransformation rowXForm = getCrosstabState().getAxisTransform(AxisName.ROWS);
		 AxisTransformation colXForm = getCrosstabState().getAxisTransform(AxisName.COLUMNS);
		 getCrosstabState().setAxisTransform(AxisName.ROWS, colXForm);
		 //update axis sorting info
		 getCrosstabState().getSortingState().updateAxisHeaderSorting(AxisName.ROWS);
		 // The column side is refreshed through this instance, while the row side above goes
		 // through the delegate's sorting state.
		 getCrosstabState().setAxisTransform(AxisName.COLUMNS, rowXForm);
		 updateAxisHeaderSorting(AxisName.COLUMNS);
	     // Measure sorts that moved from rows to columns are dropped, because measure sorting is
	     // kept only on the row axis.
	     removeAxisTransform(AxisName.COLUMNS, new TransformationFilter() {

	    	 public boolean filter(AxisTransformation xform) {
	    		 return xform instanceof SortAxisByMeasure;
	    	 }
	     });
	
     }
     
     /**
      * Removes from axisName only measure sorts that isValid rejects against the opposite axis's
      * visible levels. The opposite axis must exist whenever a SortAxisByMeasure is tested.
      */
     public void validateMeasureSort(AxisName axisName) {
    	 final AdhocQueryAxis otherAxis = crosstabState.getAxis(axisName.other());
    	 removeAxisTransform(axisName, new TransformationFilter() {

              public boolean filter(AxisTransformation xform) {
                  return xform instanceof SortAxisByMeasure &&
                  		!((SortAxisByMeasure)xform).isValid(otherAxis.getVisibleLevels());
              }
          });
     }     
}
