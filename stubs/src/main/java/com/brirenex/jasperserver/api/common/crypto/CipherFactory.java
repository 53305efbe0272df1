/*
 * Stand-in for com.brirenex.jasperserver.api.common.crypto.CipherFactory,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.common.crypto;

public class CipherFactory {
}
