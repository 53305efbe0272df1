package com.brirenex.jasperserver.jive.pro;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.CopyDestinationExistsException;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

import net.sf.jasperreports.engine.ReportContext;

public interface ReportSaveService
{
	/**
	 * Outcome of a save. REPORT_UPDATED takes precedence over SNAPSHOT_UPDATED, and NO_CHANGES is
	 * returned only when neither the unit nor the snapshot changed.
	 */
	public enum ReportUpdateResult {NO_CHANGES, SNAPSHOT_UPDATED, REPORT_UPDATED}
	
	/**
	 * Saves the current report as modified by a Jive viewer.
	 */
	public ReportUpdateResult saveReport(
			ExecutionContext context, 
			ReportContext reportContext, 
			ReportUnit cachedRepositoryRU
			);
	
	/**
	 * Saves a copy of the current report as modified by a Jive viewer.
	 */
	public String saveReportAs(
			ExecutionContext context, 
			ReportContext reportContext, 
			ReportUnit cachedRepositoryRU,
			String folderURI, 
			String label, 
			String description,
			boolean overwrite
			) throws CopyDestinationExistsException;
}
