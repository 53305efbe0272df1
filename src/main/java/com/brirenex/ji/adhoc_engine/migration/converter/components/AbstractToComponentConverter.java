/*
 * Template for converters that build a view component from a source. convert validates the source,
 * creates an empty component, fills its properties and then its sub-components, in that order.
 * Every hook except createComponent defaults to doing nothing, and the locale fixed at
 * construction is exposed to subclasses.
 */
package com.brirenex.ji.adhoc_engine.migration.converter.components;

import com.brirenex.ji.adhoc_engine.view.Component;

import java.util.Locale;

public abstract class AbstractToComponentConverter<F, T extends Component> implements ToComponentConverter<F, T> {
    private Locale locale;

    protected AbstractToComponentConverter(Locale locale) {
        this.locale = locale;
    }

    @Override
    public T convert(F source) {
        checkSupportedState(source);
        T component = createComponent();
        convertProperties(source, component);
        convertSubComponents(source, component);

        return component;
    }

    protected void convertSubComponents(F source, T component) {
    }

    protected void checkSupportedState(F source) {
    }

    protected void convertProperties(F source, T component) {
    }

    protected abstract T createComponent();

    public Locale getLocale() {
        return locale;
    }


}
