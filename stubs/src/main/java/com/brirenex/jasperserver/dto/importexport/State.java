/*
 * Stand-in for com.brirenex.jasperserver.dto.importexport.State,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.importexport;

/**
 * State of an asynchronous import/export task: its id, phase and message.
 */
public class State {
    private String id;
    private String phase;
    private String message;

    public String getId() {
        return id;
    }

    public State setId(String id) {
        this.id = id;
        return this;
    }

    public String getPhase() {
        return phase;
    }

    public State setPhase(String phase) {
        this.phase = phase;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public State setMessage(String message) {
        this.message = message;
        return this;
    }
}
