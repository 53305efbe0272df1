package com.brirenex.ji.license;

/**
 * License provider for the old (3.7) license file format, whose licenses are issued for the
 * earlier product id. Used when the current format provider cannot read the license file.
 */
class LicenseCompatProvider extends LicenseSupport {

    protected static final String COMPAT_PRODUCT_ID = "JasperIntelligence";

    public LicenseCompatProvider(String activationPort, JRSLicenseAdapter readerListener) {
        super(readerListener, activationPort);
    }

    @Override
    protected String getProductId() {
        return COMPAT_PRODUCT_ID;
    }
}
