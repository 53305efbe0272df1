/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.attachments.ReportUnitAttachmentsProcessor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.attachments;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.io.InputStream;
import java.util.Map;

public class ReportUnitAttachmentsProcessor<ReportUnitType extends ReportUnit> implements AttachmentsProcessor<ReportUnitType> {

    @Override
    public ReportUnitType processAttachments(ReportUnitType serverObject, Map<String, InputStream> parts)
            throws MandatoryParameterNotFoundException, IllegalParameterValueException {
        AttachmentProcessingHelper.setDataToFileResourceWithValidation(parts.get("jrxml"), serverObject.getMainReport(), "jrxml");
        return serverObject;
    }
}
