/*
 * Report unit resource type that reports DataDefinerUnit as its implementing interface and adds
 * nothing else to ReportUnitImpl.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;

import java.io.Serializable;

public class DataDefinerUnitImpl extends ReportUnitImpl implements
		DataDefinerUnit, Serializable {
	
	protected Class getImplementingItf() {
		return DataDefinerUnit.class;
	}


}
