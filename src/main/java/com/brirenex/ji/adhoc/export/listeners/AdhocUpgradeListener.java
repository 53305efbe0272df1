package com.brirenex.ji.adhoc.export.listeners;

import com.brirenex.ji.adhoc.service.AdhocUpgradeExecutor;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Perform Adhoc to JR resources upgrade running at repository startup.
 *
 * Triggered by ContextRefreshedEvent event.
 */

public class AdhocUpgradeListener implements ApplicationListener<ContextRefreshedEvent> {

    private AdhocUpgradeExecutor adhocUpgradeExecutor;
    // run the upgrade only once
    private boolean upgraded = false;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        if (!upgraded) {
            upgraded = true;
            adhocUpgradeExecutor.upgrade();
        }
    }

    public void setAdhocUpgradeExecutor(AdhocUpgradeExecutor adhocUpgradeExecutor) {
        this.adhocUpgradeExecutor = adhocUpgradeExecutor;
    }
}
