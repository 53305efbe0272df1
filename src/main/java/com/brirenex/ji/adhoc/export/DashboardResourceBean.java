/*
 * Carries a dashboard resource through export and import as its ad hoc state, held in a
 * DashboardStateBean, plus its list of referenced resources. Export copies the state into a new
 * state bean and converts the dashboard's resource list with handleReferences. Import rebuilds a
 * DashboardState from the bean, then resolves the references back onto the dashboard. When the
 * bean has no resource list, import first derives one from the frames' dashFrameURI properties and
 * rewrites those frames to refer to it by index.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.ji.adhoc.DashboardResource;
import com.brirenex.ji.adhoc.DashboardState;

import java.util.ArrayList;
import java.util.List;

public class DashboardResourceBean extends ResourceBean{
    
    private DashboardStateBean state;
    private ResourceReferenceBean[] resources;

	protected void additionalCopyFrom(Resource res, 
            ResourceExportHandler exportHandler) {
        // The resource must be a DashboardResource; the cast fails otherwise.
        DashboardResource dashboard = (DashboardResource) res;
        DashboardState dashboardState = (DashboardState) dashboard.getAdhocState();
        // A missing state stays null rather than becoming an empty bean, and import mirrors this
        // by setting a null state.
        if (dashboardState == null) {
            state = null;
        } else {
            state = new DashboardStateBean();
            state.copyFrom(dashboardState, exportHandler);
        }
        // The resource list is exported whether or not the state was null.
        setResources(handleReferences(dashboard.getResources(), exportHandler));
    }

    protected void additionalCopyTo(Resource res, 
            ResourceImportHandler importHandler) {
        DashboardResource dashboard = (DashboardResource) res;
        DashboardState dashboardState;
        // With no state, no list is rebuilt, and the existing resources, possibly null, still go
        // through handleReferences below.
        if (state == null) {
            dashboardState = null;
        } else {
            dashboardState = new DashboardState();
            int resIdx = 0;

            //without a "resources" list, rebuild it from the dashFrameURI properties of the frames
            if (getResources() == null) {
                List<String> uriList = new ArrayList<String>();
                
                // Each frame contributes at most one entry, because the break stops at its first
                // dashFrameURI. For example, frames A (URI /x), B (none) and C (URI /y) give
                // uriList [/x, /y], with A indexed 0 and C indexed 1.
                for (int i = 0; state.getFrames() != null && i < state.getFrames().length; i++) {
                    Property[] props = state.getFrames()[i].getProperties();
                    for (int j = 0; props != null && j < props.length; j++) {
                        if (props[j].getName().equals("dashFrameURI")) {
                            uriList.add(props[j].getValue());
                            // The frame bean's property is renamed in place, so the later
                            // state.copyTo sets dashResourceIndex and no longer sends that URI
                            // through handleResource.
                            props[j].setName("dashResourceIndex");
                            props[j].setValue(resIdx + ""); //set resource index in the list
                            ++resIdx;
                            break;
                        }
                    }
                }
                // Each array position equals the index written into the matching frame, which is
                // what links a frame to its reference.
                ResourceReferenceBean[] fRes = new ResourceReferenceBean[uriList.size()];
                for(int i = 0; i < uriList.size(); i++){
                    ResourceReferenceBean rrb = new ResourceReferenceBean();
                    rrb.setExternalURI(uriList.get(i));
                    fRes[i] = rrb;
                }
                setResources(fRes);
            }
            // This must follow the rebuild so frames are created from the renamed properties.
            state.copyTo(dashboardState, importHandler);
        }
        dashboard.setAdhocState(dashboardState);
        // Reads getResources() after any rebuild, so a derived list is what the dashboard
        // receives.
        dashboard.setResources(handleReferences(getResources(), importHandler));    
	}
    
    public DashboardStateBean getState() {
        return state;
    }
    public void setState(DashboardStateBean state) {
        this.state = state;
    }
    public ResourceReferenceBean[] getResources() {
        return resources;
    }
    public void setResources(ResourceReferenceBean[] resources) {
        this.resources = resources;
    }

}
