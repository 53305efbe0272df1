package com.brirenex.ji.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.io.Serializable;

/**
 * One resource of a dashboard model: its id inside the dashboard, its type and the reference
 * to the repository resource. Only id and type are stored as JSON; the reference is kept apart
 * by the repository and the export beans and set back by position.
 */
public class DashboardNestedResource implements Serializable {
	private String id;
	private String type;
	private ResourceReference resource;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@JsonIgnore
	public ResourceReference getResource() {
		return resource;
	}

	@JsonIgnore
	public void setResource(ResourceReference resource) {
		this.resource = resource;
	}
}
