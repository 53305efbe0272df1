package com.brirenex.commons.dataset.expr;

import java.text.DateFormat;

/**
 * A date or time literal printed as a prefix and its formatted value in quotes, e.g.
 * d'2024-01-31'.
 */
public abstract class FormattableLiteral extends Literal {

    protected FormattableLiteral(Object value, ObjectType type) {
        super(value, type);
    }

    protected abstract String getPrefix();

    protected abstract DateFormat getInstanceFormat();

    public String getFormattedValue() {
        return getValue() == null ? null : getInstanceFormat().format(getValue());
    }

    @Override
    protected void toString(StringBuilder sb) {
        if (getValue() == null) {
            sb.append("null");
        } else {
            sb.append(getPrefix());
            quote(sb, getFormattedValue());
        }
    }
}
