package com.brirenex.ji.adhoc.metadata;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocFormattingMaskResolver;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMeasure;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.olap.OlapConnectionTypes;
import com.brirenex.ji.adhoc.service.AdhocEngineService;
import com.brirenex.ji.adhoc.strategy.AdhocDataStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import mondrian.olap4j.MondrianOlap4jMemberHelper;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Datatype;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Measure;
import org.olap4j.metadata.Member;
import org.olap4j.metadata.Property;

/**
 * Metadata for one cube of an OLAP connection: its measures and its dimensions with levels,
 * indexed by name. Source descriptors are collected for reference checks.
 */
public class AdhocOLAPMetadata extends AdhocAbstractMetadata implements Cloneable, Serializable {
    
    public static Logger log = LogManager.getLogger(AdhocOLAPMetadata.class);
	
	/*
	 * the olap connection for this dataset
	 */
    private OlapConnection connection;
	
	private String olapConnectionType;
	
	/*
	 * the cube name for this dataset
	 */
	private String cubeName;
	
	/*
	 * the list of dimensions for this dataset
	 */
	private List<AdhocDimension> dimensions = new ArrayList<AdhocDimension>();
	
	/*
	 * the list of measures for this dataset
	 */
	private List<AdhocField> measures = new ArrayList<AdhocField>(); 
	
	/*
	 * a mapping of dimension names to dimension objects
	 */
	private Map<String, AdhocDimension> dimensionMap = new LinkedHashMap<String, AdhocDimension>();
	
	
	/*
	 * a mapping of measure names to their corresponding fields
	 */
	private Map<String, AdhocField> measureMap = new LinkedHashMap<String, AdhocField>();
	
    /**
     * Expression evaluator for dealing with parsing MDX expressions
     */
    private MDXExpressionEvaluator expressionEvaluator;

    /**
     * The constructor matches this text inside exception messages to skip dimensions the role may
     * not read.
     */
    public static String ILLEGAL_ACCESS_MEMBERS_ERROR = "Illegal access to members of hierarchy";

    /**
     * Filled by addMeasure and addDimension, so it must exist before either runs.
     */
    private ImmutableSet.Builder<SourceDescriptor> expectedSources;
    
    /**
     * Create a new AdhocOLAPMetadata instance for a cube of an OLAP data source
     * 
     * @param ctx the execution context
     * @param olapConnectionService service providing the OLAP connection
     * @param dataSource the OLAP data source resource
     * @param cubeName the name of the cube
     * @param locale the locale
     */
    public AdhocOLAPMetadata(ExecutionContext ctx, OlapConnectionService olapConnectionService,  Resource dataSource, String cubeName, Locale locale) throws Exception {

        connection = olapConnectionService.getOlapConnection(ctx, dataSource.getURIString());
        
        olapConnectionType = dataSource.getResourceType();

        this.cubeName = cubeName;

        setDataSourceURI(dataSource.getURIString());
        setDataSourceVersion(dataSource.getVersion());

        // Created before any measure or dimension is added, since both append to it.
        expectedSources = new ImmutableSet.Builder<SourceDescriptor>();
        
        //add measures
        Cube cube = connection.getOlapSchema().getCubes().get(cubeName);
        // A null or empty cubeName with no matching cube yields empty metadata; a named cube that
        // is missing throws.
        if (cube != null){
        	
            for (Measure measure : cube.getMeasures()) {
                addMeasure(measure);
            }

            //add dimensions with levels
            for (Dimension dim : cube.getDimensions()) {
                try {
                    addDimension(dim);
                } catch (RuntimeException ex) {
                    // Only access-denied dimensions are skipped; any other runtime failure aborts
                    // construction.
                    if (ex.getMessage() != null && ex.getMessage().contains(ILLEGAL_ACCESS_MEMBERS_ERROR)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Can't access Dimension [" + dim.getName() + "]");
                        }
                        continue;
                    } else {
                        throw ex;
                    }
                }
            }
        } else if (StringUtils.isNotEmpty(cubeName)) { // if 'cubeName' is provided but 'cube' is not found one of possible reasons is that user has no access to the cube.
        	throw new OlapException("Olap cube '" + cubeName 
        			+"' can not be found. It is possible that the user doesn't have appropriate access grant or cube is missing.");
        }
    }
   
    public Cube getCube() throws OlapException{
    	return connection.getOlapSchema().getCubes().get(cubeName);
    }
    
    /**
     * Datatypes not listed here, including null, fall back to Double in addMeasure.
     */
    static Map<Datatype, Class<?>> measureTypeMap = new HashMap<Datatype, Class<?>>();
    static {
        measureTypeMap.put(Datatype.BOOLEAN, Boolean.class);
        measureTypeMap.put(Datatype.CURRENCY, Double.class);
        measureTypeMap.put(Datatype.DOUBLE, Double.class);
        measureTypeMap.put(Datatype.INTEGER, Integer.class);
        measureTypeMap.put(Datatype.LARGE_INTEGER, Long.class);
        measureTypeMap.put(Datatype.STRING, String.class);
    }
	
	/**
	 * Add a measure to this dataset
	 * 
	 * @param measure
	 */
    public void addMeasure(Measure measure) throws OlapException{
		
        Class<?> measureClass = measureTypeMap.get(measure.getDatatype());
        if (measureClass == null) {
            measureClass = Double.class;
        }

        AdhocMeasure adhocMeasure = new AdhocMeasure(measure.getName(), measureClass.getName(), measure.isVisible());

        String caption = measure.getCaption();
        // Display falls back to the measure name when there is no caption.
        adhocMeasure.setDisplay(caption == null ? measure.getName() : caption);
        adhocMeasure.setDescription(measure.getDescription());
        if (measure.getPropertyValue(Property.StandardCellProperty.FORMAT_STRING) != null) {
            adhocMeasure.setMask(measure.getPropertyValue(Property.StandardCellProperty.FORMAT_STRING).toString());
        }
        if (measure.getAggregator() != null) {
            adhocMeasure.setAggregateFunction(measure.getAggregator().toString());
        }
        adhocMeasure.setGroup(MondrianOlap4jMemberHelper.getInstance().getMemberGroup(measure));

        measures.add(adhocMeasure);
        // A later measure with the same name replaces the map entry but stays in the list as well.
        measureMap.put(adhocMeasure.getName(), adhocMeasure);
        expectedSources.addAll(adhocMeasure.getSources());
    }
	
	/**
	 * Add a dimension with its levels to this dataset
	 * 
	 * @param dimension
	 */
	public void addDimension(Dimension dimension) throws OlapException {
        AdhocDimension adhocDim = new AdhocDimension(dimension);
        try {
            List<Hierarchy> hierarchies = dimension.getHierarchies();
		
            for(Hierarchy hierarchy : hierarchies){
                for (Level level : hierarchy.getLevels()) {
                    // Handle case where user has had access to level removed
                    if(connection.getAvailableRoleNames().size() == 0 || (level.getCardinality() > 0 || (level.getCardinality() == Integer.MIN_VALUE && level.getMembers().size() > 0))){
                        AdhocLevel adhocLevel = new AdhocLevel(adhocDim, level);
                        
                        // For Mondrian, an "all" level whose first member cannot be found in the
                        // cube as [dimension].[member] is kept but marked inaccessible.
                        if (OlapConnectionTypes.isMondrianConnection(olapConnectionType) 
                                && adhocLevel.isAll() 
                                && getCube().lookupMember(IdentifierNode.ofNames(dimension.getName(), level.getMembers().get(0).getName()).getSegmentList()) == null) {
                            adhocLevel.setAccessible(false);
                            if (log.isDebugEnabled()) {
                                log.debug("Can't access Level [" + dimension.getName() + "][" + level.getMembers().get(0).getName() + "]");
                            }
                        }
                        adhocDim.addLevel(adhocLevel);

                        expectedSources.addAll(adhocLevel.getSources());
                    }
                }
            }
        } catch (RuntimeException e) { // hierarchies and dimension's properties not accessible for dimensions that fail here
            // Any runtime failure drops the whole dimension, including the levels already built
            // for it.
            log.info("exception accessing dimension metadata", e);  // skip it
            return;
        }
        dimensions.add(adhocDim);
		// A later dimension with the same name replaces the map entry.
		dimensionMap.put(adhocDim.getName(), adhocDim);
		
        expectedSources.addAll(adhocDim.getSources());
	}
	
	/** {@inheritDoc}
     */
    protected ImmutableSet<SourceDescriptor> getExpectedSources()
    {
        // Builds a new deduplicated set from everything added so far; this may be called
        // repeatedly.
        return expectedSources.build();
    }

	
	/**
	 * Find a field in this dataset
	 * 
	 * @param name the name of the field to find
	 * @return an AdhocField instance or null if not found
	 */
    public Field findField(String name){
    	// Lookup order is dimensions, then measures, then MDX parsing, so a name in both maps
    	// resolves to the dimension.
    	Field field = findField(name, Field.Kind.DIMENSION);
    	if(field != null)
    		return field;
    	
    	field = findField(name, Field.Kind.MEASURE);
    	if(field != null)
    		return field;
    	
		//not found, try to parse the reference as an expression
		MDXVariable var;
		try {
			// Requires setExpressionEvaluator to have been called. Parse errors and non-variable
			// results, which fail the cast, are rethrown as RuntimeException.
			var = (MDXVariable)expressionEvaluator.parseExpression(name);
		} catch (Exception e) {
			throw new RuntimeException("exception parsing field name '" + name + "'", e);
		}
		return var == null ? null : var.getField();
    }
	
	/**
	 * Find a field in this dataset
	 * 
	 * @param name the name of the field to find
	 * @return an AdhocField instance or null if not found
	 */
	public Field findField(String name, Field.Kind kind) {
		switch (kind) {
	    case DIMENSION:
	    	AdhocDimension dim = dimensionMap.get(name);
	    	if (dim != null) {
	    	    // Each successful lookup tags the shared dimension object as OLAP-sourced.
	    	    dim.setProperty(AdhocDataStrategy.SourceType.PROPERTY_NAME, AdhocDataStrategy.SourceType.OLAP.name());
	    	}
	    	return dim;
	    	
		case MEASURE:
			return measureMap.get(name);
			
		default:
			throw new IllegalArgumentException("unknown field kind " + kind);
		}
	}
	
	/** {@inheritDoc}
	 */
	public ReportDataSourceService getDataSourceService(){
		// OLAP metadata has no report data source service.
		return null;
	}

	/** {@inheritDoc}
	 */
	public void addCustomFieldToTree(AdhocField field) {
		// custom fields unsupported for OLAP
	}

	/** {@inheritDoc}
	 */
	public String getCustomFieldTreeUri(AdhocField customField) {
		return null;
	}

	/**
	 * Return modified name for 5.6
	 * @param oldName
	 * @return
	 */
	public String updateTo5dot6FunctionName(String oldName) {
		return oldName;
	}
	
	/** {@inheritDoc}
	 */
	public String getAdhocReportType(){
		return null;
	}
	
	/** {@inheritDoc}
	 */
	public void initFieldMasks(AdhocFormattingMaskResolver fieldMaskResolver, TimeZone timeZone) {
	    // do nothing
	}
	
	/** {@inheritDoc}
	 */
	public void initDatasource(AdhocEngineService adhocEngine, String datasourceURI) {
	    // do nothing					
	}
	
	public String getCubeName(){
		return cubeName;
	}
	
	public List<AdhocDimension> getDimensions(){
		return dimensions;
	}
	
	public OlapConnection getConnection() {
		return connection;
	}
	
	/**
	 * Keeps the order in which dimensions were added.
	 */
	public List<AdhocDimension> getNonMeasureDimensions() {
		List<AdhocDimension> nonMeasureDimensions = new ArrayList<AdhocDimension>();
		for (AdhocDimension d : dimensions) {
            if (!d.getDimensionType().equals(Dimension.Type.MEASURE)) {
                nonMeasureDimensions.add(d);
            }
		}
		return nonMeasureDimensions;
	}
	
	public AdhocDimension getMeasuresDimension(){
		for (AdhocDimension d : dimensions) {
			if(d.getDimensionType().equals(Dimension.Type.MEASURE))
				return d;
		}
		// Reached when no measures dimension was added, for example because it was skipped during
		// construction.
		throw new IllegalArgumentException("Measures dim not found?!");
	}
	
	public AdhocDimension getDimension(String dimensionName) {
		return (AdhocDimension)findField(dimensionName, Field.Kind.DIMENSION);
	}	

	public List<AdhocField> getMeasures() {
		return measures;
	}
	
	public AdhocField getMeasure(String measureName){
		return (AdhocField)findField(measureName, Field.Kind.MEASURE);
	}

	/**
	 * The report type is not tracked for OLAP metadata; this does nothing.
	 * @param reportType the Adhoc report type
	 */
	public void setAdhocReportType(String reportType) {
	}
	
	/** {@inheritDoc}
	 */
	public JRReport generateReport(boolean forceBandDisplay, boolean wrapText) {
		return null;
	}
	
	/** {@inheritDoc}
	 */
	public String getResourceBundle() {
		return null;
	}
	
	/**
	 * Set the expression evaluator to use for this dataset
	 */
	public void setExpressionEvaluator(MDXExpressionEvaluator expressionEvaluator){
		this.expressionEvaluator = expressionEvaluator;
	}
	
	/**
	 * Get the expression evaluator for resolving variables in expressions in this dataset
	 */
	public MDXExpressionEvaluator getExpressionEvaluator(){
		return expressionEvaluator;
	}

	public ExpressionEvaluator getFieldExpressionEvaluator() {
		return expressionEvaluator;
	}
	/**
      * OLAP metadata has no queries, return empty hash map.
	 */
	public Map<String, JRParameter> getQueryParameters() {
	    // A new empty map is returned on each call.
	    return new HashMap<String, JRParameter>();
	}

    /**
     * Returns null here, not an empty map as getQueryParameters does.
     */
    public Map<String, Class<?>> getQueryParametersType() { return null; }

  /**
	 * Get the query parameter type for a specified name
	 * @return always null, OLAP metadata has no query parameters
	 */
	public String getQueryParameterType(String parameterName) {
		return null;
	}
	
	public boolean isOLAP(){
		return true;
	}
	
	/**
	 * OLAP metadata provides no alias names for fields.
	 * 
	 * @param display the display value of the field
	 * 
	 * @return always null
	 */
    public String getUniqueAlias(String display) {
        return null;
    }

    @Override
    public <R extends ReferenceDescriptor> Set<R> getDependentReferences() {
        // Collects every dimension, its levels and all measures; the set drops duplicates.
        ImmutableSet.Builder<ReferenceDescriptor> result = ImmutableSet.builder();

        for (AdhocDimension dim : getDimensions()) {
            result.add(dim);
            result.addAll(dim.getLevels());
        }
        result.addAll(getMeasures());

        // Unchecked cast; the caller's R must fit all these element types.
        return (Set<R>)result.build();
    }

    @Override
    public void checkReferences() {
        RefSets.resolveAll(getDependentReferences());
    }
}
