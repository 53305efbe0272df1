/*
 * Declares a JSException subtype whose only constructor passes its message unchanged to the
 * superclass.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.JSException;

public class LicenseMultiTenancyNotSupportedException extends JSException {

    public LicenseMultiTenancyNotSupportedException(String message) {
        super(message);
    }

}
