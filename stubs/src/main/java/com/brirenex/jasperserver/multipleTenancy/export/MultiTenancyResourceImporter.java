/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.export.MultiTenancyResourceImporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The importer of an export archive; subclasses extend the import and add their messages.
 */
public class MultiTenancyResourceImporter {

    protected MultiTenancyConfiguration multiTenancyConfiguration;

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }

    /**
     * Runs the import and returns its messages.
     */
    public List<String> process() {
        return new ArrayList<String>();
    }
}
