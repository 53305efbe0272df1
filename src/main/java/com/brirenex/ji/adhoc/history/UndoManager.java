/*
 * Keeps two stacks of state snapshots, each tagged with an action id, to support undo, redo,
 * rollback to a given action and undo-all. Callers pass an Undoable whose getCurrentState supplies
 * the snapshot, and the methods return the state to restore without applying it. checkpoint pushes
 * onto the undo stack and empties the redo stack. An undo or redo pops one stack and pushes the
 * current state onto the other under a newly generated id.
 */
package com.brirenex.ji.adhoc.history;

import com.brirenex.jasperserver.api.JSException;

import java.io.Serializable;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UndoManager implements Serializable
{
    private static final Logger log = LogManager.getLogger(UndoManager.class);
    public static final String ACTION_UNDO = "undo";
    public static final String ACTION_REDO = "redo";
    public static final String ACTION_UNDO_ALL = "undoAll";
    
    private Stack<UndoStackItem> undoStack;
    private Stack<UndoStackItem> redoStack;
    
    public UndoManager(){
        undoStack = new Stack<UndoStackItem>();
        redoStack = new Stack<UndoStackItem>();
    }
    
    protected UndoManager(Stack<UndoStackItem> undoes, Stack<UndoStackItem> redoes){
        this.undoStack = undoes;
        this.redoStack = redoes;
    }
    
    public void checkpoint(Undoable client, String actionId)
    {
        // The stored id is the given name plus "@@" and a nanoTime value, so rollBack must be
        // given a stored id (from peekNextUndo or getUndoStack), not the plain name.
        final UndoStackItem checkpointObj = new UndoStackItem(client.getCurrentState(), createActionId(actionId));
        undoStack.push(checkpointObj);
        // Once a new action is done, all redos are lost
        redoStack.clear();
    }
    
    public boolean canUndo(){
        return !undoStack.empty();
    }
    
    public boolean canRedo(){
        return !redoStack.empty();
    }
    
    /**
     * Removes the matched item and everything above it without moving them to the redo stack. For
     * example, undo stack a,b,c with c on top: rollBack of b's id pops c and b, returns b's state
     * and leaves a.
     */
    public Object rollBack(final String actionId){
    	return nextUndo(actionId, false);
    }

    public Object nextUndo(Undoable client)
    {
    	// Keeps old state only in case when undoStack is empty. In other case it
    	// is simply erased.
        Object currentState = client.getCurrentState(); 
        // With nothing to undo, nothing is pushed onto either stack and the caller's own state is
        // returned.
        if(undoStack.empty()){
            log.warn("[Error UndoManager nextUndo] Unable to perform undo action." +
            		" Keeping current state.");
            return currentState;
        }
        final UndoStackItem nextUndoItem = undoStack.pop(); 
        redoStack.push(new UndoStackItem(currentState, createActionId("undo")));
        return nextUndoItem.getState();
    }
    
    private Object nextUndo(final String actionId, final boolean moveSkippedActionsToRedoStack){
        UndoStackItem nextUndoItem = null;
        boolean matchFound = false;

        // The search uses UndoStackItem.equals, which compares action ids only, so a probe with a
        // null state works. An unknown id throws before anything is popped.
        if (undoStack.search(new UndoStackItem(null, actionId)) < 0)
            throw new JSException("Undo stack doesn't contain action " + actionId);

        // Pops until the match; the matched item is removed as well, and its state is what the
        // caller restores.
        while (!undoStack.empty() && !matchFound) {
            nextUndoItem = undoStack.pop();
            if (nextUndoItem.getActionId().equals(actionId)){
            	matchFound = true;
            }else if(moveSkippedActionsToRedoStack){
            	redoStack.push(nextUndoItem);
            }
        }

        if(matchFound){
            return nextUndoItem.getState();
        }else{
            throw new JSException("Unexpected state: cannot find action "
                    + actionId + " in undo stack");
        }
    }
    
    public Object nextRedo(Undoable client)
    {
    	// Keeps old state only in case when redoStack is empty. In other case it
    	// is simply erased.
        Object currentState = client.getCurrentState();
        if(redoStack.empty()){
            log.error("[Error UndoManager nextRedo] Unable to preform redo action. " +
                    "Keeping current state.");
            return currentState;
        }
        final UndoStackItem nextRedoItem = redoStack.pop();
        // The current state is kept so that the next undo can return to it.
        undoStack.push(new UndoStackItem(currentState, createActionId("redo")));
        return nextRedoItem.getState();
    }
    
    public Object undoAll(Undoable client)
    {
        final Object currentState = client.getCurrentState();
        if(undoStack.empty()){
        	log.warn("Trying to perform undoAll when undo stack is empty");
        	// if the undo stack is empty then nothing to do
        	return currentState;
        }
        // The current state goes onto the redo stack first; the rollback then targets the bottom,
        // oldest item and moves every item above it onto the redo stack. For example, undo stack
        // a,b,c and current S: redo becomes S,c,b with b on top, a's state is returned and the
        // undo stack ends empty.
        redoStack.push(new UndoStackItem(currentState, createActionId("undoAll")));
        return nextUndo(undoStack.firstElement().getActionId(), true);
    }

    public void clear(){
        undoStack.clear();
        redoStack.clear();
    }

    public UndoStackItem peekNextUndo(){
        return !undoStack.empty() ? undoStack.peek() : null;
    }
    
    public UndoStackItem peekNextRedo(){
        return !redoStack.empty() ? redoStack.peek() : null;
    }
    
    /**
     * Return the live stacks; changes made by callers change this manager's history.
     */
    public Stack<UndoStackItem> getUndoStack(){
        return undoStack;
    }
    
    public Stack<UndoStackItem> getRedoStack(){
        return redoStack;
    }

    protected String createActionId(String action)
    {
        // Ids stay distinct only as long as successive nanoTime readings differ.
        return action + "@@" + System.nanoTime();
    }
}
