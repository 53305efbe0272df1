/*
 * Stand-in for com.jp.protection.pub.LicenseHost,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LicenseHost {

    private final LicenseReader licenseReader;
    private final List<SecretStorage> secretStorages = new ArrayList<SecretStorage>();

    public LicenseHost(LicenseReader licenseReader) {
        this.licenseReader = licenseReader;
    }

    /**
     * Every check refuses: the reader finds no licence, so there is none to accept.
     */
    public boolean checkLicense(String productId, int majorVersion, int minorVersion, boolean forceLicenseRead) {
        licenseReader.readLicense();
        return false;
    }

    /** Never a licence. */
    public License getLicense() {
        return null;
    }

    /** No licence, so no expiration date. */
    public Date getLicenseExpirationDate(boolean checkActivation) {
        return null;
    }

    public void addSecretStorage(SecretStorage secretStorage) {
        secretStorages.add(secretStorage);
    }

    public void saveSecretStorageProperty(String key, String value) {
        for (SecretStorage secretStorage : secretStorages) {
            secretStorage.setProperty(key, value);
            secretStorage.save();
        }
    }

    public String loadSecretStorageProperty(String key, String defaultValue) {
        for (SecretStorage secretStorage : secretStorages) {
            String value = secretStorage.getProperty(key);
            if (value != null) {
                return value;
            }
        }
        return defaultValue;
    }

    public int loadSecretStorageIntProperty(String key, boolean encrypt, int defaultValue, boolean checkLock) {
        String value = loadSecretStorageProperty(key, null);
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public long loadSecretStorageLongProperty(String key, boolean encrypt, long defaultValue, boolean checkLock) {
        String value = loadSecretStorageProperty(key, null);
        return value == null ? defaultValue : Long.parseLong(value);
    }
}
