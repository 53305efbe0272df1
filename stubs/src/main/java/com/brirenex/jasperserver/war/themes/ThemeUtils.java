/*
 * Stand-in for com.brirenex.jasperserver.war.themes.ThemeUtils,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Splits a theme resource URI such as /organizations/org1/themes/pods/images/logo.png into the organization
 * (org1, null at the root), the theme (pods) and the path inside the theme (images/logo.png).
 */
package com.brirenex.jasperserver.war.themes;

public class ThemeUtils {

    private String themeFolderName = "themes";
    private String tenantFolderName = "organizations";

    public static class ResourceInfo {

        private final String tenantId;
        private final String themeName;
        private final String pathRelativeToTheme;

        public ResourceInfo(String tenantId, String themeName, String pathRelativeToTheme) {
            this.tenantId = tenantId;
            this.themeName = themeName;
            this.pathRelativeToTheme = pathRelativeToTheme;
        }

        public String getTenantId() {
            return tenantId;
        }

        public String getThemeName() {
            return themeName;
        }

        public String getPathRelativeToTheme() {
            return pathRelativeToTheme;
        }
    }

    public ResourceInfo getResourceInfo(String uri) {
        String[] segments = uri == null ? new String[0] : uri.split("/");
        int themesIndex = -1;
        for (int i = 0; i < segments.length; i++) {
            if (themeFolderName.equals(segments[i])) {
                themesIndex = i;
            }
        }
        String tenantId = null;
        int end = themesIndex < 0 ? segments.length : themesIndex;
        for (int i = 0; i + 1 < end; i++) {
            if (tenantFolderName.equals(segments[i])) {
                tenantId = segments[i + 1];
            }
        }
        if (themesIndex < 0 || themesIndex + 1 >= segments.length) {
            return new ResourceInfo(tenantId, null, null);
        }
        StringBuilder path = new StringBuilder();
        for (int i = themesIndex + 2; i < segments.length; i++) {
            if (path.length() > 0) {
                path.append('/');
            }
            path.append(segments[i]);
        }
        return new ResourceInfo(tenantId, segments[themesIndex + 1], path.toString());
    }

    public void setThemeFolderName(String themeFolderName) {
        this.themeFolderName = themeFolderName;
    }

    public void setTenantFolderName(String tenantFolderName) {
        this.tenantFolderName = tenantFolderName;
    }
}
