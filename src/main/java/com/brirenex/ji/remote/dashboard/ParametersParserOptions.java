/*
 * Options for ParametersParser; tolerateMissing becomes the values resolver's Boolean argument.
 */
package com.brirenex.ji.remote.dashboard;

public class ParametersParserOptions {
    public ParametersParserOptions() {

    }

    public boolean tolerateMissing = false;
}
