/*
 * Notified with a collector's id when the diagnostic service deletes it, after the collector is
 * stopped.
 */
package com.brirenex.ji.diagnostic;

public interface DiagnosticCollectorListener {

    void onDelete(String id);

}
