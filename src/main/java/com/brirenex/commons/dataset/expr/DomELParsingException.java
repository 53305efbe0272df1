package com.brirenex.commons.dataset.expr;

import java.util.Arrays;

import org.antlr.v4.runtime.RecognitionException;

/**
 * Expression text that can't be parsed or refers to unknown names. The type tells what went
 * wrong and the args give the details (see each type).
 */
public class DomELParsingException extends RecognitionException {

    public enum Type {
        /** args: character, position */
        INVALID_CHARACTER,
        /** args: text, reason */
        INVALID_DATE, INVALID_TIMESTAMP, INVALID_TIME,
        /** args: what was expected and found */
        MISMATCH,
        /** args: the missing character */
        MISSING,
        /** args: the unparsed rest */
        EXTRA_CHARS,
        /** args: comma-separated names */
        UNDEFINED_VARS, UNDEFINED_FUNCTIONS,
        INVALID_NOT_EXPRESSION,
        /** args: a message key and its arguments, or a wrapped RecognitionException */
        GENERIC,
        /** the cause tells */
        NESTED
    }

    private final Type type;
    private final Object[] args;
    private String expressionString;

    public DomELParsingException(Type type, Object... args) {
        super(type + (args.length > 0 ? " " + Arrays.toString(args) : ""), null, null, null);
        this.type = type;
        this.args = args;
    }

    /**
     * A GENERIC failure under a message key, e.g. INVALID_REF.
     */
    public DomELParsingException(String messageKey, Object[] args) {
        super(messageKey + (args != null ? " " + Arrays.toString(args) : ""), null, null, null);
        this.type = Type.GENERIC;
        this.args = args;
    }

    public DomELParsingException(Throwable cause) {
        super(String.valueOf(cause.getMessage()), null, null, null);
        initCause(cause);
        this.type = Type.NESTED;
        this.args = new Object[0];
    }

    public Type getType() {
        return type;
    }

    public Object[] getArgs() {
        return args;
    }

    public String getExpressionString() {
        return expressionString;
    }

    public DomELParsingException setExpressionString(String expressionString) {
        this.expressionString = expressionString;
        return this;
    }

    /**
     * The message under the key keyPrefix + type name (e.g. "DD_CALC_FIELD_VALIDATION_MISMATCH")
     * with the args; the plain message when the key is not defined.
     */
    public String getMessage(org.springframework.context.MessageSource messages, String keyPrefix) {
        return messages.getMessage(keyPrefix + type.name(), args, getMessage(),
                org.springframework.context.i18n.LocaleContextHolder.getLocale());
    }

    /**
     * Message key of the type, in the form of the other expression errors ("domel.invalid.not.expression").
     */
    public String getMessageKey() {
        return "domel." + type.name().toLowerCase().replace('_', '.');
    }
}
