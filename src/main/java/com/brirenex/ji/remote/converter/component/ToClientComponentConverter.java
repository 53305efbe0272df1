/*
 * Contract for converting engine view components into client components, either one node or a list
 * of nodes at a time.
 */
package com.brirenex.ji.remote.converter.component;

import com.brirenex.jasperserver.dto.adhoc.component.ClientComponent;
import com.brirenex.ji.adhoc_engine.view.Component;

import java.util.List;

public interface ToClientComponentConverter {

    ClientComponent convert(Component appComponent);
    /**
     *  Convert collection of nodes to client representation.
     */
    List<? extends ClientComponent> convert(List<com.brirenex.ji.adhoc_engine.view.Component> appComponent);
}
