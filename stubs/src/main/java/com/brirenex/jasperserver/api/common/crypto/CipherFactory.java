/*
 * Stand-in for com.brirenex.jasperserver.api.common.crypto.CipherFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.crypto;

import com.brirenex.jasperserver.api.security.encryption.PlainCipher;

import org.springframework.beans.factory.FactoryBean;

/**
 * Factory bean of a cipher bean (the parts take the factory itself through the "&" prefix): gives the configured
 * cipher.
 */
public class CipherFactory implements FactoryBean<PlainCipher> {

    private PlainCipher cipher;

    public PlainCipher getObject() {
        return cipher;
    }

    public Class<?> getObjectType() {
        return cipher == null ? PlainCipher.class : cipher.getClass();
    }

    public boolean isSingleton() {
        return true;
    }

    public void setCipher(PlainCipher cipher) {
        this.cipher = cipher;
    }
}
