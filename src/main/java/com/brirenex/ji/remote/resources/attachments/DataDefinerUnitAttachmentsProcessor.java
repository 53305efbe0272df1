/*
 * A Spring service that handles DataDefinerUnit attachments using the inherited report-unit
 * processing, adding no logic of its own.
 */
package com.brirenex.ji.remote.resources.attachments;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.remote.resources.attachments.ReportUnitAttachmentsProcessor;

import org.springframework.stereotype.Service;

@Service
public class DataDefinerUnitAttachmentsProcessor extends ReportUnitAttachmentsProcessor<DataDefinerUnit> {
}
