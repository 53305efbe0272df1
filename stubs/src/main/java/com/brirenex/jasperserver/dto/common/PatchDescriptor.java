/*
 * Stand-in for com.brirenex.jasperserver.dto.common.PatchDescriptor,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.common;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "patch")
public class PatchDescriptor {
    private List<PatchItem> items = new ArrayList<PatchItem>();

    public List<PatchItem> getItems() {
        return items;
    }

    public PatchDescriptor setItems(List<PatchItem> items) {
        this.items = items;
        return this;
    }
}
