/*
 * Holds a dashboard's foundations, its nested resources and the name of its default foundation.
 * Visiting is extended so that a visitor passed to accept sees the dashboard itself first, then
 * the resource wrapped by each nested entry.
 */
package com.brirenex.ji.dashboard;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceVisitor;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;

import java.util.List;

public class DashboardModelResource extends ResourceImpl {
	private List<DashboardFoundation> foundations;
	private List<DashboardNestedResource> resources;
    private String defaultFoundation;

	public DashboardModelResource() {
		super();
	}

	public List<DashboardFoundation> getFoundations() {
		return foundations;
	}

	public void setFoundations(List<DashboardFoundation> foundations) {
		this.foundations = foundations;
	}
	
	public List<DashboardNestedResource> getResources() {
		return resources;
	}

	public void setResources(List<DashboardNestedResource> resources) {
		this.resources = resources;
	}

    public String getDefaultFoundation() {
        return defaultFoundation;
    }

    public void setDefaultFoundation(String defaultFoundation) {
        this.defaultFoundation = defaultFoundation;
    }

	@Override
	protected Class getImplementingItf() {
		// Returns the runtime class, so a subclass reports its own type rather than this one.
		return this.getClass();
	}

	@Override
	public void accept(ResourceVisitor visitor) {
		// The dashboard is visited before its children. A null list, null entries and entries
		// without a resource are skipped.
		super.accept(visitor);
		if (resources != null) {
			for (DashboardNestedResource nestedResource : resources) {
				if (nestedResource != null && nestedResource.getResource() != null) {
					nestedResource.getResource().accept(visitor); 
				}
			}
		}
	}
}
