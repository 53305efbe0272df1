/*
 * Holds the settings of a top or bottom N cut, on top of the sort by measure it inherits: how many
 * members to keep, whether the rest become one other member, and whether every level or only the
 * lowest is cut. The kept members are the first ones in the sort's order, so the chosen direction
 * decides whether the highest or lowest values stay.
 */
package com.brirenex.commons.dimengine.axistransform;

import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.xml.EasyXML;

import java.util.List;

/**
 * Keeps the first N members of the axis when sorted by a measure (top N descending, bottom N
 * ascending), on the lowest level or on every level; the others may be put together in an
 * "other" member.
 */
public class TopOrBottomN extends SortAxisByMeasure {

    private int limit;
    private boolean createOtherBucket;
    private boolean limitAllLevels;

    public TopOrBottomN() {
    }

    /**
     * Copies every setting of the other cut, with the level list put into a new list.
     */
    public TopOrBottomN(TopOrBottomN other) {
        super(other.getPath(), other.isAscending(), other.getLevels());
        setMeasureName(other.getMeasureName());
        this.limit = other.limit;
        this.createOtherBucket = other.createOtherBucket;
        this.limitAllLevels = other.limitAllLevels;
    }

    public TopOrBottomN(List<String> path, boolean ascending, int limit, boolean createOtherBucket, boolean limitAllLevels,
                        List<QueryLevel> levels) {
        super(path, ascending, levels);
        this.limit = limit;
        this.createOtherBucket = createOtherBucket;
        this.limitAllLevels = limitAllLevels;
    }

    @EasyXML.MapToAttribute
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @EasyXML.MapToAttribute
    public boolean isCreateOtherBucket() {
        return createOtherBucket;
    }

    public void setCreateOtherBucket(boolean createOtherBucket) {
        this.createOtherBucket = createOtherBucket;
    }

    @EasyXML.MapToAttribute
    public boolean isLimitAllLevels() {
        return limitAllLevels;
    }

    public void setLimitAllLevels(boolean limitAllLevels) {
        this.limitAllLevels = limitAllLevels;
    }

    @Override
    public boolean equals(Object o) {
        // super.equals compares classes, so only another TopOrBottomN gets past it and the casts
        // hold.
        return super.equals(o) && limit == ((TopOrBottomN) o).limit && createOtherBucket == ((TopOrBottomN) o).createOtherBucket
                && limitAllLevels == ((TopOrBottomN) o).limitAllLevels;
    }

    @Override
    public int hashCode() {
        // Only limit is mixed in, so objects equal by equals still share the hash.
        return super.hashCode() * 31 + limit;
    }
}
