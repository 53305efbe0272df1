/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain.client;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReportUnitImpl extends ResourceImpl implements ReportUnit {

    private ResourceReference dataSource;
    private ResourceReference mainReport;
    private ResourceReference query;
    private List<ResourceReference> inputControls = new ArrayList<ResourceReference>();
    private List<ResourceReference> resources = new ArrayList<ResourceReference>();
    private boolean alwaysPromptControls;
    private String inputControlRenderingView;
    private String reportRenderingView;
    private byte controlsLayout;
    private Long dataSnapshotId;

    protected Class getImplementingItf() {
        return ReportUnit.class;
    }

    public ResourceReference getDataSource() {
        return dataSource;
    }

    public void setDataSource(ResourceReference dataSource) {
        this.dataSource = dataSource;
    }

    public void setDataSource(ReportDataSource dataSource) {
        this.dataSource = dataSource == null ? null : new ResourceReference(dataSource);
    }

    public void setDataSourceReference(String referenceURI) {
        this.dataSource = referenceURI == null ? null : new ResourceReference(referenceURI);
    }

    public ResourceReference getMainReport() {
        return mainReport;
    }

    public void setMainReport(ResourceReference mainReport) {
        this.mainReport = mainReport;
    }

    public void setMainReport(FileResource mainReport) {
        this.mainReport = mainReport == null ? null : new ResourceReference(mainReport);
    }

    public ResourceReference getQuery() {
        return query;
    }

    public void setQuery(ResourceReference query) {
        this.query = query;
    }

    public List<ResourceReference> getInputControls() {
        return inputControls;
    }

    public void setInputControls(List<ResourceReference> inputControls) {
        this.inputControls = inputControls;
    }

    public void addInputControl(InputControl inputControl) {
        addInputControl(new ResourceReference(inputControl));
    }

    public void addInputControl(ResourceReference inputControlReference) {
        if (inputControls == null) {
            inputControls = new ArrayList<ResourceReference>();
        }
        inputControls.add(inputControlReference);
    }

    public InputControl removeInputControlLocal(String name) {
        return (InputControl) removeLocal(inputControls, name);
    }

    public List<ResourceReference> getResources() {
        return resources;
    }

    public void setResources(List<ResourceReference> resources) {
        this.resources = resources;
    }

    public void addResource(ResourceReference resourceReference) {
        if (resources == null) {
            resources = new ArrayList<ResourceReference>();
        }
        resources.add(resourceReference);
    }

    public void addResource(FileResource resource) {
        addResource(new ResourceReference(resource));
    }

    public FileResource getResourceLocal(String name) {
        if (resources != null) {
            for (ResourceReference reference : resources) {
                if (reference.isLocal() && name.equals(reference.getLocalResource().getName())) {
                    return (FileResource) reference.getLocalResource();
                }
            }
        }
        return null;
    }

    public boolean isAlwaysPromptControls() {
        return alwaysPromptControls;
    }

    public void setAlwaysPromptControls(boolean alwaysPromptControls) {
        this.alwaysPromptControls = alwaysPromptControls;
    }

    public String getInputControlRenderingView() {
        return inputControlRenderingView;
    }

    public void setInputControlRenderingView(String inputControlRenderingView) {
        this.inputControlRenderingView = inputControlRenderingView;
    }

    public String getReportRenderingView() {
        return reportRenderingView;
    }

    public void setReportRenderingView(String reportRenderingView) {
        this.reportRenderingView = reportRenderingView;
    }

    public byte getControlsLayout() {
        return controlsLayout;
    }

    public void setControlsLayout(byte controlsLayout) {
        this.controlsLayout = controlsLayout;
    }

    public Long getDataSnapshotId() {
        return dataSnapshotId;
    }

    public void setDataSnapshotId(Long dataSnapshotId) {
        this.dataSnapshotId = dataSnapshotId;
    }

    private static Resource removeLocal(List<ResourceReference> references, String name) {
        if (references != null) {
            for (Iterator<ResourceReference> it = references.iterator(); it.hasNext(); ) {
                ResourceReference reference = it.next();
                if (reference.isLocal() && name.equals(reference.getLocalResource().getName())) {
                    it.remove();
                    return reference.getLocalResource();
                }
            }
        }
        return null;
    }
}
