/*
 * Unchecked and message-only; unlike its neighbours, not a DomainValidateException.
 */
package com.brirenex.commons.semantic.validate;

public class InvalidQueryException  extends RuntimeException {
    public InvalidQueryException(String message){
        super(message);
    }
}
