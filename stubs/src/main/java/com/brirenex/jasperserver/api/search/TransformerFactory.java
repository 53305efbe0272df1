/*
 * Stand-in for com.brirenex.jasperserver.api.search.TransformerFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.search;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;

public interface TransformerFactory {

    /** The search result shown for a found resource. */
    ResourceLookup transform(Resource resource);
}
