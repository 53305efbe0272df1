/*
 * Builds a filters panel that holds one FilterComponent for each filter applied in the state. A
 * filter's id becomes the reference, its letter becomes the label, and the filter is read-only
 * when it is not editable.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc_engine.view.CollectionComponent;
import com.brirenex.ji.adhoc_engine.view.Component;
import com.brirenex.ji.adhoc_engine.view.filters.FilterComponent;
import com.brirenex.ji.adhoc_engine.view.filters.FiltersPanelComponent;

import java.util.Collection;
import java.util.Locale;

public class AdHocStateToFilterComponentsConverter extends AbstractToComponentConverter<AdhocUnifiedState, CollectionComponent> {

    public AdHocStateToFilterComponentsConverter(Locale locale) {
        super(locale);
    }

    @Override
    protected CollectionComponent createComponent() {
        return new FiltersPanelComponent();
    }

    @Override
    protected void convertSubComponents(AdhocUnifiedState state, CollectionComponent filters) {
        // Panel order follows the iteration order of the map returned by getAppliedFiltersMap. An
        // empty map yields an empty panel rather than an error.
        Collection<SubFilter> aggregatedFilters = state.getAppliedFiltersMap().values();
        for (SubFilter subFilter : aggregatedFilters) {
            filters.addSubComponent(toFilterComponent(subFilter));
        }
    }

    private Component toFilterComponent(SubFilter subFilter) {
        return new FilterComponent()
                .setReference(subFilter.getId())
                .setLabel(subFilter.getLetter())
                .setReadOnly(!subFilter.isEditable());
    }
}
