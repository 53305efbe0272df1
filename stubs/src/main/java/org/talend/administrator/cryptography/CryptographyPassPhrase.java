/*
 * Stand-in for org.talend.administrator.cryptography.CryptographyPassPhrase,
 * the outside ETL cryptography library. Only the members that the parts call.
 */
package org.talend.administrator.cryptography;

public class CryptographyPassPhrase {

    public String encrypt(String text) {
        throw new UnsupportedOperationException("The ETL cryptography library is not part of this stand-in");
    }
}
