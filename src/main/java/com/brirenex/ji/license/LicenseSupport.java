package com.brirenex.ji.license;

import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseHost;
import com.jp.protection.pub.LicenseReader;
import com.jp.protection.pub.pro.integration.LicensingFacadeResult;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * License provider for the current license file format of the server product.
 */
class LicenseSupport extends LicenseProviderImpl {
    private static final Log log = LogFactory.getLog(LicenseSupport.class);

    protected static final String PRODUCT_ID = "JS_BI";
    protected static final int PRODUCT_MAJOR_VERSION = 7;
    protected static final int PRODUCT_MINOR_VERSION = 1;

    private static final String[] PRODUCT_FEATURES = {
            LicenseManager.ANALYSIS_FEATURES,
            LicenseManager.AUDIT_FEATURES,
            LicenseManager.MULTITENANCY_FEATURES,
            LicenseManager.DASHBOARD_FEATURES,
            LicenseManager.ADHOC_FEATURES,
            LicenseManager.FUSION_FEATURES
    };

    /**
     * True once the counts, features and secret storages of a license are loaded. It has no
     * initializer because reset, run from the super constructor, may already set it.
     */
    private boolean licenseLoaded;

    public LicenseSupport(JRSLicenseAdapter readerListener, String activationPort) {
        super(activationPort, readerListener);
    }

    /**
     * The product id the license must be issued for.
     */
    protected String getProductId() {
        return PRODUCT_ID;
    }

    /**
     * The features this product offers. A licensed feature outside this list stays unsupported.
     */
    protected String[] getProductFeatures() {
        return PRODUCT_FEATURES;
    }

    /**
     * The reader and the host are built once, on the first reset. Later resets only refresh the
     * product info.
     */
    @Override
    protected void loadProductInfo() {
        productInfo.setID(getProductId());
        productInfo.setMajorVersion(PRODUCT_MAJOR_VERSION);
        productInfo.setMinorVersion(PRODUCT_MINOR_VERSION);

        if (licenseHost == null) {
            licenseReader = new LicenseReader(getLicenseFolder() + File.separator + getLicenseFileName());
            licenseReader.addLicenseReaderListener(licenseReaderListener);
            licenseHost = new LicenseHost(licenseReader);
        }
    }

    @Override
    protected void loadLicenseFeatures() {
        License license = licenseHost.getLicense();
        for (String feature : getProductFeatures()) {
            license.setProductFeatureSupported(feature, true);
        }
        licenseLoaded = true;
    }

    /**
     * oem is set first because isLicenseOem unboxes it. The other counts keep their reset values
     * until a license is present.
     */
    @Override
    protected void loadLicenseCounts() {
        oem = 0;
        if (licenseHost != null && licenseHost.getLicense() != null) {
            readProperties(licenseHost.getLicense());
        }
    }

    /**
     * Reads the counts from the com.brirenex license properties. Missing numeric properties give 0,
     * and a users count of 0 means no user limit.
     */
    public void readProperties(License licenseFromFile) {
        if (licenseFromFile == null)
            return;

        cpusCount = getIntProperty(licenseFromFile, "com.brirenex.cpus");
        coresCount = getIntProperty(licenseFromFile, "com.brirenex.cores");
        usersCount = getIntProperty(licenseFromFile, "com.brirenex.users");
        oem = getIntProperty(licenseFromFile, "com.brirenex.oem");
        executionsCount = getIntProperty(licenseFromFile, "com.brirenex.executions");
        environmentType = getStringProperty(licenseFromFile, "com.brirenex.envtype");
        awsProductCode = getStringProperty(licenseFromFile, "com.brirenex.awsprodcode");
        awsAccountId = getStringProperty(licenseFromFile, "com.brirenex.awsacctid");
    }

    /**
     * The file status is cleared first, so a missing or corrupt file reported during this read
     * is the one that remains. A license that is not compatible with this product is rejected and
     * reported as a corrupt file, so that the manager can try the other license formats. A license
     * that waits for activation starts the activation once.
     */
    @Override
    public synchronized boolean checkLicense() {
        setFileStatus(null, null);
        boolean licenseAccepted = super.checkLicense();

        License license = getLicense();
        if (license == null)
            return false;

        if (!isLicenseCompatible(license)) {
            if (getFileStatusMessage() == null)
                setFileStatus("LIC_004_license.corrupt", new Object[]{getLicenseReaderFileLocation()});
            return false;
        }

        // The first check that finds a license loads its counts, features and secret storages, and
        // verifies it again with those counts known.
        if (!licenseLoaded) {
            loadLicenseCounts();
            loadLicenseFeatures();
            addSecretStorages();
            licenseAccepted = verifyLicense(false);
        }

        int licenseState = license.getLicenseState();
        if ((licenseState == 5 || licenseState == 6) && !isLicenseActivationUnlimited())
            activateLicenseAsync(license.getLicenseNumber());

        return licenseAccepted;
    }

    /**
     * Sends the license to the activation server given by js.license.host and the activation port.
     * Only an activation the server grants is saved and read again.
     */
    @Override
    protected void activateLicense(String licenseKey) {
        try {
            URL url = new URL(LicenseManager.getLicenseHost() + ":" + port);
            LicenseActivationFacade facade = new LicenseActivationFacade(url);
            LicensingFacadeResult result = facade.activateLicense(getLicenseContents(), getCustomer(), licenseKey,
                    null, InetAddress.getLocalHost().getHostName(), new HashMap());

            if (result != null && result.isSuccess()) {
                saveActivatedLicense(result.getLicenseContents());
                verifyLicense(true);
            } else {
                log.warn("License " + licenseKey + " was not activated");
            }
        } catch (Exception ex) {
            log.warn("License activation failed", ex);
        }
    }
}
