package com.brirenex.commons.datarator;

import java.util.Timer;
import java.util.TimerTask;

import net.sf.ehcache.Ehcache;

/**
 * The data set cache for an Ehcache setup; its helpers run a timer that evicts the expired
 * entries of an Ehcache.
 */
public class EhCacheImpl extends DataSetCacheImpl {

    private static final long CLEANER_PERIOD_MILLIS = 60 * 1000L;

    /**
     * Starts a daemon timer that evicts the expired elements of the cache every minute.
     */
    public static Timer startCleanerThread(String name, final Ehcache cache) {
        Timer timer = new Timer(name, true);
        timer.schedule(new TimerTask() {
            public void run() {
                cache.evictExpiredElements();
            }
        }, CLEANER_PERIOD_MILLIS, CLEANER_PERIOD_MILLIS);
        return timer;
    }

    public static void shutdown(Timer timer) {
        if (timer != null) {
            timer.cancel();
        }
    }
}
