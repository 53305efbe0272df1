/*
 * Stand-in for org.talend.administrator.cryptography.CryptographyPassPhrase,
 * the outside ETL cryptography library. Only the members that the parts call.
 */
package org.talend.administrator.cryptography;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * Encrypts text with AES-GCM under a key derived (PBKDF2) from a pass phrase. The pass phrase is the
 * setting etl.crypto.passphrase (a system property); without it, one is drawn at random for this run.
 * The result is Base64 of salt, IV and cipher text.
 */
public class CryptographyPassPhrase {

    private static final String PASS_PHRASE_PROPERTY = "etl.crypto.passphrase";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String RUN_PASS_PHRASE = newRunPassPhrase();

    public String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            ByteBuffer result = ByteBuffer.allocate(salt.length + iv.length + encrypted.length);
            result.put(salt).put(iv).put(encrypted);
            return Base64.getEncoder().encodeToString(result.array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt", e);
        }
    }

    private static SecretKeySpec key(byte[] salt) throws GeneralSecurityException {
        String passPhrase = System.getProperty(PASS_PHRASE_PROPERTY, RUN_PASS_PHRASE);
        PBEKeySpec spec = new PBEKeySpec(passPhrase.toCharArray(), salt, 65536, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    private static String newRunPassPhrase() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }
}
