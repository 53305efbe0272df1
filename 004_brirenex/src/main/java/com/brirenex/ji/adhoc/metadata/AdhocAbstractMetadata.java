/*
 * Keeps an ad hoc view's fields in an ordered list and a name-keyed map, filling in a missing
 * display label, name, mask or aggregate when a field is added. Each field addition or replacement
 * goes through onUpdate, which bumps a version counter and clears the cached set of field names
 * used by expressions. Custom data is held as raw bytes, as a lazily built object, or as both,
 * converted by a pluggable handler. A bean-supplied expression evaluator, wired back to this
 * object as its field resolver, parses calculated-field expressions and registers parameters as
 * variables. Subclasses supply the dimension and measure views.
 */
package com.brirenex.ji.adhoc.metadata;

import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.CustomAdhocDataHandler;
import com.brirenex.commons.dataset.Parameter;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolvingExpressionEvaluator;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.multipleTenancy.RepositoryPathTransformer;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRReport;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;

public abstract class AdhocAbstractMetadata implements AdhocMetadata {

	protected static Logger log = Logger.getLogger(AdhocAbstractMetadata.class);
	
    private String dataSourceURI;

    /**
     * Holds the same AdhocField objects as fieldMap, in insertion order; addField and setField
     * update both, while setFieldMap replaces only the map.
     */
    protected List<AdhocField> fieldList = new ArrayList<AdhocField>();
    
    protected JRReport report; // compiled adhoc topic deploy jrxml, as a reportunit with a single report.     

    private Locale locale;
	private TimeZone timeZone = null;
    
    private int fieldNumber = 1; //counter used to generate field names
    
    /**
     * Keyed by field name; the LinkedHashMap keeps the order in which fields were added.
     */
    protected Map<String, AdhocField> fieldMap = new LinkedHashMap<String, AdhocField>();
    
    //extra parameters for the report, such as the data source URI.
    protected Map extraReportParameters = new HashMap(); 

    //this is for user-defined parameters, eg from a filter expression.
    protected Map<String, Parameter> parameterMap = new LinkedHashMap<String, Parameter>();
    
	private String customType;
	/**
	 * setSerializedCustomData clears customData, so the next getCustomData rebuilds the object
	 * from these bytes.
	 */
	private byte[] serializedCustomData;
	private Object customData;
	
	protected String reportURI;
	
    private CustomAdhocDataHandler customDataHandler;
	
    private ExpressionEvaluator fieldExpressionEvaluator;
	
	/**
	 * Incremented by onUpdate and copied explicitly in clone.
	 */
	private int version;
	
	protected RepositoryPathTransformer repoPathTransformer;
	
    /**
     * Cache for getFieldNamesUsed; null means it must be rebuilt, and onUpdate resets it to null.
     */
    private Set<String> fieldsUsed;
    
    private DataStrategyControl dataStrategyControl = new DataStrategyControlImpl();

    private AbstractSemanticLayerDataSet domainQuery;
    
    AdhocAbstractMetadata(){
    }
    
    public List<AdhocField> getFieldList() {
        return fieldList;
    }

    public Map<String, AdhocField> getFieldMap() {
        return fieldMap;
    }
    
    /**
     * Replaces the map only: fieldList, version and the fieldsUsed cache are left unchanged.
     */
    public void setFieldMap(Map fieldMap) {
		this.fieldMap = fieldMap;
	}

    /**
     * Builds fresh collections first and then reads the argument, so passing this object's own
     * current list still works. Each field goes through addField, which applies defaults and name
     * generation and bumps the version once per field.
     */
    public void setFieldList(List<AdhocField> fieldList) {
    	this.fieldList = new ArrayList<AdhocField>();
    	this.fieldMap = new LinkedHashMap<String, AdhocField>();
        for (Iterator fi = fieldList.iterator(); fi.hasNext();) {
            AdhocField f = (AdhocField) fi.next();
            addField(f);
        }
        //no need to call onUpdate() here; addField does it.
    }
    
	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/**
	 * With no zone set explicitly, this falls back to TimeZoneContextHolder's zone.
	 */
	public TimeZone getTimeZone() {
		if (timeZone == null){
			return TimeZoneContextHolder.getTimeZone();
		}
		return timeZone;
	}

	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

    /**
     * Returns an empty map, not extraReportParameters, so the "datasourceURI" entry stored by
     * setDataSourceURI is not exposed here.
     */
    public Map getExtraReportParameters() {
        return Collections.EMPTY_MAP;
    }
    
    public JRDataset getDataset() {
        return null;
    }
    
    public Field findField(String name) {
        return (Field) fieldMap.get(name);
    }
    
    /**
     * kind is ignored, and the lookup is by name only.
     */
    public Field findField(String name, Field.Kind kind) {
        return (Field) fieldMap.get(name);
    }
    
    /**
     * An existing name is replaced in both the map and the list, keeping its list position. The
     * replacement does not get the mask and aggregate defaults that addField applies to a new
     * field.
     */
    public void setField(AdhocField field) {
        Field origField = findField(field.getName());
        if (origField == null){
        	addField(field);  
        } else {
        	fieldMap.put(field.getName(), field);
            replaceField(fieldList, field);
            onUpdate();
        }
    }
    
    /**
     * Replaces only the first element whose name matches; if no name matches, the list is
     * unchanged.
     */
    protected <T extends Field> void replaceField(List<T> list, T field) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(field.getName())) {
                list.set(i, field);
                break;
            }
        }
    }
    
    /**
     * Mask and aggregate are taken from the property map only when not already set, staying null
     * if "defaultMask" or "defaultAgg" is absent.
     */
    public void addField(AdhocField field) {
    	// Set some defaults
    	if (field.getMask() == null)
    		field.setMask((String)field.getPropertyMap().get("defaultMask"));
    	if (field.getAggregateFunction() == null)
    		field.setAggregateFunction((String)field.getPropertyMap().get("defaultAgg"));

        // The cached report is dropped only when no reportURI is set.
        if (reportURI==null){
            report = null; //new fields added, so we know that 'report data' needs to be regenerated.
        }
        if (field.getDisplay() == null){
        	if (field.getName() == null)
        		throw new IllegalArgumentException("field has neither name nor display set");
        	
        	//use name as display by default.
        	field.setDisplay(field.getName());
        }
        // A name is generated from the display label and made unique by suffix. For example,
        // display "Sales Amount" gives "SalesAmount"; if that is taken, "SalesAmount_1" is tried,
        // then "SalesAmount_2".
        if (field.getName() == null){
            //generate a valid id from the display value.
        	String baseName = getValidId(field.getDisplay());
            String name = baseName;
            int i = 1;
            while (fieldMap.containsKey(name)){
                name = baseName + "_" + i++;
            }
        	field.setName(name);
        }
        fieldList.add(field);
        fieldMap.put(field.getName(), field);
        onUpdate();
    }
    
	/**
	 * Keeps Java identifier characters and drops all others; whitespace makes the next kept
	 * character upper case. A leading '_' is added when the first character cannot start an
	 * identifier. For example, "2nd quarter" becomes "_2ndQuarter", "a-b" becomes "ab" and "a - b"
	 * becomes "aB". s must be non-empty because chars[0] is read.
	 */
	protected String getValidId(String s) {
		StringBuffer validChars = new StringBuffer();
		//make sure it starts with a valid starting char
		char[] chars = s.toCharArray();
		if (!Character.isJavaIdentifierStart(chars[0]))
			validChars.append('_');
		
		boolean precedingSpace = false;
		for (int i = 0; i < chars.length; i++){
			if (Character.isJavaIdentifierPart(chars[i])){
				char c = chars[i];
				if (precedingSpace){
					c = Character.toUpperCase(c);
					precedingSpace = false;
				}
				validChars.append(c);
			} else if (Character.isWhitespace(chars[i])){
				//called a preceding space only if the next char is valid.  
				//could just make this a preceding _, but that is not necessary
				precedingSpace = true;
			}
		}

		return validChars.toString();
	}

    public int getFieldNumber(){
        return fieldNumber;
    }
    
    public void setFieldNumber(int fieldNumber){
        this.fieldNumber = fieldNumber;
    }
    
    public String getDataSourceURI(){
        return dataSourceURI;
    }

	/**
	 * The getter returns the URI as passed in. The report parameter holds the internal path
	 * whenever a transformer is set.
	 */
	public void setDataSourceURI(String dataSourceURI) {
		this.dataSourceURI = dataSourceURI;
		
		//pass the internal repository path when a transformer is available
		if (repoPathTransformer != null){
			extraReportParameters.put("datasourceURI", repoPathTransformer.toInternalPath(dataSourceURI));
		} else {
			extraReportParameters.put("datasourceURI", dataSourceURI);
		}
	}

	public String getCustomType() {
		return customType;
	}

	public void setCustomType(String type){
		customType = type;
	}
	
	/**
	 * dataSource must be an AdhocDataView. Bytes are saved only when getCustomData returns
	 * non-null, which needs a handler and may create an object through init(). An existing
	 * "customData" resource gets its bytes overwritten; otherwise the passed-in resource is named,
	 * typed and attached.
	 */
	public void saveCustomData(ReportDataSource dataSource, FileResource newCustomData){
		AdhocDataView dataView = (AdhocDataView) dataSource;
		if (getCustomType() != null){
			dataView.getAdhocState().setCustomType(getCustomType());
		}
		if (getCustomData() != null){
		    FileResource cdFile = (FileResource) dataView.getResourceLocal("customData");
		    if (cdFile == null){
		        cdFile = (FileResource) newCustomData;
		        cdFile.setName("customData");
		        cdFile.setLabel("customData");
		        cdFile.setFileType("img");
		        cdFile.setData(getSerializedCustomData());
		        dataView.addResource(cdFile);
		    } else {
		        cdFile.setData(getSerializedCustomData()); //will overwrite old byte array, could delete resource instead and create a new one.
		    }
		}
	}

	protected ExecutionContext getExecutionContext(AdhocEngineServiceImpl adhocEngine){
        return adhocEngine.getRuntimeExecutionContext();
    }

	public String getReportURI() {
		return reportURI;
	}

	public void setReportURI(String reportURI) {
		this.reportURI = reportURI;
	}

	/**
	 * Strips a leading "repo:" only; for example, "repo:/a/b" becomes "/a/b".
	 */
	public String getReportUriString() {
		return reportURI != null ? reportURI.replaceFirst("^repo:", "") : null;
	}
	
    /**
     * Reads the stored bytes from the repository. setSerializedCustomData then drops any cached
     * object.
     */
    protected void initCustomData(AdhocEngineServiceImpl adhocEngine, AdhocDataView dataView){
    	setCustomType(dataView.getAdhocState().getCustomType());
        FileResource cdFile = (FileResource) dataView.getResourceLocal("customData");
        if (cdFile != null) { // then there is custom type data.				
            FileResourceData theData = (FileResourceData)adhocEngine.getRepositoryService().
                    getResourceData(getExecutionContext(adhocEngine), cdFile.getURIString());
        	setSerializedCustomData(theData.getData());
        }
    }
    
    /**
     * Returns null without a handler, even if bytes are stored. Otherwise the object is built
     * once, by init() when there are no bytes or by deserialize when there are, and then reused
     * until new bytes are set.
     */
    public Object getCustomData() {
    	if (customDataHandler == null) return null;
        
        if (customData == null) {
        	if (serializedCustomData == null)
        		customData = customDataHandler.init();
        	else
        		customData = customDataHandler.deserialize(serializedCustomData);
        }
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    public void setSerializedCustomData(byte[] data){
    	serializedCustomData = data;
    	customData = null;
    }

    /**
     * With a handler, this re-serializes the cached object, once read or set, on every call,
     * replacing the stored bytes. It does not call getCustomData first. Until then the stored
     * bytes are returned as they are.
     */
    public byte[] getSerializedCustomData() {
        if (customDataHandler != null && customData != null)
        	serializedCustomData = customDataHandler.serialize(customData);
        return serializedCustomData;
    }

    public void setCustomDataHandler(CustomAdhocDataHandler customDataHandler) {
        this.customDataHandler = customDataHandler;
    }
        
    /**
     * super.clone copies references, so parameterMap, extraReportParameters and customData stay
     * shared with the original. Fields are cloned one by one, and setFieldList gives the copy its
     * own list and map. That call bumps the version, so the original version is restored
     * afterwards. The cloned evaluator is re-pointed at the copy so that names resolve against the
     * cloned fields.
     */
    public AdhocAbstractMetadata clone() {
    	try {
			AdhocAbstractMetadata newdata = (AdhocAbstractMetadata)super.clone();
			ArrayList<AdhocField> newFieldList = new ArrayList<AdhocField>();
			if (fieldList != null) {
				for (AdhocField field: fieldList){
					AdhocField clonedField = (AdhocField)field.clone();
					newFieldList.add(clonedField);
				}
			}
			newdata.setFieldList(newFieldList);
			newdata.version = version;
			if (fieldExpressionEvaluator != null){
				newdata.fieldExpressionEvaluator = (ExpressionEvaluator) fieldExpressionEvaluator.clone();
				if 	((Object) newdata.fieldExpressionEvaluator instanceof FieldResolvingExpressionEvaluator){
					((FieldResolvingExpressionEvaluator)(Object) newdata.fieldExpressionEvaluator).setFieldResolver(newdata);
				} 
			}
    	
	    	return newdata;
    	} catch (CloneNotSupportedException e) {
    		throw new IllegalStateException("highly unlikely", e);
    	}
    }

    
	public AdhocField changeFieldAttributeOrMeasure(String name, boolean toMeasure){
		throw new RuntimeException("method changeFieldAttributeOrMeasure not implemented.  It is for Adhoc Crosstab's only.");
	}



	public abstract List<AdhocDimension> getNonMeasureDimensions();	
	public abstract AdhocDimension getMeasuresDimension();
	public abstract List<AdhocField> getMeasures();
	public abstract List<AdhocDimension> getDimensions();
	public abstract String updateTo5dot6FunctionName(String functionName);
		
	/**
	 * The bean must implement ExpressionEvaluator. A field-resolving evaluator is bound to this
	 * object so that field names in expressions resolve against fieldMap.
	 */
	protected void createExpressionEvaluator(BeanFactory factory, String beanName) {
		fieldExpressionEvaluator = (ExpressionEvaluator) factory.getBean(beanName);
		if ((Object) fieldExpressionEvaluator instanceof FieldResolvingExpressionEvaluator){
			((FieldResolvingExpressionEvaluator)(Object) fieldExpressionEvaluator).setFieldResolver(this);
		}
	}

	public void setFieldExpressionEvaluator(ExpressionEvaluator fieldExpressionEvaluator) {
		this.fieldExpressionEvaluator = fieldExpressionEvaluator;
	}
	
	public ExpressionEvaluator getFieldExpressionEvaluator() {
		return fieldExpressionEvaluator;
	}
	
	/**
	 * The default is the identity; aliasesToNames below is its counterpart.
	 */
	public String namesToAliases(String origExprString) throws DomELParsingException{
		return origExprString;
	}
	
	public String aliasesToNames(String aliasedExprString) throws DomELParsingException{
		return aliasedExprString; //default implementation is a no-op
	}

    /**
     * Returns null when no evaluator is set. Otherwise it computes the set once per version: each
     * field with an expression is expanded by CalculatedFieldTransformer, which looks up
     * referenced names through getFieldExpression. That lookup throws IllegalArgumentException for
     * a name that is not a field. The full names of the collected variables are gathered in
     * first-seen order.
     */
    public Set<String> getFieldNamesUsed() {
    	if (fieldsUsed == null && getFieldExpressionEvaluator() != null){
    		fieldsUsed = new LinkedHashSet<String>();
	    	for (Iterator iterator = getFieldList().iterator(); iterator.hasNext();) {
				Field f = (AdhocField) iterator.next();
				Expression expr = getFieldExpression(f.getName());
				if (expr != null){
					CalculatedFieldTransformer cft = new CalculatedFieldTransformer(getFieldExpressionEvaluator(), new CalculatedFieldTransformer.ExpressionLookup() {
						public Expression lookupExpression(Variable var) {
							return AdhocAbstractMetadata.this.getFieldExpression(var.getFullName());
						}
					});
					cft.get(expr); //populates the variable list
					for (Variable v : cft.getVariables()){
						fieldsUsed.add(v.getFullName());
					}
				}
			}
    	}
    	return fieldsUsed;
    }
    
    /**
     * Called after every field addition and replacement, so cached usage and version-based checks
     * see the change.
     */
    protected void onUpdate(){
    	fieldsUsed = null;
    	version++;
    }
    
    /**
     * There are three outcomes: the expression string is parsed; with no string and the flag set,
     * a plain variable for fieldName is returned; otherwise null. A parse failure becomes a
     * RuntimeException. An evaluator must be set.
     */
    public Expression getFieldExpression(String fieldName, String exprString, boolean returnVarIfNoExpression){
    	Expression expr = null;
		if (exprString != null){
			try {
				expr = getFieldExpressionEvaluator().parseExpression(exprString);
			} catch (DomELParsingException e) {
				throw new RuntimeException("couldn't parse field expression '"+exprString+"'");
			}
		}
		else {
			if (returnVarIfNoExpression){
				expr = getFieldExpressionEvaluator().getVariable(fieldName);
			}
		}
		return expr;
    }
    
    public Expression getFieldExpression(AdhocField field, boolean returnVarIfNoExpression){
        return getFieldExpression(field.getName(), field.getExpression(), returnVarIfNoExpression);
    }

    /**
     * Throws for an unknown name and returns null for a field without an expression.
     */
    public Expression getFieldExpression(String fieldName){
        AdhocField f = (AdhocField) findField(fieldName);
        if (f == null){
            throw new IllegalArgumentException("no field found for name '"+fieldName+"'");
        }
        return getFieldExpression(fieldName, f.getExpression(), false);
    }
    
    public boolean isOLAP(){
        return false;
    }
    
    /**
     * A parameter with the same name replaces the earlier one. It becomes visible to expressions
     * only when the evaluator yields an expression for its value.
     */
    public void setParameter(Parameter p){
    	parameterMap.put(p.getName(), p);
    	
    	if (getFieldExpressionEvaluator() != null){
	    	Expression expr = getFieldExpressionEvaluator().getParameterExpression(p.getValue());
	    	if (expr != null){
	    		Variable var = new ParameterVariable(p.getName(), expr, p.getType());
                getFieldExpressionEvaluator().setVariable(var);
	    	}
    	}
    }
    
    public Parameter getParameter(String paramName){
    	return (Parameter) parameterMap.get(paramName);
    }

	public int getVersion(){
		return version;
	}
	
    protected void setVersion(int version) {
		this.version = version;
	}	
    
	public void initAggregateExpression(AdhocField field) {}

	/**
	 * Requires fieldExpressionEvaluator to be set.
	 */
	public Object evalFormula(String func, Object[] args) {
		return fieldExpressionEvaluator.getExpressionValidator().evalFormula(fieldExpressionEvaluator, func, args);
    } 

    public DataStrategyControl getDataStrategyControl() {
		return dataStrategyControl;
	}

	public void setDataStrategyControl(DataStrategyControl dsc) {
		dataStrategyControl = dsc;
	}    	

    public AbstractSemanticLayerDataSet getDomainQuery() {
		return domainQuery;
	}

	public void setDomainQuery(AbstractSemanticLayerDataSet domainQuery) {
		this.domainQuery = domainQuery;
	}
}
