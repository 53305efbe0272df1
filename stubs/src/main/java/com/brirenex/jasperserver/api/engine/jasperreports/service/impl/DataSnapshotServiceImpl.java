/*
 * Stand-in for the host server's DataSnapshotService bean (com.brirenex.jasperserver), which these parts plug into:
 * the data snapshot a report run recorded (the data cache handler of its report context) is kept in memory under
 * an id, which the report unit refers to.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.service.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotPersistResult;
import com.brirenex.jasperserver.api.engine.jasperreports.service.DataSnapshotService;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.jasperreports.data.cache.DataCacheHandler;
import net.sf.jasperreports.data.cache.DataSnapshot;
import net.sf.jasperreports.engine.ReportContext;

public class DataSnapshotServiceImpl implements DataSnapshotService {

    private final Map<Long, DataSnapshot> snapshots = new ConcurrentHashMap<Long, DataSnapshot>();
    private final AtomicLong lastId = new AtomicLong();
    private RepositoryService repository;

    /**
     * Without a populated, persistable snapshot in the report context the existing one stays. A snapshot already
     * kept under the existing id is no change; another one replaces it under that id, or gets a new id.
     */
    public DataSnapshotPersistResult persistDataSnapshot(ExecutionContext context, ReportContext reportContext, Long existingSnapshotId) {
        DataSnapshotPersistResult result = new DataSnapshotPersistResult();
        result.setSavedSnapshotId(existingSnapshotId);
        DataSnapshot snapshot = getDataSnapshot(reportContext);
        if (snapshot == null || !snapshot.isPersistable()
                || (existingSnapshotId != null && snapshots.get(existingSnapshotId) == snapshot)) {
            return result;
        }
        Long id = existingSnapshotId != null ? existingSnapshotId : Long.valueOf(lastId.incrementAndGet());
        snapshots.put(id, snapshot);
        result.setSavedSnapshotId(id);
        result.setChanged(true);
        return result;
    }

    /**
     * Keeps the snapshot of the report unit; true when the unit got a new snapshot id and was saved with it.
     */
    public boolean saveAutoReportDataSnapshot(ExecutionContext context, ReportContext reportContext, ReportUnit reportUnit) {
        DataSnapshotPersistResult result = persistDataSnapshot(context, reportContext, reportUnit.getDataSnapshotId());
        Long savedId = result.getSavedSnapshotId();
        if (savedId == null || savedId.equals(reportUnit.getDataSnapshotId())) {
            return false;
        }
        ReportUnit stored = (ReportUnit) repository.getResource(context, reportUnit.getURIString(), ReportUnit.class);
        stored.setDataSnapshotId(savedId);
        repository.saveResource(context, stored);
        return true;
    }

    /** The snapshot kept under the id, or null. */
    public DataSnapshot getDataSnapshot(Long id) {
        return snapshots.get(id);
    }

    private static DataSnapshot getDataSnapshot(ReportContext reportContext) {
        Object handler = reportContext == null ? null : reportContext.getParameterValue(DataCacheHandler.PARAMETER_DATA_CACHE_HANDLER);
        if (handler instanceof DataCacheHandler && ((DataCacheHandler) handler).isSnapshotPopulated()) {
            return ((DataCacheHandler) handler).getDataSnapshot();
        }
        return null;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }
}
