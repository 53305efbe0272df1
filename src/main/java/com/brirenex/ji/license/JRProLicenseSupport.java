package com.brirenex.ji.license;

/**
 * License provider for a JasperReports Professional license file. Such a license covers the
 * report library features only, none of the server features.
 */
class JRProLicenseSupport extends LicenseSupport {

    protected static final String JRPRO_PRODUCT_ID = "JRPro";

    private static final String[] JRPRO_PRODUCT_FEATURES = {
            LicenseManager.FUSION_FEATURES
    };

    public JRProLicenseSupport(JRSLicenseAdapter readerListener, String activationPort) {
        super(readerListener, activationPort);
    }

    @Override
    protected String getProductId() {
        return JRPRO_PRODUCT_ID;
    }

    @Override
    protected String[] getProductFeatures() {
        return JRPRO_PRODUCT_FEATURES;
    }
}
