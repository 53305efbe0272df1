package com.brirenex.ji.adhoc.service;

/**
 * An abstract implementation of AdhocReportGenerator. It allows to configure report template
 * to base generated report by
 * 
 */
public abstract class TemplateAwareReportGenerator extends AbstractTemplateLoader implements AdhocReportGenerator {
}
