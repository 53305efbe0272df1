/*
 * Validation failure about join order that records three object ids: a parent, the object found
 * missing, and the object that references it.
 */
package com.brirenex.commons.semantic.validate;

public class ImproperJoinOrder extends DomainValidateException {
    protected String parentObjectId;
    protected String missingObjectId;
    protected String referencingObjectId;

    /**
     * Stores all three ids as given with no null check, so any getter may return null.
     */
    public ImproperJoinOrder(String message, String parentObjectId, String missingObjectId, String referencingObjectId) {
        super(message);
        this.parentObjectId = parentObjectId;
        this.missingObjectId = missingObjectId;
        this.referencingObjectId = referencingObjectId;
    }

    /**
     * @return the parentObjectId
     */
    public String getParentObjectId() {
        return parentObjectId;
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
