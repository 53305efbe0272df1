package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sorts the members of the axis by the values of a measure in the cells of one member of the
 * other axis (given by its path; the measure is the path's measure member, or the measure name).
 */
public class SortAxisByMeasure extends SimpleAxisTransformation {

    private TreePath path = new TreePath();
    private boolean ascending = true;
    private List<QueryLevel> levels = new ArrayList<QueryLevel>();
    private String measureName;

    public SortAxisByMeasure() {
    }

    public SortAxisByMeasure(List<String> path, boolean ascending, List<? extends QueryLevel> levels) {
        setPathElements(path);
        this.ascending = ascending;
        this.levels = levels == null ? new ArrayList<QueryLevel>() : new ArrayList<QueryLevel>(levels);
    }

    public TreePath getPath() {
        return path;
    }

    /**
     * @return the member names of the path, from the top level down
     */
    @EasyXML.MapToElement
    public List<String> getPathElements() {
        return new ArrayList<String>(path);
    }

    public void setPathElements(List<String> pathElements) {
        this.path = pathElements == null ? new TreePath() : new TreePath(pathElements);
    }

    @EasyXML.MapToAttribute
    public boolean isAscending() {
        return ascending;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * @return the measure levels the path was made for
     */
    public List<QueryLevel> getLevels() {
        return levels;
    }

    /**
     * @return true when the path can still be followed on the other axis, whose visible levels are
     * given: it is no longer than they are, and the levels it was made for are still the first ones
     */
    public boolean isValid(List<QueryLevel> otherAxisLevels) {
        if (otherAxisLevels == null || path.size() > otherAxisLevels.size()) {
            return false;
        }
        for (int i = 0; i < levels.size() && i < path.size(); i++) {
            String name = levels.get(i) == null ? null : levels.get(i).getName();
            if (name == null || !name.equals(otherAxisLevels.get(i).getName())) {
                return false;
            }
        }
        return true;
    }

    @EasyXML.MapToAttribute
    public String getMeasureName() {
        return measureName;
    }

    /**
     * @return the name of the measure sorted by
     */
    public String getName() {
        return measureName;
    }

    @Override
    protected List<QueryLevel> getReferencedLevels() {
        return levels;
    }

    public void setMeasureName(String measureName) {
        this.measureName = measureName;
    }

    @Override
    public void updateTransformationPath(String oldMeasureName, String newMeasureName) {
        Collections.replaceAll(path, oldMeasureName, newMeasureName);
        if (oldMeasureName != null && oldMeasureName.equals(measureName)) {
            measureName = newMeasureName;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        SortAxisByMeasure other = (SortAxisByMeasure) o;
        return ascending == other.ascending && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path.hashCode() * 2 + (ascending ? 1 : 0);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + (ascending ? " asc" : " desc") + "]";
    }
}
