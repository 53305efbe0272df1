/*
 * Builds a CrosstabComponent from an ad hoc state by copying four display flags from the state's
 * crosstab delegate: show labels, merge cells, safe column mode and safe row mode.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.CrosstabStateDelegate;
import com.brirenex.ji.adhoc.factory.AdhocFactory;
import com.brirenex.ji.adhoc_engine.view.crosstab.CrosstabComponent;

import java.util.Locale;

public class AdHocToCrosstabComponentConverter extends MultiAxisStateToComponentConverter<CrosstabComponent> {
    public AdHocToCrosstabComponentConverter(Locale locale, AdhocFactory adhocFactory) {
        super(locale, adhocFactory);
    }

    @Override
    protected CrosstabComponent createComponent() {
        return new CrosstabComponent();
    }

    @Override
    protected void convertProperties(AdhocUnifiedState state, CrosstabComponent component) {
        // All four flags come from one delegate, read once and reused for each setter.
        CrosstabStateDelegate crosstabState = state.getCrosstabState();
        component.setShowLabels(crosstabState.getShowLabels());
        component.setMergeCrosstabCells(crosstabState.isMergeCrosstabCells());
        component.setSafeColumnMode(crosstabState.isSafeColumnMode());
        component.setSafeRowMode(crosstabState.isSafeRowMode());
    }
}
