/*
 * Stand-in for com.brirenex.jasperreports.license.LicenseException,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.license;

import net.sf.jasperreports.engine.JRRuntimeException;

public class LicenseException extends JRRuntimeException {

    public LicenseException(String messageKey, Object... args) {
        super(messageKey, args);
    }
}
