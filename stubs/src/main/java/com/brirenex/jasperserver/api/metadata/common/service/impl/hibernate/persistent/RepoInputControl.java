/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoInputControl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent;

import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;

public class RepoInputControl extends RepoResource {

    protected Class getClientItf() {
        return InputControl.class;
    }
}
