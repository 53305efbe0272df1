package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.JSException;

/**
 * Raised when the license is not accepted or does not cover a feature. It is unchecked, so it may
 * pass through methods such as a Quartz job's execute that only declare it.
 */
public class LicenseException extends JSException {

    public LicenseException(String message) {
        super(message);
    }

}
