package com.brirenex.commons.groovy;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes script runners whose scripts see the values of the configured binders (for instance the
 * current user's tenant in row and column security expressions).
 */
public class ScriptRunnerFactory {

    /**
     * A variable offered to every script: its name and its value at the time the script runs.
     */
    public interface Binder {

        String getName();

        Object getValue();
    }

    private List<Binder> binders = new ArrayList<Binder>();

    public List<Binder> getBinders() {
        return binders;
    }

    public void setBinders(List<Binder> binders) {
        this.binders = binders;
    }

    public ScriptRunner newScriptRunner() {
        return new ScriptRunner(binders);
    }
}
