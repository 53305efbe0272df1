/*
 * Stand-in for com.brirenex.jasperserver.war.common.HeartbeatBean,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Holds the heartbeat settings. Once initialised, enabled and with the permission granted, it sends one heartbeat
 * (in the background) to the address in url (the setting heartbeat.url): the parameters the contributors add.
 */
package com.brirenex.jasperserver.war.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HeartbeatBean {

    private static final Log log = LogFactory.getLog(HeartbeatBean.class);

    private boolean enabled;
    private boolean askForPermission;
    private boolean permissionGranted;
    private String url;
    private List<HeartbeatContributor> contributors = new ArrayList<HeartbeatContributor>();

    public void init() {
        if (enabled && permissionGranted && url != null && !url.isEmpty()) {
            Thread sender = new Thread(this::httpCall, "heartbeat");
            sender.setDaemon(true);
            sender.start();
        }
    }

    /**
     * One heartbeat: a failed call is only logged.
     */
    public void httpCall() {
        HeartbeatCall call = new HeartbeatCall();
        for (HeartbeatContributor contributor : contributors) {
            contributor.contributeToHttpCall(call);
        }
        try {
            call.executeCall(url);
        } catch (Exception e) {
            log.debug("Heartbeat not sent to " + url, e);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public List<HeartbeatContributor> getContributors() {
        return contributors;
    }

    public void setContributors(List<HeartbeatContributor> contributors) {
        this.contributors = contributors;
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
