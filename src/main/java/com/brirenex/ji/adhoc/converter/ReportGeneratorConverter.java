/*
 * Turns AdhocReportGenerator instances into ReportGeneratorMetadata views. It copies the id and
 * properties and resolves a localized label from a Spring MessageSource, using the current
 * thread's locale.
 */
package com.brirenex.ji.adhoc.converter;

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
	
	public static final String REPORT_GENERATOR_PREFIX = "ADH_REPORT_GENERATOR_";
	
	public static List<ReportGeneratorMetadata> toViewModel(List<AdhocReportGenerator> gs, final MessageSource messages) {
		// A null list yields the shared immutable empty list. A null element maps to null, so the
		// returned list may contain nulls.
		if(gs == null) return Collections.EMPTY_LIST;
		Collection<ReportGeneratorMetadata> rs = CollectionUtils.collect(gs, new Transformer() {
			public Object transform(Object input) {
				return toViewModel((AdhocReportGenerator) input, messages);
			}
		});
		return new ArrayList<ReportGeneratorMetadata>(rs);
	}
	
	public static ReportGeneratorMetadata toViewModel(AdhocReportGenerator generator, MessageSource messages) {
		Locale locale = LocaleContextHolder.getLocale();
		if(generator != null) {
			ReportGeneratorMetadata view = new ReportGeneratorMetadata();
			view.setId(generator.getId());
			// The label key is the prefix plus the id; for example, id "table" looks up
			// "ADH_REPORT_GENERATOR_table". With no default message given, Spring's getMessage
			// throws NoSuchMessageException when the key is missing.
			view.setLabel(messages.getMessage(REPORT_GENERATOR_PREFIX + generator.getId(), null, locale));
			view.setProperties(generator.getProperties());
			return view;
		}
		return null;
	}
	
}
