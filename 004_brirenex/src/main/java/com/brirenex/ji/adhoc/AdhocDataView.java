package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.DataView;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import java.util.List;

/**
 * This interface is implemented by any resource that provides data views via JRXML reports or ad hoc views.
 */
public interface AdhocDataView extends ReportDataSource, DataView, ResourceContainer, InputControlsContainer {
	String TOPIC_JRXML = "topicJRXML";
	String STATE_XML = "stateXML";
	String CUSTOM_DATA = "customData";
	String MAIN_REPORT_JRXML = "mainReportJrxml";
	String PARAM_REPORT_TITLE = "REPORT_TITLE";
	String DASHBOARD_REPORT = "dashboardReport";

	AdhocState getAdhocState();
	void setAdhocState(AdhocState adhocState);
	
	/**
	 * There are two ways to set the data source, from the data source itself or from a reference.
	 * The getter always returns the reference form.
	 */
	void setDataSource(ReportDataSource dataSource);
	
	ResourceReference getDataSource();

	/**
	 * Sets the data source from a resource reference.
	 * @param dataSource	A {@link ResourceReference} to the data source
	 */
	void setDataSource(ResourceReference dataSource);
	void setDataSourceReference(String dataSourceReference);

	List<ResourceReference> getReports();
	void setReports(List<ResourceReference> reports);

	boolean isAlwaysPromptControls();
	void setAlwaysPromptControls(boolean alwaysPromptControls);

	String getInputControlRenderingView();
	void setInputControlRenderingView(String inputControlRenderingView);

	/**
	 * This uses a byte code whose values are not defined in this interface.
	 */
	byte getControlsLayout();
	void setControlsLayout(byte controlsLayout);
}
