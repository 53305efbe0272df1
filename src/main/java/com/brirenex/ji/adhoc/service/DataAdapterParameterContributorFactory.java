/*
 * Supplies the data adapter parameter contributor to JasperReports, but only for datasets that opt
 * in through a boolean property. The factory is a stateless singleton reached through getInstance.
 */
package com.brirenex.ji.adhoc.service;

import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.ParameterContributor;
import net.sf.jasperreports.engine.ParameterContributorContext;
import net.sf.jasperreports.engine.ParameterContributorFactory;

public final class DataAdapterParameterContributorFactory implements ParameterContributorFactory 
{
    private static final DataAdapterParameterContributorFactory INSTANCE = new DataAdapterParameterContributorFactory();
    
    private DataAdapterParameterContributorFactory()
    {
    }

    public static DataAdapterParameterContributorFactory getInstance()
    {
        return INSTANCE;
    }
    
    @Override
    public List<ParameterContributor> getContributors(ParameterContributorContext context) throws JRException 
    {        
        // Contributes only when the dataset property "com.brirenex.ji.adhoc.data.adapter" is
        // true. A missing property counts as false.
        boolean adhocDataAdapter = JRPropertiesUtil.getInstance(context.getJasperReportsContext())
            .getBooleanProperty(context.getDataset().getPropertiesMap(), "com.brirenex.ji.adhoc.data.adapter", false);
        
        if (adhocDataAdapter)
        {
            // The cast makes singletonList produce a List<ParameterContributor> rather than a list
            // of the concrete contributor type.
            return Collections.singletonList((ParameterContributor) DataAdapterParameterContributor.getInstance());
        }
        
        // When the dataset has not opted in, the result is null rather than an empty list.
        return null;
    }
}
