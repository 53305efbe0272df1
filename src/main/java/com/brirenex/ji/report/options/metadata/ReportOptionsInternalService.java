package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

/**
 * Report options operations run by the server itself, outside a user's request.
 */
public interface ReportOptionsInternalService {

    /**
     * Moves the options of a moved report unit into the report's new folder.
     *
     * @param reportUnitURI  the URI the report unit had before the move
     * @param destinationURI the folder the report unit was moved to
     */
    void moveReportUnitOptions(String reportUnitURI, String destinationURI);

    /**
     * All the options in the folder that have this label, whatever report they belong to.
     */
    ResourceLookup[] getFolderOptions(String folderURI, String optionsLabel);
}
