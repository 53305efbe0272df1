/*
 * Panel component declared as an ExternalComponent; both overridden methods return null, so it
 * reports neither a link nor a component type.
 */
package com.brirenex.ji.adhoc_engine.view.inputControls;

import com.brirenex.ji.adhoc_engine.view.BaseComponent;
import com.brirenex.ji.adhoc_engine.view.ExternalComponent;

import java.net.URL;

public class InputConrolsPanel extends BaseComponent<InputConrolsPanel> implements ExternalComponent {
    @Override
    public URL getLink() {
        return null;
    }

    @Override
    public String getComponentType() {
        return null;
    }
}
