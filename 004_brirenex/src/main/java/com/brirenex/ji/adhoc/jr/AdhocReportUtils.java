/*
 * Static helpers for AdHoc report expressions. They evaluate a field formula against the AdHoc
 * state of the current thread's data source, convert numeric results to a requested wrapper type,
 * compute percentages and normalize numbers to BigDecimal. calculateFieldFormula first completes
 * the data view's metadata through AdhocMetadataResolver. calculate then looks up the field,
 * delegates evaluation to the state's field manager and passes the result through
 * convertValueToType.
 */
package com.brirenex.ji.adhoc.jr;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.jasperserver.api.engine.jasperreports.util.RepositoryUtil;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocState;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdhocReportUtils {

    private static final Log log = LogFactory.getLog(AdhocReportUtils.class);
    /**
     * Evaluates the formula of an AdHoc view field on the thread's context data source.
     *
     * @param fieldName name of the field whose formula is evaluated
     * @param arguments formula arguments
     * @param resultType type to convert the result to
     * @return the converted result
     */
    public static Object calculateFieldFormula(String fieldName, Object[] arguments, Class<?> resultType){
        //put metadata in adhoc view instance if not there
        ReportDataSource dataSource =  RepositoryUtil.getThreadRepositoryContext().getDataSource();
        
        // The instanceof test already rejects null. A data source of any other type ends in the
        // RuntimeException below.
        if (dataSource != null && dataSource instanceof AdhocDataView) {
            AdhocDataView adv = (AdhocDataView) dataSource;
            // Completion uses the JVM default locale and time zone, not the report's. It returns
            // early once a field manager is set, so metadata is fetched only on the first call for
            // a view.
            AdhocMetadataResolver.completeAdhocDataView(adv, Locale.getDefault(), TimeZone.getDefault());
            AdhocState adhocState =  adv.getAdhocState();
             
            return calculate(adhocState, fieldName, arguments,  resultType);
        }
        
        throw new RuntimeException("Context data source is not AdHoc View.");
    }

    /**
     * Throws RuntimeException when the state has no field with that name; otherwise the field's
     * expression string is evaluated with the given arguments.
     */
    protected static Object calculate(AdhocState adhocState, String fieldName, Object[] arguments, Class<?> resultType){

        AdhocField field = adhocState.findField(fieldName);

        if (field == null) {
            throw new RuntimeException("Field " + fieldName + " not found in Adhoc report");
        }



        if (log.isDebugEnabled()) {
            log.debug("Calculating formula of field " + fieldName + " with expression '" + field.getExpression() + "' on args:");
            for (int i = 0; i < arguments.length; i++) {
                log.debug("arg #" + i + ": " + arguments[i]);
            }
        }

        Object result = adhocState.getFieldManager().evalFormula(field.getExpression(), arguments);

        if (log.isDebugEnabled()){
            log.debug("Result: " + result + ", converting to type " + resultType.getName());
        }

        return convertValueToType(result, resultType);
    }

    /**
     * Returns null and values that are already of the target type unchanged. Only Number values
     * convert, and only to Short, Integer, Long, Float or Double. Narrowing truncates, e.g.
     * BigDecimal 3.9 to Integer gives 3.
     */
    protected static Object convertValueToType(Object value, Class<?> type){

        if (value == null || type.isInstance(value)){
            return value;
        }

        if (!(value instanceof Number)){
            throw new RuntimeException("Values of type " + value.getClass().getName() + " cannot be converted");
        }

        Number number = (Number) value;

        Object converted;
        if (Short.class.equals(type)){
            converted = new Short(number.shortValue());
        }
        else if (Integer.class.equals(type)){
            converted = new Integer(number.intValue());
        }
        else if (Long.class.equals(type)){
            converted = new Long(number.longValue());
        }
        else if (Float.class.equals(type)){
            converted = new Float(number.floatValue());
        }
        else if (Double.class.equals(type)){
            converted = new Double(number.doubleValue());
        }
        else {
            // Any other target type, such as BigDecimal, throws even when the value is numeric.
            throw new RuntimeException("Unknown conversion target type " + type.getName());
        }
        return converted;
    }


   

   
    /**
     * Both arguments are unboxed with doubleValue, so neither may be null.
     */
    public static Double calculatePercentage(Number value, Number total) {
        return calculatePercentage(value.doubleValue(), total.doubleValue());
    }

    public static double calculatePercentage(double value, double total) {
        // A zero total returns 0 instead of Infinity or NaN. Otherwise, 25 of 200 gives 25 * 100 /
        // 200 = 12.5.
        if (total == 0) {
            return 0;
        }
        return ((double) value) * 100D / (double) total;
    }
    
    /**
     * Returns null for null and for non-Number values; every other Number comes back as a
     * BigDecimal.
     */
    public static Number asGenericNumber(Object value){        
        if (value == null)
            return null;
        
        if (!(value instanceof Number))
            return null;
        
        // Integral types go through longValue, so the conversion is exact.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return BigDecimal.valueOf(((Number) value).longValue());
        
        // BigDecimal.valueOf uses the double's shortest decimal form, so 0.1d gives 0.1. A Float
        // is widened first, so 0.1f becomes 0.10000000149011612.
        if (value instanceof Double || value instanceof Float)
            return BigDecimal.valueOf(((Number) value).doubleValue());

        if (value instanceof BigDecimal)
            return (Number) value;
        
        if (value instanceof BigInteger)
            return new BigDecimal((BigInteger) value);
        
        // Other Number types are parsed from their toString text, falling back to doubleValue when
        // that text is not a valid decimal.
        try{            
            return new BigDecimal(value.toString());            
        }catch (NumberFormatException e)  {            
            return BigDecimal.valueOf( ((Number) value).doubleValue());
        }

    }
}
