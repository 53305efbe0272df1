/*
 * Helps ad hoc reports by building an ordered map of AdhocParameter objects from report parameters
 * and then filling in their values, input controls and default expression text.
 * resolveBuiltInParameters, resolveInputControlValues and resolveInputControls change that map's
 * entries in place, so for a name set by more than one of them, whichever runs last wins. Static
 * helpers convert between strings, Java expression text and typed parameter values. The clone
 * methods create fresh repository resources through RepositoryService.newResource and copy their
 * fields; in deep mode they recurse into local references and keep non-local ones as URI
 * references.
 */
package com.brirenex.ji.adhoc;

import com.google.common.collect.Iterables;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeFactory;
import com.brirenex.jasperserver.api.common.util.rd.DateRangeUtil;
import com.brirenex.jasperserver.api.metadata.common.domain.DataType;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.api.metadata.user.domain.impl.client.MetadataUserDetails;
import com.brirenex.jasperserver.api.metadata.user.service.impl.InternalURIDefinition;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.types.date.DateRange;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class AdhocHelperImpl implements AdhocHelper
{
	private static final Log log = LogFactory.getLog(AdhocHelperImpl.class);
	/**
	 * Fourteen digits with no separators: year, month, day, hour, minute, second;
	 * convertStringToParameterValue falls back to this pattern when no format is given.
	 */
	public static final String STATIC_DATE_PATTERN = "yyyyMMddHHmmss";
	public static SimpleDateFormat staticDateFormat = new SimpleDateFormat(STATIC_DATE_PATTERN);

	/**
	 * Keys are parameter names, and LinkedHashMap keeps the input list's order. A duplicate name
	 * replaces the earlier entry's value but keeps the first entry's position. Only the default
	 * expression's text is stored, and it is not evaluated; it is null when there is no default. A
	 * null list gives an empty map.
	 */
	public Map<String, AdhocParameter> completeParameterValuesToDefaults(List jrparameters) {
		if(jrparameters == null) return new LinkedHashMap<String, AdhocParameter>();
		
		Map<String, AdhocParameter> paramValues = new LinkedHashMap<String, AdhocParameter>(jrparameters.size());
		Iterator iter = jrparameters.iterator();
		while (iter.hasNext()) {
			JRParameter param = (JRParameter) iter.next();
			AdhocParameter adhocParameter = new AdhocParameter(param);
			JRExpression defaultExpression = param.getDefaultValueExpression();
			String defExp = defaultExpression == null ? null : defaultExpression.getText(); 
			adhocParameter.setExpression(defExp);
			paramValues.put(param.getName(), adhocParameter);
		}
		return paramValues;
	}

	/**
	 * Sorts the param list so that parameters named by controls are placed at the front, in 
	 * the same order as the controls.
	 */
	private List<JRParameter> sortJRParametersWithPriorityOfControls(List<JRParameter> params, final List<InputControl> controls) {
		// Sorts a copy so the caller's list stays unchanged. Collections.sort is stable, so
		// parameters not named by any control keep their relative order at the end. Example:
		// controls [b, a] and params [x, a, b] give [b, a, x].
		List<JRParameter> sortedParams = new ArrayList<JRParameter>(params);

		final List<String> controlIds = getControlIds(controls);
		Collections.sort(sortedParams, new Comparator(){
			public int compare(Object o1, Object o2) {
				JRParameter p1 = (JRParameter) o1;
				JRParameter p2 = (JRParameter) o2;
				int index1 = controlIds.indexOf(p1.getName());
				int index2 = controlIds.indexOf(p2.getName());
				// Two unmatched parameters compare equal, so the stable sort leaves them where
				// they were. One unmatched parameter always sorts after a matched one.
				if( index1 < 0 && index2 < 0) return 0;
				else if( index1 < 0) return 1;
				else if( index2 < 0) return -1;
				// Both indices are non-negative list positions, so the subtraction cannot
				// overflow.
				return index1 - index2;
			}
			
		});
		return sortedParams;
	}
	
	private List<String> getControlIds(List<InputControl> controls){
		// Names stay in control order. With duplicate control names, indexOf finds the first, so a
		// parameter sorts by its earliest matching control.
		List<String> controlIds = new ArrayList<String>(controls.size());
		for(InputControl control : controls) {
			controlIds.add(control.getName());
		}

		return controlIds;
	}
	
	/**
	 * Keeps only parameters that are not system-defined, in report order; a null parameter array
	 * gives an empty list.
	 */
	public List<JRParameter> getUserParameters(JRReport jrReport){
		JRParameter[] allParams = jrReport.getParameters();
		List<JRParameter> reportParams = new ArrayList<JRParameter>();
		if (allParams != null) {
			int len = allParams.length;
			for (int i = 0; i < len; i++) {
				if (!allParams[i].isSystemDefined()) {
					reportParams.add(allParams[i]);
				}
			}
		}
		return reportParams;
	}

	@Deprecated
	public String getExpressionForValue(Object value) throws IllegalArgumentException {
		if(value == null) {
			return "null";
		}		
		
		Class clazz = value.getClass(); 
		String className = clazz.getName();
		// if it's a String, return it Java-escaped and surrounded by quotes
		if (clazz == String.class) { 
				return "\"" + StringEscapeUtils.escapeJava(value.toString()) + "\"";
		}
		
		// if the value is a valid number or boolean, just use the constructor of the class
		if( value instanceof Number || value instanceof Boolean) {
			try {
				clazz.getConstructor(new Class[]{String.class});
				return "new " + className + "(\"" + value.toString() + "\")";
			} catch( Exception e) {
				// don't bother logging, fall out of the if/else block
			}
		}
		// now worry about failed numbers/boolean and other random objects
			
		if (value instanceof Date) {
			return "new java.sql.Date(" + ((Date) value).getTime() + "L)";
		} else if (value instanceof Timestamp) {
			return "new java.sql.Timestamp(" + ((Timestamp) value).getTime() + "L)";
		} else if (value instanceof Time) {
			return "new java.sql.Time(" + ((Time) value).getTime() + "L)";
		} else if (value instanceof java.util.Date) {
			return "new java.util.Date(" + ((java.util.Date) value).getTime() + "L)";
		} else if(value instanceof Collection) { 
			// Each element is converted recursively and joined with commas inside Arrays.asList,
			// so nested unsupported elements throw the same exception.
			StringBuffer sb = new StringBuffer();
			sb.append("java.util.Arrays.asList(new Object[] {");
			for( Iterator iter = ((Collection)value).iterator(); iter.hasNext();)	{
				sb.append( getExpressionForValue(iter.next()));
				if (iter.hasNext()) {
					sb.append(',');
				}
			}
			sb.append("})");
			return sb.toString();
		} else if(value instanceof MetadataUserDetails) {
			// Returns Java null, not the text "null", so callers must handle a missing expression.
			return null;
		}
		throw new IllegalArgumentException(className + " is not supported for expressions.");
	}

	/**
	 * Null values, a null target, non-BigDecimal values and BigDecimal or Number targets pass
	 * through unchanged. Integer targets use the exact conversions, which throw
	 * ArithmeticException on a fractional part or on overflow. For example, 2.0 to Integer gives
	 * 2, but 2.5 to Integer or 300 to Byte throws. Float and Double may round without error.
	 */
	public Object castBigDecimalToTargetType(Object value, Class targetType) throws ArithmeticException{
		if (value == null) return value;
		if (targetType == null) return value;
		if( !(value instanceof BigDecimal)) return value;
		if (targetType == BigDecimal.class) return value;
		if (targetType == Number.class)	return value;
		BigDecimal bd = (BigDecimal)value;
		if (targetType == Byte.class) {
			return new Byte(bd.byteValueExact());
		} else if (targetType == Short.class) {
			return new Short(bd.shortValueExact());
		} else if (targetType == Integer.class) {
			return new Integer(bd.intValueExact());
		} else if (targetType == Long.class) {
			return new Long(bd.longValueExact());
		} else if (targetType == Float.class) {
			return new Float(bd.floatValue());
		} else if (targetType == Double.class) {
			return new Double(bd.doubleValue());
		} else if (targetType == BigInteger.class) {
			return bd.toBigIntegerExact();
		} else {
			throw new ArithmeticException(targetType.getName() + " is not supported");
		}
	}

	public static List<String> makeListFromDelimitedString(String inputString, String delimiter) {
		List<String> list = new ArrayList<String>(Arrays.asList(inputString.split(delimiter)));
		return list;
	}
	
	/**
	 * Returns a simple class name. For null or date values the control must be non-null, because
	 * its data type decides the name. Without a data type, a date keeps its own class name and
	 * null becomes "String".
	 */
	public static String getClassNameForParameter(Object value, InputControl control) {
		if (value == null || value instanceof java.util.Date) {
			// null or date values: take the type from the control's data type
			ResourceReference resRef = control.getDataType();
			if (resRef == null) {
				if(value == null){
					return String.class.getSimpleName();
				}
				return value.getClass().getSimpleName();
			}
			DataType resource = (DataType) resRef.getLocalResource();
			// Type codes follow the inline comments; an unrecognised code falls back to "String".
			switch (resource.getDataTypeType()) {
				case 1: // DataTypes.TYPE_TEXT
					return String.class.getSimpleName();
				case 2: // DataTypes.TYPE_NUMBER
					return Number.class.getSimpleName();
				case 3: // DataTypes.TYPE_DATE
					return java.util.Date.class.getSimpleName();
				case 4: // DataTypes.TYPE_DATETIME
					return Timestamp.class.getSimpleName();
				case 5: // DataTypes.TYPE_TIME
					return Time.class.getSimpleName();
				default:
					return String.class.getSimpleName();

			}
		} else if (value instanceof DateRange) {
			// A range with an expression recurses with that expression, which is a String, so the
			// result is "String". Otherwise the range's start date goes through the date branch
			// above.
			String expression = DateRangeUtil.getExpression((DateRange) value);
			if (expression != null) {
				return getClassNameForParameter(expression, control);
			} else {
				return getClassNameForParameter(((DateRange) value).getStart(), control);
			}
		} else {
			return value.getClass().getSimpleName();
		}
	}
	
	/**
	 * The marker "~NULL~" maps to null. Numbers and Boolean are built through a public String
	 * constructor, and a class without one, such as Number itself, makes reflection throw. For
	 * example, Integer with "42" gives 42, and Boolean gives true only for "true" in any case.
	 */
	public static Object convertStringToParameterValue(Class klass, String stringValue, DateFormat dateFormat) throws Exception {
		if( "~NULL~".equals(stringValue)) return null;
		Object returnValue;
		if (Number.class.isAssignableFrom(klass) || klass == Boolean.class) {
			Constructor ctor = klass.getConstructor(new Class[] { String.class });
			returnValue = ctor.newInstance(new Object[] { stringValue });
		} else if (klass == String.class) {
			returnValue = stringValue;
		} else if (klass == Collection.class) {
			// Collection values arrive joined by "@@" and come back as a list of strings.
			returnValue = AdhocHelperImpl.makeListFromDelimitedString(stringValue, "@@");
		} else if (DateRange.class.isAssignableFrom(klass)) {
			// Text that is no date is the range's expression, as the control frame format sends it.
			Object date = convertStringToParameterValue(java.util.Date.class, stringValue, dateFormat);
			// A failed date parse comes back as the empty string, not a Date, which is how the
			// text is recognised as a range expression.
			returnValue = date instanceof java.util.Date ? DateRangeFactory.getInstance((java.util.Date) date) : DateRangeFactory.getInstance(stringValue);
		} else if (java.util.Date.class.isAssignableFrom(klass)) {
			// A new format is made here rather than reusing staticDateFormat.
			DateFormat thisFormat = dateFormat != null ? dateFormat : new SimpleDateFormat(STATIC_DATE_PATTERN);
			try {
				returnValue = thisFormat.parse(stringValue);
			} catch (ParseException pe) {
				log.error(String.format("Unable to parse invalid string value to date. Returning empty string. Value: [%s], Class: [%s]", stringValue, klass));
				// The caller then receives an empty String instead of a Date, so it must not
				// assume the requested type.
				returnValue = "";
			}
		} else {
			throw new RuntimeException("Parameter type " + klass.getName() + " not yet supported");
		}
		return returnValue;
	}

	/**
	 * Produces a new resource with a fresh creation date and the same name and parent folder as
	 * the original. The content is taken in order from the original's reference URI, its loaded
	 * data, or the repository.
	 */
	public FileResource cloneFileResource(FileResource origFileResource, RepositoryService repositoryService) {
		FileResource fileResource = (FileResource) repositoryService.newResource(null,FileResource.class);
		fileResource.setCreationDate(new java.util.Date());
		fileResource.setName(origFileResource.getName());
		fileResource.setLabel(origFileResource.getLabel());
		fileResource.setDescription(origFileResource.getDescription());
		fileResource.setFileType(origFileResource.getFileType());
		if (origFileResource.isReference()) {
			fileResource.setReferenceURI(origFileResource.getReferenceURI());
		} else if(origFileResource.hasData()){
			fileResource.setData(origFileResource.getData());
		} else {
			// Loads the stored content by the original's URI; if the repository holds none, the
			// copy keeps no data.
			FileResourceData fileData = repositoryService.getResourceData(null, origFileResource.getURIString());
			if (fileData.hasData()) {
				fileResource.setData(fileData.getData());
			}
		}
		fileResource.setParentFolder(origFileResource.getParentFolder());
		return fileResource;
	}

	/**
	 * Copies the control's own settings and appends each visible query column. Shallow mode shares
	 * the original's data type, list of values and query references. Deep mode clones each local
	 * one, passing deep to cloneQuery so its data source is cloned too, and keeps non-local ones
	 * as reference URIs.
	 */
	public InputControl cloneInputControl(InputControl origIc, RepositoryService repositoryService, boolean deep) {
		InputControl ic = (InputControl)repositoryService.newResource(null,InputControl.class);
		ic.setCreationDate(new java.util.Date());	
		ic.setDefaultValue(origIc.getDefaultValue());
		ic.setDefaultValues(origIc.getDefaultValues());
		ic.setDescription(origIc.getDescription());
		ic.setLabel(origIc.getLabel());
		ic.setMandatory(origIc.isMandatory());
		ic.setName(origIc.getName());
		ic.setQueryValueColumn(origIc.getQueryValueColumn());
		ic.setReadOnly(origIc.isReadOnly());
		ic.setInputControlType(origIc.getInputControlType());
		ic.setVisible(origIc.isVisible());
		String[] vfs = origIc.getQueryVisibleColumns();
		if (vfs != null) {
			for (int i=0; i < vfs.length; i++) ic.addQueryVisibleColumn(vfs[i]);
		}
		if (!deep) {
			ic.setDataType(origIc.getDataType());
			ic.setListOfValues(origIc.getListOfValues());
			ic.setQuery(origIc.getQuery());
		} else {
			ResourceReference dtRef = origIc.getDataType();
			if (dtRef != null) {
				if (dtRef.isLocal()) {
					DataType dt = (DataType) dtRef.getLocalResource();
					ic.setDataType(cloneDataType(dt, repositoryService));
				} else {
					ic.setDataTypeReference(dtRef.getReferenceURI());
				}
			}
			ResourceReference lovRef = origIc.getListOfValues();
			if (lovRef != null) {
				if (lovRef.isLocal()) {
					ListOfValues lov = (ListOfValues) lovRef.getLocalResource();
					ic.setListOfValues(cloneListOfValues(lov, repositoryService));
				} else {
					ic.setListOfValuesReference(lovRef.getReferenceURI());
				}
			}
			ResourceReference queryRef = origIc.getQuery();
			if (queryRef != null) {
				if (queryRef.isLocal()) {
					Query query = (Query) queryRef.getLocalResource();
					ic.setQuery(cloneQuery(query, repositoryService, deep));
				} else {
					ic.setQueryReference(queryRef.getReferenceURI());
				}
			}
		}
		return ic;
	}

	public DataType cloneDataType(DataType origDt, RepositoryService repositoryService) {
		DataType dt = (DataType)repositoryService.newResource(null,DataType.class);
		dt.setCreationDate(new java.util.Date());
		dt.setDecimals(origDt.getDecimals());
		dt.setDescription(origDt.getDescription());
		dt.setLabel(origDt.getLabel());
		dt.setMaxLength(origDt.getMaxLength());
		dt.setMaxValue(origDt.getMaxValue());
		dt.setMinValue(origDt.getMinValue());
		dt.setName(origDt.getName());
		dt.setRegularExpr(origDt.getRegularExpr());
		dt.setStrictMax(origDt.isStrictMax());
		dt.setStrictMin(origDt.isStrictMin());
		dt.setDataTypeType(origDt.getDataTypeType());
		return dt;
	}

	public ListOfValues cloneListOfValues(ListOfValues origLov, RepositoryService repositoryService) {
		ListOfValues lov = (ListOfValues)repositoryService.newResource(null,ListOfValues.class);
		lov.setCreationDate(new java.util.Date());
		lov.setDescription(origLov.getDescription());
		lov.setLabel(origLov.getLabel());
		lov.setName(origLov.getName());
		// The parent folder is rebuilt with the resource's protocol through getParentFolderURI,
		// unlike cloneFileResource, which copies it as is.
		lov.setParentFolder(getParentFolderURI(origLov));
		ListOfValuesItem[] lovis = origLov.getValues();
		if (lovis != null) {
			for (int i=0; i <lovis.length; i++) lov.addValue(lovis[i]);
		}
		return lov;
	}

	public Query cloneQuery(Query origQuery, RepositoryService repositoryService, boolean deep) {
		Query query = (Query)repositoryService.newResource(null,Query.class);
		query.setCreationDate(new java.util.Date());
		query.setDescription(origQuery.getDescription());
		query.setLabel(origQuery.getLabel());
		query.setLanguage(origQuery.getLanguage());
		query.setName(origQuery.getName());
		query.setParentFolder(getParentFolderURI(origQuery));
		query.setSql(origQuery.getSql());
		// Mirrors cloneInputControl: shallow shares the data source reference, and deep clones a
		// local data source or keeps a reference URI.
		if (!deep) {
			query.setDataSource(origQuery.getDataSource());
		} else {
			ResourceReference dsRef = origQuery.getDataSource();
			if (dsRef != null) {
				if (dsRef.isLocal()) {
					ReportDataSource ds = (ReportDataSource) dsRef.getLocalResource();
					query.setDataSource(cloneReportDataSource(ds, repositoryService));
				} else {
					query.setDataSourceReference(dsRef.getReferenceURI());
				}
			}
		}
		return query;
	}

	/**
	 * Copies only name, label, description and parent folder into a new resource of the base data
	 * source type.
	 */
	public ReportDataSource cloneReportDataSource(ReportDataSource origDs, RepositoryService repositoryService) {
		ReportDataSource ds = (ReportDataSource)repositoryService.newResource(null,ReportDataSource.class);
		ds.setCreationDate(new java.util.Date());
		ds.setDescription(origDs.getDescription());
		ds.setLabel(origDs.getLabel());
		ds.setName(origDs.getName());
		ds.setParentFolder(getParentFolderURI(origDs));
		return ds;	
	}

	/**
	 * For each filter, checkSources runs first and its exception propagates; filters without
	 * sources are skipped. The first source id's last dot-separated part is the field name. For
	 * example, "sales.region" gives "region", which collects parameters "region", "region_1" or
	 * "region_1,2". The field name goes into the pattern as is, so any regex characters in it act
	 * as regex.
	 */
	public Set<String> parametersFromSubFilters(Map<String, AdhocParameter> adhocParameters, List<SubFilter> filters) throws Exception {
		Set<String> names = new HashSet<String>();
		for(SubFilter filter : filters) {
			filter.checkSources();
			SourceDescriptor filterSourceDescriptor = (SourceDescriptor) Iterables.getFirst(filter.getSources(), null);
			if(filterSourceDescriptor == null) {
				continue;
			}
			String[] filterFieldNameParts = filterSourceDescriptor.getId().split("\\.");
			String filterFieldName = filterFieldNameParts[filterFieldNameParts.length - 1];
			Pattern p = Pattern.compile(filterFieldName + "_[\\d,_]+");
			for(Map.Entry<String, AdhocParameter> entry : adhocParameters.entrySet()) {
				String parameterName = entry.getKey();
				if(parameterName.equals(filterFieldName) || p.matcher(parameterName).matches()) {
					names.add(parameterName);
				}
			}
		}
		return names;
	}

	/**
	 * Only non-null built-in values are applied, so a null or missing entry leaves the parameter's
	 * current value. builtInParameters must be non-null whenever parameters is non-empty.
	 */
	public void resolveBuiltInParameters(Map<String, AdhocParameter> parameters, Map builtInParameters) {
		for (AdhocParameter p : parameters.values()) {
			Object value = builtInParameters.get(p.getParameter().getName());
			if(value != null){
				p.setValue(value);
			}	
		}
	}

	public void resolveInputControlValues(Map<String, AdhocParameter> parameters, Map icValues) {
		// A null or empty value map is a no-op; otherwise, as with built-in parameters, only
		// non-null values overwrite.
		if (icValues == null || icValues.isEmpty()) return;
		for (AdhocParameter p : parameters.values()) {
			Object value = icValues.get(p.getParameter().getName());
			if(value != null){
				p.setValue(value);
			}	
		}
	}

	/**
	 * Attaches each control to the parameter of the same name; controls without a matching
	 * parameter are ignored, and for duplicate names the later control wins.
	 */
	public void resolveInputControls(Map<String, AdhocParameter> adhocParameters, List<InputControl> controls) {
		for(InputControl control : controls) {
			if(adhocParameters.containsKey(control.getName())) {
				adhocParameters.get(control.getName()).setInputControl(control);
			}
		}
	}

	public void removeFromMaps(Collection keys, Map[] maps) {
		if (maps == null) return;
		for(Map map : maps) {
			if (map != null) {
				// Removing through the key set view also removes the mapped values from the map
				// itself.
				map.keySet().removeAll(keys);
			}
		}
	}

	/**
	 * A missing resource reaches the overload as null, which returns null.
	 */
	public AdhocMetadata getAdhocMetadata(RepositoryService repository, IAdhocMetadataFactory metadataFactory, String uri) throws Exception {
		Resource resource = repository.getResource(null, uri);
		return getAdhocMetadata(metadataFactory, resource);
	}

	/**
	 * Locale and time zone come from the current thread's context holders. A data view is passed
	 * as an object, while a report unit is passed by its URI. A null factory or resource returns
	 * null, and any other resource type throws.
	 */
	public AdhocMetadata getAdhocMetadata(IAdhocMetadataFactory metadataFactory, Resource resource) throws Exception {
		if (metadataFactory != null && resource != null) {
			Locale locale = LocaleContextHolder.getLocale();
			TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
			if (resource instanceof AdhocDataView) {
				return metadataFactory.getDataViewMetadata((AdhocDataView) resource, locale, timeZone);
			} else if (resource instanceof ReportUnit) {
				return metadataFactory.getTopicMetadata(resource.getURIString(), locale, timeZone);
			} else {
				throw new Exception("Can't create AdhocMetadata. Resource of type " + resource.getResourceType() + " unsupported.");
			}
		}
		return null;
	}

	/**
	 * Combines the parent folder path with the resource's protocol into a full URI; a null parent
	 * folder gives null.
	 */
	String getParentFolderURI(Resource resource) {
		String uri = resource.getParentFolder();
		if (uri != null) {
			return (new InternalURIDefinition(uri, resource.getProtocol()).getURI());
		}
		return null;
	}

}
