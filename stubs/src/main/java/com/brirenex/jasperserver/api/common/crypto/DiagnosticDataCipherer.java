/*
 * Stand-in for com.brirenex.jasperserver.api.common.crypto.DiagnosticDataCipherer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.crypto;

import com.brirenex.jasperserver.api.security.encryption.PlainCipher;

import java.security.Key;

public interface DiagnosticDataCipherer extends PlainCipher {

    Key getKey();

    String getKeyUuid();

    boolean isAllowEncryption();

    void encryptDiagnosticData(String folderPath);
}
