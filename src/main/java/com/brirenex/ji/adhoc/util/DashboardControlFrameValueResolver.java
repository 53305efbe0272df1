package com.brirenex.ji.adhoc.util;

import com.brirenex.commons.semantic.ExpressionBuilderFactory;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.war.util.CalendarFormatProvider;
import com.brirenex.ji.adhoc.AdhocHelperImpl;
import com.brirenex.ji.adhoc.DashboardControlFrame;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class DashboardControlFrameValueResolver implements Serializable{

    public final static List<String> DATE_DATA_TYPES = Arrays.asList("Date", "Timestamp", "Time");

    @Resource(name="expressionBuilderFactory")
    private ExpressionBuilderFactory expressionBuilderFactory;

    @Resource(name="isoCalendarFormatProvider")
    private CalendarFormatProvider calendarFormatProvider;

    public void setExpressionBuilderFactory(ExpressionBuilderFactory expressionBuilderFactory) {
        this.expressionBuilderFactory = expressionBuilderFactory;
    }

    public void setCalendarFormatProvider(CalendarFormatProvider calendarFormatProvider) {
        this.calendarFormatProvider = calendarFormatProvider;
    }

    /**
     * received control frames contains raw server values received from front, so we have to prepare these values, to be valid for inputControls of domain unit.
     */
    public Map<String, String[]> getFormattedValues(ExecutionContext exContext, List<DashboardControlFrame> controlFrames, List<InputControl> controls){
        Map<String, String[]> frameValues = new HashMap<String, String[]>();
        for (DashboardControlFrame controlFrame : controlFrames){
            for(InputControl control : controls){
                if (controlFrame.getParamName().equals(control.getName()) ){
                    List<String> formattedValue = format(exContext, controlFrame);
                    frameValues.put(controlFrame.getParamName(), formattedValue.toArray(new String[formattedValue.size()]));
                }
            }
        }
        return frameValues;
    }

    /**
     * Values containing "@@" are split into several values. String and ArrayList values are kept
     * whole, including any "~NULL~" marker. For other types "~NULL~" is removed. Date types are
     * then converted to the input control format.
     */
    protected List<String> format(ExecutionContext context, DashboardControlFrame controlFrame){
        String stringParamValue = controlFrame.getParamValue();
        String dataType = controlFrame.getDataType();
        List<String> result = new ArrayList<String>();
        if (stringParamValue.contains("@@")){
            result.addAll(AdhocHelperImpl.makeListFromDelimitedString(stringParamValue, "@@"));
        } else if ("String".equals(dataType) || "ArrayList".equals(dataType)){
            result.add(stringParamValue);
        } else {
            result.add(stringParamValue.replaceAll("~NULL~",""));
        }
        if (DATE_DATA_TYPES.contains(dataType)){
            return convertDateValuesFromDashboardFormatToInputControlsFormat(result, dataType, calendarFormatProvider);
        } else {
            return result;
        }
    }

    /**
     * Converts date/time values from the format used for dashboard controls to the format expected by the
     * input controls of the semantic unit: values are parsed in one format and serialized in the other.
     *
     * @param values values to convert
     * @param dataType dataType of input control or filter
     * @param calendarFormatProvider the object that is used to get format for serialization date(time) values
     * @return list of formatted values
     */
    private List<String> convertDateValuesFromDashboardFormatToInputControlsFormat(List<String> values,
                                                                                  String dataType,
                                                                                  CalendarFormatProvider calendarFormatProvider) {
        List<String> result = new ArrayList<String>(values.size());
        boolean isTimestamp = "Timestamp".equals(dataType);
        boolean isTime = "Time".equals(dataType);
        // Values are parsed with AdhocHelperImpl.STATIC_DATE_PATTERN by default. Timestamps switch to
        // yyyyMMddHHmmss in GMT when the expression builder formats timestamps in GMT.
        DateFormat formatter = new SimpleDateFormat(AdhocHelperImpl.STATIC_DATE_PATTERN);
        if (isTimestamp && expressionBuilderFactory.isFormatTimestampInGMT()){
            formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        for(String stringValue : values){
            Date dateValue = null;
            // Empty values and "~NULL~" are never parsed. "~NULL~" becomes an empty string, and an
            // empty value stays empty.
            if (!stringValue.isEmpty() && !"~NULL~".equals(stringValue)) {
                try {
                    dateValue = formatter.parse(stringValue);
                } catch (ParseException e) {
                    // A single unparseable value aborts the whole conversion.
                    throw new JSException(String.format("Unknown date format: %s", stringValue));
                }
                if (isTimestamp) {
                    DateFormat clientFormatter = calendarFormatProvider.getDatetimeFormat();
                    // Timestamps are written in the time zone from TimeZoneContextHolder. Time and
                    // date values use whatever zone their provider formatter already has.
                    clientFormatter.setTimeZone(TimeZoneContextHolder.getTimeZone());
                    stringValue = clientFormatter.format(dateValue);
                } else
                if (isTime){
                    DateFormat clientFormatter = calendarFormatProvider.getTimeFormat();
                    stringValue = clientFormatter.format(dateValue);
                } else {

                    stringValue = calendarFormatProvider.getDateFormat().format(dateValue);
                }
            } else if ("~NULL~".equals(stringValue)){
                stringValue = "";
            }

            result.add(stringValue);
        }
        return result;
    }
}
