package com.brirenex.ji.adhoc.service;

/**
 * SPI to let renderer know to inspect the query.
 *
 */
public interface QueryMonitor {
    /**
     * Receives each query's text as it starts, so implementations can inspect it.
     */
    void queryStarted(String query);
}
