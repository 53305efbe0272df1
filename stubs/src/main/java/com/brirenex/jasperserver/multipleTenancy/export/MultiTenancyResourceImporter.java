/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.export.MultiTenancyResourceImporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import java.util.ArrayList;
import java.util.List;

/**
 * The importer of an export archive; subclasses extend the import and add their messages.
 */
public class MultiTenancyResourceImporter {

    /**
     * Runs the import and returns its messages.
     */
    public List<String> process() {
        return new ArrayList<String>();
    }
}
