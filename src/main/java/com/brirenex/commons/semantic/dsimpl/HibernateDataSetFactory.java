/*
 * Builds data sets from Hibernate entity metadata for custom report data sources backed by a
 * Hibernate service. getSession asks the adhoc engine for the data source's service and reads back
 * the Session that the service places in a parameter map. getDataSets then turns each mapped
 * entity into a HibernateEntityDataSet. typeMap and adhocEngine are injected through setters and
 * must be set before getJRType and getSession are used.
 */
package com.brirenex.commons.semantic.dsimpl;

import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.jasperserver.api.metadata.common.domain.DataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;

/**
 * factory for datasets built from Hibernate entities
 *
 */
public class HibernateDataSetFactory extends GenericDataSetFactory {
    private static Logger log = Logger.getLogger(HibernateDataSetFactory.class);
    private AdhocEngineService adhocEngine;
    private Map typeMap;
    

    /**
     * Matches only on the exact service class name; every other kind of data source returns false.
     */
    public boolean supports(DataSource ds) {
        if (!(ds instanceof CustomReportDataSource))
            return false;
        CustomReportDataSource cds = (CustomReportDataSource) ds;
        return cds.getServiceClass().equals("example.cds.HibernateDataSourceService");
    }

    public List getDataSets(DataSource ds) throws Exception{
        List dsList = new ArrayList();
        
        Session sess = getSession(ds);
        // One data set per entity name in the session factory's metadata, each tagged with the
        // source's URI and its entity name.
        Set entityNames = sess.getSessionFactory().getAllClassMetadata().keySet();
        for (Iterator cli = entityNames.iterator(); cli.hasNext(); ){
            String className = (String)cli.next();
            ClassMetadata meta = sess.getSessionFactory().getClassMetadata(className);
            HibernateEntityDataSet dset = new HibernateEntityDataSet(meta);
            dset.setDatasourceId(ds.getURIString());
            dset.setEntityName(className);
            dsList.add(dset);
        }
        return dsList;
    }
    
    public DataSet createDataSetFromQuery(DataSource ds, String query) throws SQLException {
        return null;
    }
    
    public Session getSession(DataSource datasource){
        ReportDataSourceService svc = adhocEngine.createDataSourceService((ReportDataSource)datasource);
        // The service fills this map, and the session is read back under the HIBERNATE_SESSION
        // key; null comes back if the service put none there.
        Map params = new HashMap();
        svc.setReportParameterValues(params);
        return (Session)params.get("HIBERNATE_SESSION");
    }
    public AdhocEngineService getAdhocEngine() {
        return adhocEngine;
    }

    public void setAdhocEngine(AdhocEngineService adhocEngine) {
        this.adhocEngine = adhocEngine;
    }
    
    /**
     * Unknown types fall back to the "default" entry; the result is null if the map has neither.
     */
    public String getJRType(String mysqlType){
    	String jrType = (String)(typeMap.get(mysqlType));
    	if (jrType == null)
    		jrType = (String)(typeMap.get("default"));
    	
    	return jrType;
    }

	public Map getTypeMap() {
		return typeMap;
	}

	public void setTypeMap(Map typeMap) {
		this.typeMap = typeMap;
	}

}
