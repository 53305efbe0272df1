package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocState;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class used to persist ad hoc report states into the repository. It keeps the page
 * settings and the property map shared by all states; subclasses add their own parts.
 */
public abstract class RepoAdhocState
{
	private long id;
	private String theme;
	private String title;
	private String pageOrientation;
	private String paperSize;
	private Map propertyMap = new HashMap();

	/**
	 * Builds the client state of the subclass' type.
	 */
	public abstract AdhocState copyToClient();

	/**
	 * Restores the shared fields into a client state the subclass created.
	 */
	protected void copyToClient(AdhocState state)
	{
		state.setTheme(getTheme());
		state.setTitle(getTitle());
		state.setPageOrientation(getPageOrientation());
		state.setPaperSize(getPaperSize());
		// A copy is handed over, so later changes on the client do not reach the stored map.
		state.setPropertyMap(propertyMap == null ? new HashMap() : new HashMap(propertyMap));
	}

	public void copyFromClient(AdhocState state)
	{
		setTheme(state.getTheme());
		setTitle(state.getTitle());
		setPageOrientation(state.getPageOrientation());
		setPaperSize(state.getPaperSize());
		setPropertyMap(state.getPropertyMap() == null ? new HashMap() : new HashMap(state.getPropertyMap()));
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPageOrientation() {
		return pageOrientation;
	}

	public void setPageOrientation(String pageOrientation) {
		this.pageOrientation = pageOrientation;
	}

	public String getPaperSize() {
		return paperSize;
	}

	public void setPaperSize(String paperSize) {
		this.paperSize = paperSize;
	}

	public Map getPropertyMap() {
		return propertyMap;
	}

	public void setPropertyMap(Map propertyMap) {
		this.propertyMap = propertyMap;
	}
}
