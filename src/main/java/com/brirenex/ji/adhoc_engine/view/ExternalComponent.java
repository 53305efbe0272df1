package com.brirenex.ji.adhoc_engine.view;

import java.net.URL;

/**
 * External component can contain link for external resources
 *
 */
public interface ExternalComponent extends Component {
    /**
     * Link to the external resource this component points at.
     */
    URL getLink();
}
