/*
 * Validation failure pairing the id of a resource that could not be found with the id of the
 * object that refers to it. Both are stored without checks.
 */
package com.brirenex.commons.semantic.validate;

public class MissingResourceException extends DomainValidateException {
    protected String missingObjectId;
    protected String referencingObjectId;

    public MissingResourceException(String message, String missingObjectId, String referencingObjectId) {
        super(message);
        this.missingObjectId = missingObjectId;
        this.referencingObjectId = referencingObjectId;
    }

    /**
     * @return the missingObjectId
     */
    public String getMissingObjectId() {
        return missingObjectId;
    }

    /**
     * @return the referencingObjectId
     */
    public String getReferencingObjectId() {
        return referencingObjectId;
    }
}
