package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.JSException;

/**
 * Other report options in the folder already have this label.
 */
public class ReportOptionsAlreadyExists extends JSException {

    public ReportOptionsAlreadyExists(String folderURI, String optionsLabel) {
        super("report.options.error.already.exists", new Object[]{folderURI, optionsLabel});
    }
}
