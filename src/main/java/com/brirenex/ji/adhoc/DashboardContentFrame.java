/*
 * A resizable dashboard frame that shows content, keeping its source, URI, scroll-bar flag,
 * auto-refresh interval and resource type and name as strings in the inherited property map, with
 * report width and height held as plain fields. Parameter mappings come from the shared
 * DashboardState. buildParamMappings walks every control frame in the state and records the
 * control's parameter name when that parameter's DashboardParameter lists this frame among its
 * associated frames. The full-argument constructor registers the new frame as the state's last
 * added frame.
 */
package com.brirenex.ji.adhoc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="dashboardContentFrame")
public class DashboardContentFrame extends DashboardResizeableFrame {

    /**
     * Keys into the inherited property map; each getter below reads through getProperty, so a
     * missing key falls back to the state's dashboardFrame default.
     */
    public static final String DASH_FRAME_SOURCE = "dashFrameSource";
    public static final String DASH_FRAME_URI = "dashFrameURI";
    public static final String DASH_FRAME_SCROLL_BARS = "dashFrameScrollBars";
    public static final String DASH_FRAME_AUTO_REFRESH = "dashFrameAutoRefresh";
    public static final String DASH_FRAME_RESOURCE_TYPE = "dashFrameResourceType";
    public static final String DASH_FRAME_RESOURCE_NAME = "dashFrameResourceName";
    public static final String DASH_FRAME_INPUT_CONTROL_REF = "dashFrameInputControlRef";    
    
    /**
     * Holds one entry per control parameter routed to this frame, with the parameter name used as
     * both key and value; filled by buildParamMappings, emptied by resetParamMappings, and written
     * directly by subclasses.
     */
    protected Map paramMappings = new HashMap();
    
    protected int reportWidth;
    
    protected int reportHeight;

    public DashboardContentFrame() {
        super();
    }

    public DashboardContentFrame(DashboardState state, String name) {
        super(state, name);
    }

    /**
     * Geometry goes through the superclass first, then the resource and display properties are
     * stored, with scroll bars on by default. The positional superclass constructor does not
     * register frames, so registration as the last added frame happens here.
     */
    public DashboardContentFrame(DashboardState state, String resourceType, String resourceName, String source, String uri, int left, int top, int width, int height) {
        super(state, left, top, width, height);
        setResourceType(resourceType);
        setResourceName(resourceName);
        setSource(source);
        setURI(uri);
        setHasScrollBars(true);
        state.setLastAddedFrame(this);
    }

    public String getType() {
        return CONTENT_TYPE;
    }

    public Map getParamMappings() {
        return paramMappings;
    }

    protected void resetParamMappings() {
        this.paramMappings.clear();
    }
    
    /**
     * Clearing first matters because buildParamMappings only adds entries, so a parameter no
     * longer associated with this frame would otherwise stay mapped.
     */
    public void rebuildParamMappings() {
        resetParamMappings();
        buildParamMappings();
    }
    
    /**
     * Example: with control frames for parameters region and year, where only region's
     * DashboardParameter lists this frame, the map ends as {region=region}. Parameters missing
     * from the state's report parameters, not of type DashboardParameter, or with a null frame
     * list are skipped, and a null report-parameter map maps nothing.
     */
    public void buildParamMappings() {
        Iterator controlsIt = state.getControlFrames().iterator();
        DashboardControlFrame thisControlFrame;
        String paramName;
        boolean thisParamMaps;
        while (controlsIt.hasNext()) {
            thisControlFrame = (DashboardControlFrame) controlsIt.next();
            paramName = thisControlFrame.getParamName();
            thisParamMaps = false;
            if (state.getReportParameters() != null && (state.getReportParameters().get(paramName) instanceof DashboardParameter) && (((DashboardParameter) state.getReportParameters().get(paramName)).getAssociatedFrames() != null)) {
            	thisParamMaps = ((DashboardParameter) state.getReportParameters().get(paramName)).getAssociatedFrames().contains(this);
            }
            if (thisParamMaps) {
                paramMappings.put(paramName, paramName);
            }
        }    
    }
    
    /**
     * Returns a CSS overflow value: auto when scroll bars are on, hidden otherwise.
     */
    public String getOverflowValue() {
        return getHasScrollBars() ? "auto" : "hidden";
    }
    
    public String getSource() {
        return getProperty(DASH_FRAME_SOURCE);
    }
    
    public void setSource(String src) {
        setProperty(DASH_FRAME_SOURCE, src);
    }

    public String getURI() {
        return getProperty(DASH_FRAME_URI);
    }
    
    public void setURI(String uri) {
        setProperty(DASH_FRAME_URI, uri);
    }

    /**
     * True only when the stored or default value is exactly the text true; missing or other text
     * reads as false.
     */
    public boolean getHasScrollBars() {
        return getBooleanProperty(DASH_FRAME_SCROLL_BARS);
    }
    
    public void setHasScrollBars(boolean hasScrollBars) {
        // Stored as the text true or false so that getBooleanProperty can read it back.
        setProperty(DASH_FRAME_SCROLL_BARS, hasScrollBars + "");
    }

    public void toggleScrollBars() {
        setHasScrollBars(!getHasScrollBars());
    }

    public String getOverflowStyle() {
        if (getHasScrollBars()) return "auto";
        else return "hidden";
    }
    
    /**
     * Reads the same flag as getOverflowStyle but yields no instead of hidden when scroll bars are
     * off.
     */
    public String getScrollingStyle() {
        if (getHasScrollBars()) return "auto";
        else return "no";
    }
    
    /**
     * A missing or unparsable value reads as 0, which hasAutoRefresh treats as no refresh;
     * negative values also count as off.
     */
    public double getAutoRefresh() {
        return getDoubleProperty(DASH_FRAME_AUTO_REFRESH);
    }
    
    public boolean hasAutoRefresh() {
        return (getAutoRefresh() > 0);
    }

    public void setAutoRefresh(double autoRefresh) {
        // Stored by string concatenation, so 30 becomes 30.0, which Double.parseDouble reads back
        // unchanged.
        setProperty(DASH_FRAME_AUTO_REFRESH, autoRefresh + "");
    }

    public String getResourceType() {
        return getProperty(DASH_FRAME_RESOURCE_TYPE);
    }
    
    public void setResourceType(String type) {
        setProperty(DASH_FRAME_RESOURCE_TYPE, type);
    }

    public String getResourceName() {
        return getProperty(DASH_FRAME_RESOURCE_NAME);
    }
    
    public void setResourceName(String name) {
        setProperty(DASH_FRAME_RESOURCE_NAME, name);
    }

    /**
     * True only for the two fully qualified report type names listed. The resource type must be
     * non-null, since equals is called on it.
     */
    public boolean contentSupportsParameters() {
        return (getResourceType().equals("com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit") || getResourceType().equals("com.brirenex.ji.adhoc.AdhocReportUnit"));
    }

	/**
	 * Report width and height are plain fields rather than property-map entries, so they do not
	 * travel with the property map the other settings live in.
	 */
	public int getReportWidth() {
		return reportWidth;
	}

	public void setReportWidth(int reportWidth) {
		this.reportWidth = reportWidth;
	}

	public int getReportHeight() {
		return reportHeight;
	}

	public void setReportHeight(int reportHeight) {
		this.reportHeight = reportHeight;
	}
}
