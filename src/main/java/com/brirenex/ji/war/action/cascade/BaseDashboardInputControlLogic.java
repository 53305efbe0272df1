/*
 * Supplies the dashboard side of the generic cascading input control logic: each hook takes a
 * dashboard URI, has a subclass resolve it to a DashboardState through initDashboardState, and
 * reads controls, default values and control information from that state's report parameters.
 * Values are computed only for controls that some control frame actually shows. Each control's
 * data source is taken from the first parameter-aware content frame that maps it, loaded as a
 * ReportUnit. Every hook calls initDashboardState again rather than keeping state in a field, so
 * the subclass decides where the state lives.
 */
package com.brirenex.ji.war.action.cascade;

import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlInformation;
import com.brirenex.jasperserver.api.engine.common.service.ReportInputControlsInformation;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportInputControlsInformationImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.reports.inputcontrols.InputControlState;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.GenericInputControlLogic;
import com.brirenex.jasperserver.inputcontrols.cascade.handlers.InputControlHandler;
import com.brirenex.ji.adhoc.AdhocParameter;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardControlFrame;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardResourceImpl;
import com.brirenex.ji.adhoc.DashboardState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseDashboardInputControlLogic extends GenericInputControlLogic<DashboardResource> {



    @Override
    protected Map<String, Object> getDefaultValues(DashboardResource container) {
        // Default values are the current values held by the dashboard state's parameters, not
        // anything declared on the input controls themselves.
        return getDefaultValuesFromState(initDashboardState(container.getURIString()));
    }

    @Override
    protected DashboardResource getContainer(String containerUri) throws CascadeResourceNotFoundException {
        // Builds the resource from the URI string alone, with no repository lookup; e.g.
        // "/dashboard/viewer/abc" gives parent folder "/dashboard/viewer" and name "abc". The URI
        // must contain a slash: with none, lastIndexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        DashboardResource container = new DashboardResourceImpl();
        container.setParentFolder(containerUri.substring(0, containerUri.lastIndexOf("/")));
        container.setName(containerUri.substring(containerUri.lastIndexOf("/")+1));
        return container;
    }

    /**
     * Resolves a dashboard URI to its state; implementations may also record request attributes as
     * a side effect.
     */
    protected abstract DashboardState initDashboardState(String uri);

    /**
     * Returns the state for the current request without needing a URI.
     */
    protected abstract DashboardState getDashboardState();



    @Override
    protected List<InputControl> getAllInputControls(DashboardResource container) throws CascadeResourceNotFoundException {
        List<InputControl> controls = new ArrayList<InputControl>();
        DashboardState state = initDashboardState(container.getURIString());
        Map<String, AdhocParameter> reportParameters = state.getReportParameters();
        // Parameters with no attached input control are skipped, so the result can be shorter than
        // the parameter map.
        for (Map.Entry<String, AdhocParameter> entry : reportParameters.entrySet()) {
            InputControl inputControl = entry.getValue().getInputControl();
            if (inputControl != null) {
                controls.add(inputControl);
            }
        }
        return controls;
    }

    @Override
    protected List<InputControlState> getValuesForInputControls(DashboardResource container, List<InputControl> controls,
                                                            ResourceReference dataSource,
                                                            Map<String, Object> executionParameters,
                                                            Map<String, Class<?>> parameterTypes,
                                                            ReportInputControlsInformation infos)
            throws CascadeResourceNotFoundException {
        List<InputControlState> values = new ArrayList<InputControlState>();
        // An empty control list returns an empty result without resolving the dashboard state at
        // all.
        if (!controls.isEmpty()) {
            DashboardState dashboardState = initDashboardState(container.getURIString());
            // filter these combo boxes that has real dashboard parameter, eliminiate "phantom" combo boxes
            List<InputControl> filteredControls = filterInputControlsByControlFrames(controls, dashboardState);
            for (InputControl inputControl : filteredControls) {
                InputControlHandler icHandler = getHandlerForInputControl(inputControl);
                // Filtering above keeps only names that have a non-null entry in the parameter
                // map, so parameter is non-null here.
                AdhocParameter parameter = dashboardState.getReportParameters().get(inputControl.getName());
                // The data source is null when no content frame maps this control; a handler
                // returning null adds no entry to the result.
                InputControlState value = icHandler.getState(inputControl, getDataSourceForControl(inputControl, dashboardState),
                        executionParameters, parameterTypes, parameter.getControlInfo());
                if (value != null) {
                    values.add(value);
                }
            }
        }
        return values;
    }

    /**
     * Filter these combo boxes that has real dashboard parameter, eliminiate "phantom" combo boxes
     */
    private List<InputControl> filterInputControlsByControlFrames(List<InputControl> controls, DashboardState dashboardState) {
        // Works on a copy, so the caller's list is left unchanged and the remaining controls keep
        // their order.
        List<InputControl> filteredControls = new ArrayList<InputControl>(controls);
        Iterator<InputControl> iterator = filteredControls.iterator();
        List<String> controlIds = getControlIdsFromAllControlFrames(dashboardState);
        while (iterator.hasNext()) {
            String name = iterator.next().getName();
            // Example: controls A, B and C with frames showing only A and C leave A and C.
            if (!controlIds.contains(name)) {
                iterator.remove();
            }
        }
        return filteredControls;
    }

    private static List<String> getControlIdsFromAllControlFrames(DashboardState dashboardState) {
        List<String> controlIds = new ArrayList<String>();
        Map reportParameters = dashboardState.getReportParameters();
        for (DashboardControlFrame frame: dashboardState.getControlFrames()) {
            // Frames with no property map are ignored. A name is kept only if the state has a
            // parameter under it, and it is added once even when several frames show it.
            if (frame.getPropertyMap() != null) {
                String paramName = frame.getParamName();
                if (paramName != null && reportParameters.get(paramName) != null && !controlIds.contains(paramName)) {
                    controlIds.add(paramName);
                }
            }
        }

        return controlIds;
    }

    private ResourceReference getDataSourceForControl(InputControl control, DashboardState state) throws CascadeResourceNotFoundException {
        // The first content frame, in frame order, that supports parameters and maps this
        // control's name decides the data source; that frame's URI is loaded as a ReportUnit from
        // the cached repository service.
        for (Object contentFrameObject : state.getContentFrames()) {
            DashboardContentFrame contentFrame = (DashboardContentFrame) contentFrameObject;
            if (contentFrame.contentSupportsParameters()) {
                if (contentFrame.getParamMappings().containsKey(control.getName())) {
                    ReportUnit reportUnit = (ReportUnit) cachedRepositoryService.getResource(ReportUnit.class, contentFrame.getURI());
                    return reportUnit.getDataSource();
                }
            }
        }
        // Reached when no content frame maps the control.
        return null;
    }

    private Map<String, Object> getDefaultValuesFromState(DashboardState state) {
        Map<String, AdhocParameter> reportParameters = state.getReportParameters();
        // Keys match the parameter map's keys; a parameter whose value is null still gets an entry
        // holding null.
        Map<String, Object> defaultParameters = new HashMap<String, Object>(reportParameters.size());
        for (Map.Entry<String, AdhocParameter> entry : reportParameters.entrySet()) {
            defaultParameters.put(entry.getKey(), entry.getValue().getValue());
        }
        return defaultParameters;
    }

    @Override
    protected ReportInputControlsInformation getReportInputControlsInformation(DashboardResource container) throws CascadeResourceNotFoundException {
        return getInputControlsInformationFromState(initDashboardState(container.getURIString()));
    }

    private ReportInputControlsInformation getInputControlsInformationFromState(DashboardState state) {
        Map<String, AdhocParameter> reportParameters = state.getReportParameters();
        ReportInputControlsInformationImpl inputControlsInformation = new ReportInputControlsInformationImpl();
        for (Map.Entry<String, AdhocParameter> entry : reportParameters.entrySet()) {
            ReportInputControlInformation controlInfo = entry.getValue().getControlInfo();
            // Parameters without control information are left out of the result rather than stored
            // as null.
            if (controlInfo != null) {
                inputControlsInformation.setInputControlInformation(entry.getKey(), controlInfo);
            }
        }
        return inputControlsInformation;
    }
}
