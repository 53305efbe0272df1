/*
 * Stand-in for com.jp.protection.pub.LicenseReader,
 * the outside licence library (it never finds a valid licence). Only the members that the parts call.
 */
package com.jp.protection.pub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LicenseReader {

    private final String licenseFileLocation;
    private final List<LicenseReaderListener> listeners = new ArrayList<LicenseReaderListener>();

    public LicenseReader(String licenseFileLocation) {
        this.licenseFileLocation = licenseFileLocation;
    }

    public String getLicenseFileLocation() {
        return licenseFileLocation;
    }

    public void addLicenseReaderListener(LicenseReaderListener listener) {
        listeners.add(listener);
    }

    /**
     * This stand-in never finds a licence: every read reports the licence as missing to the
     * listeners and yields none.
     */
    License readLicense() {
        for (LicenseReaderListener listener : listeners) {
            listener.licenseMissing(this, licenseFileLocation);
        }
        return null;
    }

    /** Never a licence. */
    public License getLicense() {
        return null;
    }

    /** No licence contents: an empty stream. */
    public InputStream getLicenseInputStream() {
        return new ByteArrayInputStream(new byte[0]);
    }

    /** No licence is ever written. */
    public OutputStream getLicenseOutputStream() {
        return null;
    }
}
