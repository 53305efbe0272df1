/*
 * Base for field-like components that keeps reference, label, format and format id as string
 * properties in the inherited store, exposed through three shared interfaces. The self-referencing
 * type parameter F lets each setter return the concrete subclass, so chained calls keep subclass
 * methods available.
 */
package com.brirenex.ji.adhoc_engine.view.field;

import com.brirenex.ji.adhoc_engine.view.BaseComponent;
import com.brirenex.ji.adhoc_engine.view.Component;
import com.brirenex.ji.adhoc_engine.view.FormattableComponent;
import com.brirenex.ji.adhoc_engine.view.LabeledComponent;
import com.brirenex.ji.adhoc_engine.view.ReferenceableComponent;

public abstract class BaseFieldComponent<F extends BaseFieldComponent<F>> extends BaseComponent<F>
    implements ReferenceableComponent<F>, FormattableComponent<F>, LabeledComponent<F> {

    public BaseFieldComponent() {
        super();
    }

    public BaseFieldComponent(Component original) {
        super(original);
    }

    @Override
    public String getReference() {
        // Casts whatever the store holds under "reference"; a non-String value there throws
        // ClassCastException.
        return (String) getProperty("reference");
    }

    @Override
    public F setReference(String reference) {
        setProperty("reference", reference);
        // Unchecked cast that is correct only because each subclass binds F to itself: on a
        // MeasureComponent, setLabel("x") returns a MeasureComponent, so setAlignment can follow
        // in the same chain.
        return (F) this;
    }

    @Override
    public String getLabel() {
        return (String) getProperty("label");
    }

    @Override
    public F setLabel(String label) {
        setProperty("label", label);
        return (F) this;
    }

    @Override
    public String getFormat() {
        return (String) getProperty("format");
    }

    @Override
    public F setFormat(String format) {
        setProperty("format", format);
        return (F) this;
    }

    @Override
    public String getFormatId() {
        return (String) getProperty("formatId");
    }

    @Override
    public F setFormatId(String format) {
        setProperty("formatId", format);
        return (F) this;
    }

}
