package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.ji.adhoc.action.vo.ReportDetails;

/**
 * Allows to create data / report {@link Resource}s based on {@link AdhocDataView}
 * 
 *
 */
public interface AdhocDataViewRepositoryService {

	/**
	 * Generates Report that can be stored into repository.
	 * 
	 * @param context is {@link ExecutionContext} instance.
	 * @param reportDetails data object specifying details about new report.
	 * @return {@link com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit} instance
	 * @throws Exception if Data View not found at specified uri
	 */
	public abstract ReportUnit generateReport(ExecutionContext context, ReportDetails reportDetails) throws Exception;

	/**
	 * Generates Report that can be used only locally.
	 * 
	 * @param context is {@link ExecutionContext} instance.
	 * @param reportDetails data object specifying details about new report.
	 * @return {@link com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit} instance
	 * @throws Exception if Data View not found by specified uri
	 */
	ReportUnit generateLocalReport(ExecutionContext context, ReportDetails reportDetails) throws Exception;
	
	/**
	 * Checks if report resource is exist.
	 * 
	 * @param context is {@link ExecutionContext} instance.
	 * @param reportDetails data object specifying details about new report.
	 * @return <code>true</code> then report already has persisted.
	 * @throws Exception if {@link ReportDetails} is incorrect
	 */
	boolean reportExists(ExecutionContext context, ReportDetails reportDetails) throws Exception;
	
	/**
	 * Generates report resource URI.
	 * 
	 * @param reportDetails data object specifying details about new report.
	 * @return report resource URI
	 * @throws Exception if {@link ReportDetails} is incorrect
	 */
	String generateReportUri(ReportDetails reportDetails) throws Exception;
}
