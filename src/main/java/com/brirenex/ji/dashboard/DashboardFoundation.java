package com.brirenex.ji.dashboard;

import java.io.Serializable;

/**
 * One foundation of a dashboard model: the ids of the nested resources holding its layout,
 * components and wiring. Stored as JSON by the repository, so it stays a plain bean.
 */
public class DashboardFoundation implements Serializable {
	private String id;
	private String description;
	private String layout;
	private String components;
	private String wiring;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLayout() {
		return layout;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public String getComponents() {
		return components;
	}

	public void setComponents(String components) {
		this.components = components;
	}

	public String getWiring() {
		return wiring;
	}

	public void setWiring(String wiring) {
		this.wiring = wiring;
	}
}
