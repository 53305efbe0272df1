/*
 * Checked exception reporting a cyclic dependency, with or without a message.
 */
package com.brirenex.ji.remote.query.analyzer;

/**
 * Exception indicating a cyclic dependency.
 *
 */
public class CyclicDependencyException extends Exception {

    public CyclicDependencyException() {
    }

    public CyclicDependencyException(String message) {
        super(message);
    }
}
