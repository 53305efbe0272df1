/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.List;

public interface ReportUnit extends Resource, ResourceContainer, InputControlsContainer {

    void setDataSource(ResourceReference dataSource);

    void setDataSource(ReportDataSource dataSource);

    void setDataSourceReference(String referenceURI);

    ResourceReference getMainReport();

    void setMainReport(ResourceReference mainReport);

    void setMainReport(FileResource mainReport);

    ResourceReference getQuery();

    void setQuery(ResourceReference query);

    void setResources(List<ResourceReference> resources);

    boolean isAlwaysPromptControls();

    void setAlwaysPromptControls(boolean alwaysPromptControls);

    String getInputControlRenderingView();

    void setInputControlRenderingView(String inputControlRenderingView);

    String getReportRenderingView();

    void setReportRenderingView(String reportRenderingView);

    byte getControlsLayout();

    void setControlsLayout(byte controlsLayout);

    Long getDataSnapshotId();

    void setDataSnapshotId(Long dataSnapshotId);
}
