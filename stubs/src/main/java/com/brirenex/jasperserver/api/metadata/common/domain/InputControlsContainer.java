/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.domain;

import java.util.List;

public interface InputControlsContainer extends Resource {

    String getURIString();

    String getURI();

    List<String> getAttributes();

    ResourceReference getDataSource();

    List<ResourceReference> getInputControls();

    void setInputControls(List<ResourceReference> inputControls);

    void addInputControl(InputControl inputControl);

    void addInputControl(ResourceReference inputControlReference);

    InputControl removeInputControlLocal(String name);
}
