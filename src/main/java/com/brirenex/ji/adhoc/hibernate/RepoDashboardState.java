/*
 * Persists a dashboard's per-frame properties as flat rows on top of the base ad hoc state, one
 * RepoDashboardFrameProperty per frame and property pair. copyFromClient walks every frame of a
 * DashboardState and records the frame name, frame class name, property name and value.
 * copyToClient rebuilds frames from those rows, creating each frame the first time its name
 * appears, and then lets the superclass copy its own fields.
 */
package com.brirenex.ji.adhoc.hibernate;

import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.DashboardClickableFrame;
import com.brirenex.ji.adhoc.DashboardContentFrame;
import com.brirenex.ji.adhoc.DashboardControlFrame;
import com.brirenex.ji.adhoc.DashboardCustomContentFrame;
import com.brirenex.ji.adhoc.DashboardFrame;
import com.brirenex.ji.adhoc.DashboardState;
import com.brirenex.ji.adhoc.DashboardTextFrame;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="repoDashboardState")
public class RepoDashboardState extends RepoAdhocState {

	/**
	 * Raw list whose entries are cast to RepoDashboardFrameProperty on read; null entries are
	 * skipped by copyToClient.
	 */
	private List frameProperties = new ArrayList();
	
	public List getFrameProperties() {
		return frameProperties;
	}

	public void setFrameProperties(List frameProperties) {
		this.frameProperties = frameProperties;
	}



	@Override
	public AdhocState copyToClient() {
		DashboardState state = new DashboardState();
		state.setNeedsReentryInit(true);

		Iterator fpi = frameProperties.iterator();
		while (fpi.hasNext()) {
			RepoDashboardFrameProperty prop = (RepoDashboardFrameProperty) fpi.next();
			if (prop == null) continue;
			// Rows with the same frame name share one frame: the first row creates and registers
			// it, and later rows only set properties. For example, rows (f1, width) and (f1,
			// height) yield one frame with two properties.
			DashboardFrame frame = state.getFrame(prop.getFrameName());
			if (frame == null) {
				String frameName = prop.getFrameName();
				String frameClassName = prop.getFrameClassName();

				// The frame type is chosen by exact match of the stored class name against the
				// five frame classes handled here.
				if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardControlFrame")) {
					frame = new DashboardControlFrame(state, frameName);
				} else if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardContentFrame")) {
					frame = new DashboardContentFrame(state, frameName);
				} else if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardCustomContentFrame")) {
					frame = new DashboardCustomContentFrame(state, frameName);
				} else if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardClickableFrame")){
					frame = new DashboardClickableFrame(state, frameName);
				} else if (frameClassName.equals("com.brirenex.ji.adhoc.DashboardTextFrame")) {
					frame = new DashboardTextFrame(state, frameName);
				}
				state.addFrame(frame);

			}

			frame.setProperty(prop.getPropertyName(), prop.getPropertyValue());
		}
		// The superclass copy runs after all frames are rebuilt, onto the same state object.
		super.copyToClient(state);
		return state;
	}

	@Override
	public void copyFromClient(AdhocState state) {

		super.copyFromClient(state);

		DashboardState dashboardState = (DashboardState) state;

		// The list is replaced, not appended to, so each save reflects only the frames present at
		// that moment.
		frameProperties = new ArrayList();

		if (dashboardState.getAllFrames() != null) {

			Iterator fi = dashboardState.getAllFrames().iterator();
			while (fi.hasNext()) {
				DashboardFrame f = (DashboardFrame) fi.next();

				Map frameProps = f.getPropertyMap();
				Iterator fpi = frameProps.entrySet().iterator();
				while (fpi.hasNext()) {
					Map.Entry pe = (Map.Entry)fpi.next();

					// "dashFrameURI" entries are never persisted, so frames read back through
					// copyToClient lack that property.
					if (pe.getKey().equals("dashFrameURI")) continue;
					RepoDashboardFrameProperty rfp = new RepoDashboardFrameProperty();
					rfp.setFrameName(f.getName());
					rfp.setFrameClassName(f.getClass().getName());
					// Keys and values are cast to String, so a non-String value in a frame's
					// property map throws ClassCastException.
					rfp.setPropertyName((String) pe.getKey());
					rfp.setPropertyValue((String) pe.getValue());

					frameProperties.add(rfp);
				}
			}
		}
	}

}
