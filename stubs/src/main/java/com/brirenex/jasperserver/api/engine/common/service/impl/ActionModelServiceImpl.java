/*
 * Stand-in for com.brirenex.jasperserver.api.engine.common.service.impl.ActionModelServiceImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * getActionModelMenu answers an empty menu document (the host's menus are not rebuilt).
 */
package com.brirenex.jasperserver.api.engine.common.service.impl;

import org.jdom.Document;

public class ActionModelServiceImpl {

    private static final ActionModelServiceImpl INSTANCE = new ActionModelServiceImpl();

    public static ActionModelServiceImpl getInstance() {
        return INSTANCE;
    }

    public Document getActionModelMenu(String context) {
        return new Document();
    }
}
