/*
 * A plain set of run states with no data or behaviour of its own.
 */
package com.brirenex.ji.diagnostic;

public enum Status {
    RUNNING, STOPPED, SHUTTING_DOWN;
}
