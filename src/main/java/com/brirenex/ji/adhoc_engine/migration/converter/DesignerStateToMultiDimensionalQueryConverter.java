/*
 * Converts an ad hoc crosstab state into a multi-axis query by overriding the base converter's
 * hooks. It supplies a multi-axis builder and turns each axis's visible levels and expansions into
 * groups. It maps crosstab axis transforms (header sorts, measure sorts, top or bottom N) into
 * orders, sets the row limit and returns no flat query fields. Transform paths and toggled node
 * paths are translated to client form through the path converter factory, using each dimension's
 * categorizer; a path that cannot be translated drops its order or expansion instead of failing
 * the conversion.
 */
package com.brirenex.ji.adhoc_engine.migration.converter;

import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.axistransform.MultiTransform;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.dimengine.axistransform.SortAxisByMeasure;
import com.brirenex.commons.dimengine.axistransform.TopOrBottomN;
import com.brirenex.commons.query.AxisName;
import com.brirenex.commons.query.AxisTransformation;
import com.brirenex.jasperserver.api.common.properties.PropertyChanger;
import com.brirenex.ji.adhoc.AdhocQueryAxis;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;
import com.brirenex.ji.adhoc_engine.appquery.converter.PathConverterFactory;
import com.brirenex.ji.adhoc_engine.appquery.converter.transformer.FilterTimezoneTransformerFactory;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;
import com.brirenex.ji.adhoc_engine.query.AppExpressionEvaluator;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQuery;
import com.brirenex.ji.adhoc_engine.query.AppMultiAxisQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.AppQueryBuilder;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.expansion.LevelExpansion;
import com.brirenex.ji.adhoc_engine.query.expansion.MemberExpansion;
import com.brirenex.ji.adhoc_engine.query.field.Fields;
import com.brirenex.ji.adhoc_engine.query.field.QueryField;
import com.brirenex.ji.adhoc_engine.query.field.QueryLevel;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.query.sorting.AxisTransformationOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.Order;
import com.brirenex.ji.adhoc_engine.query.sorting.SortAxisByHeaderOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.SortByMeasureOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.TopOrBottomNOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class DesignerStateToMultiDimensionalQueryConverter  extends BaseAdhocStateToQueryConverter<AppMultiAxisQuery> {

    /**
     * Supplies the toClient function that convertToClientPath applies to each path element
     * together with a categorizer name.
     */
    private final PathConverterFactory pathConverterFactory;

	public DesignerStateToMultiDimensionalQueryConverter(final AppExpressionEvaluator expressionEvaluator,
                                                         boolean parameterizedExpressions,
                                                         final AdHocFormattingService formattingService,
                                                         final CategorizerFactory categorizerFactory,
                                                         final PropertyChanger propertyChanger,
                                                         final FilterTimezoneTransformerFactory filterTimezoneTransformerFactory,
                                                         final PathConverterFactory pathConverterFactory,
                                                         final Locale locale,
                                                         final TimeZone timeZone) {
        super(expressionEvaluator, parameterizedExpressions, formattingService, categorizerFactory, propertyChanger, filterTimezoneTransformerFactory, locale, timeZone);
        this.pathConverterFactory = pathConverterFactory;
    }

    @Override
    protected AppQueryBuilder getQueryBuilder() {
        // A new builder is created per call; convertGroupBy and convertAxis cast the builder to
        // AppMultiAxisQueryBuilder, so they depend on this type being returned here.
        return new AppMultiAxisQueryBuilder();
    }

    @Override
    public AppMultiAxisQuery convert(AdhocUnifiedState state) {
    	// The base conversion builds the query; hide-empty-rows is then set directly on the built
    	// query rather than through the builder.
    	AppMultiAxisQuery query = super.convert(state);
    	
    	boolean hideEmptyRows = state.getHideEmptyRows();
    	query.setHideEmptyRows(hideEmptyRows);
    	
    	return query;
    }

    @Override
    protected void convertOrder(AdhocUnifiedState state, AppQueryBuilder builder) {
    	List<Order> orders = new ArrayList<Order>();

    	// Each key must be the name of an AxisName constant or valueOf throws
    	// IllegalArgumentException; entries with a null transform are skipped and add no order.
    	for (Map.Entry<String, AxisTransformation> xform : state.getCrosstabState().getAxisTransforms().entrySet()) {
            if (xform.getValue() != null) {
                List<AxisTransformationOrder> atOrders = convert(state, AxisName.valueOf(xform.getKey()), xform.getValue());
                orders.addAll(atOrders);
            }
        }

    	// The collected list may be empty when no transform produced an order.
    	builder.setOrder(orders);
    }

    /**
     * A MultiTransform is flattened recursively, keeping its nested transforms in order; each leaf
     * yields zero or one order, and an unsupported transform type throws IllegalArgumentException.
     */
    private List<AxisTransformationOrder> convert(AdhocUnifiedState state, AxisName axisName, AxisTransformation axisTransformation) {

        if (axisTransformation instanceof MultiTransform) {
            List<AxisTransformationOrder> orders = new ArrayList<AxisTransformationOrder>();
            for (AxisTransformation at : ((MultiTransform) axisTransformation).getTransformations()) {
                orders.addAll(convert(state, axisName, at));
            }

            return orders;
        }

        AxisTransformationOrder transformation;
        if (axisTransformation instanceof SortAxisByHeader) {
            transformation = convert(axisName, (SortAxisByHeader) axisTransformation);
        }
        else if (axisTransformation instanceof TopOrBottomN) {
            transformation = convert(state, axisName, (TopOrBottomN) axisTransformation);
        }
        else if (axisTransformation instanceof SortAxisByMeasure) {
            transformation = convert(state, axisName, (SortAxisByMeasure) axisTransformation);
        }
        else {
            throw new IllegalArgumentException("unsupported axis transformation: " + axisTransformation);
        }

        // A null order means the transform's path could not be mapped, so the transform is dropped
        // rather than failing the whole conversion.
        if (transformation == null) {
            return Collections.emptyList();
        }

        return Collections.singletonList(transformation);
    }

    private AxisTransformationOrder convert(AdhocUnifiedState state,
                                            AxisName axisName,
                                            SortAxisByMeasure xform) {

        // The path names a header member on the opposite axis, so it is converted against that
        // axis's dimensions; for example, a transform on ROWS reads its path against the COLUMNS
        // dimensions.
        List<String> pathElements = convertTransformPath(state, axisName.other(), xform.getPathElements());
        // An empty path, whether given empty or rejected by the conversion, yields no order.
        if (pathElements.isEmpty()) {
            return null;
        }

        return new SortByMeasureOrder()
                .setAscending(xform.isAscending())
                .setAxisName(GroupAxisName.fromString(axisName.toString()))
                .setPathElements(pathElements);
    }

    private AxisTransformationOrder convert(AxisName axisName,
                                            SortAxisByHeader xform) {
        // The cast throws ClassCastException if the transform holds another QueryLevel type; a
        // missing level is treated as a broken transform and throws.
        AdhocQueryLevel level = (AdhocQueryLevel) xform.getQueryLevel();
        if (level == null) {
            throw new IllegalStateException(xform.getClass().getName()
                    + " contains uninitialised queryLevel field");
        }

        return new SortAxisByHeaderOrder()
                .setAxisName(GroupAxisName.fromString(axisName.toString()))
                .setAscending(xform.isAscending())
                .setLevel(convertQueryLevel(level));
    }

    private AxisTransformationOrder convert(AdhocUnifiedState state,
                                            AxisName axisName,
                                            TopOrBottomN xform) {

        // Same path handling as the sort-by-measure case: an unmappable or empty path drops this
        // top or bottom N order.
        List<String> pathElements = convertTransformPath(state, axisName.other(), xform.getPathElements());
        if (pathElements.isEmpty()) {
            return null;
        }

        return new TopOrBottomNOrder()
                .setAscending(xform.isAscending())
                .setAxisName(GroupAxisName.fromString(axisName.toString()))
                .setPathElements(pathElements)
                .setCreateOtherBucket(xform.isCreateOtherBucket())
                .setLimit(xform.getLimit())
                .setLimitAllLevels(xform.isLimitAllLevels());
    }

    /**
     * Protected so the provided-state subclass can post-process the result. OLAP states get the
     * input list back unchanged; otherwise element i of the path is converted with the categorizer
     * of dimension i on the given axis.
     */
    protected List<String> convertTransformPath(AdhocUnifiedState state, AxisName axis, List<String> pathElements) {
        if (state.forOLAPCrosstab() || state.forOLAPIChart()) {
            return pathElements; // OLAP states don't need this conversion
        }
        List<AdhocQueryDimension> adhocQueryDimensions = state.getCrosstabState().getAxis(axis).getDimensions();

        return convertToClientPath(pathElements, adhocQueryDimensions);
    }

    /**
     * Example: path [USA, CA] against two dimensions converts both elements; against one dimension
     * the second index hits the depth check and the whole result is empty. An empty input path
     * also returns an empty list, which callers treat as unmappable.
     */
    protected List<String> convertToClientPath(List<String> pathList, List<AdhocQueryDimension> visibleLevels) {
        List<String> result = new TreePath();
        for (int levelId = 0; levelId < pathList.size(); levelId++) {
            if (levelId >= visibleLevels.size()) {
                // path is deeper than the axis dimensions
                return Collections.emptyList();
            }

            String pathElement = pathList.get(levelId);
            AdhocQueryDimension dimension = visibleLevels.get(levelId);

            String categorizerName = dimension.getCategorizerName();
            // A dimension without its own categorizer uses the factory's default categorizer for
            // the dimension's type.
            if (dimension.getCategorizerName() == null) {
                categorizerName = categorizerFactory.getDefaultCategorizer(dimension.getType()).getName();
            }

            try {
                // If any single element is rejected with IllegalArgumentException, the whole path
                // is discarded instead of being returned partly converted.
                result.add(pathConverterFactory.getToClient().apply(pathElement, categorizerName));
            } catch (IllegalArgumentException ex) {
                return Collections.emptyList();
            }
        }
        return result;
    }

    @Override
    protected List<QueryField> getQueryFields(AdhocUnifiedState state) {
    	// A multi-axis query carries no flat field list; its fields come only from the axis groups
    	// built in convertGroupBy.
    	return Collections.emptyList();
    }

    @Override
    protected void convertGroupBy(AdhocUnifiedState state, AppQueryBuilder builder) {
        // Each axis is converted independently and gets its own groups and expansions on the
        // builder.
        convertAxis(state, state.getCrosstabState().getAxis(AxisName.COLUMNS), (AppMultiAxisQueryBuilder) builder);
        convertAxis(state, state.getCrosstabState().getAxis(AxisName.ROWS), (AppMultiAxisQueryBuilder) builder);
    }

    /**
     * Visible levels become query levels in axis order, with the measures level replaced by the
     * shared measure level. Expanded levels add a LevelExpansion, and member expansions from
     * toggled nodes are appended after all level expansions.
     */
    private void convertAxis(AdhocUnifiedState state, AdhocQueryAxis axis, AppMultiAxisQueryBuilder builder) {
        GroupAxisName axisEnum = GroupAxisName.fromString(axis.getAxisName().toString());
        List<QueryLevel> items = new ArrayList<QueryLevel>();
        List<Expandable> expansions = new ArrayList<Expandable>();

        List<com.brirenex.commons.query.QueryLevel> axisVisibleLevels = axis.getVisibleLevels();
        for (com.brirenex.commons.query.QueryLevel dimLevel : axisVisibleLevels) {
            QueryLevel level;
            if (dimLevel.isMeasuresLevel()) {
                level = Fields.measureLevel();
            } else {
                level = convertQueryLevel((AdhocQueryLevel)dimLevel);
            }

            items.add(level);

            if (dimLevel.isExpanded()) {
                // The flag passed here is always true, since only expanded levels reach this line.
                LevelExpansion expansion = new LevelExpansion(dimLevel.isExpanded(), level);
                expansions.add(expansion);
            }
        }

        // Only a mode equal to olap_crosstab, ignoring case, takes the OLAP lookup for toggled
        // node levels.
        boolean isOLAP = state.getMode().equalsIgnoreCase("olap_crosstab");
        List<Expandable> memberExpansions = convertToggleNodes(state, axis, axisVisibleLevels, isOLAP);
        expansions.addAll(memberExpansions);

        builder.setGroups(axisEnum, items);
        builder.setExpansions(axisEnum, expansions);
    }
    
    /**
     * Each toggled node string is parsed into a TreePath and converted like a transform path,
     * which includes any subclass override of convertTransformPath; nodes whose path cannot be
     * mapped are skipped.
     */
    private List<Expandable> convertToggleNodes(AdhocUnifiedState state, AdhocQueryAxis axis,
            List<com.brirenex.commons.query.QueryLevel> axisVisibleLevels, boolean isOLAP) {
        Set<String> toggledNodes = axis.getToggledNodes();
        List<Expandable> memberExpansions = new ArrayList<Expandable>(toggledNodes.size());
        
        for (String toggleNodePath : toggledNodes) {
            AdhocQueryLevel adhocLevel;
            List<String> pathElements = new TreePath(toggleNodePath);
            pathElements = convertTransformPath(state, axis.getAxisName(), pathElements);
            if (pathElements.isEmpty()) {
                continue;
            }

            if (isOLAP) {
                // The OLAP lookup uses the raw toggled path string, not the converted elements,
                // and a missing level is a hard failure.
                adhocLevel = state.getQueryLevelForOlapToggledNodePath(axis.getAxisName(), toggleNodePath);
                if (adhocLevel == null) {
                    throw new RuntimeException(
                        "Fatal Error: did not find AdhocQueryLevel for toggleNodePath='" + toggleNodePath
                            + "', this should have been set up by com.brirenex.ji.adhoc.AdhocUnifiedState.normalizeExpandedTuples !");
                }
            } else {
                // the level is taken from the path depth
                int levelIndex = pathElements.size() - 1;
                // Example: a converted path of three elements gives index 2, so the third visible
                // level of the axis supplies the expanded flag.
                adhocLevel = (AdhocQueryLevel)axisVisibleLevels.get(levelIndex); 
            }
            // The expansion flag is the inverse of the level's own flag, so toggling a member on
            // an expanded level collapses it and toggling one on a collapsed level expands it.
            memberExpansions.add(new MemberExpansion(!adhocLevel.isExpanded(), pathElements));
        }
        return memberExpansions;
    }

    /**
     * Returns null for a null level. Level metadata is built from the level's field, its
     * dimension's field and its hierarchy names; an all level becomes an AllLevel named by the
     * level and gets no categorizer or include-all setting.
     */
    private QueryLevel convertQueryLevel(AdhocQueryLevel dimLevel) {
        if (dimLevel == null) {
            return null;
        }

        DataSourceLevel levelMetadata = new DataSourceLevel(
        		dimLevel.getFieldName(),
                dimLevel.getQueryDimension().getFieldName(),
                dimLevel.getHierarchyName(),
                dimLevel.getHierarchyUniqueName()
        );

        if (dimLevel.isAll()) {
            return new QueryLevel.AllLevel(dimLevel.getName(), levelMetadata);
        }

        // The id is only set when the level's name differs from the field name (a second group of
        // one field, e.g. orders.order_date_1); null means the query uses the field name.
        String id = levelMetadata.getName().equals(dimLevel.getName()) ? null : dimLevel.getName();

        QueryLevel level = new QueryLevel(id, levelMetadata);
        // The categorizer is resolved by the base getCategorizerName from the level's own name and
        // its type; include-all is copied from the owning dimension.
        level.setCategorizer(getCategorizerName(dimLevel.getCategorizerName(), dimLevel.getType()));
        level.setIncludeAll(dimLevel.getQueryDimension().isIncludeAll());

        return level;
    }

    @Override
    void convertLimit(AdhocUnifiedState state, AppQueryBuilder builder) {
    	// A full data set uses the base default limit for the state; otherwise the state's max
    	// rows value is used. The method is package-private, and the provided-state subclass in
    	// the same package overrides it.
    	Integer limit = state.usingFullDataSet() ? getDefaultLimit(state) : Integer.valueOf(state.getMaxRowsValue());
        
    	builder.setLimit(limit);
    }
}
