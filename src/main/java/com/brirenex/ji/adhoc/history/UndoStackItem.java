/*
 * Pairs a saved state with the action id that labels it; equality looks only at the action id,
 * which is what UndoManager's stack search relies on.
 */
package com.brirenex.ji.adhoc.history;

public class UndoStackItem
{
    private Object state;
    private String actionId;

    // hide the default constructor in favor of this one
    public UndoStackItem(Object state, String name){
        this.state = state;
        this.actionId = name;
    }
    
    public Object getState() {
        return state;
    }
    public void setState(Object state) {
        this.state = state;
    }
    public String getActionId() {
        return actionId;
    }
    /**
     * Replaces the action id, and so also changes what this item is equal to.
     */
    public void setName(String name) {
        this.actionId = name;
    }

    @Override
    public boolean equals(Object obj){
        return obj instanceof UndoStackItem &&
                getActionId().equals(((UndoStackItem)obj).getActionId());
    }
}
