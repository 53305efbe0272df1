package com.brirenex.ji.license;

import com.jp.protection.pub.License;
import com.jp.protection.pub.LicenseHost;

import java.util.Collection;

/**
 * LicenseProvider is an integration point for the licensing engine.
 */

public interface LicenseProvider {

    String getProductName();

    int getProductMajorVersion();

    int getProductMinorVersion();

    License getLicense();

    LicenseHost getLicenseHost();

    /**
     * Performs a full check of License Engine.
     */
    boolean checkLicense();

    /**
     * Retrieves all feature names. Regardless whether features are available or not
     */
    Collection<String> getProductFeatureNames();

    /**
     * A single String of the supported names, unlike the Collection above, which lists all names.
     */
    String getSupportedFeatureNames();

    /**
     * Checks that license supports a certain feature
     */
    boolean isProductFeatureSupported(String feature);

    String getLicenseErrorMessage();

    Object[] getLicenseErrorArguments();

    /**
     * The Integer return types allow null, so callers must not unbox them unchecked.
     */
    Integer getLicenseUsersCount();

    Integer getLicenseCpusCount();

    Integer getLicenseCoresCount();

    Integer getLicenseExecutionsCount();

    String getLicenseEnvironmentType();

    boolean isLicenseOem();

    /**
     * Returns Boolean rather than boolean, so implementations may return null.
     */
    Boolean isLicenseAws();

    boolean isLicenseValid();

    String getLicenseReaderFileLocation();

    void readProperties(License licenseFromFile);

    boolean isLicenseActivationUnlimited();

    String getFileStatusMessage();

    Object[] getFileStatusArguments();

}
