/*
 * Converts one grouping axis of an application query into an executable AdhocQueryAxis. Inside
 * apply, a visitor walks the axis dimensions in order. Each measure field becomes a measures
 * dimension, and each other field becomes a metadata-backed dimension with its visible levels,
 * level expansions, level names and format mask set. Axis transformation orders for the same axis
 * are then converted and merged: top/bottom N, sort by measure and sort by header. Member
 * expansions become toggled-node paths, measured against the deepest expanded visible level. The
 * dimensionDepth counter is shared state that is incremented for each dimension built and is never
 * reset, so one instance keeps numbering across several apply calls.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter.transformer;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.commons.query.QueryAxis;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc_engine.appquery.converter.BaseAppToExecQueryConverter;
import com.brirenex.ji.adhoc_engine.appquery.converter.PathConverterFactory;
import com.brirenex.ji.adhoc_engine.query.ast.BaseQueryVisitor;
import com.brirenex.ji.adhoc_engine.query.ast.QueryVisitorContext;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.expansion.LevelExpansion;
import com.brirenex.ji.adhoc_engine.query.expansion.MemberExpansion;
import com.brirenex.ji.adhoc_engine.query.field.QueryDimension;
import com.brirenex.ji.adhoc_engine.query.group.axis.Axis;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;
import com.brirenex.ji.adhoc_engine.query.sorting.AxisTransformationOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.SortAxisByHeaderOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.SortByMeasureOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.TopOrBottomNOrder;
import com.brirenex.ji.adhoc_engine.query.util.DimensionIdGenerationStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ToQueryAxisTransformer implements Function<LevelAxis, QueryAxis> {
    private CategorizerFactory categorizerFactory;
    private PathConverterFactory pathConverterFactory;
    private BaseAppToExecQueryConverter queryConverter;
    /**
     * The same list is set as the members of every measures dimension this instance creates.
     */
    private final List<AdhocColumn> measures;
    /**
     * May be null, in which case the axis gets no transformation.
     */
    private final List<AxisTransformationOrder> xformOrderings;
    private DimensionIdGenerationStrategy dimensionIdGenerationStrategy;
    /**
     * Post-incremented for each created dimension, measure or not, so dimensions receive depths 0,
     * 1, 2 in creation order; apply does not reset it.
     */
    private int dimensionDepth = 0;

    public ToQueryAxisTransformer(BaseAppToExecQueryConverter queryConverter,
                                  CategorizerFactory categorizerFactory,
                                  PathConverterFactory pathConverterFactory,
                                  List<AdhocColumn> measures,
                                  List<AxisTransformationOrder> xformOrderings,
                                  DimensionIdGenerationStrategy dimensionIdGenerationStrategy) {
        this.queryConverter = queryConverter;
        this.categorizerFactory = categorizerFactory;
        this.pathConverterFactory = pathConverterFactory;
        this.measures = measures;
        this.xformOrderings = xformOrderings;
        this.dimensionIdGenerationStrategy = dimensionIdGenerationStrategy;
    }


    @SuppressWarnings("unchecked")
    @Override
    public QueryAxis apply(final LevelAxis axis) {
        // Collects dimensions in the order the visitor reports them, and that order also fixes
        // their depths.
        final List<AdhocQueryDimension> axisDimensions = new ArrayList();

        QueryVisitorContext context = new QueryVisitorContext().setIdGenerationStrategy(dimensionIdGenerationStrategy);
        axis.accept(new BaseQueryVisitor(context) {

            @SuppressWarnings("unchecked")
            @Override
            public void visit(GroupAxisName groupAxisName, QueryDimension dimension) {
                if (dimension.isMeasure()) {
                    // The measures dimension takes its expanded state from the first
                    // aggregation-level expansion on the axis, if any.
                    axisDimensions.add(createMeasureDimension(measures, findAggregateLevelExpansion(axis.getExpansions())));
                } else {
                    // Non-measure dimensions only use level expansions that are not aggregation
                    // levels and that match their own first level name.
                    AdhocQueryDimension adhocQueryDimension = convertToNonMeasureDimension(dimension, axis.getExpansions());
                    axisDimensions.add(adhocQueryDimension);
                }
            }
        });

        // Only COLUMNS maps to the true side of fromBoolean; every other group axis name maps to
        // false.
        AxisName axisName = AxisName.fromBoolean(axis.getAxisName() == GroupAxisName.COLUMNS);
        // Built from the completed dimension list, because a sort-by-header order looks its
        // dimension up by name in that list.
        AxisTransformation xform = convertToAxisTransformations(axis.getAxisName(), xformOrderings, axisDimensions);

        AdhocQueryAxis adhocQueryAxis = new AdhocQueryAxis(axisName, new ArrayList<AdhocQueryDimension>(axisDimensions), xform);
        // Must run after the axis is built, since the lowest expanded level is read from the
        // visible levels whose expanded flags were set while creating the dimensions.
        Set<String> toggledNodes = convertToToggleNodes(axis, adhocQueryAxis.getVisibleLevels());
        adhocQueryAxis.setToggledNodes(toggledNodes);

        return adhocQueryAxis;
    }

    /**
     * Get the set of toggled nodes as a set of strings.
     * Each string is a toggled node identified by a path.
     */
    protected Set<String> convertToToggleNodes(LevelAxis axis, List<QueryLevel> visibleLevels) {
        // Insertion order is kept and a path added twice appears only once.
        Set<String> toggledNodes = new LinkedHashSet<String>();
        // Is -1 when no visible level is expanded.
        int lowestExpandedLevel = getLowestExpandedLevel(visibleLevels);
        if (axis.getExpansions() != null) {
            for (Expandable node : axis.getExpansions()) {
                // Level expansions are skipped here; they were already applied to the dimension
                // levels.
                if (node instanceof MemberExpansion) {
                    MemberExpansion memberExpansion = (MemberExpansion) node;
                    // update toggled nodes, which should be paths left to convert
                    List<String> pathList = convert(memberExpansion.getPath(), axis.getItems());
                    // A member needs no toggle when its requested state matches its level's
                    // default, e.g. lowest expanded level 1 and path [A, B] expanded: own level 1
                    // <= 1, so it is skipped.
                    if (isMemberAlreadyExpandedOrCollapsed(memberExpansion.isExpanded(), pathList, lowestExpandedLevel)) {
                        continue;
                    } else if(lowestExpandedLevel + 1 >= pathList.size()) {   // by default node is only toggled. A parent should be expanded/collapsed if it's child was toggled
                        String nextPath = new TreePath(pathList).toString();
                        toggledNodes.add(nextPath);
                    }else{
                        // Reached for an expanded member below the lowest expanded level, e.g.
                        // lowest -1 and path [A, B] expanded: 0 >= 2 fails, so both [A] and [A, B]
                        // become toggled so the member can be shown.
                        toggledNodes.addAll(getToggledParentMembers(memberExpansion.isExpanded(), pathList, lowestExpandedLevel));
                    }
                }
            }
        }
        return toggledNodes;
    }

   /**
    * Fills toggled nodes with those member which were not collapsed/expanded yet.
    * Otherwise those member wouldn't be shown
    */
    private List<String> getToggledParentMembers(boolean isExpanded, List<String> pathList, int lowestExpandedLevel) {
        List<String> resultToggledNodes = new ArrayList<String>();
        List<String> togglePathList = new ArrayList<String>();
        // Checks each growing prefix of the path, from the top level down, and toggles every
        // prefix that is not already in the requested state by default.
        for(String member: pathList) {
            togglePathList.add(member);
            if (isMemberAlreadyExpandedOrCollapsed(isExpanded, togglePathList, lowestExpandedLevel)) {
                continue;
            } else {           // by default node is only toggled. A parent should be expanded/collapsed if it's child was toggled
                // A new TreePath is built from the prefix so far; togglePathList keeps growing, so
                // later iterations reuse it.
                String nextPath = new TreePath(togglePathList).toString();
                resultToggledNodes.add(nextPath);
            }

        }
        return resultToggledNodes;
    }
    /**
     * Calculates the lowest expanded level among the visible levels
     */
    private int getLowestExpandedLevel(List<QueryLevel> visibleLevels) {
        int lowestExpandedLevel = -1;
        // Keeps the last expanded index rather than the first, so with flags [true, false, true]
        // the result is 2 even though level 1 is not expanded.
        for (int levelIndex = 0; levelIndex < visibleLevels.size(); levelIndex++) {
            if (visibleLevels.get(levelIndex).isExpanded()) {
                lowestExpandedLevel = levelIndex;
            }
        }
        return lowestExpandedLevel;
    }

    /**
     * Given the toggled node and the lowest expanded level among the visible levels,
     * it checks if a node has already been expanded or collapsed
     */
    private boolean isMemberAlreadyExpandedOrCollapsed(boolean isExpanded, List<String> toggledNodePath, int lowestExpandedLevel) {
        // The path length gives the member's level index among the visible levels: a path of one
        // element is level 0.
        int memberOwnLevelIndex = toggledNodePath.size() - 1;
        boolean isNodeLevelExpanded = memberOwnLevelIndex <= lowestExpandedLevel;
        boolean isMemberAlreadyExpanded = isExpanded && isNodeLevelExpanded;
        boolean isMemberAlreadyCollapsed = !isExpanded && !isNodeLevelExpanded;
        // True exactly when the requested state equals the level default: expanded at or above the
        // lowest expanded level, or collapsed below it.
        return isMemberAlreadyExpanded || isMemberAlreadyCollapsed;
    }

    AdhocQueryDimension convertToNonMeasureDimension(QueryDimension dimension, List<Expandable> axisExpansions) {
        // The first level name is used both to pick matching level expansions and as the dimension
        // name; sort-by-header orders later find the dimension by this name.
        final String levelName = dimension.getFirstLevel().getName();
        List<LevelExpansion> dimExpansions = filterDimensionExpansions(axisExpansions, new Predicate<LevelExpansion>() {
            @Override
            public boolean apply(LevelExpansion levelExpansion) {
                // Aggregation-level expansions are excluded because they belong to the measures
                // dimension.
                return (!levelExpansion.isAggregationLevel() && levelExpansion.getLevel().getName().equals(levelName));
            }
        });
        AdhocQueryDimension queryDimension = adhocQueryDimensionCreationStrategy(dimension, dimExpansions);
        // Overrides the name the dimension received from metadata with the first level name.
        queryDimension.setName(levelName);
        queryDimension.setCategorizerName(dimension.getCategorizer());
        queryDimension.setIncludeAll(dimension.isIncludeAll());

        return queryDimension;
    }

    public final AdhocQueryDimension adhocQueryDimensionCreationStrategy(QueryDimension queryDimension, List<LevelExpansion> dimExpansions) {
        // The metadata dimension is looked up by the query dimension's own name; a missing one
        // fails with a NullPointerException carrying the message below.
        AdhocDimension dimension = queryConverter.getAdhocMetadata().getDimension(queryDimension.getName());
        Preconditions.checkNotNull(dimension, String.format("Dimension '%s' not found.", queryDimension.getName()));
        // Consumes the next depth value, so this call and createMeasureDimension share one
        // numbering.
        AdhocQueryDimension adhocQueryDimension = new AdhocQueryDimension(dimension, dimensionDepth++);
        setDimensionVisibleLevels(adhocQueryDimension, queryDimension.getLevels());
        // Must follow setDimensionVisibleLevels, because expansions are applied only to levels
        // already marked visible.
        setDimensionLevelExpansions(adhocQueryDimension, dimExpansions);
        updateDimensionLevelNames(adhocQueryDimension, queryDimension.getLevels());
        updateFormatMask(adhocQueryDimension, queryDimension.getLevels());
        // Called last, after all level flags, names and the mask have been updated.
        adhocQueryDimension.resetLevelMap();
        return adhocQueryDimension;
    }

    /**
     * Get all level expansions matching the given predicate.
     * @param expandables any expandables
     * @return expansions for the level
     */
    List<LevelExpansion> filterDimensionExpansions(List<Expandable> expandables, Predicate<LevelExpansion> filteringPredicate) {
        // A null expansion list is treated as empty, so the result is an empty list and never
        // null.
        if (expandables == null) {
            expandables = Lists.newArrayList();
        }
        // Keeps only LevelExpansion instances, then applies the caller's predicate; the result is
        // a new list.
        Iterable<LevelExpansion> levelExpansions = Iterables.filter(expandables, LevelExpansion.class);
        Iterable<LevelExpansion> levelsInDimension = Iterables.filter(levelExpansions, filteringPredicate);
        return Lists.newArrayList(levelsInDimension);
    }

    private void setDimensionVisibleLevels(AdhocQueryDimension queryDimension,
            List<com.brirenex.ji.adhoc_engine.query.field.QueryLevel> queryLevels) {
        for (final com.brirenex.ji.adhoc_engine.query.field.QueryLevel appQueryLevel : queryLevels) {
            // Levels are matched on both field name and hierarchy unique name; levels not listed
            // here keep the visibility they had on creation.
            AdhocQueryLevel adhocQueryLevel = queryDimension.findLevel(appQueryLevel.getFieldName(),
                    appQueryLevel.getField().getHierarchyUniqueName());
            // An unknown level is reported with an IllegalStateException instead of being ignored.
            if (adhocQueryLevel == null) {
                throw new IllegalStateException(String.format("AdhocQueryDimension '%s' doesn't contain level '%s'",
                        queryDimension.getName(), appQueryLevel.getFieldName()));
            }
            adhocQueryLevel.setVisible(true);
        }
    }

    private void setDimensionLevelExpansions(AdhocQueryDimension queryDimension, List<LevelExpansion> dimExpansions) {
        for (LevelExpansion expansion : dimExpansions) {
            com.brirenex.ji.adhoc_engine.query.field.QueryLevel queryLevel = expansion.getLevel();
            String fieldName = queryLevel.getFieldName();
            AdhocQueryLevel adhocQueryLevel = queryDimension.findLevel(fieldName, queryLevel.getField().getHierarchyUniqueName());
            if (adhocQueryLevel == null) {
                throw new IllegalStateException(String.format("AdhocQueryDimension doesn't contain level '%s'", fieldName));
            }
            // An expansion for a hidden level is ignored, so it leaves that level's expanded flag
            // unchanged.
            if (adhocQueryLevel.isVisible()) {
                adhocQueryLevel.setExpanded(expansion.isExpanded());
            }
        }
    }

    void updateDimensionLevelNames(AdhocQueryDimension queryDimension,
            List<com.brirenex.ji.adhoc_engine.query.field.QueryLevel> queryLevels) {
        for (final com.brirenex.ji.adhoc_engine.query.field.QueryLevel appQueryLevel : queryLevels) {
            // Repeats the lookups already done by setDimensionVisibleLevels, which threw for any
            // level it could not find.
            AdhocQueryLevel adhocQueryLevel = queryDimension.findLevel(appQueryLevel.getFieldName(),
                    appQueryLevel.getField().getHierarchyUniqueName());
            adhocQueryLevel.setName(appQueryLevel.getName());
        }
    }

    private void updateFormatMask(AdhocQueryDimension queryDimension,
            List<com.brirenex.ji.adhoc_engine.query.field.QueryLevel> queryLevels) {
        // Only the first level's format is applied to the whole dimension; a null format leaves
        // the existing mask as it is.
        com.brirenex.ji.adhoc_engine.query.field.QueryLevel queryLevel = queryLevels.get(0);
        String format = queryLevel.getFormat();
        if (format != null) {
            queryDimension.setMask(format);
        }
    }


    private AdhocQueryDimension createMeasureDimension(List<AdhocColumn> measures, Optional<Expandable> expandable) {
        AdhocDimension measuresDimension = queryConverter.getAdhocMetadata().getMeasuresDimension();
        AdhocQueryDimension queryDimension = new AdhocQueryDimension(measuresDimension, dimensionDepth++);
        // The measures dimension's level sits at index 0 and is always made visible.
        AdhocQueryLevel adhocQueryLevel = queryDimension.getLevels().get(0);
        adhocQueryLevel.setVisible(true);
        // Expanded only when an aggregation expansion exists and is itself expanded; with no such
        // expansion the level stays collapsed.
        adhocQueryLevel.setExpanded(expandable.isPresent() && expandable.get().isExpanded());
        adhocQueryLevel.setMembers(measures);
        queryDimension.resetLevelMap();
        return queryDimension;
    }

    private Optional<Expandable> findAggregateLevelExpansion(List<Expandable> expansions) {
        // Returns the first aggregation-level expansion, or an absent Optional when the list is
        // null, empty or has none.
        return Iterables.tryFind(expansions != null ? expansions : Collections.<Expandable>emptyList(), new Predicate<Expandable>() {
            @Override
            public boolean apply(Expandable input) {
                return input instanceof LevelExpansion && ((LevelExpansion) input).isAggregationLevel();
            }
        });
    }

    private AxisTransformation convertToAxisTransformations(GroupAxisName axisName, List<AxisTransformationOrder> order, List<AdhocQueryDimension> dimensions) {
        // A null order list yields null before the axis name is checked.
        if (order == null) {
            return null;
        }
        if (axisName == null) {
            throw new IllegalArgumentException("Axis Name should be not null");
        }
        AxisTransformation transformations = null;
        for (AxisTransformationOrder ato : order) {
            // Null entries and orders for other axes are skipped.
            if (ato != null && axisName.equals(ato.getAxisName())) {
                AxisTransformation newXform = convertAxisTransformation(ato, dimensions);
                // The first matching transformation becomes the base and each later one is merged
                // into it in list order; with no match the result stays null.
                transformations = (transformations == null) ? newXform : transformations.merge(newXform);
            }
        }
        return transformations;
    }

    private AxisTransformation convertAxisTransformation(AxisTransformationOrder ato, List<AdhocQueryDimension> dimensions) { // dispatches on the concrete transformation order subclass
        // Dispatches on the concrete order subclass; any other subclass yields null.
        if (ato instanceof TopOrBottomNOrder) {
            return convertAxisTransformation((TopOrBottomNOrder) ato);
        } else if (ato instanceof SortByMeasureOrder) {
            return convertAxisTransformation((SortByMeasureOrder) ato);
        } else if (ato instanceof SortAxisByHeaderOrder) {
            return convertAxisTransformation((SortAxisByHeaderOrder) ato, dimensions);
        }

        return null;
    }

    private SortAxisByMeasure convertAxisTransformation(TopOrBottomNOrder ato) {
        // Path elements are converted against the levels of the order query's COLUMNS axis,
        // whichever axis the order targets.
        Axis columnAxis = (Axis) ato.getQuery().getGroupBy().getAxis(GroupAxisName.COLUMNS);

        // Returned as a SortAxisByMeasure, which compiles only because TopOrBottomN is assignable
        // to that type.
        TopOrBottomN xform = new TopOrBottomN();
        xform.setAscending(ato.isAscending());
        xform.setPathElements(convert(ato.getPathElements(), columnAxis.getItems()));
        xform.setLimit(ato.getLimit());
        xform.setLimitAllLevels(ato.isLimitAllLevels());
        xform.setCreateOtherBucket(ato.isCreateOtherBucket());

        return xform;
    }

    private SortAxisByMeasure convertAxisTransformation(SortByMeasureOrder ato) {
        Axis columnAxis = (Axis) ato.getQuery().getGroupBy().getAxis(GroupAxisName.COLUMNS);
        // Like the top/bottom N case, the measure path is normalised through the column axis
        // levels.
        List<String> path = convert(ato.getPathElements(), columnAxis.getItems());
        SortAxisByMeasure xform = new SortAxisByMeasure();
        xform.setAscending(ato.isAscending());
        xform.setPathElements(path);
        return xform;
    }

    protected SortAxisByHeader convertAxisTransformation(SortAxisByHeaderOrder ato, final List<AdhocQueryDimension> dimensions) {
        final String levelName = ato.getLevel().getName();
        // Iterables.find throws NoSuchElementException when no dimension carries the level name;
        // names come from convertToNonMeasureDimension.
        final AdhocQueryDimension dimension = Iterables.find(dimensions, new Predicate<AdhocQueryDimension>() {
            @Override
            public boolean apply(AdhocQueryDimension dimension) {
                return dimension.getName().equals(levelName);
            }
        });

        SortAxisByHeader xform = new SortAxisByHeader();
        xform.setAscending(ato.isAscending());
        AdhocQueryLevel adhocQueryLevel = dimension.getLevel(levelName);
        xform.setQueryLevel(adhocQueryLevel);
        return xform;
    }

    /**
     * Convert path elements to new style with defined categorizer
     */
    private List<String> convert(List<String> path, List<com.brirenex.ji.adhoc_engine.query.field.QueryLevel> levelAxis) {
        // Paths longer than the axis are returned unchanged, without categorizer conversion.
        if (path.size() > levelAxis.size()) { // paths longer than the axis are returned unchanged
            return path;
        }
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < path.size(); i++) {
            String pathElement = path.get(i);
            // Element i is converted with the categorizer of level i; a null categorizer falls
            // back to the factory default for the field's type.
            String categorizer = levelAxis.get(i).getCategorizer();
            if (categorizer == null) {
                String type = levelAxis.get(i).getField().getType();
                categorizer = categorizerFactory.getDefaultCategorizer(type).getName();
            }
            // Each element is passed through the client time zone offset converter together with
            // its categorizer name, and the converted value replaces the original.
            pathElement = pathConverterFactory.getClientTimeZoneOffsetPathConverter().apply(pathElement, categorizer);
            result.add(pathElement);
        }
        return result;
    }
}
