/*
 * Converts an ad hoc data view between its repository form and an export form. additionalCopyFrom
 * uses the export handler to turn the view's data source, input control and resource references
 * into reference beans, and copies the plain display settings. additionalCopyTo reverses this
 * through the import handler. When a state bean is present, it also builds a state from the
 * application context, gives it a mode based on the bean's subclass, fills it, and attaches it to
 * the view. It then stores that state as XML bytes in a new file resource named "stateXML". The
 * adhocState field is read only by additionalCopyTo, so it must be set through setAdhocState
 * before import if a state is wanted.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.commons.xml.EasyXML;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.AdhocUnifiedState;

import java.util.List;

import org.springframework.context.ApplicationContext;

/**
 * Serializable version of the AdhocDataView object produced
 * from the original. 
 *
 */
public class AdhocDataViewBean  extends ResourceBean {
	 
	 /**
	  * Charset used to turn the serialized state XML into the bytes stored in the stateXML
	  * resource.
	  */
	 public static final String STATE_ENCODING = "UTF-8";
	 private AdhocStateBean adhocState;
	 private ResourceReferenceBean dataSource;
	 private ResourceReferenceBean[] inputControls;
	 private ResourceReferenceBean[] resources;
	 private String inputControlRenderingView;
	 private boolean alwaysPromptControls;
	 /**
	  * Starts at 2, and that value is written to the view on import unless a setter or
	  * additionalCopyFrom has replaced it.
	  */
	 private byte controlsLayout = 2;

	protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler)
	{
		AdhocDataView adhocDataView = (AdhocDataView)res;
		setDataSource(exportHandler.handleReference(adhocDataView.getDataSource()));
		// handleReferences is inherited and converts each reference of the list through the given
		// handler.
		setInputControls(handleReferences(adhocDataView.getInputControls(), exportHandler));
		setResources(handleReferences(adhocDataView.getResources(), exportHandler));
		setInputControlRenderingView(adhocDataView.getInputControlRenderingView());
		setAlwaysPromptControls(adhocDataView.isAlwaysPromptControls());
		setControlsLayout(adhocDataView.getControlsLayout());
	}

	protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler)
	{
		AdhocDataView adhocDataView = (AdhocDataView)res;
		adhocDataView.setDataSource(importHandler.handleReference(getDataSource()));
		adhocDataView.setInputControls(handleReferences(getInputControls(), importHandler));
		// Imported resource references are merged rather than replacing the list. When the view
		// already holds a list, the references are appended to it. When the result is null, the
		// existing list is left as it was.
		List<ResourceReference> rs = handleReferences(getResources(), importHandler);

		if (adhocDataView.getResources() == null) {
			adhocDataView.setResources(rs);
		}
		else if (rs != null) {
			adhocDataView.getResources().addAll(rs);
		}

		adhocDataView.setInputControlRenderingView(getInputControlRenderingView());
		adhocDataView.setAlwaysPromptControls(isAlwaysPromptControls());
		adhocDataView.setControlsLayout(getControlsLayout());
		AdhocStateBean baseStateBean = getAdhocState();
		if (baseStateBean != null)
		{
			// Both the state and the XML serializer are taken from the Spring application context
			// of the import configuration.
			ApplicationContext context = importHandler.getConfiguration().getApplicationContext();
			// The bean named "stateBean" is cast to AdhocUnifiedState, so that bean must be of
			// that type or the cast throws.
			AdhocState adhocState = (AdhocUnifiedState)context.getBean("stateBean"); 
			EasyXML easyXML = (EasyXML) context.getBean("easyXML");
			// The mode comes from the concrete bean class; for example, an AdhocCrosstabStateBean
			// gives "crosstab". A plain AdhocStateBean matches no branch and sets no mode.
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
			// The mode is already set when the bean's copyTo fills the base fields and its own
			// parts.
			baseStateBean.copyTo(adhocState, importHandler);
			adhocDataView.setAdhocState(adhocState);
			// The file resource is created through the repository and added to the view before its
			// data is set.
			FileResource stateXmlResource = (FileResource)importHandler.getConfiguration().getRepository().newResource(null, FileResource.class);
	        stateXmlResource.setName("stateXML");
	        stateXmlResource.setLabel("stateXML");			
	        stateXmlResource.setFileType("img");
	        adhocDataView.addResource(stateXmlResource);
			try
			{
				// The state that was just attached is serialized. If serialization or encoding
				// fails, the error is logged and the resource stays in the view without data.
				stateXmlResource.setData(easyXML.toString(adhocDataView.getAdhocState()).getBytes(STATE_ENCODING));
			}
			catch (Exception e)
			{
				log.error("Error occurred during setting state as XML", e);
			}
		}
	}

    /**
     * When this returns null, additionalCopyTo rebuilds no state and adds no stateXML resource.
     */
    public AdhocStateBean getAdhocState() {
		return adhocState;
	}

	public void setAdhocState(AdhocStateBean adhocState) {
		this.adhocState = adhocState;
	}

	public ResourceReferenceBean getDataSource() {
		return dataSource;
	}

	public void setDataSource(ResourceReferenceBean dataSource) {
		this.dataSource = dataSource;
	}

	public ResourceReferenceBean[] getInputControls() {
		return inputControls;
	}

	public void setInputControls(ResourceReferenceBean[] inputControls) {
		this.inputControls = inputControls;
	}

	public ResourceReferenceBean[] getResources()
	{
		return resources;
	}

	public void setResources(ResourceReferenceBean[] resources)
	{
		this.resources = resources;
	}

	public String getInputControlRenderingView() {
		return inputControlRenderingView;
	}

	public void setInputControlRenderingView(String inputControlRenderingView) {
		this.inputControlRenderingView = inputControlRenderingView;
	}

	public boolean isAlwaysPromptControls() {
		return alwaysPromptControls;
	}

	public void setAlwaysPromptControls(boolean alwaysPromptControls) {
		this.alwaysPromptControls = alwaysPromptControls;
	}

	public byte getControlsLayout() {
		return controlsLayout;
	}

	public void setControlsLayout(byte controlsLayout) {
		this.controlsLayout = controlsLayout;
	}
}
