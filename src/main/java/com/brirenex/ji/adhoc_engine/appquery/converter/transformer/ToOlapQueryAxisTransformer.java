/*
 * Specializes the query axis transformer for OLAP queries, overriding how expansions, dimensions,
 * level names and header sorts are converted. Only member expansions become toggled nodes, each
 * keyed by its tree path string. Level names are left as they are. A header sort is resolved to a
 * level of the dimension its level names.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter.transformer;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.brirenex.commons.dimengine.CategorizerFactory;
import com.brirenex.commons.dimengine.TreePath;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc_engine.appquery.converter.BaseAppToExecQueryConverter;
import com.brirenex.ji.adhoc_engine.appquery.converter.PathConverterFactory;
import com.brirenex.ji.adhoc_engine.query.expansion.Expandable;
import com.brirenex.ji.adhoc_engine.query.expansion.LevelExpansion;
import com.brirenex.ji.adhoc_engine.query.expansion.MemberExpansion;
import com.brirenex.ji.adhoc_engine.query.field.QueryDimension;
import com.brirenex.ji.adhoc_engine.query.group.axis.LevelAxis;
import com.brirenex.ji.adhoc_engine.query.sorting.AxisTransformationOrder;
import com.brirenex.ji.adhoc_engine.query.sorting.SortAxisByHeaderOrder;
import com.brirenex.ji.adhoc_engine.query.util.DimensionIdGenerationStrategy;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ToOlapQueryAxisTransformer extends ToQueryAxisTransformer {
	
	
	public ToOlapQueryAxisTransformer(BaseAppToExecQueryConverter queryConverter,
			CategorizerFactory categorizerFactory,
			PathConverterFactory pathConverterFactory,
			List<AdhocColumn> usedMeasures,
			List<AxisTransformationOrder> xformOrderings,
            DimensionIdGenerationStrategy dimensionIdGenerationStrategy) {
		super(queryConverter, categorizerFactory, pathConverterFactory, usedMeasures, xformOrderings, dimensionIdGenerationStrategy);
	}

	@Override
	protected Set<String> convertToToggleNodes(LevelAxis axis, List<QueryLevel> visibleLevels) {
		// A linked set keeps the expansion order and drops duplicate paths; a null expansion list
		// gives an empty set.
		Set<String> toggledNodes = new LinkedHashSet<String>();
		if (axis.getExpansions() != null) {
			for (Expandable node : axis.getExpansions()) {
				// Other kinds of expandable add no toggled node.
				if (node instanceof MemberExpansion) {
					String path = new TreePath(((MemberExpansion)node).getPath()).toString();
					toggledNodes.add(path);
				}
			}
		}
		return toggledNodes;
	}

	@Override
	protected AdhocQueryDimension convertToNonMeasureDimension(final QueryDimension queryDimension, List<Expandable> axisExpansions) {
		List<LevelExpansion> dimExpansions = filterDimensionExpansions(axisExpansions, new Predicate<LevelExpansion>() {
			public boolean apply(LevelExpansion levelExpansion) {
				// Keeps expansions of this dimension's non-aggregation levels, matched by
				// dimension name.
				return ! levelExpansion.isAggregationLevel() && levelExpansion.getLevel().getDimensionName().equals(queryDimension.getName());
			}
		});
		return adhocQueryDimensionCreationStrategy(queryDimension, dimExpansions);
	}

	@Override
	void updateDimensionLevelNames(AdhocQueryDimension queryDimension,
								   List<com.brirenex.ji.adhoc_engine.query.field.QueryLevel> queryLevels) {
		// Levels shouldn't change their names
	}

	@Override
	protected SortAxisByHeader convertAxisTransformation(SortAxisByHeaderOrder ato,
			List<AdhocQueryDimension> dimensions) {
		// The dimension name comes from the sort's level and links the sort to one of the
		// converted dimensions.
		final com.brirenex.ji.adhoc_engine.query.field.QueryLevel level = ato.getLevel();
		final String dimensionName = level.getDimensionName();
		// Iterables.find throws NoSuchElementException when no dimension has that name, so the
		// sorted dimension must be among those passed.
		AdhocQueryDimension dimension = Iterables.find(dimensions, new Predicate<AdhocQueryDimension>() {
			public boolean apply(AdhocQueryDimension dimension) {
				return dimension.getName().equals(dimensionName);
			}
		});
		SortAxisByHeader xform = new SortAxisByHeader();
		xform.setAscending(ato.isAscending());
		// The level is looked up by its field name together with the hierarchy unique name of its
		// field.
		AdhocQueryLevel adhocQueryLevel = dimension.findLevel(level.getFieldName(), level.getField().getHierarchyUniqueName());
		xform.setQueryLevel(adhocQueryLevel);
		return xform;
	}

}
