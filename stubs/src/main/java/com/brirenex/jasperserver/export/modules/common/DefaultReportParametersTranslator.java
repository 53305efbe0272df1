/*
 * Stand-in for com.brirenex.jasperserver.export.modules.common.DefaultReportParametersTranslator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.export.modules.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;

public class DefaultReportParametersTranslator {

    private RepositoryService repository;

    public RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    /**
     * One bean per value: its name, and the value as an array (the elements of a collection or array, else the
     * value alone; none for null).
     */
    public ReportParameterValueBean[] getBeanParameterValues(String reportUnitURI, Map<String, Object> values) {
        if (values == null) {
            return null;
        }
        List<ReportParameterValueBean> beans = new ArrayList<ReportParameterValueBean>(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            ReportParameterValueBean bean = new ReportParameterValueBean();
            bean.setName(entry.getKey());
            bean.setValues(value == null ? new Object[0]
                    : value instanceof Collection ? ((Collection) value).toArray()
                    : value instanceof Object[] ? (Object[]) value : new Object[] {value});
            beans.add(bean);
        }
        return beans.toArray(new ReportParameterValueBean[beans.size()]);
    }

    public Map<String, Object> getParameterValues(String reportUnitURI, ReportParameterValueBean[] beanValues, ExecutionContext context) {
        if (beanValues == null || beanValues.length == 0) {
            return null;
        }
        return getParameterValues((ReportUnit) repository.getResource(context, reportUnitURI, ReportUnit.class), beanValues, context);
    }

    /**
     * Back to values: a bean with one value gives that value, with none null, with more a list of them.
     */
    public Map<String, Object> getParameterValues(ReportUnit reportUnit, ReportParameterValueBean[] beanValues, ExecutionContext context) {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (ReportParameterValueBean bean : beanValues) {
            Object[] beanValue = bean.getValues() == null ? new Object[0] : bean.getValues();
            values.put(bean.getName(), beanValue.length == 0 ? null
                    : beanValue.length == 1 ? beanValue[0] : new ArrayList<Object>(Arrays.asList(beanValue)));
        }
        return values;
    }
}
