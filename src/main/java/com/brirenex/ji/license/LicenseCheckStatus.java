package com.brirenex.ji.license;

/**
 * Result of one license check. licenseAccepted stays null unless the constructor sets it, so
 * callers that unbox it need a non-null value.
 */
public class LicenseCheckStatus {

    // if check succeeded - this one is true
    private Boolean licenseAccepted = null;
    // if not succeed - message contains detailed information on license misconfiguration
    private String message = null;

    private String contactMessage = null;

    protected LicenseCheckStatus(Boolean bLicenseAccepted, String strMessage, String strContactMessage) {
        licenseAccepted = bLicenseAccepted;
        message = strMessage;
        contactMessage = strContactMessage;
    }

    public Boolean isLicenseAccepted() {
        return licenseAccepted;
    }

    public String getMessage() {
        return message;
    }

    protected String getContactMessage() {
        return contactMessage;
    }
}
