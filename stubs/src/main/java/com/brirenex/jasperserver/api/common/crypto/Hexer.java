/*
 * Stand-in for com.brirenex.jasperserver.api.common.crypto.Hexer,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.crypto;

public class Hexer {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String stringify(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            chars[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(chars);
    }
}
