/*
 * A singleton factory that JasperReports consults for each dataset. It hands out the shared
 * DataAdapterParameterContributor only when the dataset's ad hoc data adapter property is true.
 * DataAdapterParameterContributorExtensionsRegistryFactory registers this instance.
 */
package com.brirenex.ji.adhoc.service;

import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.ParameterContributor;
import net.sf.jasperreports.engine.ParameterContributorContext;
import net.sf.jasperreports.engine.ParameterContributorFactory;
import net.sf.jasperreports.engine.util.JRProperties;

public final class DataAdapterParameterContributorFactory implements ParameterContributorFactory {

    private static final DataAdapterParameterContributorFactory INSTANCE =
            new DataAdapterParameterContributorFactory();

    /**
     * The private constructor keeps INSTANCE the only object of this class.
     */
    private DataAdapterParameterContributorFactory() {
    }

    public static DataAdapterParameterContributorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Contributes only to datasets whose "com.brirenex.ji.adhoc.data.adapter" property is true.
     * A missing property counts as false.
     */
    public List<ParameterContributor> getContributors(
            ParameterContributorContext context) throws JRException {
        boolean adhocDataAdapter = JRProperties.getBooleanProperty(
                context.getDataset(),
                "com.brirenex.ji.adhoc.data.adapter", false);

        if (adhocDataAdapter) {
            return Collections.singletonList(
                    DataAdapterParameterContributor.getInstance());
        }

        // An unflagged dataset gets null instead of an empty list, so callers have to handle a
        // null result.
        return null;
    }
}
