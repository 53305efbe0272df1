/*
 * Stand-in for com.brirenex.jasperserver.war.themes.ThemeCache,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * This stand-in caches no theme resources, so there is nothing to drop when one changes.
 */
package com.brirenex.jasperserver.war.themes;

public class ThemeCache {

    public interface ThemePreLoadListener {

        void onThemeLoad(String tenantQualifiedThemeName);
    }

    public void onThemeResourceChanged(String uri) {
    }
}
