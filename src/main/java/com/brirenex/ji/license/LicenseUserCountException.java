/*
 * Reports a license user-count failure as a JSException that carries only a message.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.JSException;

public class LicenseUserCountException extends JSException {
    public LicenseUserCountException(String message) {
        super(message);
    }
}
