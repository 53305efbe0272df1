/*
 * Stand-in for the host server's cipher of diagnostic data (com.brirenex.jasperserver), the product of the bean
 * diagnosticDataCipherer: a key of its own (handed to the export with its id), encryption of the collected data
 * switched by allowEncryption.
 */
package com.brirenex.jasperserver.api.common.crypto;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.KeyGenerator;

public class DiagnosticDataCiphererImpl implements DiagnosticDataCipherer {

    private final Key key;
    private final String keyUuid = UUID.randomUUID().toString();
    private boolean allowEncryption;

    public DiagnosticDataCiphererImpl() throws NoSuchAlgorithmException {
        key = KeyGenerator.getInstance("AES").generateKey();
    }

    public Key getKey() {
        return key;
    }

    public String getKeyUuid() {
        return keyUuid;
    }

    public boolean isAllowEncryption() {
        return allowEncryption;
    }

    public void setAllowEncryption(boolean allowEncryption) {
        this.allowEncryption = allowEncryption;
    }

    public void encryptDiagnosticData(String folderPath) {
        throw new UnsupportedOperationException("Encryption of diagnostic data is not available in this stand-in");
    }
}
