/*
 * Holds the repository-side form of an ad hoc data view: its saved state, its data source, the
 * reports built on it, attached file resources, input controls and control display options. copyTo
 * fills a client AdhocDataView from these fields, turning each persistent item into a client
 * reference. copyFrom does the reverse, resolving each client reference into a persistent object
 * through the reference resolver. While resolving reports, copyReports briefly detaches local
 * reports from this view so that their data source does not point back at it during resolution,
 * then reattaches them.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ValidationResult;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.ResourceFactory;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.ReferenceResolver;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoDataSource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoInputControl;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.RepoReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.impl.datasource.RepoReportDataSource;
import com.brirenex.jasperserver.search.common.ResourceDetails;
import com.brirenex.ji.adhoc.AdhocDataView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RepoAdhocDataView extends RepoDataSource implements RepoReportDataSource {
    /**
     * Saved state; copyTo passes a client copy only when it is set, and copyFrom does not change
     * it.
     */
    private RepoAdhocState adhocState;
    /**
     * Persistent data source; copyDataSource accepts only null or a RepoReportDataSource here.
     */
    private RepoResource dataSource = null;
    /**
     * Report units that use this view; copyFrom replaces this list and the two below with new
     * lists, which may be empty but are never null.
     */
    private List<RepoReportUnit> reports;
    private List<RepoFileResource> resources;
    private List<RepoInputControl> inputControls;
    private String inputControlRenderingView;
    private boolean alwaysPromptControls;
    /**
     * Layout code stored as a byte and copied to and from the client unchanged.
     */
    private byte controlsLayout;

    public RepoAdhocDataView() {
    }

    public RepoAdhocState getAdhocState() {
        return adhocState;
    }

    public void setAdhocState(RepoAdhocState adhocState) {
        this.adhocState = adhocState;
    }

    public RepoResource getDataSource() {
        return dataSource;
    }

    public void setDataSource(RepoResource dataSource) {
        this.dataSource = dataSource;
    }

    public List<RepoReportUnit> getReports() {
        return reports;
    }

    public void setReports(List<RepoReportUnit> reports) {
        this.reports = reports;
    }

    public List<RepoFileResource> getResources() {
        return resources;
    }

    public void setResources(List<RepoFileResource> resources) {
        this.resources = resources;
    }

    public List<RepoInputControl> getInputControls() {
        return inputControls;
    }

    public void setInputControls(List<RepoInputControl> inputControls) {
        this.inputControls = inputControls;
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

    public ValidationResult validate() {
        return null;
    }

    /**
     * Returns the client type paired with this class, AdhocDataView, which is the type copyTo and
     * copyFrom cast to.
     */
    protected Class getClientItf() {
        return AdhocDataView.class;
    }

    /**
     * Base fields are copied first, then each persistent item becomes a client reference built
     * through resourceFactory.
     */
    protected void copyTo(Resource clientRes, ResourceFactory resourceFactory) {
        super.copyTo(clientRes, resourceFactory);
        AdhocDataView data = (AdhocDataView) clientRes;

        if (adhocState != null)
            data.setAdhocState(adhocState.copyToClient());
        data.setDataSource(getClientReference(getDataSource(), resourceFactory));
        data.setResources(getResourceReferences(resourceFactory));
        data.setInputControls(getInputControlReferences(resourceFactory));
        data.setInputControlRenderingView(getInputControlRenderingView());
        data.setAlwaysPromptControls(isAlwaysPromptControls());
        data.setControlsLayout(getControlsLayout());

        Map<String, Object> clientOptions = getClientOptions();

        // The asNew client option suppresses the report list: when that key is present, whatever
        // its value, the copy gets no report references.
        if (clientOptions == null || !clientOptions.containsKey("asNew"))
            data.setReports(getReportReferences(resourceFactory));
    }

    /**
     * Builds one reference per report in list order; the three reference builders share this
     * shape, and each needs its list to be set, as copyFrom does.
     */
    protected List<ResourceReference> getReportReferences(ResourceFactory resourceFactory) {
        List<ResourceReference> references = new ArrayList<ResourceReference>();

        for (RepoReportUnit report: getReports()) {
            references.add(getClientReference(report, resourceFactory));
        }

        return references;
    }

    protected List<ResourceReference> getResourceReferences(ResourceFactory resourceFactory) {
        List<ResourceReference> references = new ArrayList<ResourceReference>();

        for (RepoFileResource file: getResources())
            references.add(getClientReference(file, resourceFactory));

        return references;
    }

    protected List<ResourceReference> getInputControlReferences(ResourceFactory resourceFactory) {
        List<ResourceReference> references = new ArrayList<ResourceReference>();

        for (RepoInputControl control: getInputControls()) {
            references.add(getClientReference(control, resourceFactory));
        }

        return references;
    }

    /**
     * The data source and reports are resolved before resources and input controls; the display
     * options are plain values copied straight across.
     */
    protected void copyFrom(Resource clientRes, ReferenceResolver referenceResolver) {
        super.copyFrom(clientRes, referenceResolver);
        AdhocDataView data = (AdhocDataView) clientRes;

        copyDataSource(data, referenceResolver);
        copyReports(data, referenceResolver);
        copyResources(data, referenceResolver);
        copyInputControls(data, referenceResolver);

        setInputControlRenderingView(data.getInputControlRenderingView());
        setAlwaysPromptControls(data.isAlwaysPromptControls());
        setControlsLayout(data.getControlsLayout());
    }

    protected void copyDataSource(AdhocDataView data, ReferenceResolver referenceResolver) {
        // A null result is kept as no data source; anything else that resolves must be a
        // RepoReportDataSource, or a JSException names its class.
        RepoResource dataSource = getReference(data.getDataSource(), RepoReportDataSource.class, referenceResolver);

        if (dataSource != null && !(dataSource instanceof RepoReportDataSource)) {
            throw new JSException("jsexception.report.unit.datasource.has.an.invalid.type", new Object[]{dataSource.getClass().getName()});
        }

        setDataSource(dataSource);
    }

    protected void copyReports(AdhocDataView data, ReferenceResolver referenceResolver) {
        List<RepoReportUnit> result = new ArrayList<RepoReportUnit>();
        List<ResourceReference> clientReports = data.getReports();

        // A null or empty client list leaves an empty report list.
        if (clientReports != null && !clientReports.isEmpty()) {
            for (ResourceReference reportRef: clientReports) {
                // temporarily clears the dataSource of local reports based on this ADV
                setDataSourceForReportBasedOnThisADV(reportRef, null);

                // Restoring always uses a reference to this data view, so a local report that had
                // no data source before the loop also ends up pointing here.
                RepoReportUnit reportUnit = null;
                // The finally block reattaches the data source even when resolution throws, so the
                // client report is not left without one.
                try {
                    reportUnit = (RepoReportUnit) getReference(reportRef, RepoReportUnit.class, referenceResolver);
                } finally {
                    // restores the dataSource
                    setDataSourceForReportBasedOnThisADV(reportRef, new ResourceReference(new ResourceDetails(data)));
                }

                // References that resolve to null are dropped, and a report saved without a data
                // source takes this view as its data source.
                if (reportUnit!=null) {
                    if (reportUnit.getDataSource() == null)
                        reportUnit.setDataSource(this);
                    result.add(reportUnit);
                }
            }
        }

        setReports(result);
    }

    /**
     * Acts only on local reports. It sets the data source when the report has none, or when the
     * report's data source targets this view's resource URI, and leaves reports that point
     * elsewhere untouched. Example: a local report whose data source targets this view's URI is
     * set to null, then back to a reference to this view.
     */
    void setDataSourceForReportBasedOnThisADV(ResourceReference reportRef, ResourceReference dataSource) {
        // only modifies local resources
        if (!reportRef.isLocal()) return;

        ReportUnit report = (ReportUnit) reportRef.getLocalResource();

        // reports without a data source get the given one
        if (report.getDataSource() == null) {
            report.setDataSource(dataSource);
            return;
        }

        String dsURI = report.getDataSource().getTargetURI();

        // modifies only report dataSources which point back at this ADV
        if (dsURI.equals(getResourceURI())) {
            report.setDataSource(dataSource);
        }
    }

    protected void copyResources(AdhocDataView data, ReferenceResolver referenceResolver) {
        List<RepoFileResource> result = new ArrayList<RepoFileResource>();
        List<ResourceReference> clientResources = data.getResources();

        if (clientResources != null && !clientResources.isEmpty()) {
            // Resolved in client order with each result cast to RepoFileResource.
            for (ResourceReference resourceRef: clientResources) {
                result.add((RepoFileResource) getReference(resourceRef, RepoFileResource.class, referenceResolver));
            }
        }
        setResources(result);
    }

    protected void copyInputControls(AdhocDataView data, ReferenceResolver referenceResolver) {
        List<RepoInputControl> result = new ArrayList<RepoInputControl>();
        List<ResourceReference> clientControls = data.getInputControls();

        if (clientControls != null && !clientControls.isEmpty()) {
            for (ResourceReference iControlReference: clientControls) {
                // Each control reference is resolved as a RepoInputControl, in client order.
                result.add((RepoInputControl) getReference(iControlReference, RepoInputControl.class,
                        referenceResolver));
            }
        }

        setInputControls(result);
    }

}
