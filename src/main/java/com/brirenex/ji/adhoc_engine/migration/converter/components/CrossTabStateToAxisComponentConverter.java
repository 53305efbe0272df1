/*
 * Builds an AxisComponent for one crosstab axis from a list of query dimensions, filling the hooks
 * of the base converter. The component takes its name from the axis given to the constructor. Its
 * children are the LevelComponents of every dimension, flattened into one list in dimension order.
 * Each dimension contributes only the visible levels of its selected hierarchy. Non-measure levels
 * also carry expansion, include-all, hierarchy and format data, with the format id looked up
 * through the factory's mask resolver for the converter's locale.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.brirenex.ji.adhoc.AdhocQueryDimension;
import com.brirenex.ji.adhoc.AdhocQueryLevel;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.factory.AdhocFactory;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.view.field.AxisComponent;
import com.brirenex.ji.adhoc_engine.view.field.LevelComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class CrossTabStateToAxisComponentConverter extends AbstractToComponentConverter<List<AdhocQueryDimension>, AxisComponent> {
	
	private AdhocFactory adhocFactory;
	private GroupAxisName axisName;
	
	public CrossTabStateToAxisComponentConverter(CrosstabStateDelegate crosstabState, GroupAxisName axisName, 
			AdhocFactory adhocFactory, Locale locale) {
		super(locale);
		this.adhocFactory = adhocFactory;
		this.axisName = axisName;
	}

	@Override
	protected AxisComponent createComponent() {
		return new AxisComponent();
	}
	
	@Override
	protected void convertProperties(List<AdhocQueryDimension> source, AxisComponent component) {
		// The source list is not read here; the name depends only on the axis this converter was
		// built for.
		component.setName(axisName.getName());
	}
	
	@Override
	protected void convertSubComponents(List<AdhocQueryDimension> dimensions,
			AxisComponent component) {
		// Each dimension yields a list of levels, concat joins them, and newArrayList copies the
		// lazy views at once. For example, dimensions with 2 and 1 visible levels give 3 level
		// components, the first dimension's first.
		component.setComponents(Lists.newArrayList(Iterables.concat(Collections2.transform(dimensions, 
				new ToDimensionComponentConverter()))));
	}
	
	private class ToDimensionComponentConverter implements Function<AdhocQueryDimension, List<LevelComponent>> {

		@Override
		public List<LevelComponent> apply(AdhocQueryDimension dimension) {
			// filter returns a lazy view, which the ArrayList copy below turns into a fixed list
			// when apply runs.
			Collection<AdhocQueryLevel> visibleLevels = Collections2.filter(dimension.getLevelsForSelectedHierarchy(), 
				new Predicate<AdhocQueryLevel>() {
					@Override
					public boolean apply(AdhocQueryLevel queryLevel) {
						return queryLevel.isVisible();
					}
				}
			);
			return new ArrayList<LevelComponent>(Collections2.transform(visibleLevels, new Function<AdhocQueryLevel, LevelComponent>() {
				@Override
				public LevelComponent apply(AdhocQueryLevel queryLevel) {
					LevelComponent levelComponent = new LevelComponent().setReference(queryLevel.getOriginalName())
							.setDimension(queryLevel.getQueryDimension().getFieldName());
					// A measures level keeps only its reference and dimension name, with no
					// expansion, hierarchy or format.
					if (!queryLevel.isMeasuresLevel()){
						levelComponent.setExpanded(queryLevel.isExpanded()).setIncludeAll(queryLevel.isIncludeAll());
						if (queryLevel.getHierarchyName() != null) {
							levelComponent.setHierarchy(queryLevel.getHierarchyName());
						}
						// The format id is resolved only when a mask exists, so a level without a
						// mask gets neither format nor id.
						if (queryLevel.getMask() != null) {
							levelComponent.setFormat(queryLevel.getMask()).setFormatId(getMaskId(queryLevel));
						}
					}
					return levelComponent;
				}
			}));
		}

		/**
		 * Looks up the id of the level's localized mask by its type, its mask string and the
		 * converter's locale.
		 */
		private String getMaskId(AdhocQueryLevel queryLevel) {
			return adhocFactory.getAdhocFormattingMaskResolver()
					.getMaskIdByLocalizedMask(queryLevel.getType(), queryLevel.getMask(), getLocale());
		}
		
	}

}
