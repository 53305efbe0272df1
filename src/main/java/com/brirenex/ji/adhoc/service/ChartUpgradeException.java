/*
 * Carries the unsupported old chart type code alongside the message, so callers can report which
 * type failed to upgrade.
 */
package com.brirenex.ji.adhoc.service;

import com.brirenex.jasperserver.api.JSException;

public class ChartUpgradeException extends JSException {

	private String oldChartType;
	
	public ChartUpgradeException(String msg, String oldChartType) {
		super(msg);
		this.oldChartType = oldChartType;
	}

	public String getOldChartType() {
		return oldChartType;
	}

}
