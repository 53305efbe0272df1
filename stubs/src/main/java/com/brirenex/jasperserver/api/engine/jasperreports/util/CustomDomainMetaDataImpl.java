/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.CustomDomainMetaDataImpl,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData;

public class CustomDomainMetaDataImpl {

    public static String getLabel(CustomDomainMetaData metaData, String fieldName) {
        throw new UnsupportedOperationException("CustomDomainMetaDataImpl.getLabel");
    }
}
