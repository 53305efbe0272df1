/*
 * Models an ad hoc query whose row and column axes each hold visible levels that belong to query
 * dimensions. Groups, dimensions, measures and field lists are rebuilt on each call by walking
 * those levels, except the measure list, which is cached in the inherited measures field and
 * cleared by setAxes and addGroups. normalize rewrites level visibility and expansion flags per
 * axis and, for OLAP metadata, then prunes the axis's toggled node paths using MDX tuple lookups
 * and the per-dimension filter chains built by getFiltersByDimension. For each axis the level pass
 * runs before the path pass, because path pruning reads the visibility and expansion the level
 * pass sets.
 */
package com.brirenex.ji.adhoc.query;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.MultiAxisQuery;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocGroup;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocTableSortField;
import com.brirenex.ji.adhoc.adapter.AggregatedAdhocQueryField;
import com.brirenex.ji.adhoc.mdx.MDXGenerator;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;
import com.brirenex.ji.adhoc.query.validation.CheckQueryLevelCategorizers;
import com.brirenex.ji.adhoc.query.validation.CheckTopOrBottomNFilter;
import com.brirenex.ji.adhoc.strategy.MDXDataStrategy;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.metadata.Member;

public class AdhocMultiAxisQuery extends AbstractQuery implements MultiAxisQuery {

    private static final Logger log = LogManager.getLogger(AdhocMultiAxisQuery.class);
    /**
     * Holds the same objects as rowAxis and columnAxis when built by the constructor; setAxes
     * replaces the list and reassigns the two fields from it by axis name.
     */
    private List<QueryAxis> axes;

    @CheckQueryLevelCategorizers
    @CheckTopOrBottomNFilter
    private QueryAxis rowAxis = new AdhocQueryAxis(AxisName.ROWS, new ArrayList(), null);

    @CheckQueryLevelCategorizers
    private QueryAxis columnAxis = new AdhocQueryAxis(AxisName.COLUMNS, new ArrayList(), null);

    private boolean hideAllForSingleMember;
    private boolean hideEmptyRows;

    /**
     * Rows are added before columns, so findMeasure and getFieldList visit the row axis first.
     */
    public AdhocMultiAxisQuery() {
        this.axes = new ArrayList<QueryAxis>();
        this.axes.add(rowAxis);
        this.axes.add(columnAxis);
    }

    /**
     * Appends the dimension to the column axis and copies its visible levels onto that axis.
     */
    public AdhocMultiAxisQuery(AdhocQueryDimension qd) {
        this();
        addColumnGroups(qd);
    }

    public boolean isGroupUsed(String groupName) {
        return getGroupByName(groupName) != null;
    }

    /**
     * Row groups are searched before column groups, and the first name match wins; returns null
     * when no group matches. The groups are rebuilt by getGroups on every call, so the result is a
     * new object, not one stored on the axis.
     */
    public AdhocGroup getGroupByName(String groupName) {
        for (AdhocGroup g : getRowGroups()) {
            if (g.getName().equals(groupName))
                return g;
        }
        for (AdhocGroup g : getColumnGroups()) {
            if (g.getName().equals(groupName))
                return g;
        }
        return null;
    }

    public List<QueryAxis> getAxes() {
        return axes;
    }

    /**
     * Clears the measure cache so getMeasures rebuilds from the new axes. A list without a ROWS or
     * COLUMNS entry leaves that field pointing at its previous axis, and an axis with any other
     * name stays in axes without being assigned to either field.
     */
    public void setAxes(List<QueryAxis> axes) {
        this.axes = axes;
        measures = null;
        for (QueryAxis axis : axes) {
            if (axis.getAxisName() == AxisName.ROWS) {
                rowAxis = axis;
            } else if (axis.getAxisName() == AxisName.COLUMNS) {
                columnAxis = axis;
            }
        }
    }

    public QueryAxis getRowAxis() {
        return rowAxis;
    }

    public QueryAxis getColumnAxis() {
        return columnAxis;
    }

    public boolean isHideAllForSingleMember() {
        return hideAllForSingleMember;
    }

    protected void setHideAllForSingleMember(boolean hide) {
        this.hideAllForSingleMember = hide;
    }

    /**
     * Scans only measures levels, across axes in list order, and returns the raw field of the
     * first column whose name matches, not the aggregated wrapper that getMeasures builds; returns
     * null if nothing matches.
     */
    @Override
    public AdhocField findMeasure(String measureName) {
        for (QueryAxis axis : this.axes) {
            for (QueryLevel level : axis.getVisibleLevels()) {
                AdhocQueryLevel aql = (AdhocQueryLevel) level;
                if (level.isMeasuresLevel()) {
                    for (AdhocColumn ac : aql.getMembers()) {
                        if (ac.getName().equals(measureName)) {
                            return ac.getField();
                        }
                    }
                }
            }
        }
        return null;
    }

    public List<AdhocField> getMeasures() {
        // Double-checked lazy build: column measures come first, then row measures. The cache is
        // cleared when the axes are replaced or groups are added here.
        if (measures == null) {
            synchronized (this) {
                if (measures == null) {
                    List<AdhocField> list = new ArrayList<AdhocField>();
                    list.addAll(getMeasures(getColumnAxis()));
                    list.addAll(getMeasures(getRowAxis()));
                    // The list is assigned to the shared field only after it has been filled.
                    measures = list;
                }
            }
        }
        return measures;
    }

    /**
     * A null axis yields an empty list; otherwise every column of every visible measures level is
     * wrapped in a new AggregatedAdhocQueryField, in level order.
     */
    private List<AdhocField> getMeasures(QueryAxis axis) {
        List<AdhocField> fl = new ArrayList<AdhocField>();
        if (axis == null) return fl;
        for (QueryLevel level : axis.getVisibleLevels()) {
            AdhocQueryLevel aql = (AdhocQueryLevel) level;
            if (level.isMeasuresLevel()) {
                for (AdhocColumn ac : aql.getMembers()) {
                    AdhocField af = new AggregatedAdhocQueryField(ac);
                    fl.add(af);
                }
            }
        }
        return fl;
    }

    /**
     * Column groups come before row groups, the same order getMeasures uses for measures.
     */
    public List<AdhocGroup> getGroups() {
        List<AdhocGroup> l = new ArrayList<AdhocGroup>();
        l.addAll(getColumnGroups());
        l.addAll(getRowGroups());
        return l;
    }

    public List<AdhocGroup> getColumnGroups() {
        return getGroups(getColumnAxis());
    }

    public List<AdhocGroup> getRowGroups() {
        return getGroups(getRowAxis());
    }

    private void addColumnGroups(AdhocGroup group) {
        addGroups(columnAxis, group);
    }

    /**
     * The group must be an AdhocQueryDimension and the axis an AdhocQueryAxis whose dimension list
     * is an ArrayList. Only its visible levels are appended to the axis, in the dimension's own
     * level order.
     */
    private void addGroups(QueryAxis axis, AdhocGroup group) {
        ((ArrayList) ((AdhocQueryAxis) axis).getDimensions()).add(group);
        measures = null;
        for (AdhocQueryLevel l : ((AdhocQueryDimension) group).getLevels()) {
            if (l.isVisible())
                axis.getVisibleLevels().add(l);
        }
    }

    /**
     * Measures levels are skipped. Each other visible level adds one group per member column and
     * then one group for its dimension, carrying the categorizer and a depth. The depth counts
     * only non-measures levels: with visible levels Region, Measures, Product, Region gets depth 0
     * and Product gets depth 1. The set keeps insertion order and does not add a group equal to
     * one already present.
     */
    private List<AdhocGroup> getGroups(QueryAxis axis) {
        if (axis == null) return new ArrayList<AdhocGroup>();
        Set<AdhocGroup> gl = new CopyOnWriteArraySet<AdhocGroup>();
        int depth = 0;
        for (QueryLevel level : axis.getVisibleLevels()) {
            AdhocQueryLevel aql = (AdhocQueryLevel) level;
            if (level.isMeasuresLevel()) {
                continue;
            } else {
                for (AdhocColumn ac : aql.getMembers()) {
                    gl.add(new AdhocGroup(ac.getField(), ac.getName()));
                }
                AdhocQueryDimension queryDimension = aql.getQueryDimension();
                AdhocField af = queryDimension.getField();
                AdhocGroup adhocGroup = new AdhocGroup(af, queryDimension.getName());
                adhocGroup.setCategorizerName(aql.getCategorizerName());
                adhocGroup.setDepth(depth++);
                gl.add(adhocGroup);
            }
        }
        return new ArrayList<AdhocGroup>(gl);
    }

    /**
     * Dimensions are derived from visible levels, so a dimension with no visible level on the axis
     * is not listed.
     */
    public List<AdhocQueryDimension> getColumnDimensions() {
        return getDimensions(getColumnAxis());
    }

    public List<AdhocQueryDimension> getRowDimensions() {
        return getDimensions(getRowAxis());
    }

    public List<AdhocQueryDimension> getDimensions(AxisName axis) {
        return axis.equals(AxisName.COLUMNS) ? getColumnDimensions() : getRowDimensions();
    }

    private List<AdhocQueryDimension> getDimensions(QueryAxis axis) {
        // Set so each dimension is listed only once
        Set<AdhocQueryDimension> dl = new CopyOnWriteArraySet<AdhocQueryDimension>();
        if (axis == null) return new ArrayList<AdhocQueryDimension>(dl);
        for (QueryLevel level : axis.getVisibleLevels()) {
            AdhocQueryLevel aql = (AdhocQueryLevel) level;
            // Dimensions keep the order in which their first visible level appears.
            dl.add(aql.getQueryDimension());
        }
        return new ArrayList<AdhocQueryDimension>(dl);
    }

    /**
     * Detail rows are never shown for this query type.
     */
    public boolean showDetailRows() {
        return false;
    }

    public void setHideEmptyRows(boolean hide) {
        this.hideEmptyRows = hide;
    }

    public boolean getHideEmptyRows() {
        return this.hideEmptyRows;
    }


    @Override
    public List<Field> getFieldList() {
        return getFieldList(null);
    }


    /**
     * Group fields are mapped through getMetaDataField and measures are added as the aggregated
     * wrappers, axis by axis; the set drops duplicates. Sort fields are added only when requested
     * and metadata is given, and a sort field name the metadata cannot find is skipped. Calculated
     * fields are resolved on the set before it is copied to a list.
     */
    @Override
    public List<Field> getFieldList(final AdhocMetadata adhocMetadata, final boolean includeSortFields) {
        Set<Field> fieldList = new CopyOnWriteArraySet<Field>();
        for (QueryAxis axis : this.axes) {
            //Dimensions  convert to a field
            for (AdhocGroup g : getGroups(axis)) {
                fieldList.add(getMetaDataField(g.getField(), adhocMetadata));
            }
            // Measures
            for (AdhocField f : getMeasures(axis)) {
                fieldList.add(f);
            }
        }
        // sort fields
        if (includeSortFields && adhocMetadata != null) {
            for (AdhocTableSortField s : this.sortFields) {
                Field sfield = adhocMetadata.findField(s.getFieldName());
                if (sfield != null) {
                    fieldList.add(new AdhocField(sfield.getName(), sfield.getType()));
                }
            }
        }
        resolveCalculatedFields(fieldList, adhocMetadata);
        return new ArrayList<Field>(fieldList);
    }

    /**
     * Looks the name up directly in the metadata field map; returns null when the name is absent.
     */
    public AdhocField getFieldList(final AdhocOLAPMetadata adhocMetadata, final String fieldName) {
        return adhocMetadata.getFieldMap().get(fieldName);
    }


    /**
     * Compares inherited state, both hide flags and the axes list; rowAxis and columnAxis are not
     * compared separately. hashCode uses the same members, so equal queries hash equally.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof AdhocMultiAxisQuery)) return false;
        if (!super.equals(o)) return false;

        final AdhocMultiAxisQuery that = (AdhocMultiAxisQuery) o;

        if (isHideAllForSingleMember() != that.isHideAllForSingleMember()) return false;
        if (getHideEmptyRows() != that.getHideEmptyRows()) return false;
        return getAxes() != null ? getAxes().equals(that.getAxes()) : that.getAxes() == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (getAxes() != null ? getAxes().hashCode() : 0);
        result = 31 * result + (isHideAllForSingleMember() ? 1 : 0);
        result = 31 * result + (getHideEmptyRows() ? 1 : 0);
        return result;
    }

    /**
     * Calling getMeasures here builds and caches the measure list if it is not cached yet.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AdhocMultiAxisQuery{");
        sb.append("rowAxis=").append(getRowAxis());
        sb.append(", columnAxis=").append(getColumnAxis());
        sb.append(", sortFields=").append(getSortFields());
        sb.append(", measures=").append(getMeasures());
        sb.append(", opFilter=").append(getOptimizedFilter());
        sb.append(", parameters=").append(getParameters());
        sb.append(", offset=").append(getOffset());
        sb.append(", limit=").append(getLimit());
        sb.append(", maxReturnedRows=").append(getMaxReturnedRows());
        sb.append(", hideAllForSingleMember=").append(isHideAllForSingleMember());
        sb.append(", hideEmptyRows=").append(getHideEmptyRows());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Sorting counts as applied when there are explicit sort fields or any row or column group has
     * a nonzero sort status or level sorting.
     */
    public boolean isSortingApplied() {
        return !this.sortFields.isEmpty() ||
                hasAxisHeaderSorting(getGroups(this.rowAxis)) || hasAxisHeaderSorting(getGroups(this.columnAxis));
    }

    /**
     * Returns on the first group that carries either kind of sorting.
     */
    private boolean hasAxisHeaderSorting(List<AdhocGroup> dimensions) {
        for (AdhocGroup dim : dimensions) {
            if (dim.getSortStatus()!=0)
                return true;        // sorting on group headers
            if (dim.containsLevelSorting())
                return true;
        }
        return false;
    }

    /**
     * Each group receives the map built so far and returns the map passed to the next group.
     */
    private Map<String, Integer> convertDimensionsToMap(List<AdhocGroup> dimensions) {
        Map<String, Integer> headersSortingMap = new HashMap<String, Integer>(dimensions.size());
        for (AdhocGroup d : dimensions) {
            headersSortingMap = d.setupSortingMap(headersSortingMap);
        }
        return headersSortingMap;
    }

    /**
     * No axis is reported as the date field axis.
     */
    public AxisName getDateFieldAxis() {
        return null;
    }

    /**
     * Making single-level dimensions visible comes first so the level pass below sees those
     * levels. normalizeExpandedTuples returns at once for non-OLAP metadata.
     */
    @Override
    public void normalize(AdhocMetadata metadata) throws Exception {
        if (!metadata.isOLAP()) {
            normalizeLevelVisibility(getDimensions(this.rowAxis));
            normalizeLevelVisibility(getDimensions(this.columnAxis));
        }
        normalizeLevels((AdhocQueryAxis) this.rowAxis, metadata.isOLAP());
        normalizeExpandedTuples((AdhocQueryAxis) this.rowAxis, metadata);
        normalizeLevels((AdhocQueryAxis) this.columnAxis, metadata.isOLAP());
        normalizeExpandedTuples((AdhocQueryAxis) this.columnAxis, metadata);
    }

    /*
    Make the level of every single-level dimension visible.
     */
    private void normalizeLevelVisibility(List<AdhocQueryDimension> dimensions) {
        for (AdhocQueryDimension dimension : dimensions) {
            if (dimension.getLevels().size() == 1) {
                dimension.setLevelVisibility(dimension.getLevels().get(0), true);
            }
        }
    }

    /*
    Non-OLAP: traverse the visible levels of the axis from the bottom up; every level above the lowest
    expanded one is expanded as well.
    OLAP: give each dimension a visible level, drop expansion from invisible levels and expand the visible
    levels that lie above an expanded one.
     */
    private void normalizeLevels(AdhocQueryAxis queryAxis, boolean isOlap) throws Exception {
        // Example: visible levels Year, Quarter, Month with only Quarter expanded are walked as
        // Month, Quarter, Year; Month stays as it is, Quarter marks the lowest expansion, and Year
        // is then expanded. Expansion is set through the level's dimension by unique name.
        if (!isOlap) {
            List<QueryLevel> bottomUp = new ArrayList<>(queryAxis.getVisibleLevels());
            Collections.reverse(bottomUp);

            boolean foundExpanded = false;
            for (QueryLevel level : bottomUp) {
                if (foundExpanded) {
                    ((AdhocQueryLevel) level).getQueryDimension().setLevelExpansion(((AdhocQueryLevel) level).getUniqueName(), true);
                } else if (level.isExpanded()) {
                    foundExpanded = true;
                }
            }
        }
        else {
            for (AdhocQueryDimension qd : queryAxis.getDimensions()) {
                if (qd.getVisibleLevels().isEmpty()) {
                    // Dimension has no visible level - make the top level visible.
                    String firstLevelName = qd.getLevelsForSelectedHierarchy().get(0).getName();
                    qd.setLevelVisibility(firstLevelName, true);
                } else {
                    // Expanded levels that are not among the visible ones lose their expansion.
                    Set<String> xNotV = new HashSet<String>(qd.getExpandedLevels());
                    xNotV.removeAll(qd.getVisibleLevels());
                    for (String unExpand : xNotV) {
                        qd.setLevelExpansion(unExpand, false);
                    }
                    // Expand the visible levels below the top-most visible one that lie above an expanded level.
                    int firstVisible = 0;
                    for (; firstVisible < qd.getLevelsForSelectedHierarchy().size(); firstVisible++) {
                        AdhocQueryLevel aql = qd.getLevelsForSelectedHierarchy().get(firstVisible);
                        if (aql.isVisible()) {
                            break;
                        }
                    }
                    boolean expand = false;
                    // Walks from the bottom up to, but not including, the top-most visible level,
                    // so that level is never changed here. Example: levels All, Country, State,
                    // City with Country, State and City visible gives firstVisible 1; if City is
                    // expanded, City and State are marked expanded and Country is left alone.
                    for (int i = qd.getLevelsForSelectedHierarchy().size() - 1; i > firstVisible; i--) {
                        AdhocQueryLevel aql = qd.getLevelsForSelectedHierarchy().get(i);
                        if (aql.isExpanded()) {
                            expand = true;
                        }
                        if (expand && aql.isVisible()) {
                            qd.setLevelExpansion(aql.getUniqueName(),true);
                        }
                    }
                }
            }
        }
    }

    /*
    Drop toggled paths that cannot be looked up, whose level is not visible, that have no visible child level
    or that have a filtered child level.
     */
    private void normalizeExpandedTuples(AdhocQueryAxis queryAxis, AdhocMetadata metadata) throws Exception {
        // Toggled paths are only pruned for OLAP metadata.
        if (!metadata.isOLAP()) {
            return;
        }

        // OLAP metadata must be an AdhocOLAPMetadata for the MDX generator.
        MDXGenerator mdxGen = new MDXGenerator((AdhocOLAPMetadata)metadata);
        // Names follow the axis's dimension order, so tuple position i maps to dimension i further
        // down.
        List<String> dimNames = new ArrayList<String>();
        for (AdhocQueryDimension qd : queryAxis.getDimensions()) {
            dimNames.add(qd.getMDXDimensionNameForSelectedHierarchy());
        }
        Map<String,List<SubFilter>> filterMap = getFiltersByDimension(metadata);
        ExpressionEvaluator eval = metadata.getFieldExpressionEvaluator();
        // Deletions are collected and applied after the loop so the toggled node set is not
        // changed while it is being iterated.
        Set<String> pathsToDelete = new HashSet<String>();
        for (String path : queryAxis.getToggledNodes()) {
            List<Member> tuple = mdxGen.getTupleFromPath(dimNames, path);
            if (tuple == null) {
                pathsToDelete.add(path);
                log.debug("deleting path '" + path + "': lookup failed");
                continue;
            }

            // The last tuple member is the node the path toggles; its index selects the dimension
            // and its level depth indexes that dimension's level list.
            int dimIndex = tuple.size()-1;
            Member lastMember = tuple.get(dimIndex);
            AdhocQueryDimension qd = queryAxis.getDimensions().get(dimIndex);
            AdhocQueryLevel currentLevel = qd.getLevelsForSelectedHierarchy().get(lastMember.getLevel().getDepth());
            if (!currentLevel.isVisible()) {
                pathsToDelete.add(path);
                log.debug("deleting path '" + path + "': level not visible"); 
            } else {

                List<SubFilter> dimList = filterMap.get(qd.getName());
                boolean levelToExpand = false;
                // Any visible level deeper than the node gives the path something to expand into.
                // A filter on any deeper level, visible or not, deletes the path; the break only
                // leaves the filter loop, and adding the same path again is harmless in a set.
                for (int i=lastMember.getLevel().getDepth()+1; i<qd.getLevelsForSelectedHierarchy().size(); i++) {
                    AdhocQueryLevel level = qd.getLevelsForSelectedHierarchy().get(i);
                    if (level.isVisible()) {
                        levelToExpand = true;
                    }
                    if (dimList != null) {
                        for (SubFilter filter : dimList) {
                            AdhocLevel filterLevel = getFilterLevel(eval, filter);
                            if (filterLevel.getDepth() == level.getDepth()) {
                                pathsToDelete.add(path);
                                log.debug("deleting path '" + path + "': child level filtered");
                                break;
                            }
                        }
                    }
                }

                if (!levelToExpand) {
                    pathsToDelete.add(path);
                    log.debug("deleting path '" + path + "': no visible child level");
                }
            }
        }
        
        // Removes every path collected above from the axis's toggled nodes.
        queryAxis.getToggledNodes().removeAll(pathsToDelete);
    }

    /**
     * getFiltersByDimension - return an ordered map of lists of subfilters, in order from outer to inner -
     *    each SubFilter is referenced by its cascadeFrom property to the filter it depends on
     */
    public Map<String,List<SubFilter>> getFiltersByDimension(AdhocMetadata metadata) throws Exception {
        // Metadata that is not an MDXDataStrategy has no MDX sub-filters, so an empty map is
        // returned.
        if (!(metadata instanceof MDXDataStrategy)) {
            return new LinkedHashMap<String, List<SubFilter>>();
        }

        ExpressionEvaluator eval = metadata.getFieldExpressionEvaluator();
        Map<String,List<SubFilter>> filterMap = new LinkedHashMap<String,List<SubFilter>>();
        // Takes the sub-filters of the optimized filter, keyed by complex filter id, as a list.
        List<SubFilter> subFilterList = (List) ((OptimizedQueryFilterImpl) opFilter).getSubFiltersByComplexFilterId().values();
        if (subFilterList != null) {
            for (SubFilter filter : subFilterList) {
                AdhocLevel level = getFilterLevel(eval, filter);
                String dimName = level.getDimension().getName();
                List<SubFilter> dimList = filterMap.get(dimName);
                if (dimList == null) {
                    dimList = new ArrayList<SubFilter>();
                    filterMap.put(dimName, dimList);
                }

                // Insertion keeps each dimension's list sorted by level depth; a filter of equal
                // depth goes after those already present. Example: depths arriving as 2, 0, 2 end
                // up as 0, the first 2, then the second 2.
                int pos = 0;
                while (pos < dimList.size() &&
                       level.getDepth() >= getFilterLevel(eval, dimList.get(pos)).getDepth() )
                {
                    ++pos;
                }
                dimList.add(pos, filter);
            }
        }

        // Chains each dimension's filters in list order: the first gets a null cascadeFrom and
        // each later one points to the filter just before it.
        for (List<SubFilter> dimList : filterMap.values()) {
            SubFilter source = null;
            for (SubFilter filter : dimList) {
                filter.setCascadeFrom(source);
                source = filter;
            }
        }
        return filterMap;
    }

    /**
     * The filter expression must be an Operator whose first operand is an MDXVariable bound to an
     * AdhocLevel; any other shape fails with a ClassCastException.
     */
    private AdhocLevel getFilterLevel(ExpressionEvaluator eval, SubFilter filter) throws Exception {
        Operator expr = (Operator) filter.getExpression(eval);
        MDXVariable lhs = (MDXVariable) expr.getOperand(0);              // left operand should be level
        return (AdhocLevel) lhs.getField();
    }
}
