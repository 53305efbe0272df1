/*
 * Converts a dashboard model resource to and from a bean for repository export and import. On
 * export, additionalCopyFrom copies the foundations and default foundation, then splits each
 * nested resource into a reference, passed through handleReferences with the export handler, and a
 * descriptor that keeps only id and type. On import, additionalCopyTo resolves those references
 * with the import handler and reattaches them to the descriptors by position, so the two
 * collections must stay the same length and order.
 */
package com.brirenex.ji.dashboard.export;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceBean;
import com.brirenex.jasperserver.export.modules.repository.beans.ResourceReferenceBean;
import com.brirenex.ji.dashboard.DashboardFoundation;
import com.brirenex.ji.dashboard.DashboardModelResource;
import com.brirenex.ji.dashboard.DashboardNestedResource;

import java.util.ArrayList;
import java.util.List;

public class DashboardModelResourceBean extends ResourceBean {
	
	private String defaultFoundation;
	private List<DashboardFoundation> foundations;
	/**
	 * Parallel to resourceDescriptors: entry i here is the reference for descriptor i.
	 */
	private ResourceReferenceBean[] resources;
	private List<DashboardNestedResource> resourceDescriptors;
	
	@Override
	protected void additionalCopyFrom(Resource res,
			ResourceExportHandler exportHandler) {
		DashboardModelResource resource = (DashboardModelResource) res;
		defaultFoundation = resource.getDefaultFoundation();
		foundations = resource.getFoundations();
		
		// Both lists are built from the same source list in the same order, which keeps the index
		// pairing that combineResources relies on.
		resources = handleReferences(extractResources(resource.getResources()), exportHandler);
		resourceDescriptors = extractResourceDescriptors(resource.getResources());
	}

	@Override
	protected void additionalCopyTo(Resource res,
			ResourceImportHandler importHandler) {
		DashboardModelResource resource = (DashboardModelResource) res;
		resource.setFoundations(foundations);
		resource.setDefaultFoundation(defaultFoundation);
		resource.setResources(combineResources(importHandler));
	}

	public String getDefaultFoundation() {
		return defaultFoundation;
	}

	public void setDefaultFoundation(String defaultFoundation) {
		this.defaultFoundation = defaultFoundation;
	}

	public List<DashboardFoundation> getFoundations() {
		return foundations;
	}

	public void setFoundations(List<DashboardFoundation> foundations) {
		this.foundations = foundations;
	}

	public ResourceReferenceBean[] getResources() {
		return resources;
	}

	public void setResources(ResourceReferenceBean[] resources) {
		this.resources = resources;
	}

	public List<DashboardNestedResource> getResourceDescriptors() {
		return resourceDescriptors;
	}

	public void setResourceDescriptors(
			List<DashboardNestedResource> resourceDescriptors) {
		this.resourceDescriptors = resourceDescriptors;
	}

	private List<ResourceReference> extractResources(List<DashboardNestedResource> resources) {
		List<ResourceReference> references = new ArrayList<>(resources.size());
		for (DashboardNestedResource resource : resources) {
			references.add(resource.getResource());
		}
		return references;
	}
	
	private List<DashboardNestedResource> extractResourceDescriptors(List<DashboardNestedResource> resources) {
		List<DashboardNestedResource> references = new ArrayList<>(resources.size());
		for (DashboardNestedResource resource : resources) {
			// The copy omits the nested resource reference, which is exported separately through
			// resources.
			DashboardNestedResource clone = new DashboardNestedResource();
			clone.setId(resource.getId());
			clone.setType(resource.getType());
			references.add(clone);
		}
		return references;
	}
	
	private List<DashboardNestedResource> combineResources(ResourceImportHandler importHandler) {
		// Converts the exported reference beans back into references using the import handler.
		List<ResourceReference> references = handleReferences(resources, importHandler);
		// Pairs by index, so descriptor 0 gets reference 0, descriptor 1 gets reference 1, and so
		// on.
		for (int i=0; i < resourceDescriptors.size(); i++) {
			resourceDescriptors.get(i).setResource(references.get(i));
		}
		// Returns the bean's own descriptor list after setting its references, not a new list.
		return resourceDescriptors;
	}
	
}
