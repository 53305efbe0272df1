package com.brirenex.ji.adhoc.service;

import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.springframework.context.MessageSource;

/**
 * @see ReportGeneratorFactory
 *
 */
public class ReportGeneratorFactoryImpl implements ReportGeneratorFactory {

    private final String MESSAGES_PREFIX = "ADH_REPORT_GENERATOR_";
    private final String REPORT_GENERATOR_PREFIX = "ADH_REPORT_GENERATOR_";

    private List<AdhocReportGenerator> reportGenerators;

    @Resource( name = "messageSource" )
    private MessageSource messages;

    /**
     * Report generators injected into factory. Factory implementation will search report generator with given id in returned
     * list during {@link #getGenerator} call.
     *
     * @param reportGenerators list of available generators.
     */
    public void setReportGenerators(List<AdhocReportGenerator> reportGenerators) {
            // The list is stored as given, so later changes to it show up in lookups.
            this.reportGenerators = reportGenerators;
    }

    public AdhocReportGenerator getGenerator(String id) {
        AdhocReportGenerator generator = null;
        // search generator with given id in report generators list.
        if (reportGenerators != null && !reportGenerators.isEmpty()) {
            // find returns the first match, so with duplicate ids the earlier generator wins; no
            // match leaves null.
            generator = (AdhocReportGenerator) CollectionUtils.find(reportGenerators, new GeneratorIdPredicate(id));
        }
        return generator;
    }

    private class GeneratorIdPredicate implements Predicate {
        private String id;

        GeneratorIdPredicate(String id) {
            this.id = id;
        }

        public boolean evaluate(Object object) {
            AdhocReportGenerator generator = (AdhocReportGenerator) object;
            // A null id passed to getGenerator throws here, and a generator whose id is null never
            // matches.
            return id.equals(generator.getId());
        }
    }

    public List<AdhocReportGenerator> getGenerators() {
        // Callers get a read-only view, and an empty list rather than null when nothing was
        // injected.
        return reportGenerators != null ? Collections.unmodifiableList(this.reportGenerators) : Collections.<AdhocReportGenerator>emptyList();
    }

}
