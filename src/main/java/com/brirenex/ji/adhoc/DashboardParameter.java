/*
 * A report parameter that also records the dashboard frames it feeds. addAssociatedFrame ignores
 * repeats, and DashboardContentFrame.buildParamMappings consults the list.
 */
package com.brirenex.ji.adhoc;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRParameter;

public class DashboardParameter extends AdhocParameter {

    private List associatedFrames = new ArrayList();

    public DashboardParameter(JRParameter parameter) {
        super(parameter);
    }

    public void addAssociatedFrame(DashboardFrame frame) {
        if (!associatedFrames.contains(frame)) associatedFrames.add(frame);
    }

    public List getAssociatedFrames() {
        return associatedFrames;
    }
}
