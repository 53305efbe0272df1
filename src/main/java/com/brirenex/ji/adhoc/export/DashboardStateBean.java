/*
 * Extends the base ad hoc state bean with an array of frame beans for dashboards. Export runs the
 * base copy, then wraps each frame from getAllFrames in a DashboardFrameBean, keeping list order.
 * Import runs the base copy, then builds each frame against the target state and adds it in array
 * order.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.export.modules.repository.ResourceExportHandler;
import com.brirenex.jasperserver.export.modules.repository.ResourceImportHandler;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.DashboardFrame;
import com.brirenex.ji.adhoc.DashboardState;

import java.util.Iterator;
import java.util.List;

public class DashboardStateBean extends AdhocStateBean {

    private DashboardFrameBean[] frames;

	@Override
	public void copyFrom(AdhocState state, ResourceExportHandler exportHandler) {
	    super.copyFrom(state, exportHandler);
        // Both directions require a DashboardState; any other AdhocState fails the cast.
        DashboardState dashboardState = (DashboardState) state;
		List dashboardFrames = dashboardState.getAllFrames();
	    // An empty frame list is stored as null, so export never leaves a zero-length array.
	    if (dashboardFrames == null || dashboardFrames.isEmpty()) {
	        frames = null;
	    } else {
	        frames = new DashboardFrameBean[dashboardFrames.size()];
		    int idx = 0;
            for (Iterator it = dashboardFrames.iterator(); it.hasNext();) {
                DashboardFrame dashboardFrame = (DashboardFrame) it.next();
                DashboardFrameBean frame = new DashboardFrameBean(dashboardFrame, exportHandler);
                frames[idx] = frame;
                ++idx;
            }
        }
	}

	@Override
	public void copyTo(AdhocState state, ResourceImportHandler importHandler) {
	    super.copyTo(state, importHandler);
	    DashboardState dashboardState = (DashboardState) state;
	    if (frames != null && frames.length > 0) {
	        for (int i = 0; i < frames.length; i++) {
                DashboardFrameBean frameBean = frames[i];
				// Each frame is constructed with the target state and then added. If one frame
				// throws, the loop stops and the frames before it stay added.
				DashboardFrame frame = frameBean.toDashboardFrame(dashboardState, importHandler);
                dashboardState.addFrame(frame);
			}
	    }
	}

	public DashboardFrameBean[] getFrames() {
		return frames;
	}
	public void setFrames(DashboardFrameBean[] frames) {
		this.frames = frames;
	}

}
