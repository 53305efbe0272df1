/*
 * Profiles the columns of JDBC table data sets by running each table's query through the ad hoc
 * engine and recording statistics as properties on the table's fields. getDatarator sets up new
 * topic metadata and a table-mode state for one table and asks the engine for its working data
 * set. analyzeTable reads each column from that data set and stores its Java type, cardinality,
 * minimum, maximum and a semantic type. analyzeTableList does this for a list of tables in order.
 * getJRType maps a type name through the injected type map.
 */
package com.brirenex.commons.semantic.mvc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.DataColumn;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import org.apache.log4j.Logger;

public class TableAnalyzer {
  public static String ROW_COUNT = "rowCount";
  public static String CARDINALITY = "cardinality";
  public static String MIN = "min";
  public static String MAX = "max";
  public static String SEMANTIC_TYPE = "semanticType";
  public static String JAVA_TYPE = "javaType";
  public static String JOIN_TABLE = "joinTable";
  public static String PRIMARY_KEY = "primary key";
  public static String FOREIGN_KEY = "foreign key";

  private static Logger log = Logger.getLogger(TableAnalyzer.class);

  private Map typeMap;
  private AdhocEngineServiceImpl engine;

  private WorkingDataSet getDatarator(JdbcTableDataSet dataset)
      throws JRException, DataSetException {
    // A new metadata object per call, so analyses of different tables share no fields.
    AdhocTopicMetadata data = engine.getAdhocMetadataFactory().getTopicMetadata();
    data.initDatasource(engine, dataset.getDatasourceId());
    data.setQueryLanguage("sql");
    data.setQueryText(dataset.getQueryDataSet().getQuery());
    // The engine reads the rows of a table-mode state that shows every field as a detail column.
    AdhocUnifiedState state = new AdhocUnifiedState("table");
    state.setFieldManager(data);
    Iterator fi = dataset.getFieldList().iterator();
    while (fi.hasNext()) {
      SemanticLayerField f = (SemanticLayerField) fi.next();
      AdhocField af = new AdhocField(f.getId(), f.getType());
      data.addField(af);
      state.insertMeasureAsLast(af.getName());
    }
    // JRException and DataSetException pass through unchanged and anything else is wrapped in a
    // DataSetException, so callers see only the two declared types.
    try {
      return (WorkingDataSet) engine.getDatarator(data, state, new HashMap());
    } catch (JRException e) {
      throw e;
    } catch (DataSetException e) {
      throw e;
    } catch (Exception e) {
      throw new DataSetException(e);
    }
  }

  public void analyzeTableList(List dataSetList)
      throws JRException, DataSetException {
    // create a map of all columns
    Map colNameMap = new HashMap();

    // augment the tables with column info
    Iterator dsi = dataSetList.iterator();
    while (dsi.hasNext()) {
      JdbcTableDataSet ds = (JdbcTableDataSet) dsi.next();
      log.warn("analyzing " + ds.getTableName());
      analyzeTable(ds);
      Iterator fi = ds.getFieldList().iterator();
      while (fi.hasNext()) {
        SemanticLayerField f = (SemanticLayerField) fi.next();
        // Groups the fields of all tables by column name, so same-named columns of different
        // tables end up in one list.
        List fieldList = (List) colNameMap.get(f.getName());
        if (fieldList == null) {
          fieldList = new ArrayList();
          colNameMap.put(f.getName(), fieldList);
        }
        fieldList.add(f);
      }
    }
  }

  public void analyzeTable(JdbcTableDataSet table)
      throws JRException, DataSetException {
    WorkingDataSet ds = getDatarator(table);
    Iterator fi = table.getFieldList().iterator();
    while (fi.hasNext()) {
      SemanticLayerField f = (SemanticLayerField) fi.next();
      // Columns are looked up by field id, the name each field was registered under in
      // getDatarator.
      DataColumn col = ds.getColumn(f.getId());

      // java type
      f.setProperty(JAVA_TYPE, col.getType().getName());

      // jr type
      TypeUtil.getSuperType(col.getType().getName());

      // cardinality, min and max
      f.setProperty(CARDINALITY, String.valueOf(col.cardinality()));
      f.setProperty(MIN, String.valueOf(col.min()));
      f.setProperty(MAX, String.valueOf(col.max()));

      // is primary key?
      String semanticType = "";
      // A primary key is an integer column whose distinct count equals the full row count. With
      // 500 rows, 500 distinct integer ids give primary key, while 480 distinct values or a unique
      // text column leave the semantic type empty.
      if ((ds.getFullRowCount() == col.cardinality()) && TypeUtil.isIntegerType(col.getType().getName())) {
        semanticType = PRIMARY_KEY;
      }
      f.setProperty(SEMANTIC_TYPE, semanticType);
    }
  }

  /**
   * Unknown type names fall back to the map's default entry; if that is missing too, null is
   * returned.
   */
  public String getJRType(String mysqlType) {
    String jrType = (String) typeMap.get(mysqlType);
    if (jrType == null) jrType = (String) typeMap.get("default");
    return jrType;
  }

  public Map getTypeMap() {
    return typeMap;
  }

  public void setTypeMap(Map typeMap) {
    this.typeMap = typeMap;
  }

  public AdhocEngineServiceImpl getEngine() {
    return engine;
  }

  public void setEngine(AdhocEngineServiceImpl engine) {
    this.engine = engine;
  }
}
