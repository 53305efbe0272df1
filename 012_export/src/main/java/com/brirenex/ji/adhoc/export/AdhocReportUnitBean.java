/*
 * Extends the report unit bean for ad hoc report units, acting only when a resource is imported.
 * After the parent copy, a held state bean is turned into a state taken from the application
 * context. The state gets a mode from the bean's subclass and is filled by that bean's copyTo. It
 * is then attached to the report unit and also stored as XML in a new file resource named
 * "stateXML".
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ReportUnitBean;
import com.brirenex.ji.adhoc.AdhocReportUnit;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import org.springframework.context.ApplicationContext;

/**
 * Serializable version of AdhocReportUnit object produced
 * from the original. 
 *
 */
public class AdhocReportUnitBean extends ReportUnitBean
{
	public static final String STATE_ENCODING = "UTF-8";
	/**
	 * When this is null, additionalCopyTo does nothing beyond the parent copy.
	 */
	private AdhocStateBean state;

	protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler)
	{
		// The parent copy runs first, so the stateXML resource is added after the report unit's
		// base fields and resources are set.
		super.additionalCopyTo(res, importHandler);
		AdhocStateBean baseStateBean = getAdhocState();
		if (baseStateBean != null)
		{
			AdhocReportUnit reportUnit = (AdhocReportUnit)res;
			ApplicationContext context = importHandler.getConfiguration().getApplicationContext();
			AdhocState adhocState = (AdhocUnifiedState)context.getBean("stateBean"); 
			EasyXML easyXML = (EasyXML) context.getBean("easyXML");
			// A plain AdhocStateBean matches none of these classes and leaves the mode unset.
			if (baseStateBean instanceof AdhocTableStateBean)
			{
	     		adhocState.setMode("table");
			}
			else if (baseStateBean instanceof AdhocCrosstabStateBean)
			{
	     		adhocState.setMode("crosstab");
			}
			else if (baseStateBean instanceof AdhocChartStateBean)
			{
	     		adhocState.setMode("chart");
			}
			baseStateBean.copyTo(adhocState, importHandler);
			reportUnit.setAdhocState(adhocState);
			FileResource stateXmlResource = (FileResource)importHandler.getConfiguration().getRepository().newResource(null, FileResource.class);
	        stateXmlResource.setName("stateXML");
	        stateXmlResource.setLabel("stateXML");			
	        stateXmlResource.setFileType("img");
	        reportUnit.addResource(stateXmlResource);
			try
			{
				// Any exception from serialization or encoding is caught without logging, which
				// leaves the attached stateXML resource without data.
				stateXmlResource.setData(easyXML.toString(reportUnit.getAdhocState()).getBytes(STATE_ENCODING));
			}
			catch (Exception e)
			{
			}
		}
	}

    public AdhocStateBean getAdhocState() {
		return state;
	}

	public void setAdhocState(AdhocStateBean state) {
		this.state = state;
	}
}
