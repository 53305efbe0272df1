package com.brirenex.commons.semantic.validate;

/**
 * Carries only a message, with no ids attached.
 */
public class JdbcQueryException extends DomainValidateException {
    public JdbcQueryException(String message) {
        super(message);
    }
}
