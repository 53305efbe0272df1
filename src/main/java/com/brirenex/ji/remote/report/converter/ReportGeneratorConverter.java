/*
 * Turns report generators into view metadata, each with a label localized for the current thread's
 * locale. The list form maps each element through the single-item form.
 */
package com.brirenex.ji.remote.report.converter;

import com.brirenex.ji.adhoc.service.AdhocReportGenerator;
import com.brirenex.ji.metadata.ReportGeneratorMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class ReportGeneratorConverter {
    /**
     * The label key is the prefix plus the generator id, so id x looks up ADH_REPORT_GENERATOR_x;
     * Spring's getMessage without a default throws when the key is missing.
     */
    public static ReportGeneratorMetadata toViewModel(AdhocReportGenerator generator, final MessageSource messages) {
        final Locale locale = LocaleContextHolder.getLocale();

        if (generator != null) {
            ReportGeneratorMetadata reportGeneratorMetadata = new ReportGeneratorMetadata();
            reportGeneratorMetadata.setId(generator.getId());
            reportGeneratorMetadata.setLabel(
                    messages.getMessage(REPORT_GENERATOR_PREFIX + generator.getId(), null, locale)
            );
            reportGeneratorMetadata.setProperties(generator.getProperties());
            return reportGeneratorMetadata;
        }

        // A null generator gives null, so the list form keeps null entries for null elements.
        return null;
    }

    public static List<ReportGeneratorMetadata> toViewModel(List<AdhocReportGenerator> reportGenerators, final MessageSource messages) {
        if (reportGenerators == null) {
            // A null list yields the shared immutable empty list, whereas the other path returns a
            // new ArrayList the caller can change.
            return Collections.emptyList();
        }

        Collection<ReportGeneratorMetadata> collect = CollectionUtils.collect(
                reportGenerators,
                new Transformer() {
                    @Override
                    public Object transform(Object o) {
                        return toViewModel((AdhocReportGenerator)o, messages);
                    }
                }
        );

        return new ArrayList<ReportGeneratorMetadata>(collect);
    }

    public static final String REPORT_GENERATOR_PREFIX = "ADH_REPORT_GENERATOR_";

}
