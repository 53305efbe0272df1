/*
 * Validation failure carrying the id of the object whose uniqueness rule was broken, as passed to
 * the constructor.
 */
package com.brirenex.commons.semantic.validate;

public class UniqueIdContraintViolationException extends DomainValidateException {
    protected String objectId;

    public UniqueIdContraintViolationException(String msg,String objectId){
        super(msg);
        this.objectId = objectId;
    }

    /**
     * @return the objectId
     */
    public String getObjectId() {
        return objectId;
    }
}
