package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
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
import com.brirenex.ji.adhoc.action.tree.AvailableFieldsTreeDataProvider;
import com.brirenex.ji.adhoc.action.tree.OLAPDimensionTreeDataProvider;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;
import com.brirenex.ji.adhoc.presenter.InteractiveDataLayoutEngine;
import com.brirenex.ji.adhoc.service.AdhocEngineServiceImpl;
import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.tree.BaseTreeDataProvider;
import com.google.common.collect.Iterables;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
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

/**
 * Helper methods for ad hoc parameters, input controls, repository resources and metadata.
 * 
 */
public class AdhocHelperImpl implements AdhocHelper {
    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(AdhocHelperImpl.class);

    /**
     * DateFormat for parsing stringified dates from the input control frame.
     */
    public static final String STATIC_DATE_PATTERN = "yyyyMMddHHmmss";
    /**
     * This format is used both to write dates into the control frame and to parse them back,
     * unless a DateFormat is passed in. Both sides must use the same one. The pattern yields 14
     * digits at second precision, so milliseconds are dropped on a round trip.
     */
    public static SimpleDateFormat staticDateFormat = new SimpleDateFormat(STATIC_DATE_PATTERN);
    
    /**
     * Provides a way to provide completed values for user parameters in an ad hoc 
     * query.
     *
     * @param params the list of JRParameters for a report
     * @return Map indexed by param name, empty if params is null
     */
    @Override
    public Map<String, AdhocParameter> completeParameterValuesToDefaults(List params) {
        // A null list gives a new, empty, modifiable map rather than null.
        if (params == null) {
            return new LinkedHashMap<String, AdhocParameter>();
        }
        else {
            // LinkedHashMap keeps the report's parameter order. If a name appears twice, the later
            // parameter replaces the earlier one but keeps the earlier position.
            Map<String, AdhocParameter> paramValues = new LinkedHashMap<String, AdhocParameter>(params.size());            

            for (Iterator iter = params.iterator(); iter.hasNext();) {
                JRParameter param = (JRParameter) iter.next();

                AdhocParameter adhocParameter = new AdhocParameter(param);

                // the parameter's default expression text is used rather than its default value
                JRExpression defaultExpression = param.getDefaultValueExpression();
                
                String defExp = (defaultExpression == null) ? null : defaultExpression.getText();
                
                adhocParameter.setExpression(defExp);

                paramValues.put(param.getName(), adhocParameter);
            }

            return paramValues;
        }
    }
    
    @Override
    public Map<String, DashboardParameter> completeDashboardParameterValuesToDefaults(List<JRParameter> params, List<InputControl> controls) throws Exception {
        List<JRParameter> sortedParams = sortJRParametersWithPriorityOfControls(params, controls);
        Map<String, DashboardParameter> paramValues = new LinkedHashMap<String, DashboardParameter>(sortedParams.size());            

        for (JRParameter param: sortedParams) {
            DashboardParameter dashParameter = new DashboardParameter(param);
            JRExpression defaultExpression = param.getDefaultValueExpression();
            dashParameter.setExpression(defaultExpression == null ? null : defaultExpression.getText());
            paramValues.put(param.getName(), dashParameter);
        }
        return paramValues;
    }
    
    /*
     * Sort parameters who are represented by input controls to top
     */
    private List<JRParameter> sortJRParametersWithPriorityOfControls(List<JRParameter> params, final List<InputControl> controls) {
        // The list is copied so that sorting never reorders the caller's list.
        List<JRParameter> sortedParams = new ArrayList<JRParameter>(params);
        final List<String> controlIds = getControlIds(controls);
        // Collections.sort is stable, so parameters that have no control keep their original
        // relative order after the ones that do.
        Collections.sort(sortedParams, new Comparator<JRParameter>() {
            @Override
            public int compare(JRParameter o1, JRParameter o2) {
                int index1 = controlIds.indexOf(o1.getName());
                int index2 = controlIds.indexOf(o2.getName());
                // A parameter with no matching control sorts after every parameter that has one.
                // Two such parameters compare as equal.
                if (index1 < 0 && index2 < 0) {
                    return 0;
                } else if (index1 < 0) {
                    return 1;
                } else if (index2 < 0) {
                    return -1;
                } else {
                    // Both indices are non-negative positions in the control list here, so the
                    // subtraction cannot overflow. Parameters follow the order of their controls.
                    return index1 - index2;
                }
            }
        });
        return sortedParams;
    }
    
    private List<String> getControlIds(List<InputControl> controls) {
        List<String> controlIds = new ArrayList<String>(controls.size());
        for (InputControl control : controls) {
            controlIds.add(control.getName());
        }
        return controlIds;
    }
    
    @Override
    public List<JRParameter> getUserParameters(JRReport report) {
        JRParameter[] allParams = report.getParameters();
        List<JRParameter> reportParams = new ArrayList<JRParameter>();
        if (allParams != null) {
            int len = allParams.length;
            for (int i = 0; i < len; i++) {
                // System-defined parameters are left out, so only user parameters are returned. A
                // report with no parameters gives an empty list.
                if (allParams[i].isSystemDefined() == false) {
                    reportParams.add(allParams[i]);
                }
            }
        }
        return reportParams;
    }
    
    
    /**
     * Derives the code expression which while be passed into the
     * JasperDesign for the parameter's valueExpression.  Since we have no way
     * to cast a constant statement, we must "reparse" the object assuming it
     * will always be used as the valueClass of the parameter as specified in
     * the JRParameter.  For those things in which this is an invalid assumption,
     * then the developer should be using the API of JasperDesign directly and manipulating
     * the valueExpression appropriately.
     * 
     * @param value
     * @return expression
     * @throws IllegalArgumentException if we can't get the correct constructor
     * @deprecated see AdhocParameter
     */
    @Override
    @Deprecated
    public String getExpressionForValue(Object value) throws IllegalArgumentException {
        if (value == null) {
            return "null";
        }
        Class clazz = value.getClass();
        String className = clazz.getName();
        // Only exact String values take this branch. escapeJava keeps quotes and backslashes valid
        // inside the literal, so the text a"b becomes "a\"b".
        if (clazz == String.class) {
            return "\"" + StringEscapeUtils.escapeJava(value.toString()) + "\"";
        }
        else if (value instanceof Number || value instanceof Boolean){
            // Only types with a public String constructor are written as "new X(\"...\")". For
            // example, Integer 5 becomes new java.lang.Integer("5"). A Number subclass without
            // such a constructor falls through to the IllegalArgumentException.
            try {
                clazz.getConstructor(String.class);
                return "new " + className + "(\"" + value.toString() + "\")";
            }
            catch (Exception ex) {
                // no String constructor: fall through and throw an exception
            }
        }
        else if (value instanceof Date) {
            // The L suffix is needed because epoch milliseconds exceed the int range. For example,
            // a Date at epoch millisecond 0 becomes "new java.sql.Date(0L)".
            return "new java.sql.Date(" + ((Date) value).getTime() + "L)";
        }
        else if (value instanceof Timestamp) {
            // Only getTime() is written out, so any Timestamp precision below one millisecond is
            // not kept in the expression.
            return "new java.sql.Timestamp(" + ((Timestamp) value).getTime() + "L)";
        }
        else if (value instanceof Time) {
            return "new java.sql.Time(" + ((Time) value).getTime() + "L)";
        }
        else if (value instanceof java.util.Date) {
            return "new java.util.Date(" + ((java.util.Date) value).getTime() + "L)";
        }
        else if (value instanceof Collection) {
            // Any Collection becomes a List expression, whatever its original type. An empty
            // collection gives java.util.Arrays.asList(new Object[] {}).
            StringBuffer sb = new StringBuffer();
            sb.append("java.util.Arrays.asList(new Object[] {");
            for (Iterator iter = ((Collection) value).iterator(); iter.hasNext();) {
                // Elements are converted recursively, so one unsupported element type makes the
                // whole collection throw.
                sb.append(getExpressionForValue(iter.next()));
                if (iter.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append("})");
            return sb.toString();
        }
        else if (value instanceof MetadataUserDetails){
            // we'll ignore this param
            return null;
        }

        // unsupported value type
        throw new IllegalArgumentException(className + " is not supported for expressions.");
    }

    /**
     * Handle java automatically casting to BigDecimal when decimals are present in param value.
     *
     * @param value the Java object to cast
     * @param targetType the Java class to cast to
     * @return the new value cast to the valueClass of the param
     * @throws ArithmeticException value based errors
     */
    @Override
    public Object castBigDecimalToTargetType(Object value, Class targetType) throws ArithmeticException {
        if (value == null || targetType == null) {
            return value;
        }
        // Only BigDecimal values are converted. Every other value, including other Numbers, is
        // returned unchanged.
        if (!(value instanceof BigDecimal)) {
            return value;
        }

        // BigDecimal and Number targets accept the value as is
        if (targetType == BigDecimal.class) {
            return value;
        }
        else if (targetType == Number.class) {
            return value;
        }
        else {
            BigDecimal bd = (BigDecimal) value;
            if (targetType == Byte.class) {
                // The exact conversions throw ArithmeticException when the value has a fractional
                // part or does not fit. For example, 1.5 to Integer throws, and so does 300 to
                // Byte.
                return new Byte(bd.byteValueExact());
            }
            else if (targetType == Short.class) {
                return new Short(bd.shortValueExact());
            }
            else if (targetType == Integer.class) {
                return new Integer(bd.intValueExact());
            }
            else if (targetType == Long.class) {
                return new Long(bd.longValueExact());
            }
            else if (targetType == Float.class) {
                // Float and Double conversions never throw, but they may round the value.
                return new Float(bd.floatValue());
            }
            else if (targetType == Double.class) {
                return new Double(bd.doubleValue());
            }
            else if (targetType == BigInteger.class) {
                // This throws ArithmeticException if the value has a nonzero fractional part.
                return bd.toBigIntegerExact();
            }
            else {
                throw new ArithmeticException(targetType.getName() + " is not supported");
            }
        }
    }

    /**
     * To goal here is to create a plain old string from a param value
     * so that it can easily be embedded in an input control iFrame.
     * Dates are formatted according to staticDateFormat, but can be
     * overriden by passing a non-null DateFormat object to this
     * method.
     *
     * <br/><br/>
     * <b>The following special tokens are used:</b>
     * <li/>~NULL~: for null values
     * <li/>~NOTHING~: for empty collections
     * <li/>@@: for collection values
     *
     * @param value the param value
     * @param dateFormat (optional)format for dates, if null, use the default, static format
     * @return a string representation
     * @throws RuntimeException if a param type is not supported
     */
    public static String convertParameterValueToControlFrameFormat(Object value, DateFormat dateFormat) throws Exception {
        if (value == null) {
            return "~NULL~";
        }
        else if (value instanceof java.util.Date) {
            // java.sql date types are also java.util.Date, so they are formatted with the same
            // pattern here.
            DateFormat thisFormat = (dateFormat != null)? dateFormat : new SimpleDateFormat(STATIC_DATE_PATTERN);
            return thisFormat.format(value);
        }
        else if (value instanceof DateRange) {
            // A range that has an expression is sent as its expression text. Only a range without
            // one falls back to its start date.
            String expression = DateRangeUtil.getExpression((DateRange)value);
            if (expression != null) {
                return expression;
            }
            else {
                // no expression: format the start date of the range
                return convertParameterValueToControlFrameFormat(((DateRange) value).getStart(), dateFormat);
            }
        }
        else if (value instanceof String) {
            return (String) value;
        }
        else if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        else if (value instanceof Collection) {
            // An empty collection is sent as "~NOTHING~" so that it can be told apart from a null
            // value, which is sent as "~NULL~".
            if (((Collection) value).isEmpty()) {
                return "~NOTHING~";
            }
            else {
                StringBuffer buffer = new StringBuffer();
                for (Iterator iter = ((Collection) value).iterator(); iter.hasNext();) {
                    Object obj = iter.next();
                    // Elements are converted recursively and joined with "@@". A null element
                    // becomes "~NULL~", so [1, null, "a"] gives "1@@~NULL~@@a". Nested collections
                    // are flattened into the same delimiter, so their nesting cannot be restored
                    // when the string is parsed back.
                    String thisValue = convertParameterValueToControlFrameFormat(obj, dateFormat);
                    buffer.append(thisValue);
                    if (iter.hasNext()) {
                        buffer.append("@@");
                    }
                }
                return buffer.toString(); 
            }
        }
        else {
            throw new RuntimeException("Parameter type " + value.getClass() + " not yet supported");
        }
    }

    /**
     * Converts a delimited value into an array list of strings.
     *
     * @param inputString the string to be converted
     * @param delimiter the token used delimit the string
     * @return a list of strings broken up by the delimited
     */
    public static List<String> makeListFromDelimitedString(String inputString, String delimiter) {
        // String.split treats the delimiter as a regular expression and drops trailing empty
        // strings. So "a@@@@b" gives [a, "", b], while "a@@@@" gives [a]. The list is a modifiable
        // ArrayList. A "~NOTHING~" input is not decoded here and comes back as a one-element list.
        return new ArrayList<String>(Arrays.asList(inputString.split(delimiter)));
    }

    /**
     * Grabs the valueClass of the param type given an input control
     * context and its value if it isn't available.
     *
     * @param value the value which is used to determine the type if the param
     *  type is not yet cast to that from the input control yet
     * @param control the input control definition which will have the param's type
     *  if the type has already been set by a previous IC request
     * @return the simple classname
     */
    public static String getClassNameForParameter(Object value, InputControl control) {
        // Non-date values report their own simple class name. Null and Date values take the type
        // from the control's data type instead, so control must not be null for them.
        if (value != null && value instanceof java.util.Date == false) {
            if (value instanceof DateRange) {
                String expression = DateRangeUtil.getExpression((DateRange) value);
                if (expression != null) {
                    // A range expression is a String, so this returns "String".
                    return getClassNameForParameter(expression, control);
                }
                else {
                    // this calls this method by unwrapping the start property
                    // of the date range
                    return getClassNameForParameter(((DateRange)value).getStart(), control);
                }
            }
            else {
                return value.getClass().getSimpleName();
            }
        }
        else {
            ResourceReference resRef = control.getDataType();
            if (resRef == null) {
                // without a data type, use the class of the value,
                // or String as a default when there is no value
                if (value == null) {
                    return String.class.getSimpleName();
                }
                else {
                    return value.getClass().getSimpleName();
                }
            }
            else {
                DataType resource = (DataType) resRef.getLocalResource();
                switch (resource.getDataTypeType()) {
                    case DataType.TYPE_TEXT: {
                        return String.class.getSimpleName();
                    }
                    case DataType.TYPE_NUMBER: {
                        return Number.class.getSimpleName();
                    }
                    case DataType.TYPE_DATE: {
                        return java.util.Date.class.getSimpleName();
                    }
                    case DataType.TYPE_DATE_TIME: {
                        return Timestamp.class.getSimpleName();
                    }
                    case DataType.TYPE_TIME: {
                        return Time.class.getSimpleName();
                    }
                    default: {
                        return String.class.getSimpleName();
                    }
                }
            }
        }
    }

    /**
     * Converts a parameter string from the input control request into an actual java object.
     *
     * @param klass the java class of the parameter to cast
     * @param stringValue the value from the HTTP request
     * @param dateFormat (optional)format for dates, if null, use the default, static format (STATIC_DATE_PATTERN)
     * @return the new value cast to the valueClass of the param
     * @throws Exception if a parsing error occurs
     * @throws RuntimeException if a param type is not supported
     */
    public static Object convertStringToParameterValue(Class klass, String stringValue, DateFormat dateFormat) throws Exception {
        // The null token is checked first, so it yields null for every target class.
        if ("~NULL~".equals(stringValue)) {
            return null;
        }
        else if (Number.class.isAssignableFrom(klass) || klass == Boolean.class) {
            // Any constructor failure, such as a malformed number, is thrown from newInstance. For
            // Boolean, any text other than "true" (ignoring case) gives false.
            Constructor ctor = klass.getConstructor(new Class[] { String.class });
            return ctor.newInstance(new Object[] {stringValue});
        }
        else if (klass == String.class) {
            return stringValue;
        }
        else if (klass == Collection.class) {
            return makeListFromDelimitedString(stringValue, "@@");
        }
        else if (DateRange.class.isAssignableFrom(klass)) {
            // parse the value as a java.util.Date, but then build a date range object; text that is
            // no date is the range's expression, as convertParameterValueToControlFrameFormat sends it
            Object date = convertStringToParameterValue(java.util.Date.class, stringValue, dateFormat);
            return date instanceof java.util.Date ? DateRangeFactory.getInstance((java.util.Date) date) : DateRangeFactory.getInstance(stringValue);
        }
        else if (java.util.Date.class.isAssignableFrom(klass)) {
            DateFormat thisFormat = (dateFormat != null)? dateFormat : new SimpleDateFormat(STATIC_DATE_PATTERN);
            try { 
                return thisFormat.parse(stringValue);
            }
            catch (ParseException e) {
                log.error(String.format("Unable to parse invalid string value to date. Returning empty string. Value: [%s], Class: [%s]", stringValue, klass));
                // A failed parse does not throw. An empty string is returned in place of a Date.
                return ""; //didn't parse.
            }
        }
        else {
            throw new RuntimeException("Parameter type " + klass.getName() + " not yet supported");
        }
    }

    @Override
    public FileResource cloneFileResource(FileResource origFileResource, RepositoryService repositoryService) {
        // create a new file resource object which will store the data
        FileResource fileResource = (FileResource) repositoryService.newResource(null, FileResource.class);
        // Every clone is a new resource created by the repository service, with its creation date
        // set to now. The original's own creation date is not carried over.
        fileResource.setCreationDate(new java.util.Date());
        fileResource.setName(origFileResource.getName());
        fileResource.setLabel(origFileResource.getLabel());
        fileResource.setDescription(origFileResource.getDescription());
        fileResource.setFileType(origFileResource.getFileType());
        // A reference clone keeps only the URI. Inline data is taken from the original, and
        // otherwise the data is loaded from the repository by URI. If that data is empty, the
        // clone has none.
        if (origFileResource.isReference()) {
            fileResource.setReferenceURI(origFileResource.getReferenceURI());
        }
        else if (origFileResource.hasData()) {
            fileResource.setData(origFileResource.getData());
        }
        else {
            // load the data from the repository
            FileResourceData fileData = repositoryService.getResourceData(null, origFileResource.getURIString());
            if (fileData.hasData()) {
                fileResource.setData(fileData.getData());
            }
        }
        fileResource.setParentFolder(origFileResource.getParentFolder());
        return fileResource;
    }

    @Override
    public InputControl cloneInputControl(InputControl origIc, RepositoryService repositoryService, boolean deep) {
        InputControl ic = (InputControl) repositoryService.newResource(null, InputControl.class);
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
        // Visible columns are added one by one to the new control. A null array adds none.
        String vfs[] = origIc.getQueryVisibleColumns();
        if (vfs != null) {
            for (int i = 0; i < vfs.length; i++) {
                ic.addQueryVisibleColumn(vfs[i]);
            }
        }
        // A shallow clone shares the original's data type, list of values and query references. A
        // deep clone makes new copies of local resources and points to the same repository URI for
        // referenced ones.
        if (deep == false) {
            ic.setDataType(origIc.getDataType());
            ic.setListOfValues(origIc.getListOfValues());
            ic.setQuery(origIc.getQuery());
        }
        else {
            ResourceReference dtRef = origIc.getDataType();
            if (dtRef != null) {
                if (dtRef.isLocal()) {
                    DataType dt = (DataType) dtRef.getLocalResource();
                    ic.setDataType(cloneDataType(dt, repositoryService));
                }
                else {
                    ic.setDataTypeReference(dtRef.getReferenceURI());
                }
            }
            ResourceReference lovRef = origIc.getListOfValues();
            if (lovRef != null) {
                if (lovRef.isLocal()) {
                    ListOfValues lov = (ListOfValues) lovRef.getLocalResource();
                    ic.setListOfValues(cloneListOfValues(lov, repositoryService));
                }
                else {
                    ic.setListOfValuesReference(lovRef.getReferenceURI());
                }
            }
            ResourceReference queryRef = origIc.getQuery();
            if (queryRef != null) {
                if (queryRef.isLocal()) {
                    Query query = (Query) queryRef.getLocalResource();
                    // deep is passed on, so a local data source inside a local query is cloned
                    // too.
                    ic.setQuery(cloneQuery(query, repositoryService, deep));
                }
                else {
                    ic.setQueryReference(queryRef.getReferenceURI());
                }
            }
        }
        return ic;
    }

    @Override
    public DataType cloneDataType(DataType origDt, RepositoryService repositoryService) {
        DataType dt = (DataType) repositoryService.newResource(null, DataType.class);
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

    @Override
    public ListOfValues cloneListOfValues(ListOfValues origLov, RepositoryService repositoryService) {
        ListOfValues lov = (ListOfValues) repositoryService.newResource(null, ListOfValues.class);
        lov.setCreationDate(new java.util.Date());
        lov.setDescription(origLov.getDescription());
        lov.setLabel(origLov.getLabel());
        lov.setName(origLov.getName());
        lov.setParentFolder(origLov.getParentURI());
        ListOfValuesItem[] lovis = origLov.getValues();
        if (lovis != null) {
            for (int i = 0; i < lovis.length; i++) {
                lov.addValue(lovis[i]);
            }
        }
        return lov;
    }

    @Override
    public Query cloneQuery(Query origQuery, RepositoryService repositoryService, boolean deep) {
        Query query = (Query) repositoryService.newResource(null, Query.class);
        query.setCreationDate(new java.util.Date());
        query.setDescription(origQuery.getDescription());
        query.setLabel(origQuery.getLabel());
        query.setLanguage(origQuery.getLanguage());
        query.setName(origQuery.getName());
        query.setParentFolder(origQuery.getParentURI());
        query.setSql(origQuery.getSql());
        if (deep == false) {
            query.setDataSource(origQuery.getDataSource());
        }
        else {
            ResourceReference dsRef = origQuery.getDataSource();
            if (dsRef != null) {
                if (dsRef.isLocal()) {
                    ReportDataSource ds = (ReportDataSource) dsRef.getLocalResource();
                    query.setDataSource(cloneReportDataSource(ds, repositoryService));
                }
                else {
                    query.setDataSourceReference(dsRef.getReferenceURI());
                }
            }
        }
        return query;
    }

    @Override
    public ReportDataSource cloneReportDataSource(ReportDataSource origDs, RepositoryService repositoryService) {
        // Only name, label, description and parent folder are copied onto the new data source.
        ReportDataSource ds = (ReportDataSource) repositoryService.newResource(null, ReportDataSource.class);
        ds.setCreationDate(new java.util.Date());
        ds.setDescription(origDs.getDescription());
        ds.setLabel(origDs.getLabel());
        ds.setName(origDs.getName());
        ds.setParentFolder(origDs.getParentURI());
        return ds;
    }

    /**
     * Produces the AdHoc data trees for use with the Tree controls
     *
     * @param iEngine InteractiveDataLayoutEngine
     * @param adhocEngine AdhocEngineServiceImpl
     * @return the trees
     * @throws Exception
     */
    @Override
    @SuppressWarnings({"unchecked", "unused"})
    public Map<String, Object> getAdhocTrees(InteractiveDataLayoutEngine iEngine, AdhocEngineServiceImpl adhocEngine) throws Exception {
        Map<String, Object> sessionAttributes = new HashMap<String, Object>(3);

        AdhocMetadata data = iEngine.getState().getFieldManager();
        ResourceBundle resourceBundle = adhocEngine.getResourceBundle(data);
        BaseTreeDataProvider dimensionsTree = null;
        BaseTreeDataProvider measuresTree = null;
        // OLAP metadata builds trees from dimensions and measures. Other metadata builds them from
        // the available-fields lists below.
        if (data.isOLAP()) //OLAP
        {
            dimensionsTree = new OLAPDimensionTreeDataProvider(data.getNonMeasureDimensions());
            measuresTree = new OLAPDimensionTreeDataProvider(data.getMeasuresDimension(), data.getMeasures());
        }
        else {
            dimensionsTree = new AvailableFieldsTreeDataProvider(data, getFieldsTree(iEngine.getState(), false), resourceBundle);
            measuresTree = new AvailableFieldsTreeDataProvider(data, getFieldsTree(iEngine.getState(), true), resourceBundle);
        }
        sessionAttributes.put("dimensionsTreeDataProvider", dimensionsTree);
        sessionAttributes.put("measuresTreeDataProvider", measuresTree);

        // The sorting tree is added only when there are available fields, so the map may hold just
        // two entries.
        if (iEngine.getState().getAvailableFields().size() > 0) {
            // The list is copied so that removing the trailing _spacer or _artificial field leaves
            // the state's field list unchanged.
            List fieldsForSorting = new ArrayList(iEngine.getState().getAvailableFields());
            AdhocField lastField = (AdhocField) (fieldsForSorting.get(fieldsForSorting.size() - 1));
            if ("_spacer".equals(lastField.getName()) || "_artificial".equals(lastField.getName())) {
                fieldsForSorting.remove(lastField);
            }
            AvailableFieldsTreeDataProvider availableFieldsTreeForSorting = new AvailableFieldsTreeDataProvider(data, fieldsForSorting, resourceBundle);
            sessionAttributes.put("availableFieldsTreeDataProvider", availableFieldsTreeForSorting);
        }

        return sessionAttributes;
    }

    @SuppressWarnings("unchecked")
    private List<AdhocField> getFieldsTree(AdhocState state, boolean isMeasures) throws Exception {
        List<AdhocField> fields = new ArrayList<AdhocField>();

        List availableFields = state.getAvailableFields();
        if (availableFields != null && availableFields.size() > 0) {
            // filter measures/dims
            List<? extends AdhocField> dimensionsOrMeasures = (isMeasures) ? state.getFieldManager().getMeasures() : state.getFieldManager().getNonMeasureDimensions();

            //copy properties for tree building from first field from available fields list
            AdhocField firstField = (AdhocField) availableFields.get(0);

            for (AdhocField dimensionOrMeasure : dimensionsOrMeasures) {
                // Fields are cloned from the field map so that the properties set below do not
                // change the shared metadata fields. Every dimension or measure name must be a key
                // in that map.
                AdhocField field = (AdhocField) state.getFieldManager().getFieldMap().get(dimensionOrMeasure.getName()).clone();
                fields.add(field);

                //only the first field gets the tree properties
                if (fields.size() == 1) {
                    //copy properties for sorting
                    field.setProperty("adhoc.tree.labels", firstField.getProperty("adhoc.tree.labels"));
                    field.setProperty("slIsTableAsList", firstField.getProperty("slIsTableAsList"));
                    field.setProperty("semantic.tree.sort.order", firstField.getProperty("semantic.tree.sort.order"));
                }

            }

            // A trailing _spacer field is added, as a clone, only to the measures tree.
            AdhocField lastField = (AdhocField) availableFields.get(availableFields.size() - 1);
            if (isMeasures && "_spacer".equals(lastField.getName())) {
                fields.add((AdhocField) lastField.clone());
            }


        }
        return fields;
    }

    /**
     * Filters for any dynamic filter parameter
     * @param adhocParameters  the adhoc parameters
     * @param filters the dynamicFilter Objects
     * @return a set of parameters names that are related to the dynamic filters
     * @throws Exception
     */
    @Override
    @SuppressWarnings("unchecked")
    public Set<String> parametersFromDynamicFilters(Map<String, AdhocParameter> adhocParameters, List<DynamicFilterObject> filters) throws Exception {
        Set<String> names = new HashSet<String>();
        for (DynamicFilterObject filter : filters) {
            //get the filterLabel of filter
            String[] filterLabelParts = filter.getName().split("\\.");
            // Only the part after the last dot is used. For example, a filter named sales.amount
            // matches parameters amount, amount_1, amount_1_2 and amount_1,2, but not amounts.
            String filterLabel = filterLabelParts[filterLabelParts.length - 1];
            //build regex for matching parameter name depending on name of filter:
            // filterLabel, then a literal _, then at least one digit, comma or underscore
            Pattern p = Pattern.compile(filterLabel + "_[\\d,\\d_\\d]+");

            for (Map.Entry<String, AdhocParameter> entry : adhocParameters.entrySet()) {
                String parameterName = entry.getKey();
                // matches() requires the whole parameter name to fit the pattern, not just a
                // prefix of it.
                if (parameterName.equals(filterLabel) || p.matcher(parameterName).matches()) {
                    names.add(parameterName);
                }
            }
        }
        return names;
    }



    @Override
    public Set<String> parametersFromSubFilters(Map<String, AdhocParameter> adhocParameters, List<SubFilter> filters) throws Exception {
        Set<String> names = new HashSet<String>();
        for (SubFilter filter : filters) {
            filter.checkSources();
            SourceDescriptor filterSourceDescriptor = Iterables.getFirst(filter.getSources(), null);
            // Filters without any source contribute no names.
            if (filterSourceDescriptor == null) {
                continue;
            }
            // The field name is the last dot-separated segment of the first source id.
            String[] filterFieldNameParts = filterSourceDescriptor.getId().split("\\.");
            String filterFieldName = filterFieldNameParts[filterFieldNameParts.length - 1];
            Pattern p = Pattern.compile(filterFieldName + "_[\\d,_]+");
            for (Map.Entry<String, AdhocParameter> entry : adhocParameters.entrySet()) {
                String parameterName = entry.getKey();
                if (parameterName.equals(filterFieldName) || p.matcher(parameterName).matches()) {
                    names.add(parameterName);
                }
            }
        }
        return names;
    }
    @Override
    public void resolveBuiltInParameters(Map<String, AdhocParameter> parameters, Map builtInParameters) {
        for (AdhocParameter p : parameters.values()) {
            // Only parameters already in the map receive values, and extra keys are ignored. A
            // null built-in value leaves the parameter's current value in place.
            Object value = builtInParameters.get(p.getParameter().getName());
            if (value != null) {
                p.setValue(value);
            }
        }
    }

    @Override
    public void resolveInputControlValues(Map<String, AdhocParameter> parameters, Map icValues) {
        // A null or empty map of control values leaves every parameter unchanged. A null entry
        // never clears a value that is already set.
        if (icValues != null && !icValues.isEmpty()) {
            for (AdhocParameter p : parameters.values()) {
                Object value = icValues.get(p.getParameter().getName());
                if (value != null) {
                    p.setValue(value);
                }
            }
        }
    }

    @Override
    public void resolveInputControls(Map<String, AdhocParameter> adhocParameters, List<InputControl> controls) {
        // Controls without a parameter of the same name are ignored. If two controls share a name,
        // the later one wins.
        for (InputControl control : controls) {
            if (adhocParameters.containsKey(control.getName())) {
                adhocParameters.get(control.getName()).setInputControl(control);
            }
        }
    }
    
      /**
     * Removes the given keys from each of the maps.
     *
     * @param keys Collection: the keys to remove from the maps
     * @param maps the maps to remove values from
     */
    @Override
    public void removeFromMaps(Collection keys, Map[] maps) {
        // A null array of maps does nothing, and null maps within the array are skipped. Removal
        // goes through keySet, so the map entries are removed in place.
        if (maps == null) {
            return;
        }
        for (Map map : maps) {
            if (map != null) {
                map.keySet().removeAll(keys);
            }
        }
    }

    /**
     * This is static, so one title is shared by every instance.
     */
    private static String spacerFieldTitle;

    public static String getSpacerFieldTitle() {
        return spacerFieldTitle;
    }

    public static void setSpacerFieldTitle(String spacerFieldTitle) {
        AdhocHelperImpl.spacerFieldTitle = spacerFieldTitle;
    }
    
    @Override
    public AdhocMetadata getAdhocMetadata(RepositoryService repository, AdhocMetadataFactory metadataFactory, String uri) throws Exception {
        Resource resource = repository.getResource(null, uri);
        return getAdhocMetadata(metadataFactory, resource);
    }

    @Override
    public AdhocMetadata getAdhocMetadata(AdhocMetadataFactory metadataFactory, Resource resource) throws Exception {
        // A missing factory or resource gives null rather than an exception. Only data views and
        // report units are supported.
        if (metadataFactory != null && resource != null) {
            // Metadata is built for the locale and time zone of the current thread's context.
            Locale locale = LocaleContextHolder.getLocale();
            TimeZone timeZone = TimeZoneContextHolder.getTimeZone();
            if (resource instanceof AdhocDataView) {
                return metadataFactory.getDataViewMetadata(resource.getURIString(), locale, timeZone);
            } else if (resource instanceof ReportUnit) {
                return metadataFactory.getTopicMetadata(resource.getURIString(), locale, timeZone);
            } else {
                throw new Exception("Can't create AdhocMetadata. Resource of type " + resource.getResourceType() + " unsupported.");
            }
        } else {
            return null;
        }
    }
    
}
