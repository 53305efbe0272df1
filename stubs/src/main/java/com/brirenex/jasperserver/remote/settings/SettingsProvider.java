/*
 * Stand-in for com.brirenex.jasperserver.remote.settings.SettingsProvider,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.settings;

public interface SettingsProvider {

    Object getSettings();
}
