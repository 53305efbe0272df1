/*
 * Repository resource type for a dashboard. It combines resource, ad hoc and input-control
 * container behavior, and exposes an AdhocState and a list of resource references.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.List;

public interface DashboardResource extends Resource, AdhocResource, InputControlsContainer {
    AdhocState getAdhocState();

	void setAdhocState(AdhocState adhocState);

	List<ResourceReference> getResources();

    void setResources(List<ResourceReference> resources);
	
}
