/*
 * Builds and maintains the field metadata for an ad hoc view from a topic report unit. It resolves
 * the unit's data source, loads its JRXML report, turns the dataset fields into AdhocField objects
 * and sorts them into measures and dimensions. The topic constructor runs initFromTopic, which
 * sets the data source before loading the JRXML so the resource container and resource bundle can
 * depend on it, and reads any domain query last. addField, setField, deleteField and
 * changeFieldAttributeOrMeasure keep several shared collections in step: dimensionMap, measureMap,
 * measures, nonMeasureDimensionList, the lazily built allDimensions list, and varMap, which holds
 * each field under both its name and its quoted alias. generateReport goes the other way, writing
 * the current fields and properties into a new JasperDesign.
 */
package com.brirenex.ji.adhoc.metadata;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocFormattingMaskResolver;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.expr.AggregateCreator;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ExpressionTransformerImpl;
import com.brirenex.commons.dataset.expr.ExpressionValidator;
import com.brirenex.commons.dataset.expr.GenericFunction;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldVariable;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.datasource.SemanticLayerDataSource;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;
import com.brirenex.jasperserver.api.engine.jasperreports.util.MessageSourceLoader;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.ji.adhoc.i18n.MetadataBundleControl;
import com.brirenex.ji.adhoc.query.BaseAdhocQueryValidator;
import com.brirenex.ji.adhoc.service.AdhocEngineService;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds topic-specific state to the abstract metadata; clone sets dataAdapter and
 * originalTopicReportUnitUri explicitly on the object returned by super.clone.
 */
public class AdhocTopicMetadata extends AdhocAbstractMetadata implements AdhocMetadata, Cloneable, Serializable {
    protected static Logger log = LogManager.getLogger(AdhocTopicMetadata.class);

    /**
     * Report property carrying the topic unit URI; getOriginalTopicReportUnitUri(JRReport) reads
     * it, and generateReport writes it only when query text is present and the URI is non-null.
     */
    public static String TOPICREPORTUNITURI_PROP = "com.brirenex.jasperserver.api.metadata.jasperreports.domain.TopicReportUnit";
    /**
     * initFromJRXML reads this through Integer.valueOf, so a non-numeric value throws
     * NumberFormatException; generateReport always writes the current version back.
     */
    public static String VERSION_PROP = "adhoc.metadata.version";
    public static String DATAADAPTER_PROP = "net.sf.jasperreports.data.adapter";
    /**
     * When the loaded report has no value under this key, initFromJRXML falls back to the
     * escapedVariableChars field, which the topic constructor sets before loading.
     */
    public static String ESCAPED_VARIABLE_CHARS_PROP = "adhoc.topic.escape.variable.chars";
	
	/**
	 * changeFieldAttributeOrMeasure stores the string form of MEASURE or DIMENSION under this key
	 * in a field's properties whenever it switches the field's kind.
	 */
	public static String ADHOC_VIEW_KIND = "adhoc.metadata.kind";

    private String queryText;
    private String queryLanguage;
    /**
     * Keyed by parameter name; initQueryParameters and setDataset only add entries, so a later
     * parameter with the same name replaces the earlier one and nothing is ever removed here.
     */
    private Map<String, JRParameter> queryParameters = new HashMap<String, JRParameter>();
    private ReportDataSourceService dsService;
    private String adhocReportType = "table";

    /**
     * Holds one single-level dimension per DIMENSION field, in insertion order; the measures
     * dimension is never in this list and appears only in allDimensions and dimensionMap.
     */
    private List<AdhocDimension> nonMeasureDimensionList;
    /**
     * The initializer runs before any constructor body, so initCollections can put this object
     * under "Measures" straight away; initMeasuresDimension returns the existing instance if one
     * is already set.
     */
    private AdhocDimension measuresDimension = initMeasuresDimension();

    private Map<String, AdhocDimension> dimensionMap;
    /**
     * Stays null until getDimensions builds it; initCollections resets it to null, and the add and
     * remove paths update it only once it has been built.
     */
    private List<AdhocDimension> allDimensions = null;
    private List<AdhocField> measures;
    private Map<String, AdhocField> measureMap;

    private String dataAdapter;
    private String originalTopicReportUnitUri;
    private JRDataset dataset;

    /**
     * Maps both field names and quoted aliases to fields; getUniqueAlias checks it for collisions,
     * and aliasesToNames uses it to turn aliases back into names.
     */
    private Map<String, AdhocField> varMap = new HashMap<String, AdhocField>();
    /**
     * Filled once from the "slSchema" entry in setDatasource for a domain data source; while it is
     * null, existsInSource treats every field as present.
     */
    private SchemaImpl domainSchema;
    private SemanticLayerFactory semanticLayerFactory;

    /**
     * Keys are upper-case old function names; every lookup upper-cases the incoming name first, so
     * matching ignores case.
     */
    private Map<String, String> upgradeMap56percentOf = new HashMap<String, String>();
    private Map<String, String> upgradeMap56singleArgFunctions = new HashMap<String, String>();
    private Map<String, Object> upgradeMap56singleArgFunctionsDefault = new HashMap<String, Object>();
    private Map<String, String> upgradeMap56dualArgFunctions = new HashMap<String, String>();

    /**
     * Function category, picked in the order percent-of, single-arg, dual-arg; NOT_APPLICABLE
     * leaves the operator untouched.
     */
    private enum Upgrade56Functions {
        PERCENT_OF("PercentOf"),
        SINGLE_ARG("SingleArg"),
        DUAL_ARG("DualArg"),
        NOT_APPLICABLE("NotApplicable");

        private String typeName;

        private Upgrade56Functions(String typeName) {
            this.typeName = typeName;
        }

    }

	/**
	 * Resolved data source; initFromTopic, initDomainQuery and isDatasourceADomain all branch on
	 * whether it is a SemanticLayerDataSource.
	 */
	protected ReportDataSource datasource;
	
	/**
	 * Null when the no-arg constructor is used; addField then skips the default mask and mask id
	 * lookups.
	 */
	private AdhocEngineService adhocEngineService = null;

    /**
     * Filled in initFromJRXML with every property of the loaded report; generateReport copies
     * these into the new report first, and initDomainQuery passes them to DataStrategyControlImpl
     * as the fallback strategy control.
     */
    private Map<String, String> jrxmlProperties = new HashMap<String, String>();

    private String escapedVariableChars;

    // Set when there is no data source reference or the data source is not a domain.
    protected DataSourcePropertyGetter dsPropertyGetter = null;

	/**
	 * initCollections runs first so the kind collections exist before anything else uses them; the
	 * field expression evaluator is created only when an engine is given.
	 */
	public AdhocTopicMetadata(AdhocEngineService adhocEngine, Locale locale, TimeZone timeZone) {
        initCollections();
		setLocale(locale);
		setTimeZone(timeZone);
        if(adhocEngine != null) {
            createExpressionEvaluator(adhocEngine.getBeanFactory(), adhocEngine.getExpressionEvaluatorBeanName());
        }
        adhocEngineService = adhocEngine;
	}

	/**
	 * originalTopicReportUnitUri is stored before initFromTopic, so the setReport call made during
	 * JRXML loading keeps it instead of reading the URI from the report's properties.
	 */
	public AdhocTopicMetadata(AdhocEngineService adhocEngine, ReportUnit topicReportUnit, Locale locale, TimeZone timeZone, String escapedVariableChars) {
        this(adhocEngine, locale, timeZone);
        setEscapedVariableChars(escapedVariableChars);
        if(topicReportUnit != null) {
            originalTopicReportUnitUri = topicReportUnit.getURIString();
        }
		initFromTopic(adhocEngine, topicReportUnit);
	}

    /**
     * Leaves dimensionMap, measureMap, measures and nonMeasureDimensionList null and the upgrade
     * maps empty until something calls initCollections, for example setFieldList.
     */
    public AdhocTopicMetadata() {}

	/**
	 * Clears every kind collection so that only the measures dimension remains, under "Measures";
	 * because dimensionMap is a LinkedHashMap, that entry stays first in iteration order.
	 */
	private void initCollections() {
		dimensionMap = new LinkedHashMap<String, AdhocDimension>();
		dimensionMap.put("Measures", measuresDimension);
        allDimensions = null;
		nonMeasureDimensionList = new ArrayList<AdhocDimension>();
		measures = new ArrayList<AdhocField>();
		measureMap = new LinkedHashMap<String, AdhocField>();

        setUpgradeMaps();
	}

    /**
     * Several old names share one target: for example AVG and AVERAGE both become Average, and ABS
     * and ABSOLUTE both become Absolute. Calling this again only re-puts the same entries.
     */
    private void setUpgradeMaps(){
        upgradeMap56percentOf.put("PERCENTOFROWPARENT", "RowGroup");
        upgradeMap56percentOf.put("PERCENTOFROW", "RowTotal");
        upgradeMap56percentOf.put("PERCENTOFCOLUMNPARENT", "ColumnGroup");
        upgradeMap56percentOf.put("PERCENTOFCOLUMN", "ColumnTotal");
        upgradeMap56percentOf.put("PERCENT", "Total");

        upgradeMap56singleArgFunctions.put("SUM", "Sum");
        upgradeMap56singleArgFunctions.put("AVERAGE", "Average");
        upgradeMap56singleArgFunctions.put("AVG", "Average");
        upgradeMap56singleArgFunctions.put("MAX", "Max");
        upgradeMap56singleArgFunctions.put("HIGHEST", "Max");
        upgradeMap56singleArgFunctions.put("MIN", "Min");
        upgradeMap56singleArgFunctions.put("LOWEST", "Min");
        upgradeMap56singleArgFunctions.put("DISTINCTCOUNT", "CountDistinct");
        upgradeMap56singleArgFunctions.put("COUNT", "CountAll");
        upgradeMap56singleArgFunctions.put("ROUND", "Round");
        upgradeMap56singleArgFunctions.put("RANK", "Rank");
        upgradeMap56singleArgFunctions.put("ABSOLUTE", "Absolute");
        upgradeMap56singleArgFunctions.put("ABS", "Absolute");


        // Default second operand for single-arg functions. Functions listed here are rewritten in
        // two-operand form, for example SUM(x) becomes Sum(x, literal Current); RANK, ABSOLUTE and
        // ABS have no entry and keep a single operand.
        upgradeMap56singleArgFunctionsDefault.put("SUM", "Current");
        upgradeMap56singleArgFunctionsDefault.put("AVERAGE", "Current");
        upgradeMap56singleArgFunctionsDefault.put("AVG", "Current");
        upgradeMap56singleArgFunctionsDefault.put("MAX", "Current");
        upgradeMap56singleArgFunctionsDefault.put("HIGHEST", "Current");
        upgradeMap56singleArgFunctionsDefault.put("MIN", "Current");
        upgradeMap56singleArgFunctionsDefault.put("LOWEST", "Current");
        upgradeMap56singleArgFunctionsDefault.put("DISTINCTCOUNT", "Current");
        upgradeMap56singleArgFunctionsDefault.put("COUNT", "Current");
        upgradeMap56singleArgFunctionsDefault.put("ROUND", 0); // number zero since no need to evaluate

        // Dual-arg functions keep both operands and change only the name, for example
        // DATEDIFFINDAYS(a, b) becomes ElapsedDays(a, b).
        upgradeMap56dualArgFunctions.put("DATEDIFFINSECONDS", "ElapsedSeconds");
        upgradeMap56dualArgFunctions.put("DATEDIFFINMINUTES", "ElapsedMinutes");
        upgradeMap56dualArgFunctions.put("DATEDIFFINHOURS", "ElapsedHours");
        upgradeMap56dualArgFunctions.put("DATEDIFFINDAYS", "ElapsedDays");
        upgradeMap56dualArgFunctions.put("DATEDIFFINWEEKS", "ElapsedWeeks");
        upgradeMap56dualArgFunctions.put("DATEDIFFINMONTHS", "ElapsedMonths");
        upgradeMap56dualArgFunctions.put("DATEDIFFINQUARTERS", "ElapsedQuarters");
        upgradeMap56dualArgFunctions.put("DATEDIFFINYEARS", "ElapsedYears");

    }



	/**
	 * The steps run in a fixed order: data source, then JRXML and fields, then domain query. Each
	 * later step reads state that the earlier one set.
	 */
	private void initFromTopic(AdhocEngineService adhocEngine, ReportUnit topicReportUnit) {
		// the data source is loaded before the jrxml
		reportURI = topicReportUnit.getURI();
        // The topic itself becomes the data source only when the engine allows it and the unit is
        // a DataDefinerUnit; otherwise the unit's data source reference is resolved.
        if(adhocEngine.isAllowDomainTopicAsDataSource()
                && topicReportUnit instanceof DataDefinerUnit) {
            setDatasource(adhocEngine, (DataDefinerUnit) topicReportUnit);
        } else {
            initDatasource(adhocEngine, topicReportUnit.getDataSource());
        }

		// for a domain data source the domain is used as resource container
		initFromJRXML(adhocEngine, datasource instanceof SemanticLayerDataSource ?
                (SemanticLayerDataSource)datasource : topicReportUnit,
                adhocEngine.getFinalFileResource(topicReportUnit.getMainReport()));

		// read the domain query and data strategy control stored with the topic
		initDomainQuery(adhocEngine, topicReportUnit);
	}

	// Initializes domainQuery and strategyControl 
	protected void initDomainQuery(AdhocEngineService adhocEngine, ResourceContainer topicOrView) {
		// Only a domain data source has a domain query; for any other source the data strategy
		// control is left unchanged.
		if (!(datasource instanceof SemanticLayerDataSource)) {
			return;
		}

		// The strategy control comes from domainQuery.xml when that file exists, and from
		// dataStrategyControl.xml otherwise. A failure in either read is wrapped in an
		// IllegalArgumentException whose message always names dataStrategyControl.xml.
		try {
			setDomainQuery(
					semanticLayerFactory.getObjectFromXMLResource(topicOrView,
							"domainQuery.xml", AbstractSemanticLayerDataSet.class));
			
			if(getDomainQuery() != null) {
				setDataStrategyControl(getDomainQuery().getDataStrategyControl());
			} else {
			    setDataStrategyControl(
			    		semanticLayerFactory.getObjectFromXMLResource(topicOrView,
			    			"dataStrategyControl.xml", DataStrategyControl.class));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("exception reading " + "dataStrategyControl.xml" 
					+ " from " + topicOrView.getURI(), e);
		}

		// The fallback is built from jrxmlProperties, so this method must run after initFromJRXML
		// has filled that map.
		if(getDataStrategyControl() == null)
			setDataStrategyControl(new DataStrategyControlImpl(getJrxmlProperties()));
	}

	protected void initFromJRXML(AdhocEngineService adhocEngine, ResourceContainer container,
								 FileResource jrxmlResource) {
		try {
			// setReport also records the data adapter and, if not already set, the original topic
			// URI from the loaded report.
			setReport(JRXmlLoader.load(adhocEngine.getFileResourceDataStream(jrxmlResource)));
		} catch (Exception e) {
			throw new IllegalArgumentException("unexpected exception loading report from file resource " + jrxmlResource.getURI(), e);
		}
		
		// escaped variable chars from the report, or the configured ones if not present
		try {
			// Any exception in this block is caught and dropped, so loading continues with
			// whatever escape setting the evaluator already holds.
			String escapedVariableChars = getReport().getProperty(ESCAPED_VARIABLE_CHARS_PROP);
			log.debug("READ Escaped Variable Chars - " + escapedVariableChars);
			if(escapedVariableChars == null) escapedVariableChars = getEscapedVariableChars();
			getFieldExpressionEvaluator().setEscapedVariableChars(escapedVariableChars);
		} catch(Exception ex) {
		}

		// Both initFields and initQueryParameters read getDataset, which, with no explicit dataset
		// set, returns the loaded report's first sub-dataset or, failing that, its main dataset.
		initFields(adhocEngine, container);
        initQueryParameters();
        // Query language and text are copied only when the dataset has a query; isDomain later
        // compares that language with "domain".
        JRQuery query = getDataset().getQuery();
        if (query != null){
            setQueryLanguage(query.getLanguage());
			setQueryText(query.getText());
		}
		// When the property is missing, the version keeps its current value; the two properties
		// below instead get fixed defaults.
		String versionProp = getReport().getProperty(VERSION_PROP);
		if (versionProp != null) {
			setVersion(Integer.valueOf(versionProp));
		}
		String dsMetadataVersionProp = getReport().getProperty("base.datasource.version");
		// A missing base.datasource.version becomes -1; a present value must be numeric or
		// Integer.valueOf throws.
		setBaseDataSourceVersion(dsMetadataVersionProp != null ? Integer.valueOf(dsMetadataVersionProp) : -1);
		String useDomainPresentation = getReport().getProperty("use.datasource.presentation");
		// Boolean.valueOf gives true only for "true" in any letter case. A missing
		// use.datasource.presentation defaults to false, while a missing has.modified.presentation
		// defaults to true.
		setUseDataSourcePresentation(useDomainPresentation != null ? Boolean.valueOf(useDomainPresentation) : false);
		String hasModifiedLabels = getReport().getProperty("has.modified.presentation");
		setHasModifiedLabels(hasModifiedLabels != null ? Boolean.valueOf(hasModifiedLabels) : true);
		// Every report property is copied so that generateReport can write it back; keys already
		// in the map are overwritten.
		for (String key : getReport().getPropertyNames()) {
            getJrxmlProperties().put(key, getReport().getProperty(key));
        }
	}

    protected void initQueryParameters() {
        for (JRParameter jrParam : getDataset().getParameters()) {
            queryParameters.put(jrParam.getName(), jrParam);
        }
    }

    @Override
    protected MetadataRetriever getMetadataRetriever() {
        // A new retriever is created on each call, using the current strict-mode setting.
        return new MetadataRetriever(this, isCheckSourcesInStrictMode());
    }

	public void initDatasource(AdhocEngineService adhocEngine, ResourceReference dsRef) {
        // Passes an empty attribute list, so the resolved data source gets its attributes set to
        // empty.
        this.initDatasource(adhocEngine, dsRef, Collections.emptyList());

    }

    public void initDatasource(AdhocEngineService adhocEngine, ResourceReference dsRef, List<Object> dsAttributes){
        // With no reference, only a property getter over an empty map is installed; datasource,
        // the data source service and the URI stay as they were.
        if (dsRef == null) {
            dsPropertyGetter = new DataSourcePropertyGetter(Collections.EMPTY_MAP);
            return;
        }
        ReportDataSource datasource;
        // A local reference carries the resource inline; otherwise it is loaded from the
        // repository by URI. The cast throws ClassCastException if the resource is not a
        // ReportDataSource.
        if (dsRef.isLocal()) {
            datasource = (ReportDataSource) dsRef.getLocalResource();
        } else {
            datasource = (ReportDataSource) adhocEngine
                    .getRepositoryService().getResource(adhocEngine.getRuntimeExecutionContext(), dsRef.getReferenceURI());
		}
        // add data source attributes
        datasource.setAttributes(dsAttributes);
		setDatasource(adhocEngine, datasource);
	}
	
	public void initDatasource(AdhocEngineService adhocEngine, String datasourceURI) {
		// Unlike the reference-based overloads, this one sets no attributes on the loaded data
		// source.
		datasource = (ReportDataSource) adhocEngine
				.getRepositoryService().getResource(adhocEngine.getRuntimeExecutionContext(), datasourceURI);
		setDatasource(adhocEngine, datasource);
	}
	
	public void setDatasource(AdhocEngineService adhocEngineService, ReportDataSource datasource) {
		// Records the source and creates a service for it, then stores its URI and version for
		// later version checks.
		this.datasource = datasource;
        setDataSourceService(adhocEngineService.createDataSourceService(datasource));
		setDataSourceURI(datasource.getURIString());
		setDataSourceVersion(datasource.getVersion());

		// The domain schema and factory are read only while domainSchema is still null. A second
		// domain source set later goes to the else branch and gets a property getter instead.
		if (datasource instanceof SemanticLayerDataSource && domainSchema == null) {
            // The map starts empty; the service fills it, and the schema and factory are read back
            // under "slSchema" and "slFactory".
            final Map<String, ?> params = new HashMap<String, Object>();
            getDataSourceService().setReportParameterValues(params);
            domainSchema = (SchemaImpl)params.get("slSchema");
            semanticLayerFactory = (SemanticLayerFactory)params.get("slFactory");
		} else {
            dsPropertyGetter = new DataSourcePropertyGetter(getDataSourceService());
        }
	}

	@Override
	public SchemaImpl getSchema() {
        // Lookup order: the domain schema if set, then the property getter's schema, otherwise
        // null.
        if(domainSchema != null)
            return domainSchema;
        if(dsPropertyGetter != null)
            return dsPropertyGetter.getSchema();
		return null;
	}

	@Override
	public SemanticLayerFactory getSemanticLayerFactory() {
        // Same precedence as getSchema: the stored factory, then the property getter, then null.
        if(semanticLayerFactory != null)
            return semanticLayerFactory;
        if(dsPropertyGetter != null)
            return dsPropertyGetter.getSemanticLayerFactory();
		return null;
	}


	public void initFields(AdhocEngineService adhocEngine, ResourceContainer resourceContainer) {
		// Builds an AdhocField per dataset field, labelled through the resource bundle chosen
		// below, then replaces the whole field list and upgrades stored expressions.
		JRField[] jrFields = getDataset().getFields();
		ResourceBundle resourceBundle = initResourceBundle(adhocEngine, resourceContainer, jrFields);

		List<AdhocField> newFieldList = new ArrayList<AdhocField>();
		for (JRField jrField : jrFields) {
            try {
               // A field whose value class the data column factory rejects is skipped. If the
               // check itself throws DataSetException, the field is kept.
               if(jrField.getValueClassName() != null && !adhocEngine.getDataColumnFactory().supports(jrField.getValueClassName())){
                   log.debug("Skip Field: " + jrField.getName() + " which contains unsupported data type, " + jrField.getValueClassName());
                   continue;
               }
            } catch (DataSetException ex) {
                log.debug("Fail to verify supported type for field, " + jrField.getName());
            }

			AdhocField field = new AdhocField(jrField, resourceBundle);
			if(field.isCalculated()) {
                ExpressionEvaluator evaluator = getFieldExpressionEvaluator();
				// The sources of a calculated field are the union of those used by its expression
				// and its aggregate expression; immutableCopy stores a snapshot rather than the
				// live union view.
				Sets.SetView<SourceDescriptor> sources =
						Sets.union(getSources(field.getExpressionObject(evaluator)),
                                   getSources(field.getAggregateExpressionObject(evaluator)));
				field.setSources(sources.immutableCopy());
			}
			newFieldList.add(field);
		}
		// setFieldList resets and rebuilds the collections; autoUpgrade5dot6functions then calls
		// setField on changed fields, so it needs those collections in place.
		setFieldList(newFieldList);
		autoUpgrade5dot6functions();
	}
	
	protected ResourceBundle initResourceBundle(AdhocEngineService adhocEngine, ResourceContainer resourceContainer, JRField[] jrFields) {
		// Starts from the dataset's bundle name; a domain container replaces it with the domain's
		// default bundle or, if that is empty, the first message source base name.
		String resourceBundleBase = getResourceBundle();
		ResourceBundle resourceBundle;
		// A repository bundle is loaded only when there is both a container and a data source
		// service; otherwise MetadataBundleControl gets a null parent bundle.
		if (resourceContainer == null || getDataSourceService() == null) {
			resourceBundle = null;
		} else {
			if (resourceContainer instanceof SemanticLayerDataSource)  {
				resourceBundleBase = ((SemanticLayerDataSource)resourceContainer).getDefaultBundleLocalStr();
				if(Strings.isNullOrEmpty(resourceBundleBase)) {
					List<String> baseNames = MessageSourceLoader.getBaseNames(adhocEngine.getRuntimeExecutionContext(),
						resourceContainer, adhocEngine.getRepositoryService());
					// Iterables.getFirst returns "" when the domain declares no message sources.
					resourceBundleBase = Iterables.getFirst(baseNames, "");
				}
			}
			String baseName = resourceBundleBase == null ? "" : resourceBundleBase;
			resourceBundle = adhocEngine.loadResourceBundle(adhocEngine.getRuntimeExecutionContext(),
					resourceContainer, baseName, getLocale());
		}
		
		//Set Main Metadata ResourceBundle
		return this.resourceBundle = ResourceBundle.getBundle(Strings.isNullOrEmpty(resourceBundleBase) ?
				getReportUriString().replaceAll("[/_]", "") : resourceBundleBase, getLocale(),
				new MetadataBundleControl(jrFields, resourceBundle));
	}

	@Override
    public void setFieldList(List<AdhocField> fieldList) {
        // initCollections empties measures and dimensions, so the kind checks below see only the
        // "Measures" entry.
        initCollections();
        if (fieldList != null){
            for (AdhocField field : fieldList){
                if (dimensionMap.containsKey(field.getName())){
                    field.setKind(Field.Kind.DIMENSION);
                } else if (measureMap.containsKey(field.getName())){
                    field.setKind(Field.Kind.MEASURE);
                }
            }
        }

        // varMap is rebuilt from names only; aliases are registered later when fields go through
        // addField or setField.
        varMap = new HashMap<String, AdhocField>();
        for (AdhocField field : fieldList) {
            varMap.put(field.getName(), field);
        }

        super.setFieldList(fieldList);
        
		// Aggregate settings are derived for every field only after the superclass has stored the
		// list.
		for (AdhocField field : getFieldList()) {
			initAggregateExpression(field);
		}
    }

    @Override
    public void initAggregateExpression(AdhocField field) {
        // Derives the field's display mask, aggregate function, aggregate expression, aggregate
        // type and aggregate mask from its plain expression.
        ExpressionEvaluator eval = getFieldExpressionEvaluator();
        ExpressionValidator validator = eval.getExpressionValidator();
        Expression expr = getFieldExpression(field, true);
        String mask = validator.getDefaultFormat(eval, expr);
		if(mask != null) {
			field.setMask(mask);
		}
		// A field with no aggregate function gets the validator's default, and any stale aggregate
		// expression is cleared so it is regenerated.
		if (field.getAggregateFunction() == null) {
            field.setAggregateFunction(validator.getDefaultAggregateFunction(expr));
            field.setAggregateExpression(null);
		}
		Expression aggExpr;
        // The engine setting decides whether generated aggregates display null as zero; it is
        // passed to every aggregate expression built here.
        boolean preventNulls = adhocEngineService.isDisplayNullAsZeroForAggregateValue();
		// For any non-Custom function the aggregate expression is always regenerated from the
		// function and its argument, so a stored expression is overwritten.
		if (!AggregateCreator.Function.Custom.toString().equals(field.getAggregateFunction())) {
			aggExpr = validator.getAggregateExpression(eval, expr,
					field.getAggregateFunction(), field.getAggregateArg(), preventNulls);
			// Only generic functions with more than one operand have their operands pruned by
			// removeInvalidExpression before the expression is stored.
			if(aggExpr instanceof GenericFunction && ((GenericFunction) aggExpr).getOperandCount() > 1) {
				((GenericFunction) aggExpr).setOperands(BaseAdhocQueryValidator.removeInvalidExpression((GenericFunction) aggExpr));
			}
			field.setAggregateExpression(aggExpr.toString());
			// The first-level aggregate is built only when the field names a first-level function,
			// using the same argument and null handling.
			if (field.getAggregateFirstLevelFunction() != null) {
				Expression aggFirstLevelExpr = validator.getAggregateExpression(eval, expr,
						field.getAggregateFirstLevelFunction(), field.getAggregateArg(), preventNulls);
				field.setAggregateFirstLevelExpression(aggFirstLevelExpr.toString());
			}
		} else {
			// A Custom field keeps its stored expression; if it has none, the default aggregate is
			// used, or the plain expression when no aggregate applies.
			if (field.getAggregateExpression() == null) {
				Expression defaultAggExpr = validator.getAggregateExpression(eval, expr,
						field.getAggregateFunction(), field.getAggregateArg(), preventNulls);
				// the default agg expression could be null, if the function specified
				// was not one that would aggregate; and in that case, set the field's
				//aggregateExpression to the plain, unaggregated expression
				if (defaultAggExpr == null) {
					defaultAggExpr = expr;
				}
				field.setAggregateExpression(defaultAggExpr.toString());
			}
			try {
				aggExpr = eval.parseExpression(field.getAggregateExpression());
			} catch (DomELParsingException e) {
				log.warn("exception parsing agg expression '" 
						+ field.getAggregateExpression() + "', regenerating");
				field.setAggregateFunction(validator.getDefaultAggregateFunction(expr));
				aggExpr = validator.getAggregateExpression(eval, expr,
						field.getAggregateFunction(), field.getAggregateArg(), preventNulls);
				field.setAggregateExpression(aggExpr.toString());
			}
		}
		// The aggregate type and mask come from the final aggregate expression, which can differ
		// from the plain one; for example, a count over a string field yields a numeric aggregate.
		field.setAggregateType(aggExpr.getJavaType());
		String aggMask = validator.getDefaultFormat(eval, aggExpr);
		if(aggMask != null) {
			field.setAggregateMask(aggMask);
		}
    }

	public String getUniqueAlias(String display) {
		// Tries the display name, then display1, display2 and so on, each in quoted form. For
		// example, if "Sales" is taken the next try is "Sales1"; the loop stops only at a free
		// alias.
		for (int i=0; ; ++i) {
			String altName = display;
			if(i > 0) {
				altName += i;
			}
			altName = toAlias(altName);
			if (!varMap.containsKey(altName)) {
				return altName;
			}
		}
	}
	
	public String toAlias(String label) {
		// A label already wrapped in double quotes is returned unchanged; otherwise inner quotes
		// are doubled and the label is wrapped, so Net "Gross" becomes "Net ""Gross""".
		if(label.startsWith("\"") && label.endsWith("\"")) {
			return label;
		}
        label = label.replaceAll("\"", "\"\"");
        return '"' + label + '"';
	}
	
	public boolean isLabelAlreadyUsed(String label) {
		// varMap holds names as well as aliases, so a quoted label that matches a field name also
		// counts as used.
		return varMap.containsKey(toAlias(label));
	}

	/**
	 * variables are required to have a alias and display
	 */
	@Override
	public void addField(AdhocField field) {
		super.addField(field);
        if(field.getKind() == null) {
			throw new RuntimeException("addField: kind cannot be null");
		}
        // A field of kind ANY is given a concrete kind through getDefaultKind before it is routed
        // below.
        if(field.getKind().equals(Field.Kind.ANY)) {
			field.setKind(getDefaultKind(field));
		}

        // A default mask is filled in by type and locale, and a mask id is then derived from that
        // localized mask; both run only when an engine is available and the value is unset.
        if(adhocEngineService != null) {
            if(field.getMask() == null)
                field.setMask(adhocEngineService.getAdhocFormattingMaskResolver().getDefaultMask(field.getType(), getLocale()));

            if(field.getMaskId() == null)
                field.setMaskId(adhocEngineService.getAdhocFormattingMaskResolver().getMaskIdByLocalizedMask(field.getType(), field.getMask(), getLocale()));
        }

		switch(field.getKind()) {
        case DIMENSION:
        	// A dimension field is wrapped in a one-level dimension; allDimensions is updated only
        	// once built, otherwise getDimensions includes it when it first builds the list.
        	AdhocDimension d = toDimension(field);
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

		// The alias is made unique against varMap before registration, and the field is then
		// reachable under both its alias and its name.
		String altName = getUniqueAlias(field.getDisplay());
		field.setAlias(altName);
		varMap.put(altName, field);
        varMap.put(field.getName(), field);
	}

	@Override
	public void setField(AdhocField field) {
		// The aggregate settings are recomputed before any lookup, so a replaced field arrives
		// with current aggregate values.
		initAggregateExpression(field);
		Field origField = findField(field.getName());
		if(origField == null) {
			addField(field);
		} else {
			// An existing field is replaced in whichever kind collection holds its name; a
			// dimension gets a new one-level wrapper built from the new field.
			if (measureMap.containsKey(field.getName())) {
				measureMap.put(field.getName(), field);
				replaceField(measures, field);
			} else if (dimensionMap.containsKey(field.getName())) {
				AdhocDimension d = toDimension(field);
				dimensionMap.put(d.getName(), d);
				replaceField(nonMeasureDimensionList, d);
			}
			// The old alias is removed first so the field can get the same alias back; for
			// example, if "Sales" is freed, getUniqueAlias returns "Sales" again instead of
			// "Sales1". A null display falls back to the name.
			varMap.remove(((AdhocField)origField).getAlias());
			String altName = getUniqueAlias(field.getDisplay() != null ? field.getDisplay() : field.getName());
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
		originalTopicReportUnitUri = topicReportUnitUri;
	}

	/**
	 * After a reset, generateReport omits the topic URI property, and the next setReport reads the
	 * URI from that report again.
	 */
	public void resetOriginalTopicReportUnitUri() {
		this.originalTopicReportUnitUri = null;
	}

	public static String getOriginalTopicReportUnitUri(JRReport report) {
		// The property is searched in the first sub-dataset, then in the main dataset.
		return findProperty(report, TOPICREPORTUNITURI_PROP);
	}

    public AdhocField changeFieldAttributeOrMeasure(String name, boolean toMeasure) {
        // Defaults to strict mode, which throws when the field is missing from the collection of
        // its current kind.
        return changeFieldAttributeOrMeasure(name,toMeasure,true);
        }

	@Override
    public AdhocField changeFieldAttributeOrMeasure(String name, boolean toMeasure,boolean deleteOldFieldCheck){
        // The field is looked up under the opposite kind, but its actual kind and name are then
        // read from the result, since findField can also resolve an alias.
        Field.Kind targetKind = toMeasure ? Field.Kind.MEASURE : Field.Kind.DIMENSION;
        Field.Kind currentKind = ( targetKind == Field.Kind.MEASURE ) ? Field.Kind.DIMENSION : Field.Kind.MEASURE;
        AdhocField f = (AdhocField)findField(name, currentKind);
        currentKind = f.getKind();
        final String actualName = f.getName();
        
        // Returns immediately when the field already has the target kind, so nothing changes.
        if (currentKind.equals(targetKind)) {
            return f;
        }

        // The base field is the entry in fieldMap under the real name, not the lookup result; that
        // object is the one whose kind is changed.
        AdhocField baseField = fieldMap.get(actualName);
        if (baseField == null){
            throw new RuntimeException("Change Field Type to " + targetKind.toString() + ".  Could not find field '" + actualName + "' in base fieldMap !");
        }

        // Switching to a measure removes the field's dimension from all three dimension
        // collections, marks the base field MEASURE and registers it as a measure.
        if (targetKind == Field.Kind.MEASURE){
            AdhocDimension oldDim = dimensionMap.get(actualName);
            // With the check off, a missing dimension entry is tolerated and the field is still
            // registered as a measure.
            if (deleteOldFieldCheck && oldDim == null) {
                throw new RuntimeException("Change Field Type to MEASURE.  Could not find current AdhocDimension");
            }
            // if this is a dimension, from this measure field -- remove it !
            if (oldDim != null){
                if (nonMeasureDimensionList != null){
                    nonMeasureDimensionList.remove(oldDim);
                }
                if (allDimensions != null){
                    allDimensions.remove(oldDim);
                }
                dimensionMap.remove(oldDim.getName());
            }
            baseField.setKind(Field.Kind.MEASURE);
	        baseField.setProperty(AdhocTopicMetadata.ADHOC_VIEW_KIND, Field.Kind.MEASURE.toString());
            measureMap.put(actualName, baseField);
            measures.add(baseField);
            return baseField;

        } else if (targetKind == Field.Kind.DIMENSION){

            // Switching to a dimension removes the measure entry, marks the base field DIMENSION
            // and returns a new one-level wrapper rather than the base field.
            AdhocField oldField = measureMap.get(actualName);
            if (deleteOldFieldCheck && oldField == null) {
                throw new RuntimeException("Change Field Type to DIMENSION.  Could not find current Measure");
            }
            // remove the current one if one already exists
            if (oldField != null){
                measures.remove(oldField);
                measureMap.remove(actualName);
            }
            baseField.setKind(Field.Kind.DIMENSION);
	        baseField.setProperty(AdhocTopicMetadata.ADHOC_VIEW_KIND, Field.Kind.DIMENSION.toString());
            AdhocDimension newDimension = toDimension(baseField);

            if (nonMeasureDimensionList != null){
                nonMeasureDimensionList.add(newDimension);
            }
            if (allDimensions != null){
                allDimensions.add(newDimension);
            }
            dimensionMap.put(actualName, newDimension);
            return newDimension;

        } else {
            throw new RuntimeException("ERROR !  for field''" + name + "' unhandled target KIND='" + targetKind.toString() + "'");
        }
    }

	
	/**
	 * this takes the original expression string and turns any variables into quoted aliases,
	 * with special character escaping as needed
	 */
	@Override
	public String namesToAliases(String origExprString) throws DomELParsingException {
		// The expression is parsed, each field variable is replaced by the quoted variable for its
		// alias, and the result is printed back out.
		ExpressionEvaluator eval = getFieldExpressionEvaluator();
		Expression origExpr = eval.parseExpression(origExprString);
		ExpressionTransformerImpl transformer = new ExpressionTransformerImpl(eval) {
			@Override
			protected Expression getVariable(Variable var) {
				if (var instanceof FieldVariable) {
					boolean isNot = var.isNot();
					AdhocField field = (AdhocField) ((FieldVariable)var).getField();
					// A variable with no attached field is re-quoted under its own full name. The
					// negation flag is copied because a new variable object replaces the old one.
					String alias = field != null ? field.getAlias() : var.getFullName();
					Variable v = getExpressionEvaluator().getQuotedVariable(alias);
					if(v != null) {
						v.setNot(isNot);
					}
					return v;
				}
				return super.getVariable(var);
			}
		};
		return transformer.get(origExpr).toString();
	}
	
	/**
	 * this takes the aliased expression string and turns any variables into regular field names,
	 * with special character escaping as needed
	 */
	@Override
	public String aliasesToNames(String aliasedExprString) throws DomELParsingException {
		// Reverse of namesToAliases: each variable is looked up in varMap and replaced by the
		// variable for the field's real name.
		ExpressionEvaluator eval = getFieldExpressionEvaluator();
		Expression origExpr = eval.parseExpression(aliasedExprString);
		ExpressionTransformerImpl transformer = new ExpressionTransformerImpl(eval) {
			@Override
			protected Expression getVariable(Variable var) {
				if (var instanceof FieldVariable) {
					boolean isNot = var.isNot();
					// varMap holds names too, so a variable that is already a plain field name
					// maps to itself; unknown variables are left to the default handling.
					AdhocField field = varMap.get(var.getFullName());
					if(field != null) {
						Variable v = getFieldExpressionEvaluator().getVariable(field.getName());
						if(v != null) {
							v.setNot(isNot);
						}
						return v;
					}
				}
				return super.getVariable(var);
			}
		};
		return transformer.get(origExpr).toString();
	}



	protected SchemaImpl getDomainSchema() {
		return domainSchema;
	}

	protected void autoUpgrade5dot6functions() {
		// Scans each field's stored "adhoc.expression", rewrites old function calls into their new
		// forms, and saves the field again whenever the text changes.
		final ExpressionEvaluator eval = getFieldExpressionEvaluator();
		ExpressionTransformerImpl upgrade5dot6functions_expressionTransformer
				= new ExpressionTransformerImpl(eval) {
			@Override
			protected Expression getFunction(Operator op) {
				// Upper-cased so that names like percentOfRow match the upper-case keys of the
				// upgrade maps.
				final String oldFunction = op.getName().toUpperCase();
				oldFunction.toUpperCase();
				Upgrade56Functions type = Upgrade56Functions.NOT_APPLICABLE;

                // The percent-of map is checked first, then the single-arg map, then the dual-arg
                // map; a name found in none leaves the operator as is.
                if (upgradeMap56percentOf.containsKey(oldFunction)) {
                    type = Upgrade56Functions.PERCENT_OF;
                } else if (upgradeMap56singleArgFunctions.containsKey(oldFunction)) {
                    type = Upgrade56Functions.SINGLE_ARG;
                } else if (upgradeMap56dualArgFunctions.containsKey(oldFunction)) {
                    type = Upgrade56Functions.DUAL_ARG;
                }

				switch(type) {
                    // Only the first operand is kept and the level becomes a literal second
                    // operand; PERCENTOFROW(x) becomes PercentOf(x, literal RowTotal).
                    case PERCENT_OF: {
                        final String newLevel = upgradeMap56percentOf.get(oldFunction);

                        Expression levelExpression
                                = getFieldExpressionEvaluator().getLiteral(newLevel);
                        Expression columnArg = op.getOperand(0);
                        Expression newExpression = getFieldExpressionEvaluator().getOperator("PercentOf", new Expression[]{columnArg, levelExpression});
                        if (log.isDebugEnabled()) {
                            log.debug("upgraded function='" + oldFunction + "' to new function='percentOf(" + newLevel + ")'");
                        }

                        return newExpression;
                    }
                    case SINGLE_ARG: {
                        final String newFunction = upgradeMap56singleArgFunctions.get(oldFunction);

                        Expression columnArg0 = op.getOperand(0);
                        Expression columnArg1 = null;
                        // A missing second operand is detected by the IndexOutOfBoundsException
                        // from getOperand and leaves columnArg1 null.
                        try{
                            columnArg1 = op.getOperand(1);
                        } catch (IndexOutOfBoundsException e){
                            if (log.isDebugEnabled()){
                                log.debug("Second argument missing for the function" + newFunction);
                            }
                        }
                        Expression newExpression;
                        Object defaultLevel = upgradeMap56singleArgFunctionsDefault.get(oldFunction);
                        // With a default, an existing second operand is kept, otherwise the
                        // default is used: ROUND(x) becomes Round(x, 0) and ROUND(x, 2) becomes
                        // Round(x, 2). Without a default only the first operand is kept.
                        if (defaultLevel != null){
                            if (columnArg1 == null){
                                columnArg1 = getFieldExpressionEvaluator().getLiteral(defaultLevel);
                            }
                            newExpression = getFieldExpressionEvaluator().getOperator(newFunction, new Expression[]{columnArg0, columnArg1});
                        } else {
                            newExpression = getFieldExpressionEvaluator().getOperator(newFunction, new Expression[]{columnArg0});
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("upgraded function='" + oldFunction + "' to new function='" + newFunction + "'");
                        }
                        return newExpression;
                    }
                    case DUAL_ARG: {
                        final String newFunction = upgradeMap56dualArgFunctions.get(oldFunction);

                        // Both operands are read directly, so an old call with fewer than two
                        // operands makes getOperand throw.
                        Expression columnArg0 = op.getOperand(0);
                        Expression columnArg1 = op.getOperand(1);
                        Expression newExpression = getFieldExpressionEvaluator().getOperator(newFunction, new Expression[]{columnArg0, columnArg1});
                        if (log.isDebugEnabled()) {
                            log.debug("upgraded function='" + oldFunction + "' to new function='" + newFunction + "'");
                        }
                        return newExpression;
                    }
                    default:
                        return op;
				}

			}
		};

		for(AdhocField f : getFieldList()) {
            // Fields without the property, or with a null or empty expression, are skipped.
            if(!f.getPropertyMap().containsKey("adhoc.expression")) continue;

			Map propertyMap = f.getPropertyMap();
			Object o = propertyMap.get("adhoc.expression");
			assert (o instanceof String);
			String oldExprString = (String)o;
			if(oldExprString == null || oldExprString.length() <= 0) continue;

			Expression oldExpr = null;
			try {
				oldExpr = eval.parseExpression(oldExprString);
			} catch (DomELParsingException ex) {
				// An unparsable stored expression stops field initialisation with a
				// RuntimeException.
				throw new RuntimeException("could not parse old expression '" + oldExprString + "'", ex);
			}

			String newExprString = upgrade5dot6functions_expressionTransformer.get(oldExpr).toString();
			// Only changed expressions are saved. The property map is replaced by a new copy
			// carrying the new expression, and setField then recomputes the aggregate and alias.
			if(! oldExprString.equals(newExprString)) {
				Map newMap = new HashMap();
				for(Object k : propertyMap.keySet()) {
					if (k != "adhoc.expression") newMap.put(k, propertyMap.get(k));
				}
				newMap.put("adhoc.expression", newExprString);
				f.setPropertyMap(newMap);

				setField(f);
			}
		}
	}

    @Override
    public String updateTo5dot6FunctionName(String oldName) {
        // Maps only the name, using the same map order as autoUpgrade5dot6functions: "avg" becomes
        // "Average" and "PercentOfRow" becomes "RowTotal". Unknown, null or empty names are
        // returned unchanged.
        if(oldName == null || oldName.length() <= 0)
            return oldName;
        String newName = oldName;

        String oldNameUpper = oldName.toUpperCase();

        if (upgradeMap56percentOf.containsKey(oldNameUpper)) {
            newName = upgradeMap56percentOf.get(oldNameUpper);
        } else if (upgradeMap56singleArgFunctions.containsKey(oldNameUpper)) {
            newName = upgradeMap56singleArgFunctions.get(oldNameUpper);
        } else if (upgradeMap56dualArgFunctions.containsKey(oldNameUpper)) {
            newName = upgradeMap56dualArgFunctions.get(oldNameUpper);
        }

        return newName;
    }

    public boolean resolveFields(QueryImpl query) {
		// Returns false without consulting the query.
		return false;
	}


	
    @Override
    public Field findField(String name) {
        // With a null kind, both kind-specific lookups are skipped and the search starts at the
        // fall-through order.
        return findField(name, null);
    }
    
	@Override
    public Field findField(String name, Field.Kind kind) {
    	AdhocField theField = null;
    	
		// With kind MEASURE, measureMap is checked first by name.
		if (Field.Kind.MEASURE.equals(kind)) {
			theField = measureMap.get(name);
			if(theField != null) {
				return theField;
			}
		}
		if (Field.Kind.DIMENSION.equals(kind)) {
			// getDimension can convert a same-named measure into a dimension, so a DIMENSION
			// lookup may change the field's kind.
			theField = getDimension(name);
			if(theField != null) {
				return theField;
			}
		}
    	
		// fall-through methodology assumes that variables are uniquely named / aliased
		theField = measureMap.get(name);
		if(theField != null) {
			return theField;
		}
        AdhocField aliasedField = varMap.get(name);
		if(aliasedField != null) {
			return aliasedField;
		}
		return super.findField(name, kind);
	}
	
	@Override
    public void deleteField(String name) {
        // findField can resolve an alias, so removal from fieldList, fieldMap and the measure
        // collections uses the field's real name.
        Field f = findField(name);
        if(f == null) return;

        fieldList.remove(f);
        fieldMap.remove(f.getName());
        if(f.getKind() == Field.Kind.MEASURE) {
            measures.remove(f);
            measureMap.remove(f.getName());
        } else {
            // Any field that is not a measure is removed from the dimension collections.
            removeFieldFromDimensions(name);
        }

        // clean-up auxiliary map varMap;
        // note does not check that a different field has the same alias
        String altName = ((AdhocField)f).getAlias();
        if(altName != null) {
            varMap.remove(altName);
        }
        varMap.remove(f.getName());

        // Runs only after every collection and varMap has been updated.
        onUpdate();
    }

    private void removeFieldFromDimensions(String name) {
        // Removes only the first dimension with that name; null entries are skipped. dimensionMap
        // is cleared for the name even when the list holds no match.
        Iterator<AdhocDimension> i = nonMeasureDimensionList.iterator();
        while(i.hasNext()) {
            AdhocDimension dimension = i.next();
            if(dimension != null && dimension.getName().equals(name)) {
                i.remove();
                if (allDimensions != null) allDimensions.remove(dimension);
                break;
            }
        }
        dimensionMap.remove(name);
    }

    public String getQueryText(){
        return queryText;
    }

    public void setQueryText(String queryText){
        this.queryText = queryText;
    }

    public String getQueryLanguage() {
        return queryLanguage;
    }

    public void setQueryLanguage(String queryLanguage) {
        this.queryLanguage = queryLanguage;
    }

	public ReportDataSourceService getDataSourceService() {
		return dsService;
	}
	public void setDataSourceService(ReportDataSourceService dsService) {
		this.dsService = dsService;
	}
    public void setExtraReportParameters(Map extraReportParameters) {
        // extraReportParameters is inherited state; the map is stored as given, not copied here.
        this.extraReportParameters = extraReportParameters;
    }

    @Override
    public Map getExtraReportParameters() {
        return extraReportParameters;
    }

    // this is the original report, loaded from a JRXML.
    // call generateReport to re-create a report from the
    // current state of this metadata object
    public void setReport(JRReport report) {
        // A non-null report always overwrites dataAdapter, possibly with null, but fills
        // originalTopicReportUnitUri only when it is still unset.
        if (report != null) {
            dataAdapter = getDataAdapter(report);
            if (originalTopicReportUnitUri == null) {
                originalTopicReportUnitUri = getOriginalTopicReportUnitUri(report);
            }
        }
        this.report = report;
    }

    public JRReport getReport() {
        // When no report is set, one is generated without calculated fields and with display
        // reset, then cached.
        if (report == null) {
            report = generateReport(false, true);
        }
        return report;
    }

    protected void setDataset(JRDataset dataset) {
        this.dataset = dataset;
        // Adds this dataset's parameters to queryParameters on top of any entries already there.
        if (dataset != null) {
            for (JRParameter jrParam : dataset.getParameters()){
                queryParameters.put(jrParam.getName(), jrParam);
            }
        }
    }

    @Override
    public JRDataset getDataset() {
        // if no dataset has been set, the dataset is taken from the report
        if (dataset != null) {
            return dataset;
        } else {
            // A missing report is generated and cached first, then its first sub-dataset is used
            // or, if it has none, its main dataset.
            if (report == null) {
                report = generateReport(false, true);
            }
            JRDataset[] datasets = report.getDatasets();
            if(datasets != null && datasets.length > 0)
                return datasets[0];
            else
                return report.getMainDataset();
        }
    }


    public JRReport generateReport(boolean includeCalcFields, boolean resetDisplay) {
        // Copies the stored JRXML properties first, so the fixed properties written later replace
        // any copied values under the same keys.
        JasperDesign newReport = new JasperDesign();
        newReport.setName("adhocReport");

        if (getJrxmlProperties() != null) {
            for (String key : getJrxmlProperties().keySet()) {
                //link to original report properties
                newReport.setProperty(key, getJrxmlProperties().get(key));
            }
        }
        // The query, data adapter and topic URI properties are written only when query text
        // exists.
        if (getQueryText() != null) {
            JRDesignQuery query = new JRDesignQuery();
            query.setText(getQueryText());
            query.setLanguage(getQueryLanguage());
            newReport.setQuery(query);
            if (dataAdapter != null) {
                newReport.setProperty(DATAADAPTER_PROP, dataAdapter);
            }
            if (originalTopicReportUnitUri != null) {
                newReport.setProperty(TOPICREPORTUNITURI_PROP, originalTopicReportUnitUri);
            }
        }
        for (AdhocField f : getFieldList()) {
            String expr = f.getExpression();
            // calculated fields are only written when requested
            if (!includeCalcFields && expr != null)
                continue;
            JRField jrf = f.toJRField(resetDisplay);
            try {
                // JasperDesign.addField throws JRException on a duplicate field name; this is
                // rethrown as IllegalStateException.
                newReport.addField(jrf);
            } catch (JRException e) {
                throw new IllegalStateException("unexpected exception adding field", e);
            }
        }
        // has.modified.presentation is not written here; it reaches the new report only if it was
        // copied from jrxmlProperties above.
        newReport.setProperty(VERSION_PROP, String.valueOf(getVersion()));
        newReport.setProperty("base.datasource.version", String.valueOf(getBaseDataSourceVersion()));
        newReport.setProperty("use.datasource.presentation", String.valueOf(isUseDataSourcePresentation()));

        if(log.isDebugEnabled()) log.debug("WRITING ESCAPE VAR - " + getFieldExpressionEvaluator().getEscapedVariableChars());
        newReport.setProperty(ESCAPED_VARIABLE_CHARS_PROP, getFieldExpressionEvaluator().getEscapedVariableChars());

        return newReport;
    }

    @Override
    public String getResourceBundle() {
        // getDataset may generate and cache a report when none is set, so this getter can have
        // that side effect.
        return getDataset() != null ? getDataset().getResourceBundle() : null;
    }

	public String getDataAdapter() {
		return dataAdapter;
	}

	public static String getDataAdapter(JRReport report) {
		return findProperty(report, DATAADAPTER_PROP);
	}
	public void resetDataAdapter() {
		dataAdapter = null;
	}

	public String getAdhocReportType() {
		return adhocReportType;
	}
	public void setAdhocReportType(String type) {
		adhocReportType = type;
	}

	@Deprecated
	public void initFieldMasks(
			AdhocFormattingMaskResolver adhocFormattingMaskResolver, TimeZone tz) {
		// Gives each field without a mask the resolver's default, then copies the field's mask
		// onto the same-named entry in dimensionMap or measureMap.
		for (AdhocField f : getFieldList()) {
			if(f.getMask() == null) {
				f.setMask(adhocFormattingMaskResolver.getDefaultMask(f.getType(), getLocale()));
			}
			updateDimensionOrMeasureMask(f);
		}
	}

	private void updateDimensionOrMeasureMask(AdhocField field) {
		switch(field.getKind()) {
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
		// A name missing from the map is a no-op; fields of any other kind are ignored by
		// updateDimensionOrMeasureMask.
		if(fieldMap.get(field.getName()) != null) {
			fieldMap.get(field.getName()).setMask(field.getMask());
		}
	}


    @Override
	public List<AdhocDimension> getDimensions() {
    	// Returns the live cached list. It is built once with the measures dimension first,
    	// followed by the other dimensions in order, and the add and remove paths keep it in step.
    	if (allDimensions != null){
    		return allDimensions;
    	}
        allDimensions = new ArrayList<AdhocDimension>();
    	allDimensions.add(getMeasuresDimension());
    	allDimensions.addAll(getNonMeasureDimensions());
        return allDimensions;
	}

    @Override
	public List<AdhocDimension> getNonMeasureDimensions() {
		return nonMeasureDimensionList;
	}

    @Override
	public AdhocDimension getMeasuresDimension() { 
		return measuresDimension;
	} 

	private AdhocDimension initMeasuresDimension() {
		// Idempotent; the measures dimension gets a single level 0 built from a String field named
		// "Measures".
		if (measuresDimension != null) {
			return measuresDimension;
		}
		measuresDimension = AdhocDimension.newMeasureDimension();
		AdhocLevel measuresLevel = new AdhocLevel(measuresDimension, new AdhocField("Measures", "java.lang.String"), 0);
		measuresDimension.addLevel(measuresLevel, true);
		return measuresDimension;
	}

	/**
     * list of measures
     */
	@Override
    public List<AdhocField> getMeasures() {
        // Returns an unmodifiable view of the live list, so later additions and removals show
        // through it.
        getMeasuresDimension();
        return Collections.unmodifiableList(measures);
    }

	public Map<String, AdhocField> getVarMap() {
		return varMap;
	}


	protected AdhocDimension toDimension(AdhocField field) {
		// MEASURE fields are rejected; any other kind is wrapped in a new dimension with the field
		// as its only level, at level 0.
		if(field.getKind() == Field.Kind.MEASURE) {
			throw new RuntimeException("do not use toDimension to create the MEASURES dimension !");
		}
		AdhocDimension dim = AdhocDimension.newNonMeasureDimension(field);
		dim.addLevel(new AdhocLevel(dim, field, 0), true);
		return dim;
	}

    protected AdhocField toMeasure(AdhocField field){
        // Changes the field in place; no collection is updated here.
        field.setKind(Field.Kind.MEASURE);
        return field;
    }

	@Override
	public AdhocDimension getDimension(String name) {
        // Built first so that a measure converted below also appears in allDimensions.
        getDimensions(); //so that it loads measures first
		AdhocDimension adhocDimension = dimensionMap.get(name);
		// A name found only among measures is converted to a dimension and its new dimension is
		// returned; a name in neither collection gives null.
		if (adhocDimension == null){
			AdhocField measure = measureMap.get(name);
			if (measure != null){
                changeFieldAttributeOrMeasure(name, false);
				adhocDimension = dimensionMap.get(name);
			}
		}
		return adhocDimension;
	}

	@Override
	public AdhocTopicMetadata clone() {
        AdhocTopicMetadata newData = (AdhocTopicMetadata) super.clone();
        newData.dataAdapter = dataAdapter;
        newData.originalTopicReportUnitUri = originalTopicReportUnitUri;
        return newData;
	}


    @Override
    public Map<String, JRParameter> getQueryParameters() {
        return queryParameters;
    }
    
    public Map<String, Class<?>> getQueryParametersType() {
		// A new map is built on each call; parameters with a null value class are left out.
		Map<String, Class<?>> parameterTypes = new HashMap<String, Class<?>>();
		Map<String, JRParameter> jrParameterMap = queryParameters;
		if(jrParameterMap != null) {
			for(String currentParameterName : jrParameterMap.keySet()) {
				JRParameter jrParameter = jrParameterMap.get(currentParameterName);
				try {
					// getValueClass may throw a runtime exception if the value class is not found;
					// such a parameter is logged and skipped so the other parameter types are still collected
					if(jrParameter != null && jrParameter.getValueClass() != null)
						parameterTypes.put(currentParameterName, jrParameter.getValueClass());
				}catch(RuntimeException e) {
					if(e.getCause() instanceof ClassNotFoundException) {
						log.error("Class specified for Parameter: " 
								+ currentParameterName + " is not found." + e.getMessage());
					} else
						// exception is not related to missing class - can't handle it here
						throw e;
				}
			}
		}
		return parameterTypes;
	}

    @Override
    public String getQueryParameterType(String varName) {
        JRParameter jrParam = getQueryParameters().get(varName);
        // Returns null both for an unknown parameter and for one with no value class name.
        return jrParam == null ? null : jrParam.getValueClassName();
    }

    public static String findProperty(JRReport report, String property) {
        String dataAdapter = null;
        // The first sub-dataset takes precedence; the main dataset is consulted only when that
        // yields null.
        if (report.getDatasets() != null && report.getDatasets().length > 0) {
            dataAdapter = findProperty(report.getDatasets()[0], property);
        }
        if (dataAdapter == null && report.getMainDataset() != null) {
            dataAdapter = findProperty(report.getMainDataset(), property);
        }
        return dataAdapter;
    }

    private static String findProperty(JRDataset jrDataset, String property) {
        // JRPropertiesUtil.getProperties collects the properties whose names begin with the given
        // key; the value of the first match is returned, or null when nothing matches.
        List<JRPropertiesUtil.PropertySuffix> propertySuffixList = JRPropertiesUtil.getProperties(jrDataset, property);
        Iterator iterator = propertySuffixList.iterator();
        if (iterator.hasNext()) {
            JRPropertiesUtil.PropertySuffix propertySuffix = (JRPropertiesUtil.PropertySuffix)iterator.next();
            return propertySuffix.getValue();
        }
        return null;
    }


    public Map<String, String> getJrxmlProperties() {
        return jrxmlProperties;
    }

    protected void setJrxmlProperties(Map<String, String> jrxmlProperties) {
        this.jrxmlProperties = jrxmlProperties;
    }

    public String getEscapedVariableChars() {
        return escapedVariableChars;
    }

    public void setEscapedVariableChars(String escapedVariableChars) {
        this.escapedVariableChars = escapedVariableChars;
    }

    @Override
    public boolean isDatasourceADomain(){
       // True only for a semantic layer data source; isDomain instead checks the query language,
       // so the two can differ.
       return datasource != null && datasource instanceof SemanticLayerDataSource;
    }

    @Override
    public boolean isDomain(){
        // Compares the query language with "domain", ignoring case; a null language gives false.
        return "domain".equalsIgnoreCase(queryLanguage);
    }
    
	@Override
	protected boolean existsInSource(AdhocField f) {
		// Without a domain schema every field counts as present.
		if(getDomainSchema() == null) return true;
		Variable variable;
		try {
			// Parses the field name with the schema's evaluator. An IllegalArgumentException means
			// the field is missing from the domain; a DomELParsingException is rethrown as a
			// RuntimeException.
			variable = (Variable) getDomainSchema().getEvaluator().parseExpression(f.getName());
		} catch (IllegalArgumentException e) {
			// parseExpression failed
			log.debug(String.format("Field %s is missing from Domain %s.", f.getName(), 
					getDomainSchema().getName()), e);
			return false;
		} catch (DomELParsingException e) {
			log.debug(String.format("Field to parse field name expression %s.", f.getName()), e);
			throw new RuntimeException(String.format("Field to parse field name expression %s!", f.getName()), e);
		}
		if( variable != null ) {
			// A resolved field counts as present only when its type equals the Java type of the
			// presentation object with the same id.
			String type = getDomainSchema().getPresentationObjectJavaTypeById(variable.getName());
			return f.getType().equals(type);
		} else {
			return false;
		}
	}
}
