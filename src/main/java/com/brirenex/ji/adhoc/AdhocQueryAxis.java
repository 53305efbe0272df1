/*
 * Holds the dimensions placed on one query axis and keeps the base class's visible-level list in
 * step with them. Constructors take either plain groups, which are copied into new
 * AdhocQueryDimension objects, or ready-made dimensions. Each constructor path ends by recomputing
 * the visible levels. findLevel and getOrdinal serve lookups. equals and hashCode compare only
 * dimensions, toggled nodes and axis name, so the transformation does not affect equality.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.BaseQueryAxis;
import com.brirenex.commons.query.QueryLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.olap4j.Axis;

public class AdhocQueryAxis extends BaseQueryAxis {
    private List<AdhocQueryDimension> dimensions;

    public AdhocQueryAxis(AdhocQueryAxis queryAxis) {
    	super(queryAxis);
    	
    	// The copy shares the source's dimension list rather than copying it, so later changes to
    	// that list show through both axes.
    	dimensions = queryAxis.getDimensions();
    }

    public AdhocQueryAxis(AxisName axisName, List<? extends AdhocGroup> groups, AxisTransformation transform) {
        // Starts with an empty, mutable set of toggled nodes.
        this(axisName, groups, new HashSet<String>(), transform);
    }

    public AdhocQueryAxis(AxisName axisName, List<? extends AdhocGroup> groups, Set<String> toggledNodes, AxisTransformation transform) {
    	super(axisName);
        
    	dimensions = new ArrayList<AdhocQueryDimension>();
        for (AdhocGroup g : groups) {
        	// Groups that are already dimensions are added as they are; others have their state
        	// copied into a fresh dimension.
        	if (g instanceof AdhocQueryDimension) {
                dimensions.add((AdhocQueryDimension) g);
            } else {
                AdhocQueryDimension qd = new AdhocQueryDimension(); 
                g.copyTo(qd);
                dimensions.add(qd);
            }
        }

        // This must run after the list is filled, since visible levels are derived from it.
        setVisibleLevelsFromDimensions(dimensions);
        setToggledNodes(toggledNodes);
        setTransform(transform);
    }
    
    public AdhocQueryAxis(AdhocQueryAxis from, List<AdhocQueryDimension> dims) {
    	// The delegated constructor computes visible levels from an empty group list, so they are
    	// rebuilt below once the given dimensions are in place.
    	this(from.getAxisName(), Collections.<AdhocGroup>emptyList(), from.getToggledNodes(), from.getTransformation());
    	dimensions = new ArrayList<AdhocQueryDimension>(dims);
    	setVisibleLevelsFromDimensions(dimensions);
    }

    public List<AdhocQueryDimension> getDimensions(){
        return dimensions;
    }
    
    /**
     * Returns the first visible level with this name, scanning dimensions in list order. Hidden
     * matches are skipped, and null means none was found.
     */
    public AdhocQueryLevel findLevel(String levelName) {
        for (AdhocQueryDimension dimension : getDimensions()) {
            AdhocQueryLevel queryLevel = dimension.getLevel(levelName);
            if (queryLevel != null && queryLevel.isVisible()) {
                 return queryLevel;
            }
        }
        return null;
    }

    public Axis getOrdinal() {
        switch (getAxisName()) {
            case COLUMNS:
                return Axis.COLUMNS;
            case ROWS:
                return Axis.ROWS;
            // Only COLUMNS and ROWS map to olap4j axes; any other axis name is rejected.
            default:
                throw new IllegalArgumentException("unknown axis '" + getAxisName() + "'");
        }
    }

    private void setVisibleLevelsFromDimensions(List<AdhocQueryDimension> dimensions) {
        List<QueryLevel> visibleLevels = new ArrayList<QueryLevel>();
        for (AdhocQueryDimension d : dimensions) {
            for (AdhocQueryLevel l : d.getLevels()) {
                if (l.isVisible()) visibleLevels.add(l);
            }
        }
        setVisibleLevels(visibleLevels);
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder("\nAdhocQueryAxis{");
        sb.append("axisName=").append(getAxisName());
        sb.append(", dimensions=").append(getDimensions());
        sb.append(", toggledNodes=").append(getToggledNodes());
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
    
    	if (this == o) return true;
        if (!(o instanceof AdhocQueryAxis)) return false;

        final AdhocQueryAxis that = (AdhocQueryAxis) o;

        if (getDimensions() != null ? !getDimensions().equals(that.getDimensions()) : that.getDimensions() != null) return false;
        if (getToggledNodes() != null ? !getToggledNodes().equals(that.getToggledNodes()) : that.getToggledNodes() != null) return false;
        
        return getAxisName() == that.getAxisName();
    }

    @Override
    public int hashCode() {
        int result;
        // Uses the same three fields as equals, so equal axes produce the same hash.
        result = (getDimensions() != null ? getDimensions().hashCode() : 0);
        result = 31 * result + (getToggledNodes() != null ? getToggledNodes().hashCode() : 0);
        result = 31 * result + (getAxisName() != null ? getAxisName().hashCode() : 0);
        return result;
    }

}
