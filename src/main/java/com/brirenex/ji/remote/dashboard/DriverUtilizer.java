/*
 * Closes PhantomJS drivers on one background thread, so callers never block on shutdown. utilize()
 * enqueues a driver, and run() takes each in turn and calls close then quit. Runtime failures from
 * either call are ignored, so one broken driver doesn't stop the loop. An interrupt ends the
 * thread.
 */
package com.brirenex.ji.remote.dashboard;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.openqa.selenium.phantomjs.PhantomJSDriver;

public class DriverUtilizer extends Thread {

    private BlockingQueue<PhantomJSDriver> queue = new LinkedBlockingDeque<PhantomJSDriver>();

    public DriverUtilizer() {
        super("PhantomJSDriverUtilizer");
        // The thread starts itself here, so creating an instance is enough to begin draining the
        // queue.
        this.start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                PhantomJSDriver driver = queue.take();
                try {
                    driver.close();
                } catch (RuntimeException e) {
                }
                try {
                    driver.quit();
                } catch (RuntimeException e) {
                }
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    public void utilize(PhantomJSDriver driver) {
        try {
            queue.put(driver);
        } catch (InterruptedException e) {
        }
    }
}
