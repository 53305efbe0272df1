/*
 * Dashboard resource that holds an ad hoc state and a list of resource references, and derives its
 * input controls from the dashboard's control frames rather than storing them. getInputControls
 * reads the state as a DashboardState and collects the reference each frame keeps under its
 * input-control property. Every call that would add, replace or remove input controls throws a
 * JSException, so the control frames are the only source of input controls.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DashboardResourceImpl extends ResourceImpl implements DashboardResource, Serializable {

    /**
     * Must hold a DashboardState before getInputControls is called, because that method casts it.
     */
    AdhocState adhocState;
    /**
     * Starts empty, so getResources returns an empty list rather than null until setResources
     * replaces it.
     */
    List<ResourceReference> resources = new LinkedList<ResourceReference>();

    public AdhocState getAdhocState() {
        return adhocState;
    }


    /**
     * Always null: this resource keeps no data source reference of its own.
     */
    public ResourceReference getDataSource() {
        return null;
    }

    public void setAdhocState(AdhocState as) {
        adhocState = as;
    }

    protected Class getImplementingItf() {
        return DashboardResource.class;
    }

    /**
     * Returns the stored list itself, so callers that change it change this resource's resources.
     */
    public List<ResourceReference> getResources() {
        return resources;
    }

    /**
     * Builds a new list on each call, in frame order, and skips frames with no reference under the
     * key. For example, three frames where only the second has a reference give a one-element
     * list.
     */
    public List<ResourceReference> getInputControls() {
        List<ResourceReference> res = new ArrayList<ResourceReference>();
        for (DashboardControlFrame frame : ((DashboardState)adhocState).getControlFrames()) {
            if (frame.getPropertyMap().get("dashFrameInputControlRef") != null) {
                res.add((ResourceReference)frame.getPropertyMap().get("dashFrameInputControlRef"));
            }
        }
        return res;
    }

    /**
     * Input controls come only from the frames, so this and the add and remove methods below
     * refuse with a JSException.
     */
    public void setInputControls(List<ResourceReference> inputControls) {
        throw new JSException("Method is not supported");
    }

    public void addInputControl(InputControl inputControl) {
        throw new JSException("Method is not supported");
    }

    public void addInputControl(ResourceReference inputControlReference) {
        throw new JSException("Method is not supported");
    }

    public void addInputControlReference(String referenceURI) {
        throw new JSException("Method is not supported");
    }

    public ResourceReference removeInputControl(int index) {
        throw new JSException("Method is not supported");
    }

    public boolean removeInputControlReference(String referenceURI) {
        throw new JSException("Method is not supported");
    }

    public InputControl removeInputControlLocal(String name) {
        throw new JSException("Method is not supported");
    }


    /**
     * Keeps the given list by reference and does not copy it.
     */
    public void setResources(List<ResourceReference> resourses) {
        this.resources = resourses;
    }
}
