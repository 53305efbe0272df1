package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.ji.adhoc.service.AdhocEngineService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is used to process a specified domain and create a query around 
 * it.<br>
 */
public class AdhocDomainMetadataBase extends AdhocTopicMetadata
{
  /**
   * Processed schema version of the domain
   */
  protected SchemaImpl slSchema;

  /**
   * Semantic Layer Factory
   */
  protected SemanticLayerFactory slFactory;
  
  /**
   * Any parameters for the dataset
   */
  protected Map<String, ?> reportParameters;
  
	/**
   * Class constructor taking either a semantic layer data source or a data source URI,
   * plus optional report parameters
	 */
	AdhocDomainMetadataBase(AdhocEngineService adhocEngine, String datasourceURI, 
      SemanticLayerDataSource sl, Locale currentLocale, TimeZone timeZone, 
      Map<String, ?> reportParameters)
	{
		super(adhocEngine, currentLocale, timeZone);
		
    this.reportParameters = reportParameters;
		// With sl, postProcessDatasource must run before initAllFields, which reads slSchema.
		// Without sl, the URI path also post-processes but builds no fields. If both sl and
		// adhocEngine are null, nothing is loaded.
		if (sl != null) {
  		super.setDatasource(adhocEngine, sl);
  		postProcessDatasource(adhocEngine);
  
  		initAllFields();
		} else if (adhocEngine != null) {
      initDatasource(adhocEngine, datasourceURI);
		}

    // Set up parameters for the expression evaluator
    if (reportParameters != null) {
      for (String paramName : reportParameters.keySet()) {
        setParameter(new ParameterImpl(paramName, reportParameters.get(paramName)));
      }
    }

    setLocale(currentLocale);
	}
	
  /**
   * Constructor with schema object provided
   * @param schema
   */
  public AdhocDomainMetadataBase(SchemaImpl schema) {
    // No fields are built and reportParameters stays null; callers must run initAllFields
    // themselves.
    this.slSchema = schema;
  }

  public void initDatasource(AdhocEngineService adhocEngine, String datasourceURI) {
    super.initDatasource(adhocEngine, datasourceURI);
    postProcessDatasource(adhocEngine);
  }

  /**
   * Create AdhocFields from the ReportFields
   * in the domain
   */
  protected void initAllFields()
  {
    // Top-level items get only their flat id; items inside groups also get a hierarchical id.
    List<Item> topItemsList = slSchema.getItems();
    if (topItemsList != null) {
      for (Item item : topItemsList) {
        addField(item);
      }
    }

    List<ItemGroup> topItemGroupList = slSchema.getItemGroups();
    if (topItemGroupList == null) {
      return;
    }
            
    // Each top group's own id starts the path, e.g. group "sales" gives base id "sales".
    for (ItemGroup topItemGroup :topItemGroupList) {
      String baseId = topItemGroup.getId();
      addItemGroups(topItemGroup, baseId);
    }
  }

  /**
   * Recursive method which adds the locator fields with full ID. 
   * Drills down into item groups.  
   * 
   * @param group
   * @param baseId
   */
  private void addItemGroups(ItemGroup group, String baseId) {
    if (group.getItemGroups() != null) {
      for (ItemGroup itemGroup: group.getItemGroups()) {
        // Example: base "sales" and child group "region" give "sales.region". An empty base id
        // produces no leading dot.
        String nextBaseId = baseId + (baseId.length() > 0 ? "." : "") + itemGroup.getId();
        addItemGroups(itemGroup, nextBaseId);
      }
    }
    
    if (group.getItems() != null) {
      for (Item item: group.getItems()) {
        addField(item);
        // Every grouped item is registered twice: once as "city" and once as "sales.region.city".
        addHierarchyField(item, baseId);
      }
    }
  }
  
  private void addHierarchyField(Item item, String baseId) {
    // add hierarchical field
    String flatId = item.getId();
    String hierarchyId = baseId + (baseId.length() > 0 ? "." : "") + flatId;
    // The type is looked up by flat id; the hierarchical id is only the field's key, and display
    // stays the flat id.
    AdhocField newFieldByHierarchy = new AdhocField(hierarchyId, slSchema.getPresentationObjectJavaTypeById(flatId));
    newFieldByHierarchy.setDisplay(flatId);
    newFieldByHierarchy.setProperty("dimensionOrMeasure", item.getDimensionOrMeasure());
    addField(newFieldByHierarchy);
    setField(newFieldByHierarchy);
  }

  // The location of field is not needed, using flattened id instead of hierarchical id
  private void addField(Item item) {
    String flatId = item.getId();
    AdhocField newField = new AdhocField(flatId, slSchema.getPresentationObjectJavaTypeById(flatId));
    newField.setDisplay(flatId);
    newField.setProperty("dimensionOrMeasure", item.getDimensionOrMeasure());
    addField(newField);
    setField(newField);
  }

  /**
   * Save the slfactory and slschema from the parameter values filled in by the data source service
   */
  @SuppressWarnings("unchecked")
  private void postProcessDatasource(AdhocEngineService adhocEngine)
  {
    // A copy is filled so the service's writes never reach the caller's map. If the service does
    // not set "slFactory" or "slSchema", those fields become null.
    Map<String, Object> params = reportParameters != null ? new HashMap<String, Object>(reportParameters) : new HashMap<String, Object>();
    getDataSourceService().setReportParameterValues(params);

    slFactory = (SemanticLayerFactory)params.get("slFactory");
    slSchema = (SchemaImpl)params.get("slSchema");
  }

  protected boolean isParameter(Variable var)
  {
    // Matches the variable's full name against the report parameter keys; false when no parameters
    // were given.
    return reportParameters != null && reportParameters.containsKey(var.getFullName());
  }
}
