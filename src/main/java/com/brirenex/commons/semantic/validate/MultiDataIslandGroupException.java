/*
 * Validation failure recording the id of a group. The only state beyond the message is that group
 * id.
 */
package com.brirenex.commons.semantic.validate;

public class MultiDataIslandGroupException extends DomainValidateException {
    protected String groupId;
    public MultiDataIslandGroupException(String message, String groupId){
        super(message);
        this.groupId = groupId;
    }
    /**
     * @return the groupId
     */
    public String getGroupId() {
        return groupId;
    }
}
