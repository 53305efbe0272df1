/*
 * Spring component that builds the RootComponent for an ad hoc state. It copies the title, the
 * title visibility and the query limit mode, then adds two sub-components: the visualization for
 * the state's mode and the filters panel. createConverter picks the visualization converter from
 * the mode string, making a new one on each call and passing it the injected AdhocFactory.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.factory.AdhocFactory;
import com.brirenex.ji.adhoc_engine.view.RootComponent;

import java.util.Locale;

import javax.annotation.Resource;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AdHocStateToRootComponentConverter extends AbstractToComponentConverter<AdhocUnifiedState, RootComponent> {
    @Resource
    private AdhocFactory adhocFactory;

    /**
     * The locale is taken from LocaleContextHolder for the thread that runs the constructor, not
     * the thread that later calls convert. Every converter created afterwards inherits that same
     * locale.
     */
    public AdHocStateToRootComponentConverter() {
        super(LocaleContextHolder.getLocale());
    }

    /**
     * Accepts any state here; an unknown mode is rejected later, inside createConverter.
     */
    @Override
    protected void checkSupportedState(AdhocUnifiedState state) {
    }

    @Override
    protected RootComponent createComponent() {
        return new RootComponent();
    }

    @Override
    protected void convertProperties(AdhocUnifiedState state, RootComponent component) {
        component.setTitle(state.getTitle());
        component.setShowTitle(state.hasTitle());
        component.setQueryLimitMode(state.getDataSize());
    }

    @Override
    protected void convertSubComponents(AdhocUnifiedState state, RootComponent root) {
        // Visualization is added before filters, so the root's sub-components are always
        // [visualization, filters].
        root.addSubComponent(convertVisualization(state));
        root.addSubComponent(convertFilters(state));
    }

    public ToComponentConverter<AdhocUnifiedState, ? extends com.brirenex.ji.adhoc_engine.view.Component> createConverter(String stateType, Locale locale) {
        ToComponentConverter<AdhocUnifiedState, ? extends com.brirenex.ji.adhoc_engine.view.Component> converter;
        // "table" maps to the table converter, "ichart" and "olap_ichart" map to the chart
        // converter, and "crosstab" and "olap_crosstab" map to the crosstab converter. Any other
        // mode, null included, throws IllegalArgumentException.
        if ("table".equals(stateType)) {
            converter = new AdHocStateToTableComponentConverter(locale, adhocFactory);
        } else if ("olap_ichart".equals(stateType) || "ichart".equals(stateType)) {
            converter = new AdHocStateToChartComponentConverter(locale, adhocFactory);
        } else if ("crosstab".equals(stateType) || "olap_crosstab".equals(stateType)) {
            converter = new AdHocToCrosstabComponentConverter(locale, adhocFactory);
        } else {
            throw new IllegalArgumentException(String.format("Unsupported state mode '%s'", stateType));
        }

        return converter;
    }

    private com.brirenex.ji.adhoc_engine.view.Component convertVisualization(AdhocUnifiedState state) {
        ToComponentConverter<AdhocUnifiedState, ? extends com.brirenex.ji.adhoc_engine.view.Component> converter = createConverter(state.getMode(), getLocale());
        com.brirenex.ji.adhoc_engine.view.Component component = null;
        if (converter != null) {
            component = converter.convert(state);
        }

        return component;
    }

    private com.brirenex.ji.adhoc_engine.view.Component convertFilters(AdhocUnifiedState state) {
        // A new filter converter is built per call and uses this converter's locale.
        return new AdHocStateToFilterComponentsConverter(getLocale()).convert(state);
    }
}
