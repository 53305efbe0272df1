package com.brirenex.ji.adhoc.service;

import java.util.List;

/**
 * Factory of report generates. Concrete generator selected by it's id.
 *
 */
public interface ReportGeneratorFactory {
    /**
     * Returns concrete report generator based on it's id.
     *
     * @param id id of generator to return.
     * @return  concrete generator implementation or {@code null} if no generator has been found.
     */
    AdhocReportGenerator getGenerator(String id);

    /** Returns all report generators */
    List<AdhocReportGenerator> getGenerators();
}
