/*
 * Stand-in for com.brirenex.jasperreports.license.LicenseInfo,
 * the maker's report-library extensions. Only the members that the parts call.
 */
package com.brirenex.jasperreports.license;

import java.util.Date;

public class LicenseInfo {

    private String productName;
    private Date expirationDate;
    private byte licenseType;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public byte getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(byte licenseType) {
        this.licenseType = licenseType;
    }
}
