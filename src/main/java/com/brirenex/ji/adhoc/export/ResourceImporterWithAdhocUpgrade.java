/*
 * Runs the tenant-aware import in the parent, then, unless disabled, runs the ad hoc upgrade
 * executor and appends its messages to the import's message list.
 */
package com.brirenex.ji.adhoc.export;

import com.brirenex.jasperserver.multipleTenancy.export.MultiTenancyResourceImporter;
import com.brirenex.ji.adhoc.service.AdhocUpgradeExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Run Adhoc resources upgrade after resource import
 */
public class ResourceImporterWithAdhocUpgrade extends MultiTenancyResourceImporter {

    private AdhocUpgradeExecutor adhocUpgradeExecutor;
    private boolean doUpgrade = true;

    @Override
    public List<String> process() {
        List<String> messages = super.process();
        // A null from the parent becomes an empty list so upgrade messages can still be added and
        // callers always get a list.
        if (messages == null) {
            messages = new ArrayList<String>();
        }

        // True by default; when set false only the import's messages are returned and the executor
        // is not called, so it may be left unset.
        if (doUpgrade) {
            List<String> adhocMessages = adhocUpgradeExecutor.upgrade();
            if (adhocMessages != null) {
                messages.addAll(adhocMessages);
            }
        }
        return messages;
    }

    public void setAdhocUpgradeExecutor(AdhocUpgradeExecutor adhocUpgradeExecutor) {
        this.adhocUpgradeExecutor = adhocUpgradeExecutor;
    }

    public AdhocUpgradeExecutor getAdhocUpgradeExecutor() {
        return adhocUpgradeExecutor;
    }

    public void setDoUpgrade(boolean doUpgrade) {
        this.doUpgrade = doUpgrade;
    }
}
