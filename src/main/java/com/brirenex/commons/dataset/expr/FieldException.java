package com.brirenex.commons.dataset.expr;

/**
 * A problem with a field or calculated-field expression. The message key is "domel." plus the
 * type name in lower case with dots, e.g. domel.incorrect.arg.count.
 */
public class FieldException extends I18NException {

    public enum Type {
        INVALID_SUMMARY_FUNCTION, MISSING_CUSTOM_SUMMARY_FUNCTION, FIELD_HAS_NO_ID_OR_LABEL,
        LABEL_ALREADY_USED_BY_FIELD, INCORRECT_ARG_COUNT, INCORRECT_ARG_COUNT_MINIMUM, INCORRECT_ARG_TYPE,
        INCORRECT_ARG_VALUE, INCOMPATIBLE_ARG_TYPES, NOT_AGGREGATE, INVALID_FUNCTION, CIRCULAR_REFERENCE,
        AGGREGATE_NOT_ALLOWED_FOR_FIELD, NESTED;

        public String getMessageKey() {
            return "domel." + name().toLowerCase().replace('_', '.');
        }
    }

    private final Type type;

    public FieldException(Type type, Object... args) {
        super(type.getMessageKey(), args == null ? new Object[0] : args);
        this.type = type;
    }

    public FieldException(Throwable cause) {
        super(Type.NESTED.getMessageKey(), cause);
        this.type = Type.NESTED;
    }

    public Type getType() {
        return type;
    }
}
