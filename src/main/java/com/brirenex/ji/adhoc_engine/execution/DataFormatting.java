/*
 * Lists the two data formatting choices, ISO and ADHOC_BUNDLES.
 */
package com.brirenex.ji.adhoc_engine.execution;

@SuppressWarnings("UnusedDeclaration")
public enum DataFormatting {
    ISO,
    ADHOC_BUNDLES
}
