/*
 * A singleton factory that gives a dataset a new DrillThroughParameterContributor when the dataset
 * carries the drill-through property, and an empty list when it does not.
 * DrillThroughParameterContributorExtensionsRegistryFactory registers this instance.
 */
package com.brirenex.ji.adhoc.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.ParameterContributor;
import net.sf.jasperreports.engine.ParameterContributorContext;
import net.sf.jasperreports.engine.ParameterContributorFactory;
import net.sf.jasperreports.engine.JRPropertiesUtil;

public final class DrillThroughParameterContributorFactory implements ParameterContributorFactory {

    private static final DrillThroughParameterContributorFactory INSTANCE =
            new DrillThroughParameterContributorFactory();

    private DrillThroughParameterContributorFactory() {
    }

    public static DrillThroughParameterContributorFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Only the property's presence matters: any non-null value, even "false", enables
     * drill-through. The property is resolved through JRPropertiesUtil for the context's
     * JasperReportsContext. Unlike the data adapter factory, an unflagged dataset gets an empty
     * list here, not null.
     */
    public List<ParameterContributor> getContributors(	ParameterContributorContext context) throws JRException {
		List<ParameterContributor> contributors = new ArrayList<ParameterContributor>();
		String dillThrough = JRPropertiesUtil.getInstance(context.getJasperReportsContext()).getProperty(context.getDataset(), "com.brirenex.jasperserver.parameter.contributor.drill.through");
		
		if(dillThrough != null){
			contributors = Collections.<ParameterContributor>singletonList(new DrillThroughParameterContributor());
		}
		return contributors;
	}
   
}
