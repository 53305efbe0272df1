/*
 * Stand-in for com.brirenex.jasperserver.multipleTenancy.export.MultiTenancyResourceImporter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.multipleTenancy.export;

import com.brirenex.jasperserver.export.modules.repository.ResourceImporter;
import com.brirenex.jasperserver.multipleTenancy.MultiTenancyConfiguration;

/**
 * The importer of an export archive's resources; subclasses extend the import and add their messages.
 */
public class MultiTenancyResourceImporter extends ResourceImporter {

    protected MultiTenancyConfiguration multiTenancyConfiguration;

    public void setMultiTenancyConfiguration(MultiTenancyConfiguration multiTenancyConfiguration) {
        this.multiTenancyConfiguration = multiTenancyConfiguration;
    }
}
