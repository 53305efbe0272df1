package com.brirenex.commons.semantic.validate;

/**
 * The security definition names an item or resource the schema does not have.
 */
public class MissingSecuredObject extends DomainValidateException {
    protected String objectId;

    public MissingSecuredObject(String message, String objectId) {
        super(message);
        this.objectId = objectId;
    }

    /**
     * @return the id of the missing object
     */
    public String getObjectId() {
        return objectId;
    }
}
