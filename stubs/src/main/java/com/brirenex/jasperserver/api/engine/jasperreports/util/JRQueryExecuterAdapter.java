/*
 * Stand-in for com.brirenex.jasperserver.api.engine.jasperreports.util.JRQueryExecuterAdapter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Runs a repository query through the report library's query executer of its language, on the connection or data
 * source that the data source service put among the parameter values.
 */
package com.brirenex.jasperserver.api.engine.jasperreports.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.DatasetExecution;
import net.sf.jasperreports.repo.SimpleRepositoryContext;

import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.map.LinkedMap;

public class JRQueryExecuterAdapter {

    /**
     * The rows of the query in their order: the value of the key column mapped to the values of the result columns.
     * Each given value is a parameter of the query; a later row with the same key replaces the earlier one.
     */
    public static OrderedMap executeQuery(Query query, String keyColumn, String[] resultColumns, Map parameterValues) {
        try {
            JasperDesign design = new JasperDesign();
            design.setName("query");
            JRDesignQuery designQuery = new JRDesignQuery();
            designQuery.setLanguage(query.getLanguage());
            designQuery.setText(query.getSql());
            design.setQuery(designQuery);
            Set<String> columns = new LinkedHashSet<String>();
            columns.add(keyColumn);
            if (resultColumns != null) {
                for (String column : resultColumns) {
                    columns.add(column);
                }
            }
            for (String column : columns) {
                JRDesignField field = new JRDesignField();
                field.setName(column);
                field.setValueClass(Object.class);
                design.addField(field);
            }
            for (Object name : parameterValues.keySet()) {
                if (name instanceof String && !design.getParametersMap().containsKey(name)) {
                    JRDesignParameter parameter = new JRDesignParameter();
                    parameter.setName((String) name);
                    parameter.setValueClass(Object.class);
                    design.addParameter(parameter);
                }
            }
            JasperReport report = JasperCompileManager.compileReport(design);
            final Map<String, JRField> fields = new HashMap<String, JRField>();
            for (JRField field : report.getMainDataset().getFields()) {
                fields.put(field.getName(), field);
            }
            final String[] rowColumns = resultColumns == null ? new String[0] : resultColumns;
            final OrderedMap rows = new LinkedMap();
            new DatasetExecution(SimpleRepositoryContext.of(DefaultJasperReportsContext.getInstance()), report, parameterValues)
                    .evaluateDataSource((JRDataSource dataSource, Map<String, Object> values) -> {
                        while (dataSource.next()) {
                            Object[] row = new Object[rowColumns.length];
                            for (int i = 0; i < rowColumns.length; i++) {
                                row[i] = dataSource.getFieldValue(fields.get(rowColumns[i]));
                            }
                            rows.put(dataSource.getFieldValue(fields.get(keyColumn)), row);
                        }
                    });
            return rows;
        } catch (Exception e) {
            throw new JSExceptionWrapper(e);
        }
    }
}
