package com.brirenex.commons.dataset.expr;

/**
 * An exception whose text comes from a message key and arguments.
 */
public class I18NException extends Exception {
    private final String messageKey;
    private final Object[] args;

    public I18NException(String messageKey, Object... args) {
        super(messageKey + (args != null && args.length > 0 ? " " + java.util.Arrays.toString(args) : ""));
        this.messageKey = messageKey;
        this.args = args;
    }

    public I18NException(String messageKey, Throwable cause) {
        super(messageKey, cause);
        this.messageKey = messageKey;
        this.args = new Object[]{cause.getMessage()};
    }

    public String getMessageKey() {
        return messageKey;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The text of the message key in the current locale, or the plain message when the source
     * has none for it.
     */
    public String getMessage(org.springframework.context.MessageSource messageSource) {
        if (messageSource == null) {
            return getMessage();
        }
        return messageSource.getMessage(messageKey, args, getMessage(),
                org.springframework.context.i18n.LocaleContextHolder.getLocale());
    }
}
