/*
 * Maps an ad hoc data view to and from its export form. On export, additionalCopyFrom first clears
 * report data sources that point back at the view. It then turns the data source, input control,
 * resource and report references into reference beans through the export handler and copies the
 * control settings. When the diagnostic flag is set, it also writes the snapshot service's cached
 * data as a side file. On import, additionalCopyTo resolves the beans back into references,
 * appending to lists the view already holds, then deserializes that side file under a class filter
 * and passes it with the view's resources to the snapshot service.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.api.common.util.spring.StaticApplicationContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.core.util.PathUtils;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocDiagnosticSnapshotsService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.List;

import org.apache.commons.lang3.SerializationException;

/**
 * Bean for serialization of AdHoc Data View resources.
 */
public class AdhocDataViewBean extends ResourceBean {
    
    public static final String STATE_ENCODING = "UTF-8"; //NON-NLS

    /**
     * Spring bean name both snapshot steps look up in the static application context; the bean
     * found must implement AdhocDiagnosticSnapshotsService or the cast throws ClassCastException.
     */
    private static final String DATA_SNAPSHOT_SERVICE_BEAN = "adhocDiagnosticSnapshotsService";

    /**
     * The classes a snapshot written by the snapshot service holds: its bundle of items, the data set cache's keys
     * (with a staged data set's join) and cached rows with their columns, and the JDK types of keys and values. Any
     * other class is refused.
     */
    private static final ObjectInputFilter SNAPSHOT_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.brirenex.ji.adhoc.AdhocDiagnosticSnapshotsServiceImpl$CacheBundle*;"
            + "com.brirenex.jasperserver.api.engine.jasperreports.service.impl.EhcacheEngineService$DiagnosticItemType;"
            + "com.brirenex.commons.datarator.CachedData*;com.brirenex.commons.datarator.DiagnosticCacheKey;"
            + "com.brirenex.commons.datarator.ColumnInfo;com.brirenex.commons.semantic.dsimpl.SemanticLayerField;"
            + "com.brirenex.commons.semantic.dsimpl.FieldReference;com.brirenex.commons.formula.BaseField;"
            + "com.brirenex.commons.formula.Field$Kind;com.brirenex.commons.semantic.dsimpl.memory.StagedCacheKey;"
            + "com.brirenex.commons.dataset.expr.*;java.lang.*;java.math.*;java.util.*;"
            + "java.sql.Date;java.sql.Time;java.sql.Timestamp;!*");

    private ResourceReferenceBean dataSource;
    private ResourceReferenceBean[] inputControls;
    private ResourceReferenceBean[] resources;
    private ResourceReferenceBean[] reports;
    private String inputControlRenderingView;
    private boolean alwaysPromptControls;
    /**
     * Starts at 2 and is overwritten on export by the view's own value; on import whatever the
     * bean holds, this default included, is written into the view.
     */
    private byte controlsLayout = 2;
    /**
     * Gates only the export of snapshot data; the import side reads a snapshot file whenever one
     * exists, whatever this flag says.
     */
    private boolean diagnostic = false;


    protected void additionalCopyFrom(Resource res, ResourceExportHandler exportHandler) {
        AdhocDataView adhocDataView = (AdhocDataView) res;

        // Must run before the reports are converted below, so exported local report units no
        // longer name this view as their data source; it changes those report units on the source
        // view in place.
        cleanReferencesToSelf(adhocDataView);

        setDataSource(exportHandler.handleReference(adhocDataView.getDataSource()));
        setInputControls(handleReferences(adhocDataView.getInputControls(), exportHandler));
        setResources(handleReferences(adhocDataView.getResources(), exportHandler));

        setInputControlRenderingView(adhocDataView.getInputControlRenderingView());
        setAlwaysPromptControls(adhocDataView.isAlwaysPromptControls());
        setControlsLayout(adhocDataView.getControlsLayout());

        setReports(handleReferences(adhocDataView.getReports(), exportHandler));

        copyDataSnapshotFrom(exportHandler, adhocDataView);
    }


    protected void copyDataSnapshotFrom(ResourceExportHandler exportHandler, AdhocDataView adhocDataView) {
        // With the flag off no snapshot file is produced, and import later finds none and passes
        // null to the service.
        if (!isDiagnostic()) return;

        AdhocDiagnosticSnapshotsService dataSnapshotService =
                (AdhocDiagnosticSnapshotsService) StaticApplicationContext.getApplicationContext().getBean(DATA_SNAPSHOT_SERVICE_BEAN);
        // The service decides by URI whether export is allowed; a null stream also means no file
        // is written.
        if (dataSnapshotService.checkExport(adhocDataView.getURIString())) {
            final InputStream inputStream =
                    dataSnapshotService.getCachedDataInputStream(adhocDataView.getURIString());
            if (inputStream != null) {
                String fileName = snapshotDataFileName(adhocDataView);
                exportHandler.handleData(adhocDataView, fileName, inputStream);
            }
        }
    }


    protected String snapshotDataFileName(AdhocDataView adhocDataView) {
        // A view named "sales" gives "sales_diagnostic_data.dump"; import rebuilds the same name
        // from the view's name, so both sides must see the same name for the file to be found.
        return String.format("%s_diagnostic_data.dump", adhocDataView.getName());
    }


    protected void additionalCopyTo(Resource res, ResourceImportHandler importHandler) {
        AdhocDataView adhocDataView = (AdhocDataView) res;

        adhocDataView.setDataSource(importHandler.handleReference(getDataSource()));
        adhocDataView.setInputControls(handleReferences(adhocDataView, getInputControls(), importHandler));
        // Resources are appended when the view already has a list, so references it held before
        // import are kept; with no list the result is set as is, even if null.
        List<ResourceReference> rs = handleReferences(adhocDataView, getResources(), importHandler);
        if (adhocDataView.getResources() == null) {
            adhocDataView.setResources(rs);
        } else {
            if (rs != null) {
                adhocDataView.getResources().addAll(rs);
            }
        }

        adhocDataView.setInputControlRenderingView(getInputControlRenderingView());
        adhocDataView.setAlwaysPromptControls(isAlwaysPromptControls());
        adhocDataView.setControlsLayout(getControlsLayout());

        // A null result leaves the view's reports untouched; otherwise reports are appended or
        // set, as with resources.
        List<ResourceReference> reports = handleReferences(adhocDataView, getReports(), importHandler);
        if (reports != null) {
            if (adhocDataView.getReports() == null) {
                adhocDataView.setReports(reports);
            } else {
                adhocDataView.getReports().addAll(reports);
            }
        }

        // Runs last because it passes the view's resources, which must already include the
        // imported references.
        copyDataSnapshotTo(importHandler, adhocDataView);
    }


    protected void copyDataSnapshotTo(ResourceImportHandler importHandler, AdhocDataView adhocDataView) {
        AdhocDiagnosticSnapshotsService dataSnapshotService =
                (AdhocDiagnosticSnapshotsService) StaticApplicationContext.getApplicationContext().getBean(DATA_SNAPSHOT_SERVICE_BEAN);
        byte[] bytes;
        Object dataSnapshot = null;
        String fileName = snapshotDataFileName(adhocDataView);
        // The file is looked up in this bean's folder; when absent, dataSnapshot stays null and
        // the service is still called with null.
        if (importHandler.fileExists(PathUtils.concatPaths(getFolder(), fileName))) {
            bytes = importHandler.handleData(this, fileName, null);
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                // Set before readObject so each class in the stream is checked against the list; a
                // rejected class makes readObject throw InvalidClassException, an IOException,
                // which is rethrown below as an unchecked SerializationException.
                in.setObjectInputFilter(SNAPSHOT_CLASSES);
                dataSnapshot = in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new SerializationException(e);
            }
        }
        dataSnapshotService.setAdhocDiagnosticModeAndStoreCache(adhocDataView.getResources(), dataSnapshot);
    }


    /**
     * Only local report units are inspected; a report held by reference keeps its data source, and
     * a report whose data source URI differs from the view's URI is left as is.
     */
    private void cleanReferencesToSelf(AdhocDataView view) {
        if (view.getReports() == null) {
            return;
        }
        for (ResourceReference ref : view.getReports()) {
            if (ref.isLocal() && ref.getLocalResource() instanceof ReportUnit) {
                ReportUnit report = (ReportUnit) ref.getLocalResource();
                ResourceReference ds = report.getDataSource();
                if (ds != null && ds.getReferenceURI().equals(view.getURIString())) {
                    report.setDataSource((ResourceReference)null);
                }
            }
        }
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

    public ResourceReferenceBean[] getResources() {
        return resources;
    }

    public void setResources(ResourceReferenceBean[] resources) {
        this.resources = resources;
    }


    public ResourceReferenceBean[] getReports() {
        return reports;
    }

    public void setReports(ResourceReferenceBean[] reports) {
        this.reports = reports;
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

    public boolean isDiagnostic() {
        return diagnostic;
    }

    public void setDiagnostic(boolean value) {
        diagnostic = value;
    }
}
