/*
 * Loads the measures and dimensions of one OLAP cube over an olap4j connection and exposes them as
 * ad hoc fields. The constructor opens the connection through the connection service and finds the
 * cube by name in the schema. It then fills two lists and two name-keyed maps, which findField and
 * the getters read afterwards. A name that is neither a dimension nor a measure is parsed by the
 * MDX expression evaluator, which must be set through setExpressionEvaluator first. A dimension
 * whose hierarchies cannot be read is left out rather than failing the whole load, and several
 * base-type operations are empty or return null.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMeasure;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.Field;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.ji.adhoc.action.tree.OlapConnectionTreeProvider;
import com.brirenex.ji.adhoc.mdx.MDXExpressionEvaluator;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import mondrian.olap4j.MondrianOlap4jMemberHelper;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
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

public class AdhocOLAPMetadata extends AdhocAbstractMetadata implements Cloneable, Serializable
{
	public static Logger log = Logger.getLogger(AdhocOLAPMetadata.class);
	
	/**
	 * Kept open for the whole object's life, because getCube and the role and member checks in
	 * addDimension go back to it.
	 */
	private OlapConnection connection;
	/**
	 * Read only in addDimension, to decide whether the Mondrian "all"-level check applies.
	 */
	private String olapConnectionType; 
	
	// constructor injection
	private String cubeName;
	
	// fields
	private List<AdhocDimension> dimensions = new ArrayList<AdhocDimension>();
	/**
	 * The lists keep cube order for display, and the maps give lookup by name. A repeated name
	 * appears twice in a list, but the later entry wins in the map.
	 */
	private List<AdhocField> measures = new ArrayList<AdhocField>();
	private Map<String, AdhocDimension> dimensionMap = new LinkedHashMap<String, AdhocDimension>();
	private Map<String, AdhocField> measureMap = new LinkedHashMap<String, AdhocField>();
	
	/**
	 * Null until setExpressionEvaluator is called, and findField relies on it for any name the two
	 * maps do not hold.
	 */
	private MDXExpressionEvaluator expressionEvaluator;

	public AdhocOLAPMetadata(AdhocEngineServiceImpl adhocEngineService, OlapConnectionService olapConnectionService, String olapConnUri, String olapConnectionType, String cubeName, Locale locale) throws Exception
	{
		// connection
		this.connection = olapConnectionService.getOlapConnection(adhocEngineService.getRuntimeExecutionContext(), olapConnUri);
		this.olapConnectionType = olapConnectionType;
		this.cubeName = cubeName;
		// Stores the connection URI as this metadata's data source URI.
		setDataSourceURI(olapConnUri);
		
		// Returns null when the schema has no cube of that name, which leads to the branch below.
		Cube cube = connection.getOlapSchema().getCubes().get(cubeName);
		
		if (cube != null)
		{
			// fields
			for (Measure measure : cube.getMeasures())
				addMeasure(measure);

			for (Dimension dim : cube.getDimensions())
			{
				try { 
					// addDimension swallows RuntimeExceptions raised while it walks hierarchies,
					// so this catch only sees failures from building the AdhocDimension itself.
					// Only messages containing ILLEGAL_ACCESS_MEMBERS_ERROR are skipped, and any
					// other exception aborts construction.
					addDimension(dim); 
				} catch (RuntimeException ex) {
					if(ex.getMessage() != null && ex.getMessage().contains(ILLEGAL_ACCESS_MEMBERS_ERROR)) {
						if(log.isDebugEnabled())
							log.debug("Can't access Dimension [" + dim.getName() + "]");
					} else {
						throw ex;
					}
				}
			}
		}
        else if (StringUtils.isNotEmpty(cubeName)){
            // A missing cube with a non-empty name is an error, while a null or empty name yields
            // metadata with no measures and no dimensions.
            throw new OlapException("Olap cube '" + cubeName + "' can not be found. " +
                    "It is possible that the user doesn't have appropriate access grant or cube is missing.");
        }
	}
	
	public Cube getCube() throws OlapException
	{
		// Looks the cube up from the schema again on each call instead of caching it.
		return connection.getOlapSchema().getCubes().get(cubeName);
	}
	
	// map of measure element type to java class
	static Map<Datatype, Class<?>> measureTypeMap = new HashMap<Datatype, Class<?>>();
	/**
	 * Any Datatype not listed here falls back to Double in addMeasure.
	 */
	static
	{
		measureTypeMap.put(Datatype.BOOLEAN, Boolean.class);
		measureTypeMap.put(Datatype.CURRENCY, Double.class);
		measureTypeMap.put(Datatype.DOUBLE, Double.class);
		measureTypeMap.put(Datatype.INTEGER, Integer.class);
		measureTypeMap.put(Datatype.LARGE_INTEGER, Long.class);
		measureTypeMap.put(Datatype.STRING, String.class);
	}

	public void addMeasure(Measure measure) throws OlapException
	{
		// For example LARGE_INTEGER maps to Long, while a datatype absent from the map gets
		// Double.
		Class<?> cl = measureTypeMap.get(measure.getDatatype());
		if (cl == null)
			cl = Double.class;
		
		// The type is stored as a class name string, so LARGE_INTEGER becomes "java.lang.Long".
		AdhocMeasure measure1 = new AdhocMeasure(measure.getName(), cl.getName(), measure.isVisible());
		// set display name: caption, or the name if there is none
		String caption = measure.getCaption();
		measure1.setDisplay((caption == null) ? measure.getName() : caption);
		// set group
		measure1.setGroup(MondrianOlap4jMemberHelper.getInstance().getMemberGroup(measure));
		measures.add(measure1);
		measureMap.put(measure1.getName(), measure1);
	}
	
	public void addDimension(Dimension dimension) throws OlapException
	{
		// Built outside the try below, so exceptions from this constructor reach the caller, where
		// the constructor's loop filters them.
		AdhocDimension ah_dim = new AdhocDimension(dimension);
		
		try
		{
			List<Hierarchy> hierarchies = dimension.getHierarchies();
			for (Hierarchy hierarchy : hierarchies)
			{
				for (Level level : hierarchy.getLevels())
				{
					// make sure we can actually build a query on this level;
					// with access roles, a level needs a positive cardinality,
					// or an unknown one (Integer.MIN_VALUE) with some members
					if (connection.getAvailableRoleNames().size() == 0 ||
						(level.getCardinality() > 0 || (level.getCardinality() == Integer.MIN_VALUE && level.getMembers().size() > 0)))
					{
						// A connection with no role names keeps every level. With roles, a
						// cardinality of 5 is kept, while a cardinality of 0, or Integer.MIN_VALUE
						// with an empty member list, drops the level.
						AdhocLevel ah_level = new AdhocLevel(ah_dim, level);
						
						// for Mondrian connections, keep an "all" level whose member can't be looked up, but disable it
						if(OlapConnectionTreeProvider.isMondrianConnection(olapConnectionType) 
								&& ah_level.isAll()
								&& getCube().lookupMember(IdentifierNode.ofNames(dimension.getName(), level.getMembers().get(0).getName()).getSegmentList()) == null)
						{
							// The level stays in the dimension but is marked inaccessible. The
							// check reads level.getMembers().get(0), so it expects the "all" level
							// to list at least one member.
							ah_level.setAccessible(false);
							
							if(log.isDebugEnabled())
								log.debug("Can't access Level ["+dimension.getName()+"]" + "["+ level.getMembers().get(0).getName() +"]" );
						}
						
						ah_dim.addLevel(ah_level);
					}
				}
			}
		}
		catch (RuntimeException me)
		{
			log.info("exception accessing dimension metadata", me);
			// Any runtime failure while walking hierarchies discards the whole dimension,
			// including levels already built, and it is added to neither the list nor the map.
			return;
		}
		
		dimensions.add(ah_dim);
		// Keyed by dimension name, so a later dimension with the same name replaces the earlier
		// one in the map.
		dimensionMap.put(ah_dim.getName(), ah_dim);
	}

	@Override
	public Field findField(String name)
	{
		// try simple dimension
		Field field = findField(name, Field.Kind.DIMENSION);
		if (field != null)
			return field;

		// try measure
		field = findField(name, Field.Kind.MEASURE);
		if (field != null)
			return field;

		// try expression
		MDXExpressionEvaluator.MDXVariable var;
		try
		{
			// Any failure here, including a failed cast or an unset evaluator, is rethrown as a
			// RuntimeException naming the field.
			var = (MDXExpressionEvaluator.MDXVariable)expressionEvaluator.parseExpression(name);
		}
		catch (Exception e)
		{
			throw new RuntimeException("exception parsing field name '" + name + "'", e);
		}
		return (var == null) ? null : var.getField();
	}

	@Override
	public Field findField(String name, Field.Kind kind)
	{
		switch (kind)
		{
		case DIMENSION:
			return dimensionMap.get(name);
		case MEASURE:
			return measureMap.get(name);
		}
		// Kinds other than DIMENSION and MEASURE are rejected.
		throw new IllegalArgumentException("unknown field kind " + kind);		
	}
	
	@Override
	public String updateTo5dot6FunctionName(String oldName)
	{
		// OLAP function names are returned unchanged.
		return oldName;
	}
	
	public String getCubeName() 
	{
		return cubeName;
	}

	@Override
	public List<AdhocDimension> getDimensions() 
	{
		// Returns the internal list itself, so changes made by callers alter this metadata.
		return dimensions;
	}

	public OlapConnection getConnection()
	{
		return connection;
	}
	
	@Override
	public List<AdhocDimension> getNonMeasureDimensions()
	{
		// Builds a new list on each call and filters out dimensions of type MEASURE.
		List<AdhocDimension> nonMeasureDimensions = new ArrayList<AdhocDimension>();
		for (AdhocDimension d : dimensions)
		{
			if (!d.getDimensionType().equals(Dimension.Type.MEASURE))
				nonMeasureDimensions.add(d);
		}
		return nonMeasureDimensions;
	}

	@Override
	public AdhocDimension getMeasuresDimension()
	{
		for (AdhocDimension d : dimensions)
		{
			if (d.getDimensionType().equals(Dimension.Type.MEASURE))
				return d;
		}
		// Thrown when no measure-type dimension was loaded, for example when the cube name was
		// empty or that dimension was skipped during loading.
		throw new IllegalArgumentException("Measures dim not found?!");
	}
	
	@Override
	public AdhocDimension getDimension(String dimensionName)
	{
		// The cast is to AdhocDimension, and an unknown name returns null.
		return (AdhocDimension)findField(dimensionName, Field.Kind.DIMENSION);
	}

	@Override
	public List<AdhocField> getMeasures()
	{
		return measures;
	}

	public AdhocField getMeasure(String measureName) 
	{
		return (AdhocField)findField(measureName, Field.Kind.MEASURE); 
	}

	@Override
	public ReportDataSourceService getDataSourceService()
	{
		// No report data source service is provided for OLAP metadata, so callers always get null.
		return null;
	}

	public void addCustomFieldToTree(AdhocField field) {
		
	}

	public String getCustomFieldTreeUri(AdhocField customField) {
		return null;
	}
	
    public void deleteField(String name) { };

    @Override
    public String getAdhocReportType() {
    	return null;
    }

	@Override
	public void initFieldMasks(AdhocEngineService adhocEngine, TimeZone tz) {		
	}
	
	/**
	 * Left as a no-op, so callers that initialize a data source have no effect on OLAP metadata.
	 */
	public void initDatasource(AdhocEngineService adhocEngine, String datasourceURI) {		
	}

	public void clearFieldList() {
	}
	
	public void setAdhocReportType(String reportType) {
	}

	@Override
	public JRReport generateReport(boolean b, boolean resetDisplay) {
		return null;
	}

	@Override
	public String getResourceBundle() {
		return null;
	}
	
	public void setExpressionEvaluator(MDXExpressionEvaluator expressionEvaluator) 
	{
		this.expressionEvaluator = expressionEvaluator;
	}

	public MDXExpressionEvaluator getExpressionEvaluator() 
	{
		return expressionEvaluator;
	}
	
	@Override
	public ExpressionEvaluator getFieldExpressionEvaluator() 
	{
		// The same MDX evaluator also serves as the field expression evaluator.
		return expressionEvaluator;
	}
	
	@Override
	public boolean isOLAP()
	{
		return true;
	}
	
	@Override
	public Map<String, JRParameter> getQueryParameters()
	{
		// Returns a fresh empty map on each call, so OLAP metadata declares no query parameters.
		return new HashMap<String, JRParameter>();
	}
	
	public String getUniqueAlias(String display){
		return null;
	}
	
	/**
	 * The constructor matches this fragment against exception messages to decide which dimensions
	 * to skip.
	 */
	public static String ILLEGAL_ACCESS_MEMBERS_ERROR = "Illegal access to members of hierarchy";
	
}
