/*
 * Converts a dashboard frame to and from a flat bean holding its name, its runtime class name and
 * its name/value properties, for repository export and import. On export, the constructor
 * snapshots the frame's property map and queues any resource named under dashFrameURI with the
 * export handler. On import, toDashboardFrame instantiates the recorded class by reflection and
 * then replays each property onto it. While replaying, a dashFrameURI value is resolved through
 * the import handler, and control frame widths are zeroed when the source version matches.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.ji.adhoc.DashboardFrame;
import com.brirenex.ji.adhoc.DashboardState;

import java.lang.reflect.Constructor;
import java.util.Map;

public class DashboardFrameBean {
    protected static final String PROPERTY_DASHBOARD_FRAME_URI = "dashFrameURI";
    protected static final String PROPERTY_JS_VERSION_TO_FIX_CONTROL_WIDTH = "3.7";

    private String name;
    private String type;
    private Property[] properties;

	public DashboardFrameBean() {
	    super();
    }

	public DashboardFrameBean(DashboardFrame dashboardFrame, ResourceExportHandler exportHandler) {
        this();

        name = dashboardFrame.getName();
        // The fully qualified runtime class is stored so toDashboardFrame can recreate the same
        // subclass through Class.forName, which needs a public constructor taking (DashboardState,
        // String).
        type = dashboardFrame.getClass().getName();
        copyPropertiesFrom(dashboardFrame, exportHandler);
    }

    private void copyPropertiesFrom(DashboardFrame dashboardFrame, ResourceExportHandler exportHandler) {
    	
    	Map frameProps = dashboardFrame.getPropertyMap();
        
        // The properties array is built from the whole map, so it keeps dashFrameURI itself
        // alongside the queued resource.
        properties = Property.toProperties(frameProps);
        
        String frameURI = (String) frameProps.get(PROPERTY_DASHBOARD_FRAME_URI);
        // Null or empty URIs are skipped, so only frames that actually point at a resource add to
        // the export queue.
        if (frameURI != null && frameURI.length()>0) {
            exportHandler.queueResource(frameURI, true);
        }
    }

    public DashboardFrame toDashboardFrame(DashboardState state, ResourceImportHandler importHandler) {
        DashboardFrame frame;
        
        try {
            Class frameType = Class.forName(getType());
            Constructor constructor = frameType.getConstructor(
                    new Class[]{DashboardState.class, String.class});
            frame = (DashboardFrame) constructor.newInstance(new Object[]{state, getName()});
        } catch (Exception e) {
            throw new JSExceptionWrapper(e);
        }
        // Properties can only be applied once the instance exists, so this runs after
        // construction.
        copyPropertiesTo(frame, importHandler);
		return frame;
	}
    
    // control frame widths coming from a 3.7 source are reset on import
    private boolean shouldFixControlFrameWidth(String property, DashboardFrame frame, ResourceImportHandler importHandler)
    {
    	// Only the width property of a frame whose type is controlType qualifies; every other
    	// property returns false without asking the import handler for a version.
    	if ("dashFrameWidth".equals(property) && frame.getType().equals("controlType"))
		{
    		String inputSourceVersion = importHandler.getSourceJsVersion(); 	
    		// This is a prefix match, so a source version such as 3.7.1 also triggers the reset,
    		// while a null version never does.
    		return (inputSourceVersion != null && inputSourceVersion.startsWith(PROPERTY_JS_VERSION_TO_FIX_CONTROL_WIDTH));
		} else 
		{
			return false;
		}
    }

    private void copyPropertiesTo(DashboardFrame frame, ResourceImportHandler importHandler) {
        if (properties != null && properties.length > 0) {
            for (int i = 0; i < properties.length; i++) {
                Property prop = properties[i];
                String propName = prop.getName();
                String propValue = prop.getValue();
                if (PROPERTY_DASHBOARD_FRAME_URI.equals(propName) && propValue != null && propValue.length()>0) {
                    // The stored value becomes whatever handleResource returns, so the frame
                    // points at the resource as resolved by this import.
                    propValue = importHandler.handleResource(propValue, true);
                }

                if (shouldFixControlFrameWidth(propName, frame, importHandler))
                {
                	// The width check runs after the URI rewrite and only ever replaces the value
                	// with zero.
                	propValue = "0";
                }

                // Every property is set in array order, including ones whose value is null.
                frame.setProperty(propName, propValue);
            }
        }
    }
    
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Property[] getProperties() {
		return properties;
	}
	public void setProperties(Property[] properties) {
		this.properties = properties;
	}

}
