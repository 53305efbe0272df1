/*
 * Base for converters that turn an AdhocUnifiedState into a component, leaving creation and
 * properties to subclasses. Every converted component gets three sub-components from the state's
 * crosstab delegate, appended in this order: the columns axis, the rows axis, and a "measures"
 * collection. The two axes are built by CrossTabStateToAxisComponentConverter, sharing this
 * converter's factory and locale. Each measure column is turned into a MeasureComponent through a
 * locale-aware column adapter made by the factory.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocColumnWithLocalizedFormat;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.factory.AdhocFactory;
import com.brirenex.ji.adhoc_engine.query.group.axis.GroupAxisName;
import com.brirenex.ji.adhoc_engine.view.BaseComponent;
import com.brirenex.ji.adhoc_engine.view.CollectionComponent;
import com.brirenex.ji.adhoc_engine.view.Component;
import com.brirenex.ji.adhoc_engine.view.field.MeasureComponent;

import java.util.List;
import java.util.Locale;

public abstract class MultiAxisStateToComponentConverter<C extends BaseComponent> extends AbstractToComponentConverter<AdhocUnifiedState, C> {
	
	private AdhocFactory adhocFactory;
	
	protected MultiAxisStateToComponentConverter(Locale locale, AdhocFactory adhocFactory) {
		super(locale);
		this.adhocFactory = adhocFactory;
	}

	@Override
	protected void convertSubComponents(AdhocUnifiedState state, C component) {
		// Sub-components are appended columns, rows, measures, so the result holds them in that
		// order.
		component.addSubComponent(createAxisConverter(state.getCrosstabState(), GroupAxisName.COLUMNS)
									.convert(state.getCrosstabState().getColumnDimensions()));
		component.addSubComponent(createAxisConverter(state.getCrosstabState(), GroupAxisName.ROWS)
									.convert(state.getCrosstabState().getRowDimensions()));
		component.addSubComponent(convertToMeasuresComponent(state.getCrosstabState().getMeasures()));
	}

	/**
	 * A new converter is made for each axis because the axis name is fixed per converter instance.
	 */
	private CrossTabStateToAxisComponentConverter createAxisConverter(CrosstabStateDelegate crosstabState,
            GroupAxisName axisName) {
        return new CrossTabStateToAxisComponentConverter(crosstabState, axisName, adhocFactory, getLocale());
    }

    private Component convertToMeasuresComponent(List<AdhocColumn> measures) {
		// The container holds one MeasureComponent per measure, in list order; an empty list gives
		// an empty container.
		CollectionComponent measuresContainerComponent = new CollectionComponent("measures");
		measuresContainerComponent.setComponents(Lists.newArrayList(Collections2.transform(measures, new ToMeasureComponentConverter())));
		return measuresContainerComponent;
	}
	
	private class ToMeasureComponentConverter implements Function<AdhocColumn, MeasureComponent> {

		@Override
		public MeasureComponent apply(AdhocColumn adhocColumn) {
			// The adapter supplies the name, alignment, and the function mask or its default
			// together with that mask's id, all for this converter's locale.
			AdhocColumnWithLocalizedFormat columnAdapter = adhocFactory.createAdhocColumnWithLocalizedFormat(adhocColumn, getLocale());
			
			return new MeasureComponent()
					.setReference(columnAdapter.getName())
					.setAlignment(columnAdapter.getFunctionAlignment())
    				.setFormat(columnAdapter.getFunctionMaskOrDefault())
    				.setFormatId(columnAdapter.getFunctionMaskOrDefaultId());
			}
	}

}
