/*
 * Top node of a view tree, typed "root", which stores its title, show-title flag and query limit
 * mode as entries in the inherited property map.
 */
package com.brirenex.ji.adhoc_engine.view;

/**
 * Root component is main component which has all sub-components in the view
 *
 */
public class RootComponent extends BaseComponent<RootComponent> {
	
	public static final String COMPONENT_TYPE = "root";

	public static final String ROOT_TITLE = "title";
	public static final String ROOT_SHOW_TITLE = "showTitle";
    public static final String QUERY_LIMIT_MODE = "queryLimitMode";

	public RootComponent() {
        setComponentType(COMPONENT_TYPE);
	}

    /**
     * Keeps the original's type instead of resetting it to "root".
     */
    public RootComponent(Component original) {
        super (original);
    }
	
	public String getTitle() {
		// The getters cast the stored value, so a value of another type put under the same key,
		// for example through setProperties, throws ClassCastException.
		return (String) getProperty(ROOT_TITLE);
	}
	
	public RootComponent setTitle(String title) {
		setProperty(ROOT_TITLE, title);
	    return this;
	}

	public Boolean getShowTitle() {
		return (Boolean) getProperty(ROOT_SHOW_TITLE);
	}
	
	public RootComponent setShowTitle(Boolean showTitle) {
		setProperty(ROOT_SHOW_TITLE, showTitle);
	    return this;
	}

    public String getQueryLimitMode() {
        return (String) getProperty(QUERY_LIMIT_MODE);
    }

    public RootComponent setQueryLimitMode(String dataSize) {
        setProperty(QUERY_LIMIT_MODE, dataSize);
        return this;
    }


}
