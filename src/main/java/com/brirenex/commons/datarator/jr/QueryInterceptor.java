package com.brirenex.commons.datarator.jr;

import java.util.Map;

import net.sf.jasperreports.engine.JRDataset;

/**
 * A hook the engine may hold for the queries ad hoc runs; each run works on its own clone, given
 * the dataset whose query runs and the parameter values it runs with.
 */
public interface QueryInterceptor {

    Object clone();

    void setDataset(JRDataset dataset);

    void setParams(Map params);
}
