package com.brirenex.ji.adhoc.service;

import com.brirenex.commons.util.Olap4jCellUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.ParameterContributor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.Cell;

/**
 * Supplies the drill-through result set kept in the HTTP session as the report's data source.
 */
public class DrillThroughParameterContributor implements ParameterContributor {

	private static final Log log = LogFactory.getLog(DrillThroughParameterContributor.class);

	public void contributeParameters(Map<String,Object> parameters) throws JRException {
		ResultSet resultSet;
		HttpServletRequest request = (HttpServletRequest)parameters.get("HTTP_SERVLET_REQUEST");
		
		// Without a request or a stored result set, the parameters are left unchanged.
		if (request!=null) {
			resultSet = (ResultSet)request.getSession().getAttribute("DRILL_RESULT_SET");
			if (resultSet!=null) {
				/*
				 * If the stored result set can't be rewound (e.g. it is already closed),
				 * rebuild it from the drill-through cell kept in the session.
				 */
				try {
					// Rewinds the result set so every fill starts from the first row.
					if(!resultSet.isBeforeFirst()){
						resultSet.beforeFirst();	
					}
				} catch (SQLException e) {
					Cell cell = (Cell)request.getSession().getAttribute("DRILL_CELL");
					try {
						// The rebuilt result set replaces the session attribute so later fills reuse it.
						resultSet = Olap4jCellUtil.drillThroughExtended(cell);
						request.getSession().setAttribute("DRILL_RESULT_SET", resultSet);
					} catch (Exception e1) {
						throw new JRException(e1);
					}
				}
				
				parameters.put(JRParameter.REPORT_DATA_SOURCE, new JRResultSetDataSource(resultSet));
			}
		}
	}

	public void dispose() {
	}
	
	
}
