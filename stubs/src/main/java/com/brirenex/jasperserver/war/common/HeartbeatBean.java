/*
 * Stand-in for com.brirenex.jasperserver.war.common.HeartbeatBean,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Holds the heartbeat settings; this stand-in sends no heartbeat.
 */
package com.brirenex.jasperserver.war.common;

public class HeartbeatBean {

    private boolean enabled;
    private boolean askForPermission;
    private boolean permissionGranted;

    public void init() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAskForPermission() {
        return askForPermission;
    }

    public void setAskForPermission(boolean askForPermission) {
        this.askForPermission = askForPermission;
    }

    public boolean isPermissionGranted() {
        return permissionGranted;
    }

    public void setPermissionGranted(boolean permissionGranted) {
        this.permissionGranted = permissionGranted;
    }
}
