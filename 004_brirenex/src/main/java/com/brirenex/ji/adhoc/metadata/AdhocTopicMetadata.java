package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformer;
import com.brirenex.commons.dataset.expr.ExpressionValidator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldVariable;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesUtil;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;

/**
 * AdhocTopicMetadata is the container for the contents of a Topic, plus additional properties
 * needed to maintain and update the Topic.
 * <p>this is essentially a topic JRXML, presented in Adhoc form
 * This class is not thread-safe, each AdhocData instance should be used by only one thread
 * 
 */
public class AdhocTopicMetadata  extends AdhocAbstractMetadata implements AdhocMetadata, Cloneable, Serializable
{
	protected static Logger log = Logger.getLogger(AdhocTopicMetadata.class);
	// Additional dataset property holding the URI of the topic report unit this Topic was derived from
	public static String TOPICREPORTUNITURI_PROP = "com.brirenex.jasperserver.api.metadata.jasperreports.domain.TopicReportUnit";

	// JRXML version needed for maintain metadata compatibility across changes
	public static String VERSION_PROP = "adhoc.metadata.version";
	
	// Datasource adapter property
	public static String DATAADAPTER_PROP = "net.sf.jasperreports.data.adapter";
	
	// Property indicating the variable prefix and suffix chars
	public static String ESCAPED_VARIABLE_CHARS_PROP = "adhoc.topic.escape.variable.chars";
	
	// the database query
	private String queryText;
	private String queryLanguage;
	private Map<String, JRParameter> queryParameters = new HashMap<String, JRParameter>();
	private ReportDataSourceService dsService;
	
	// Concept of the kind of report this should be displayed as, e.g. table, chart,crosstab
	private String adhocReportType = "table";
	
	// cached columns, dimensions and levels
	private List<AdhocDimension> nonMeasureDimensionList;
	/**
	 * Initializers run in textual order, so the Measures dimension exists before initCollections
	 * puts it into dimensionMap. initMeasuresDimension returns the existing instance when one is
	 * already set.
	 */
	private AdhocDimension measuresDimension = initMeasuresDimension();
	private Map<String, AdhocDimension> dimensionMap;
	private List<AdhocDimension> allDimensions = null;
	private List<AdhocField> measures;
	private Map<String, AdhocField> measureMap;
	
	// CACHED DATA
	// cache variables
	private String dataAdapter;
	// original topic report unit URI
	private String originalTopicReportUnitUri;
	private JRDataset dataset;
     // Map field names (variables) to AdhocFields
	private Map<String, AdhocField> varMap = new HashMap<String, AdhocField>();
	
	// Semantic Layer info. Note this assumes that we don't have a mixed vanilla and semantic layer job. 
	private SchemaImpl domainSchema;
	private SemanticLayerFactory semanticLayerFactory;
	
	// 5.5 to 5.6 upgrade functions. Get the mapping of functions to actual function names.
	// as for the different upgrade maps, match them based on their function type.
	private Map<String,String> upgradeMap56percentOf = new HashMap<String,String>();
	private Map<String,String> upgradeMap56singleArgFunctions = new HashMap<String,String>();
	private Map<String,String> upgradeMap56dualArgFunctions = new HashMap<String,String>();
	private ReportDataSource datasource;
	private AdhocEngineService adhocEngineService = null;
	private Map<String, String> jrxmlProperties = new HashMap<String, String>();

	private enum Upgrade56Functions {
		PERCENT_OF("PercentOf") {} , SINGLE_ARG("SingleArg"){}, DUAL_ARG("DualArg"){}, NOT_APPLICABLE("NotApplicable");
		  private String typeName;
		  Upgrade56Functions (String typeName) {
			    this.typeName = typeName;
			  }
		  }
	
	/**
	 * Create empty topic metadata
	 * @param adhocEngine
	 * @param tz - the topic timezone
	 * @param locale - the locale for the topic report (unit)
	 */
	public AdhocTopicMetadata(AdhocEngineServiceImpl adhocEngine, Locale locale, TimeZone tz)
	{
		super();
		// The collections are built before anything else runs so that "Measures" is already
		// registered in dimensionMap. measuresDimension is itself non-null by now, because field
		// initializers run before the constructor body.
		initCollections();
		this.setLocale(locale);
		this.setTimeZone(tz);
		// init the expression evaluator
		if (adhocEngine != null)
			this.createExpressionEvaluator(adhocEngine.getBeanFactory(), adhocEngine.getExpressionEvaluatorBeanName());
		
		// This may be null when the topic is built without an engine. In that case no expression
		// evaluator is created either.
		this.adhocEngineService = (AdhocEngineService) adhocEngine;
	}
	
	
	/**
	 * Create topic metadata from an existing topic report unit
	 * @param adhocEngine
	 * @param topicReportUnit
	 */
	public AdhocTopicMetadata(AdhocEngineServiceImpl adhocEngine, ReportUnit topicReportUnit, Locale locale, TimeZone tz)
	{
		this(adhocEngine, locale, tz);

		if (topicReportUnit != null)
			this.originalTopicReportUnitUri = topicReportUnit.getURIString();
		initFromTopic(adhocEngine, topicReportUnit);
	}
	
	/**
	 * Create topic metadata from an existing topic report unit
	 * @param adhocEngine
	 * @param topicReportUnit
	 * @param repoPathTransformer 
	 */
	public AdhocTopicMetadata(AdhocEngineServiceImpl adhocEngine, ReportUnit topicReportUnit, Locale locale, TimeZone tz, RepositoryPathTransformer repoPathTransformer)
	{
		this(adhocEngine, locale, tz);
		// The path transformer is set before initFromTopic, so it is already in place while the
		// report unit is loaded.
		this.repoPathTransformer = repoPathTransformer;
		// The URI is recorded before the JRXML is loaded. setReport only fills
		// originalTopicReportUnitUri when it is still null, so the report unit's own URI wins over
		// any URI property stored in the JRXML.
		if (topicReportUnit != null)
			this.originalTopicReportUnitUri = topicReportUnit.getURIString();
		initFromTopic(adhocEngine, topicReportUnit);
	}
	
	private void initCollections()
	{
		// dimensionMap is a LinkedHashMap, so "Measures" stays the first key and insertion order
		// is kept.
		dimensionMap = new LinkedHashMap<String, AdhocDimension>();
		dimensionMap.put("Measures", measuresDimension);
		// Setting this to null forces getDimensions to rebuild the combined list on the next call.
		this.allDimensions = null;
		this.nonMeasureDimensionList = new ArrayList<AdhocDimension>();
		this.measures = new ArrayList<AdhocField>();
		this.measureMap = new LinkedHashMap<String, AdhocField>();
		
		// From server version 5.5 to server version 5.6, a series of functions' names were changed.
		// And the topic supposed to be auto-upgraded.
		//
		// So, here are the right statements that maps the deprecated functions to the new ones.
		setUpgradeMaps();
		
	}

	/**
	 * Keys are upper case and every lookup upper-cases the name first, so matching ignores case.
	 * Lookups check percent-of, then single-argument, then dual-argument functions. Calling this
	 * again just rewrites the same keys with the same values.
	 */
	private void setUpgradeMaps() {
		//percent of functions. Total is done through "Total" in columns and/or rows
		this.upgradeMap56percentOf.put("PERCENTOFROWPARENT","RowGroup");
		this.upgradeMap56percentOf.put("PERCENTOFROW", "RowTotal");
		
		this.upgradeMap56percentOf.put("PERCENTOFCOLUMNPARENT","ColumnGroup");
		this.upgradeMap56percentOf.put("PERCENTOFCOLUMN", "ColumnTotal");
		
		// Lookups are exact map matches, so "PERCENT" never captures "PERCENTOFROW".
		this.upgradeMap56percentOf.put("PERCENT", "Total");
		
		//single argument
		this.upgradeMap56singleArgFunctions.put("SUM","Sum");
		this.upgradeMap56singleArgFunctions.put("AVERAGE","Average");
		this.upgradeMap56singleArgFunctions.put("AVG","Average");
		this.upgradeMap56singleArgFunctions.put("MAX","Max");
		this.upgradeMap56singleArgFunctions.put("HIGHEST","Max");
		this.upgradeMap56singleArgFunctions.put("MIN","Min");
		this.upgradeMap56singleArgFunctions.put("LOWEST","Min");
		this.upgradeMap56singleArgFunctions.put("DISTINCTCOUNT","CountDistinct");
		this.upgradeMap56singleArgFunctions.put("COUNT","CountAll");
		this.upgradeMap56singleArgFunctions.put("ROUND","Round");
		this.upgradeMap56singleArgFunctions.put("RANK","Rank");
		this.upgradeMap56singleArgFunctions.put("ABSOLUTE","Absolute");
		this.upgradeMap56singleArgFunctions.put("ABS","Absolute");
		
		//dual argument
		this.upgradeMap56dualArgFunctions.put("DATEDIFFINSECONDS","ElapsedSeconds");
		this.upgradeMap56dualArgFunctions.put("DATEDIFFINMINUTES","ElapsedMinutes");
		this.upgradeMap56dualArgFunctions.put("DATEDIFFINHOURS","ElapsedHours");
		this.upgradeMap56dualArgFunctions.put("DATEDIFFINDAYS","ElapsedDays");
		this.upgradeMap56dualArgFunctions.put("DATEDIFFINWEEKS","ElapsedWeeks");
		this.upgradeMap56dualArgFunctions.put("DATEDIFFINMONTHS","ElapsedMonths");
		this.upgradeMap56dualArgFunctions.put("DATEDIFFINQUARTERS","ElapsedQuarters");
		this.upgradeMap56dualArgFunctions.put("DATEDIFFINYEARS","ElapsedYears");
	}

	
	/**
	 * init datasource service and URI
	 * @param adhocEngine
	 */
	private void initDatasource(AdhocEngineService adhocEngine, ReportDataSource ds) 
	{
	   	setDataSourceService(adhocEngine.createDataSourceService(ds));
	   	setDataSourceURI(ds.getURIString());
	}
	
	/**
	 * Copy fields from a topic report unit
	 * @param topicReportUnit
	 */
	private void initFromTopic(AdhocEngineServiceImpl adhocEngine, ReportUnit topicReportUnit)
	{
		reportURI = topicReportUnit.getURI();

		// When domain topics may act as data sources, the topic unit itself is passed in as the
		// data source.
		if (adhocEngine.isAllowDomainTopicAsDataSource() && topicReportUnit instanceof DataDefinerUnit) {
			DataDefinerUnit ddu = (DataDefinerUnit)topicReportUnit;
			initDatasource(adhocEngine, ddu);
		} else {
			initDatasource(adhocEngine, topicReportUnit.getDataSource());
		}
		
		// The data source must be set up first. initFields loads the resource bundle only when a
		// data source service exists. initDomainQuery runs last because it needs the datasource,
		// the semantic layer factory and the JRXML properties that initFromJRXML collects.
		initFromJRXML(adhocEngine, topicReportUnit, adhocEngine.getFinalFileResource(topicReportUnit.getMainReport()));
		this.initDomainQuery(adhocEngine, topicReportUnit);
	}
	
	/**
	 * Read dataStrategyControl.xml and domainQuery.xml from the topicOrView resource.
	 * This is only meaningful for views and domains. It is called for all resources, but is a null-op
	 * for resources that are not views or domains.
	 */
	protected void initDomainQuery(AdhocEngineServiceImpl adhocEngine, ResourceContainer topicOrView) {
		// semanticLayerFactory is only assigned for a SemanticLayerDataSource, so this guard has
		// to stay ahead of every use of the factory.
		if (!(this.datasource instanceof SemanticLayerDataSource)) return;
		
        try {
			// A domain query may carry its own data strategy control. Older resources keep it in a
			// separate dataStrategyControl.xml.
			setDomainQuery((AbstractSemanticLayerDataSet)
				semanticLayerFactory.getObjectFromXMLResource(topicOrView, "domainQuery.xml", AbstractSemanticLayerDataSet.class));	
			
			// dq may have it's own copy of dataStrategyControl (new style) or have one as a separate file (old style). Read both.
			if (getDomainQuery() != null){
				setDataStrategyControl(getDomainQuery().getDataStrategyControl());
			} else {
				setDataStrategyControl((DataStrategyControl) semanticLayerFactory.getObjectFromXMLResource(topicOrView, "dataStrategyControl.xml", DataStrategyControl.class));
			}
		} catch (Exception e) {
			// Any failure while reading either XML resource aborts construction.
			throw new IllegalArgumentException("exception reading dataStrategyControl.xml from " + topicOrView.getURI(),e);
		}
        // The fallback control is built from the JRXML properties, which is why initFromJRXML has
        // to run before this method.
        if (getDataStrategyControl() == null) {
        	// vanilla SemanticLayerDataSource and Topics don't have a DSC
        	this.setDataStrategyControl(new DataStrategyControlImpl(getJrxmlProperties()));
        }
	}
	
	/**
	 * copy fields, parameters, query and properties from a topic JRXML
	 * @param adhocEngine
	 * @param container URI to the topic, or other container that supports xml resources and points to datasource
	 * @param jrxmlResource
	 */
	protected void initFromJRXML(AdhocEngineServiceImpl adhocEngine, ResourceContainer container, FileResource jrxmlResource)
	{
        try {
			// setReport also caches the data adapter and, if not already set, the original topic
			// URI from the loaded report.
			setReport(JRXmlLoader.load(adhocEngine.getFileResourceDataStream(jrxmlResource)));
        } catch (Exception e) {
        	throw new IllegalArgumentException("unexpected exception loading report from file resource " + jrxmlResource.getURI(),e );
        }
		// read the escaped variable chars into the expression evaluator
		try {
			// A missing property or a failing evaluator is ignored below, and the evaluator keeps
			// its current escape characters.
			String var = getReport().getProperty(ESCAPED_VARIABLE_CHARS_PROP);
			if (log.isDebugEnabled()) log.debug("READ Escaped Variable Chars - " + var);
			this.getFieldExpressionEvaluator().setEscapedVariableChars(var);
		} catch (Exception ex) {
			// swallow exception
		}
		
		// No dataset has been set explicitly, so getDataset resolves to the loaded report's first
		// sub-dataset, or else its main dataset.
		initFields(adhocEngine, container);
		
		initQueryParameters();
		
		// setup the database query
		JRQuery query = getDataset().getQuery();
		// Without a query the query text stays null, and generateReport will then write neither
		// query nor adapter nor topic URI.
		if (query != null) {
			setQueryLanguage(query.getLanguage());
			setQueryText(query.getText());
		}
		
		String versionProp = getReport().getProperty(VERSION_PROP);
		// A non-numeric version value throws NumberFormatException and aborts loading.
		if (versionProp != null)
			setVersion(Integer.valueOf(versionProp));
		
		// Every report property is kept, including the version and escape-character properties.
		// generateReport writes these back first and then overrides those two.
		for (String propertyName : getReport().getPropertyNames()) {
			getJrxmlProperties().put(propertyName, getReport().getProperty(propertyName));
		}
	}
	
	protected void initQueryParameters() {
		for (JRParameter jrParam : getDataset().getParameters()) {
			queryParameters.put(jrParam.getName(), jrParam);
		}
	}

	/**
	 * initialize datasource and schema
	 * @param adhocEngine
	 */
	public void initDatasource(AdhocEngineServiceImpl adhocEngine, ResourceReference dsRef) 
	{
		if (dsRef == null)
			return;
		
		ReportDataSource datasource;
		// A local reference carries the data source itself. Otherwise it is fetched from the
		// repository by URI.
		if (dsRef.isLocal())
			datasource = (ReportDataSource) dsRef.getLocalResource();
		else
			// get referenced datasource from the repo
			datasource = (ReportDataSource) adhocEngine.getRepositoryService().getResource(getExecutionContext(adhocEngine), dsRef.getReferenceURI());
		// The data source is loaded again by its URI, which also sets this.datasource and, for a
		// semantic layer source, the schema and factory.
		initDatasource(adhocEngine, datasource.getURIString());
	}

	/**
	 * initialize the datasource from a URI
	 * @param adhocEngine 
	 * @param datasourceURI
	 */
	public void initDatasource(AdhocEngineService adhocEngine, String datasourceURI) 
	{
		datasource = (ReportDataSource) 
			adhocEngine.getRepositoryService().
				getResource(
					getExecutionContext((AdhocEngineServiceImpl) adhocEngine),
					datasourceURI
		);
	   	setDataSourceService(adhocEngine.createDataSourceService(datasource));
	   	setDataSourceURI(datasource.getURIString());
	   	

	   	// init this.domainSchema, the SchemaImpl used for both Adhoc and DQ. 
	   	if(this.datasource instanceof SemanticLayerDataSource && this.domainSchema == null) {
	   		// setReportParameterValues fills the map, and the schema and factory are read back
	   		// from it under "slSchema" and "slFactory".
	   		Map<String, ?> params = new HashMap<String,Object>();
	    	getDataSourceService().setReportParameterValues(params);
		    // Because of the null check above, only the first semantic-layer data source sets the
		    // schema and factory.
		    this.domainSchema = (SchemaImpl) params.get("slSchema");
		    // semanticLayerFactory is available via AdhocData, and is also used by Adhoc.
		    this.semanticLayerFactory = (SemanticLayerFactory)  params.get("slFactory");
	    } 
	}

	/**
	 * Copy fields from a JRReport into the Adhoc model
	 * This does NOT maintain the same order, since JRReport fields are not ordered
	 * @param resourceContainer container of all report resources
	 *  needed to find the resource bundle so display names can be localized
	 *
	 *	this is also used to filter out unsupported types
	 */
	public void initFields(AdhocEngineServiceImpl adhocEngine, ResourceContainer resourceContainer)
	{
		String resourceBundleBase = getResourceBundle();
		ResourceBundle resourceBundle = null;
		// The bundle is loaded only when a container, a bundle base name and a data source service
		// are all present. Otherwise fields are built with a null bundle.
		if (resourceContainer != null && resourceBundleBase != null && getDataSourceService() != null){
			ExecutionContext ctx = getExecutionContext(adhocEngine);
			resourceBundle = adhocEngine.loadResourceBundle(
													   ctx,
													   resourceContainer,
													   resourceBundleBase, 
													   getLocale()
															);
		}
		
		List<AdhocField> newFieldList = new ArrayList<AdhocField>();
		// Fields come in dataset order, which the JRReport does not guarantee to be meaningful.
		for(JRField jrField: getDataset().getFields()) {
			try {
				// skip data types that are not supported by Adhoc
				if (jrField.getValueClassName() != null && !adhocEngine.getDataColumnFactory().supports(jrField.getValueClassName()) ) {
						log.debug("Skip Field: " + jrField.getName() + " which contains unsupported data type, "+jrField.getValueClassName());
						continue;
				}
			} catch (DataSetException ex) {
				// If the type check itself fails, the field is kept rather than skipped.
				log.debug("Fail to verify supported type for field, "+jrField.getName());
			}
			AdhocField field = new AdhocField(jrField, resourceBundle);
			newFieldList.add(field);

		}
		
		// setFieldList resets all cached dimensions and measures. The 5.6 upgrade that follows
		// then rewrites expressions through setField, so it needs the field list in place first.
		setFieldList(newFieldList);
		
		// Now we are ready to perform any 5.5.---->5.6 auto updates  which require metadata
		autoUpgrade5dot6functions();
	}
	
	public void clearFieldList(){
		fieldList.clear();
		fieldMap.clear();
	}

	/**
	 * set field list, resetting the cached dimensions and measures
	 * @param fieldList
	 * 
	 */
	@Override
	public void setFieldList(List<AdhocField> fieldList)
	{
		// clear cached dimensions
		initCollections();
		// set the kind of fields already known as dimensions or measures
		if (fieldList != null)
			for (AdhocField field : fieldList)
			{
				// Right after initCollections, the only known dimension name is "Measures" and
				// measureMap is empty. So this loop can only tag a field named "Measures" as
				// DIMENSION.
				if (dimensionMap.containsKey(field.getName())){
					field.setKind(Field.Kind.DIMENSION);
				}
				else if (measureMap.containsKey(field.getName())){
					field.setKind(Field.Kind.MEASURE);
				}
			}
		// build the map used to lookup any external variable (i.e. an Adhoc variable whose dereference to the JRReport expression)
		varMap = new HashMap<String, AdhocField>();
		// varMap is rebuilt with field names only. Aliases are added when fields go through
		// addField or setField.
		for (AdhocField field:fieldList) {
			varMap.put(field.getName(), field);
		}
		super.setFieldList(fieldList);
		
		// init the aggregate expressions
		for (AdhocField field : getFieldList()) {
			// This runs after super.setFieldList, so getFieldList already returns the new list.
			initAggregateExpression(field);
		}

	}


	/**
	 * initialize the aggregate expression
	 * @param field
	 */
	@Override
	public void initAggregateExpression(AdhocField field) 
	{
		ExpressionEvaluator eval = getFieldExpressionEvaluator();
		ExpressionValidator validator = eval.getExpressionValidator();
		Expression expr = getFieldExpression(field, true);
		String mask = validator.getDefaultFormat(eval, expr);
		if (mask != null)
			field.setMask(mask);
		// A missing aggregate function takes the validator default, and the stored aggregate
		// expression is cleared so it gets regenerated.
		if (field.getAggregateFunction() == null) {
			field.setAggregateFunction(validator.getDefaultAggregateFunction(expr));
			field.setAggregateExpression(null);
		}
		Expression aggExpr;
		// Only a Custom function keeps a stored aggregate expression. Every other function has its
		// expression regenerated on each call.
		if (AggregateCreator.Function.Custom.toString().equals(field.getAggregateFunction())) {
			// if we already have an aggregate expression, use it
			if (field.getAggregateExpression() == null) {
				Expression aggExpr2 = validator.getAggregateExpression(eval, expr, field.getAggregateFunction(), field.getAggregateArg());
				// If the validator gives no aggregate, the field expression itself is used as the
				// custom aggregate.
				if (aggExpr2 == null) aggExpr2 = expr;
				field.setAggregateExpression(aggExpr2.toString());
			}
			try {
				aggExpr = eval.parseExpression(field.getAggregateExpression());
			} catch (DomELParsingException e) {
				// An unparsable custom expression is replaced by the default function and its
				// generated expression, so the field loses its Custom setting.
				log.warn("exception parsing agg expression '" + field.getAggregateExpression() + "', regenerating");
				// chose default agg expression
				field.setAggregateFunction(validator.getDefaultAggregateFunction(expr));
				aggExpr = validator.getAggregateExpression(eval, expr, field.getAggregateFunction(), field.getAggregateArg());
				field.setAggregateExpression(aggExpr.toString());
			}
		} else {
			aggExpr = validator.getAggregateExpression(eval, expr, field.getAggregateFunction(), field.getAggregateArg());
			field.setAggregateExpression(aggExpr.toString());
		}
		
		// Type and mask come from whichever aggregate expression survived the steps above.
		field.setAggregateType(aggExpr.getJavaType());
		String aggMask = validator.getDefaultFormat(eval, aggExpr);
		if (aggMask != null)
			field.setAggregateMask(aggMask);
	}

	/**
	 * get a unique alias for a display string
	 * @param display - the desired alias
	 * @return - if display is unique, the quoted input display string
	 * otherwise the quoted display string with a postfix integer appended, that is unique
	 */
	public String getUniqueAlias(String display) {
		// Tries the plain display first, then appends 1, 2 and so on until the quoted form is not
		// a key in varMap. For example, "Sales" becomes "\"Sales\"", or "\"Sales1\"" if that is
		// taken. The suffix goes on before quoting, and the loop ends once a free name is found.
		String altName = null;
		for (int i=0; ; ++i) {
			altName = display;
			if (i>0)
				altName += i;
			altName = toAlias(altName);
			if (!varMap.containsKey(altName))
				break;
		}
		return altName;
	}

	/**
	 * convert a label to an alias, quoting the variable name as neccessary
	 * @param label
	 * @return
	 */
	public String toAlias(String label) {
		// Embedded double quotes are doubled and the whole label is wrapped in quotes. For
		// example, a"b becomes "a""b".
		label = label.replaceAll("\"", "\"\"");
		return '"' + label + '"';
	}
	
	/**
	 * determine whether a label is already used
	 * @param label - label
	 * @return true if already used, false otherwise
	 */
	public boolean isLabelAlreadyUsed(String label) {
		// Only the quoted form is checked, so a raw field name stored in varMap does not count as
		// a used label.
		return varMap.containsKey(toAlias(label));
	}
	
	/**
	 * Add a field to this Topic, adding it to the appropriate Dimension, if applicable
	 * (Measure Fields are NOT added to a Dimension)
	 */
	@Override
	public void addField(AdhocField field)
	{
		// The base class registers the field first. Classification into a dimension or measure
		// happens afterwards.
		super.addField(field);
		
		if (field.getKind() == null) 
			throw new RuntimeException("addField: kind cannot be null");
		// ANY is resolved here from the field's properties or type. Only DIMENSION and MEASURE can
		// reach the switch without an exception.
		if (field.getKind().equals(Field.Kind.ANY))
			field.setKind(getDefaultKind(field));

		// set a default mask if none
		if (field.getMask() == null)
			field.setMask(adhocEngineService.getDefaultMask(field.getType(), getLocale(), getTimeZone()));

		// A dimension field is wrapped in its own single-level dimension. A measure is kept as the
		// field itself.
		switch (field.getKind()){
		case DIMENSION:
			AdhocDimension d = toDimension(field);
			// measures dimension field is not added to the dimension list
			nonMeasureDimensionList.add(d);
			if (allDimensions != null) allDimensions.add(d);
			dimensionMap.put(d.getName(), d);
			break;
		case MEASURE:
			measureMap.put(field.getName(), field);
			measures.add(field);
			break;
		default:
			throw new RuntimeException("addField:  unhandled Kind ='" + field.getKind() + "'");
		}
		
		// add an alias
		String altName = getUniqueAlias(field.getDisplay());
		field.setAlias(altName);
		varMap.put(altName, field);
		varMap.put(field.getName(), field);
	}
	
	@Override
	public void setField(AdhocField field) 
	{	
		// init the aggregate expression
		initAggregateExpression(field);
		// The aggregate expression was initialized above so that both the add path and the replace
		// path store it.
		Field origField = findField(field.getName());
		if (origField == null)
		{
			addField(field);
		}
		else 
		{	
			//update measureMap here
			if (measureMap.containsKey(field.getName())){
				// Only entries that already exist are replaced. The field's kind is not changed
				// here.
				measureMap.put(field.getName(), field);
				replaceField(measures, field);
			}
			//update dimensionMap here
			else if (dimensionMap.containsKey(field.getName())){
				AdhocDimension d = toDimension(field);
				dimensionMap.put(d.getName(), d);
				replaceField(nonMeasureDimensionList, d);
			}
			
			// replace the alias
			varMap.remove(((AdhocField)origField).getAlias());
			// The old alias is removed first, so a field whose display is unchanged gets the same
			// alias back instead of a numbered one.
			String altName = getUniqueAlias(field.getDisplay());
			field.setAlias(altName);
			varMap.put(altName, field);
			varMap.put(field.getName(), field);
			super.setField(field);
			
		}
	}

	public String getOriginalTopicReportUnitUri() {
		return originalTopicReportUnitUri;
	}

	public void setOriginalTopicReportUnitUri(String topicReportUnitUri) {
		this.originalTopicReportUnitUri = topicReportUnitUri;
	}
	
	public void resetOriginalTopicReportUnitUri() {
		this.originalTopicReportUnitUri = null;
	}
	
	/**
	 * get the original Topic report unit URI from a report
	 * helper function 
	 * @param report the report to test
	 * @return null or the URI
	 */
	public static String getOriginalTopicReportUnitURI(JRReport report) {
		return findProperty(report, TOPICREPORTUNITURI_PROP);
	}

	/**
	 * change a field's attribute between MEASURE and DIMENSION
	 * @param name field name
	 * @param toMeasure - if true, change from DIMENSION to MEASURE
	 * @return resulting field
	 */
	@Override
	public AdhocField changeFieldAttributeOrMeasure(String name, boolean toMeasure)
	{
		return changeFieldAttributeOrMeasure(name, toMeasure, true);
	}
	
	/**
	 * deleteOldFieldCheck set to false allows the conversion even when the field is missing from
	 * the map of its old kind.
	 */
	public AdhocField changeFieldAttributeOrMeasure(String name, boolean toMeasure, boolean deleteOldFieldCheck){
		Field.Kind currentKind;
		Field.Kind targetKind = toMeasure ? Field.Kind.MEASURE : Field.Kind.DIMENSION;
		// Find a field of the opposite type (Measure or Dimension)
		currentKind = targetKind== Field.Kind.MEASURE? Field.Kind.DIMENSION: Field.Kind.MEASURE;
		// The lookup falls back to other maps, so the field found may already have the target
		// kind. That case is returned unchanged.
		AdhocField f = (AdhocField)findField(name, currentKind);
		
		// Now get the actual kind for the field we found.
		currentKind = f.getKind();
		if (currentKind.equals(targetKind)) return f;	
		//return the base field in fieldList (which already includes the latest changes)
		AdhocField baseField = fieldMap.get(name);
		// The conversion acts on the instance held in fieldMap, not on the one returned by
		// findField.
		if (baseField == null)
			throw new RuntimeException("Change Field Type to "+targetKind.toString()+ ".  Could not find field '" + name + "' in base fieldMap !");	

		if (targetKind == Field.Kind.MEASURE) 
		{
			//get the old Dimension
			AdhocDimension oldDim = this.dimensionMap.get(name);
			if(deleteOldFieldCheck) 
				if (oldDim == null)
					throw new RuntimeException("Change Field Type to MEASURE.  Could not find current AdhocDimension");
			if (oldDim != null){
				if (nonMeasureDimensionList != null) nonMeasureDimensionList.remove(oldDim);	
				// A cached allDimensions list is edited in place rather than rebuilt.
				if (allDimensions != null) allDimensions.remove(oldDim);
				dimensionMap.remove(oldDim.getName());
			}
			baseField.setKind(Field.Kind.MEASURE);
			measureMap.put(f.getName(), baseField);
			measures.add(baseField);
			return baseField;
		} 
		else if (targetKind == Field.Kind.DIMENSION)
		{
			// change from MEASURE TO DIMENSION
			AdhocField oldField = this.measureMap.get(name);
			// Converting to a dimension returns the new AdhocDimension, not the base field.
			if(deleteOldFieldCheck) 
				if (oldField == null)
					throw new RuntimeException("Change Field Type to DIMENSION.  Could not find current Measure");
			if (oldField != null){
				measures.remove(oldField);
				measureMap.remove(name);
			}
			baseField.setKind(Field.Kind.DIMENSION);
			AdhocDimension newDimension = toDimension(baseField);
			if (nonMeasureDimensionList != null) nonMeasureDimensionList.add(newDimension);
			if (allDimensions != null) allDimensions.add(newDimension);
			dimensionMap.put(name, newDimension);
			return newDimension;
		} else
		{
			throw new RuntimeException("ERROR !  for field''" + name + "' unhandled target KIND='" + targetKind.toString() + "'");
		}
	}

	/**
	 * convert an expression containing variables identified by a name to the equivalent expression
	 * with the variables identified by their corresponding unique aliases
	 * @param origExprString - the expression that contains field names
	 * @return modified expression
	 * @throws DomELParsingException 
	 */
	@Override
	public String namesToAliases(String origExprString) throws DomELParsingException{
		ExpressionEvaluator eval = getFieldExpressionEvaluator();
		Expression origExpr = eval.parseExpression(origExprString);
		return new ExpressionTransformer(eval) {
			@Override
			protected Expression getVariable(Variable var) {
				// The cast through Object lets the compiler accept this instanceof test and the
				// cast between these types.
				if ((Object) var instanceof FieldVariable) {
					boolean isNot = var.isNot();
					AdhocField field = (AdhocField)((FieldVariable)(Object)var).getField();
					// The variable is replaced by the field's alias, and its NOT flag carries
					// over.
					Variable v = getExpressionEvaluator().getVariable(field.getAlias());
					if (v != null) {
						v.setNot(isNot);
					}
					return v;
				} else
					return super.getVariable(var);
			}
		}.get(origExpr).toString();	
	}
	
	/**
	 * convert an expression containing variables identified by their unique aliases to the equivalent expression
	 * with the variables identified by their corresponding names
	 * @param aliasedExprString - the expression that contains fields aliases
	 * @return modified expression
	 * @throws DomELParsingException 
	 */
	@Override
	public String aliasesToNames(String aliasedExprString) throws DomELParsingException{
		ExpressionEvaluator eval = getFieldExpressionEvaluator();
		Expression origExpr = eval.parseExpression(aliasedExprString);
		return new ExpressionTransformer(eval) {
			@Override
			protected Expression getVariable(Variable var) {
				if ((Object) var instanceof FieldVariable) {
					boolean isNot = var.isNot();
					// varMap holds both names and aliases, so this lookup resolves either. An
					// unknown variable falls through unchanged.
					AdhocField field = (AdhocField)varMap.get(var.getFullName());
					if (field != null) {
						try {
							// The field name is parsed so that names needing quotes still come
							// back as a proper variable expression.
							Expression e = getExpressionEvaluator().parseExpression(field.getName());
							if (e != null && e instanceof Variable) {
								((Variable)e).setNot(isNot);
							}
							return e;
						} catch (DomELParsingException e) {
							throw new RuntimeException("can't parse field name '" + field.getName() + "'", e);
						}
					}
				}
				return super.getVariable(var);
			}
		}.get(origExpr).toString();	
	}

	protected SchemaImpl getDomainSchema() {
		return this.domainSchema;
	}
	
	/**
	 * This rewrites pre-5.6 function names in field expressions, stored under the
	 * "adhoc.expression" property.
	 */
	protected void autoUpgrade5dot6functions(){
		ExpressionEvaluator eval = getFieldExpressionEvaluator();
		ExpressionTransformer upgrade5dot6functions_expressionTransformer = new ExpressionTransformer(eval) {
			@Override
			protected Expression getFunction(Operator op) {
				// Names match regardless of case because map keys are upper case.
				String oldFunction = op.getName().toUpperCase();
				oldFunction.toUpperCase();
				Expression newExpression;
				String newFunction;
				Upgrade56Functions type = Upgrade56Functions.NOT_APPLICABLE;
				if (upgradeMap56percentOf.containsKey(oldFunction)){
					type = Upgrade56Functions.PERCENT_OF;
				}else if (upgradeMap56singleArgFunctions.containsKey(oldFunction)){
					type = Upgrade56Functions.SINGLE_ARG;
				}else if (upgradeMap56dualArgFunctions.containsKey(oldFunction)){
					type = Upgrade56Functions.DUAL_ARG;
				}
				// For example, PERCENTOFROW(x) becomes PercentOf(x, literal RowTotal), AVG(x)
				// becomes Average(x), and DATEDIFFINDAYS(a, b) becomes ElapsedDays(a, b).
				switch (type) {
					case PERCENT_OF:
						// percentOf is converted into percentOf(level)
						String newLevel = upgradeMap56percentOf.get(oldFunction);
						Expression levelExpression = getFieldExpressionEvaluator().getLiteral(newLevel);
						// Only the first operand is kept, and the level is passed as a second,
						// literal operand.
						Expression columnArg = op.getOperand(0);
						newExpression = getFieldExpressionEvaluator().getOperator("PercentOf", new Expression[] { columnArg, levelExpression });
						if (log.isDebugEnabled()) log.debug("upgraded function='" + oldFunction + "' to new function='percentOf("+newLevel+")'");
						return newExpression;
					case SINGLE_ARG:
						newFunction = upgradeMap56singleArgFunctions.get(oldFunction);
						// Only the first operand is carried over to the new function.
						columnArg = op.getOperand(0);
						newExpression = getFieldExpressionEvaluator().getOperator(newFunction, new Expression[] { columnArg });
						if (log.isDebugEnabled()) log.debug("upgraded function='" + oldFunction + "' to new function='" + newFunction + "'");
						return newExpression;
					case DUAL_ARG:
						newFunction = upgradeMap56dualArgFunctions.get(oldFunction);
						Expression columnArg0 = op.getOperand(0);
						Expression columnArg1 = op.getOperand(1);
						newExpression = getFieldExpressionEvaluator().getOperator(newFunction, new Expression[] { columnArg0, columnArg1 });
						if (log.isDebugEnabled()) log.debug("upgraded function='" + oldFunction + "' to new function='" + newFunction + "'");
						return newExpression;
					// Functions not in any map are returned as they are.
					default:  //NOT_APPLICABLE
						return op;
				}
			}
		};
				
		
		for(AdhocField f:this.getFieldList()){
 			Map propertyMap = f.getPropertyMap();
			// Fields without the property, or with an empty value, are left alone.
			if (propertyMap.containsKey("adhoc.expression")) {
				Object o = propertyMap.get("adhoc.expression");
				assert(o instanceof String);
				String oldExprString = (String)o;
				if (oldExprString != null && oldExprString.length() > 0) {
					Expression oldExpr = null;
					// One unparsable expression aborts the whole field initialization.
					try {
						oldExpr = eval.parseExpression(oldExprString);
					}
					catch (DomELParsingException ex) {
						throw new RuntimeException( "could not parse old expression '" + oldExprString + "'", ex);
					}
					String newExprString = upgrade5dot6functions_expressionTransformer.get(oldExpr).toString();
					// Only fields whose expression text actually changed are rewritten.
					if (!oldExprString.equals(newExprString)) {
						// need to update this field property 
						Map newMap = new HashMap();	
						for (Object k : propertyMap.keySet() )
							 if (k != "adhoc.expression") 
						   		newMap.put( k, propertyMap.get(k) );
						 // the property map for this field
						 newMap.put("adhoc.expression", newExprString); 
					 // now put all together
				     f.setPropertyMap( newMap);
					 // setField recomputes the aggregate expression and alias from the new
					 // expression.
					 setField(f);
				}
			}
		}
	}
}
	@Override
	public String updateTo5dot6FunctionName(String oldName) {
		// Null and empty names are returned unchanged. Unknown names are returned with their
		// original casing.
		if (oldName == null || oldName.length()<=0) {
			return oldName;
		}
		
		String newName = oldName;
		String oldNameUpper = oldName.toUpperCase();
		// A percent-of name maps to a level name rather than a function. For example,
		// "PercentOfRow" becomes "RowTotal".
		if (this.upgradeMap56percentOf.containsKey(oldNameUpper)) {
			newName = this.upgradeMap56percentOf.get(oldNameUpper);
		}else if (this.upgradeMap56singleArgFunctions.containsKey(oldNameUpper)) {
			newName = this.upgradeMap56singleArgFunctions.get(oldNameUpper);
		}else if (this.upgradeMap56dualArgFunctions.containsKey(oldNameUpper)) {
			newName = this.upgradeMap56dualArgFunctions.get(oldNameUpper);
		}		
		return newName;
	}
	
	
	@Override
	public Field findField(String name){
		return findField(name, null);
	}
	
	@Override
	public Field findField(String name, Field.Kind kind)
	{	
		// Lookup order is the requested kind's map, then measures, then names and aliases in
		// varMap, then the base class.
		AdhocField theField = null;
		if (Field.Kind.MEASURE.equals(kind)) 
		{
			theField = measureMap.get(name);
			if (theField!= null) return theField;
		}
		if (Field.Kind.DIMENSION.equals(kind)) 
		{
			theField = (AdhocField) getDimension(name);
			if (theField!= null) return theField;
		}
		theField = measureMap.get(name);
		if (theField!= null) return theField;
		
		// An unkinded lookup never goes through getDimension, so it finds dimension fields here by
		// name or alias.
		Field aliasedField = varMap.get(name);	// try and return the field based on a variable's alias or label
		if (aliasedField != null)
			return aliasedField;
		else return super.findField(name, kind);
	}
	
	/*
	 * Removes the field associated to "name" under the findField function conditions.
	 */
	public void deleteField( String name) {
		// Lookup follows findField, so a name or an alias both work.
		Field f = this.findField(name);
		if (f!=null){
			fieldList.remove(f);
			fieldMap.remove(f.getName());
			// Any kind other than MEASURE is removed as a dimension.
			if( f.getKind() == Field.Kind.MEASURE ) {
				measures.remove(f);
				measureMap.remove(f.getName());
			} else {
				AdhocDimension oldDim = dimensionMap.remove(f.getName());
				nonMeasureDimensionList.remove(oldDim);
				if (allDimensions != null) allDimensions.remove(oldDim);
			}
			String altName = ((AdhocField)f).getAlias();
			if (altName != null) {
				varMap.remove(altName);
			}
			varMap.remove(f.getName());
			// onUpdate is called only when something was removed.
			onUpdate();
		}
	}
	
	public String getQueryText() {
		return queryText;
	}
	
	public void setQueryText(String queryText) {
		this.queryText = queryText;
	}
	
	public String getQueryLanguage() {
		return queryLanguage;
	}
	
	public void setQueryLanguage(String queryLanguage) {
		this.queryLanguage = queryLanguage;
	}

	@Override
	public ReportDataSourceService getDataSourceService() {
		return dsService;
	}

	public void setDataSourceService(ReportDataSourceService dsService) {
		this.dsService = dsService;
	}


	public void setExtraReportParameters(Map extraReportParameters) {
		this.extraReportParameters = extraReportParameters;
	}
	
	@Override
	public Map getExtraReportParameters() {
		return extraReportParameters;
	}
	
	/**
	 * replace the current report with a provided report,
	 * caching its data adapter and, if not yet set, its original topic report unit URI
	 * @param report the report to set
	 */
	public void setReport( JRReport report)
	{
		if (report != null)
		{
			// The adapter is re-read from every non-null report. A null report clears the report
			// but keeps the cached values.
			dataAdapter = getDataAdapter( report );
			// An already-known URI is never replaced by the value stored in the report.
			if (originalTopicReportUnitUri == null) {
				originalTopicReportUnitUri = getOriginalTopicReportUnitURI( report );
			}
	 	}
		this.report = report;
	}

	/**
	 * get the report, generating it without calculated fields if not set
	 */
	public JRReport getReport()
	{
		// A lazily generated report excludes calculated fields and resets display names.
		if (report == null) {
			report = generateReport(false, true);
		}
		return report;
	}

	protected void setDataset(JRDataset dataset){
		this.dataset = dataset;
	}

	/**
	 * get the bi-topic's jrDataset
	 * @return the topic jrDatatset
	 */
	@Override
	public JRDataset getDataset()
	{
		// Order of preference is an explicitly set dataset, then the first sub-dataset, then the
		// main dataset. findProperty uses the same order.
		if (dataset != null)
			return dataset;
		
		if (report == null) {
			report = generateReport(false, true);
		}

		JRDataset[] datasets = report.getDatasets();

		if ( datasets != null && datasets.length > 0 )
		{
			return datasets[0];
		}

		return report.getMainDataset();
	}
	
	@Override
	public JRReport generateReport(boolean includeCalcFields, boolean resetDisplay)
	{
		// Copied JRXML properties are written first, so the query-related tags and the version and
		// escape tags written later override them.
		JasperDesign newReport = new JasperDesign();
		newReport.setName("adhocReport");
		
		// add back all the extra adhoc jrxml properties we read with the original report load 
		if (this.getJrxmlProperties()!= null){
			for (String key : this.getJrxmlProperties().keySet()) {
				newReport.setProperty(key, this.getJrxmlProperties().get(key));
			}
		}

		
		// add data query
		if (getQueryText() != null )
		{
			JRDesignQuery query = new JRDesignQuery();
			query.setText(getQueryText());
			query.setLanguage(getQueryLanguage());
			newReport.setQuery(query);
			// The adapter and original topic URI are written only when there is query text.
			if (dataAdapter != null)
				newReport.setProperty(DATAADAPTER_PROP, dataAdapter);
			if (originalTopicReportUnitUri != null)
				newReport.setProperty(TOPICREPORTUNITURI_PROP, originalTopicReportUnitUri);
		}
		
		// add fields
		for(AdhocField f:getFieldList())
		{
			String expr = f.getExpression();
			
			// allows for writing a report without calculated fields 
			if (!includeCalcFields)
			{
			    // Fields with an expression are calculated fields and are left out when
			    // includeCalcFields is false.
			    if (expr != null)
					continue;
 			}
 			JRField jrf = f.toJRField(resetDisplay);
			try {
				newReport.addField(jrf);
			} catch (JRException e) {
				// this "cannot" happen
				throw new IllegalStateException("unexpected exception adding field", e);
			}
		}
		
		// tag report with version
		newReport.setProperty(VERSION_PROP, String.valueOf(getVersion()));

		// tag report with the extra variable characters
		if (log.isDebugEnabled()) log.debug( "WRITING ESCAPE VAR - " + this.getFieldExpressionEvaluator().getEscapedVariableChars());
		// Like the version tag just above, this is written after the copied JRXML properties and
		// so replaces any value they carried.
		newReport.setProperty(ESCAPED_VARIABLE_CHARS_PROP, this.getFieldExpressionEvaluator().getEscapedVariableChars());
		
		return newReport;
	}
	
	@Override
	public String getResourceBundle()
	{
		// getDataset may generate the report as a side effect.
		return getDataset() != null ? getDataset().getResourceBundle() : null;
	}
	
	public String getDataAdapter()
	{
		return dataAdapter;
	}

	/**
	 * get the data adapter defined for this report
	 * @param report
	 * @return the data adapter property value, or null
	 */
	public static String getDataAdapter (JRReport report)
	{
		return findProperty(report, DATAADAPTER_PROP);
	}

	public void resetDataAdapter()
	{
		this.dataAdapter = null;
	}
	
	@Override
	public String getAdhocReportType() {
		return adhocReportType;
	}
	
	public void setAdhocReportType(String type) {
		adhocReportType = type;
	}
	
	/**
	 * init missing field masks and copy them to the matching dimensions or measures
	 * WARNING: DO NOT use this method
	 */
	@Deprecated
	@Override
	public void initFieldMasks(AdhocEngineService adhocEngine, TimeZone tz)
	{
		for (AdhocField f:getFieldList())
		{
			if (f.getMask() == null)
				f.setMask(adhocEngine.getDefaultMask(f.getType(), getLocale(), tz));
			updateDimensionOrMeasureMask(f);
		}
	}
	
	private void updateDimensionOrMeasureMask(AdhocField field) {
		// ANY and other kinds have no map entry to update.
		switch (field.getKind()) {
		case DIMENSION:
			updateFieldMaskFromMap(field, dimensionMap);
			break;
		case MEASURE:
			updateFieldMaskFromMap(field, measureMap);
			break;
		default:
			break;
		}
	}
	

	private void updateFieldMaskFromMap(AdhocField field, Map<String, ? extends AdhocField> fieldMap) {
		// Only an existing entry is updated. Unknown names are ignored.
		if (fieldMap.get(field.getName()) != null) {
			fieldMap.get(field.getName()).setMask(field.getMask());
		}
	}
	
	/**
	 * get all dimensions, including MEASURES dimension
	 * @return list of dimensions
	 */
	@Override
	public List<AdhocDimension> getDimensions()
	{
		// The cached list is returned live. initCollections resets it to null, and kind changes
		// edit it in place.
		if (allDimensions != null)
			return allDimensions;
		// The Measures dimension always comes first, followed by the other dimensions.
		allDimensions = new ArrayList<AdhocDimension>();
		// add measures dimension first
		allDimensions.add(getMeasuresDimension());
		// add all remaining dimensions
		allDimensions.addAll(getNonMeasureDimensions());
		return allDimensions;
	}
	
	/**
	 * list of non-measure dimensions not including Measures
	 */
	@Override
	public List<AdhocDimension> getNonMeasureDimensions()
	{
		// This returns the live list, not a copy.
		return nonMeasureDimensionList;
	}
	
	/**
	 * get the Measure dimension
	 */
	@Override
	public AdhocDimension getMeasuresDimension()
	{
		return measuresDimension;
	}
	
	/**
	 * An already-created dimension is returned unchanged.
	 */
	private AdhocDimension initMeasuresDimension() {
		// initialize the MEASURES dimension
		if (measuresDimension != null)
			return measuresDimension;
		// create the "Measures" dimension
		measuresDimension = AdhocDimension.newMeasureDimension();
		// measures dimension has a single level - this level name is what is returned from the list of dimensions
		AdhocLevel measuresLevel = new AdhocLevel(measuresDimension, new AdhocField("Measures", "java.lang.String"), 0);
		// The single level is a String field named "Measures" at depth 0.
		measuresDimension.addLevel(measuresLevel, true);
		return measuresDimension;
	}
	
	@Override
	public List<AdhocField> getMeasures()
	{
		getMeasuresDimension();
		// A read-only view that still reflects later changes to measures.
		return Collections.unmodifiableList (measures);
	}
	
	protected AdhocDimension toDimension(AdhocField field)
	{
		// Measures live in the shared Measures dimension, never in a dimension of their own.
		if (field.getKind() == Field.Kind.MEASURE)
			throw new RuntimeException("do not use toDimension to create the MEASURES dimension !");
		AdhocDimension dim = AdhocDimension.newNonMeasureDimension(field);
		dim.addLevel(new AdhocLevel(dim, (AdhocField) field, 0), true);
		return dim;
	}
	
	protected AdhocField toMeasure(AdhocField field)
	{
		field.setKind(Field.Kind.MEASURE);
		return field;
	}
	
	
	/**
	 * get default category for a field, based on simple rules
	 * @param field
	 * @return the "best guess" kind
	 */
	protected Field.Kind getDefaultKind(AdhocField field)
	{
		// The explicit property wins and must be exactly "Dimension" or "Measure".
		String dimensionOrMeasure = field.getProperty("dimensionOrMeasure");
		
		if ("Dimension".equals(dimensionOrMeasure))
			return Field.Kind.DIMENSION;
		if ("Measure".equals(dimensionOrMeasure))
			return Field.Kind.MEASURE;
		
		// Otherwise a numeric type becomes a MEASURE and anything else a DIMENSION. For example,
		// an Integer field becomes a measure and a String field a dimension.
		return (TypeUtil.isNumeric(field.getType()) ? Field.Kind.MEASURE : Field.Kind.DIMENSION);
	}
	
	/**
	 * get a dimension by name (i.e the dimension name)
	 */
	@Override
	public AdhocDimension getDimension(String name)
	{
		// ALWAYS must call getDimensions() first, it includes the measures dimenson
		getDimensions();
		// The map is filled by addField and by kind changes. The call above only prepares the
		// cached list.
		AdhocDimension adhocDimension = dimensionMap.get(name);
		// A name found only among measures is converted into a dimension as a side effect. Any
		// findField call with kind DIMENSION therefore does the same.
		if (adhocDimension == null){
			// maybe it is a measure? in which case we convert it to a dimension...to find it
			AdhocField measure = measureMap.get(name);
			if (measure != null){
				changeFieldAttributeOrMeasure(name, false);
				adhocDimension = dimensionMap.get(name);
			}
		}
		return adhocDimension;
	}

	@Override
	public AdhocTopicMetadata clone() 
	{
		// Only these two cached values are copied beyond what the base clone handles.
		AdhocTopicMetadata newData = (AdhocTopicMetadata)super.clone();
		newData.dataAdapter = this.dataAdapter;
		newData.originalTopicReportUnitUri = this.originalTopicReportUnitUri;
		
		return newData;
	}
	
	@Override
	public Map<String,JRParameter> getQueryParameters() {
		return queryParameters;
	}
	
	/**
	 * return a report property value, return null if not found 
	 * @param report the JRReport
	 * @param property the property name
	 * @return the property value or null
	 */
	public static String findProperty(JRReport report, String property) {
		String dataAdapter=null;
		// The first sub-dataset is tried first, then the main dataset only if nothing was found
		// there.
		if( report.getDatasets() != null && report.getDatasets().length > 0) {
				dataAdapter = findProperty(
						report.getDatasets()[0],
						property);
		}
		if( dataAdapter == null && report.getMainDataset() != null)
		{
			dataAdapter = findProperty(
					report.getMainDataset(),
					property );
		}
		return dataAdapter;
	}	
	private static String findProperty(JRDataset jrDataset, String property)
	{
		// JRPropertiesUtil.getProperties matches by prefix, so the first property whose name
		// begins with the given name is returned.
		List propertySuffixList = JRPropertiesUtil.getProperties(jrDataset, property);
		for (Iterator iter = propertySuffixList.iterator(); iter.hasNext();)
		{
			JRPropertiesUtil.PropertySuffix propertySuffix = (JRPropertiesUtil.PropertySuffix) iter.next();
			// Only the first match is used.
			return propertySuffix.getValue();
		}
		return null;		
	}	
	
	/**
	 * @return the jrxmlProperties
	 */
	public Map<String, String> getJrxmlProperties() {
		return jrxmlProperties;
	}

	/**
	 * @param jrxmlProperties the jrxmlProperties to set
	 */
	protected void setJrxmlProperties(Map<String, String> jrxmlProperties) {
		this.jrxmlProperties = jrxmlProperties;
	}

}
