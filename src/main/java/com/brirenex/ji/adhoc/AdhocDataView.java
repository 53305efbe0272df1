/*
 * Declares the contract of an ad hoc data view: one resource that is at once a report data source,
 * a data view, and a container of resources and input controls. It holds an ad hoc state, an
 * optional data source reference, linked reports, settings for prompting and rendering input
 * controls, and a cached, compiled metadata structure.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.DataView;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;

import java.util.List;

import org.springframework.context.MessageSource;

public interface AdhocDataView extends ReportDataSource, DataView, ResourceContainer, InputControlsContainer {

	/**
	 * String keys tied to the view; PARAM_REPORT_TITLE holds the report parameter name
	 * REPORT_TITLE.
	 */
	public static final String TOPIC_JRXML = "topicJRXML";
	public static final String STATE_XML = "stateXML";
	public static final String CUSTOM_DATA = "customData";

	public static final String MAIN_REPORT_JRXML = "mainReportJrxml";
	public static final String PARAM_REPORT_TITLE = "REPORT_TITLE";
	public static final String DASHBOARD_REPORT = "dashboardReport";

	/**
	 * Returns the data view state
	 */
	AdhocState getAdhocState();
	/**
	 * Sets the data view state
	 */
	void setAdhocState(AdhocState adhocState);

	/**
	 * Data source is here; optional, meaning is supplied in some other context;
	 */
	ResourceReference getDataSource();
	/**
	 * The data source can be set in three ways: as a resource reference, from a data source unit,
	 * or from a reference string.
	 */
	void setDataSource(ResourceReference dataSource);

	void setDataSource(ReportDataSource unit);

	void setDataSourceReference(String resourceReference);

	List<ResourceReference> getReports();
	void setReports(List<ResourceReference> reports);

	/**
	 * When true, input controls are to be prompted for every time the view is opened.
	 */
	boolean isAlwaysPromptControls();
	void setAlwaysPromptControls(boolean value);

	String getInputControlRenderingView();
	void setInputControlRenderingView(final String value);

	/**
	 * The input controls layout is stored as a single byte code.
	 */
	byte getControlsLayout();
	void setControlsLayout(byte value);

	MessageSource getMessageSource();

	/**
	 * Cachable compiled metadata structure
	 */
	AdhocMetadata getAdhocMetadata();

	/**
	 * 
	 * @see com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer#getResources()
	 */
	public List<ResourceReference> getResources();

	public void setResources(List<ResourceReference> resources);

	public String getOriginalDataAdapterTopic();
}
