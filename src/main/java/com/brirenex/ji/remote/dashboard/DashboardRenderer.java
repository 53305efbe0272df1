/*
 * Callable dashboard render task that reports progress and can be disposed.
 */
package com.brirenex.ji.remote.dashboard;

import java.util.concurrent.Callable;

public interface DashboardRenderer<R extends RenderedDashboard> extends Callable<R> {

    int getProgress();

    void dispose();

}
