/*
 * Stand-in for com.brirenex.jasperserver.search.state.State,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.search.state;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * State of a repository search in a flow: how far the results were read, how many there are, and the URIs already
 * shown.
 */
public class State implements Serializable {
    private static final long serialVersionUID = 1L;

    private int resultIndex;
    private int resultsCount;
    private final Set<String> servedUri = new HashSet<String>();

    public int getResultIndex() {
        return resultIndex;
    }

    public int getResultsCount() {
        return resultsCount;
    }

    public void updateResultState(int resultIndex, int resultsCount) {
        this.resultIndex = resultIndex;
        this.resultsCount = resultsCount;
    }

    public Set<String> getServedUri() {
        return servedUri;
    }
}
