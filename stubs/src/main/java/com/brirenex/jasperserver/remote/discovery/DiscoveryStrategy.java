/*
 * Stand-in for com.brirenex.jasperserver.remote.discovery.DiscoveryStrategy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.discovery;

import com.brirenex.jasperserver.dto.discovery.Parameter;

import java.util.List;

public interface DiscoveryStrategy<T> {

    List<Parameter> discoverParameters(T resource);

    List<Parameter> discoverOutputParameters(T resource);
}
