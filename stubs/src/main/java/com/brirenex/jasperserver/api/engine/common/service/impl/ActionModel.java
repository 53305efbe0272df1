/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.impl.ActionModel,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.common.service.impl;

import com.brirenex.jasperserver.api.engine.common.service.ActionModelSupport;

import org.jdom.Document;

public class ActionModel {

    private static final ActionModel INSTANCE = new ActionModel();

    public static ActionModel getInstance() {
        return INSTANCE;
    }

    public String generateClientActionModel(ActionModelSupport support, Document document) throws Exception {
        throw new UnsupportedOperationException("ActionModel.generateClientActionModel");
    }
}
