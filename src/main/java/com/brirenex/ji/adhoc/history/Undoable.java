package com.brirenex.ji.adhoc.history;

/**
 * Marks a component as being able to handle undo actions
 */
public interface Undoable
{
    /** Create a snapshot of current state, being able later to restore it
     * @param actionName token identifying the current action that will be saved. It's the responsibility of the<br/>
     * entity that requests the undoRequest to create the token so that it can latter understand the cause of a roll back action.
     */
    void checkpoint(String actionName);

    /** perform an undo action. */
    Object nextUndo();

    /** perform a redo action. */
    Object nextRedo();

    /** undo all changes made since the first checkpoint */
    Object undoAll();

    /**
     * @return the current state of the entity undergoing the operation
     */
    Object getCurrentState();
}
