package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSourceService;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.io.Serializable;
import java.util.Map;

/**
 * The DataSourceService implementation for the {@link DataDefinerUnitDataSourceServiceFactory}
 * 
 * This class keeps track of the service instance and the DataDefinerUnit information (mainly the definition)
 * 
 *
 */
public class DataDefinerUintDataSourceService implements ReportDataSourceService, Serializable {
	private static final long serialVersionUID = 1L;
	
	private SemanticLayerDataSourceService slDSS;
	private DataDefinerUnit ddu;
	
	
	/**
	 * Both references are stored as given, with no null check. A null service only fails later,
	 * when one of the delegating methods is called.
	 */
	public DataDefinerUintDataSourceService(SemanticLayerDataSourceService slDSS, DataDefinerUnit ddu) {
		this.slDSS = slDSS;
		this.ddu = ddu;
	}

	/** (non-Javadoc)
	 * @see com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService#closeConnection()
	 */
	public void closeConnection() {
		// This wrapper holds no connection of its own, so closing is left to the wrapped
		// semantic-layer service.
		slDSS.closeConnection();
	}


	/** (non-Javadoc)
	 * @see com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService#setReportParameterValues(java.util.Map)
	 */
	public void setReportParameterValues(Map map) {
		// The parameter map is handed to the wrapped service unchanged.
		slDSS.setReportParameterValues(map);
	}

}
