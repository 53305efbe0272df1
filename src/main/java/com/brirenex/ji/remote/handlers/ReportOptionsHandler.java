/*
 * Stores saved report options (report URI, options name and input values) as resource-descriptor
 * properties and parses them back. doGet writes each input value as "key,className,value;" with
 * the value URL-encoded and dates written as epoch milliseconds. updateResource splits on ';' and
 * then ',', decodes each value and rebuilds it by class name: a Date from its milliseconds, a
 * String as it is, and any listed number or boolean class through its String constructor. Lookup
 * and reflection failures become ServiceException.
 */
package com.brirenex.ji.remote.handlers;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceDescriptor;
import com.brirenex.jasperserver.api.metadata.xml.domain.impl.ResourceProperty;
import com.brirenex.jasperserver.remote.ServiceException;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service
public class ReportOptionsHandler extends AbstractMTResourceHandler {
    private static final Log log = LogFactory.getLog(ReportOptionsHandler.class);

    // the parameter value classes doGet writes that are rebuilt from their string form
    private static final Set<String> VALUE_CLASSES = new HashSet<String>(Arrays.asList(
            "java.lang.Boolean", "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Double", "java.math.BigDecimal", "java.math.BigInteger"));

    @Override
    public Class getResourceType() {
        return ReportOptions.class;
    }

    @Override
    protected void doGet(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        ReportOptions reportOptions = (ReportOptions) resource;

        descriptor.setWsType("reportOptions");
        descriptor.setHasData(false);
        descriptor.setIsReference(false);

        descriptor.setResourceProperty("PROP_REPORT_URI", reportOptions.getReport().getReferenceURI());

        StringWriter sw = new StringWriter();

        Map<String, String> inputValues = reportOptions.getInputValues();
        for (Map.Entry entry : inputValues.entrySet()) {
            String key = entry.getKey().toString();
            Object obj = entry.getValue();
            String className = obj.getClass().getName();
            String value;
            if (obj instanceof Date) {
                // Dates travel as a millisecond count, so a date one second after the epoch is
                // written as "1000".
                value = Long.toString(((Date) obj).getTime());
            } else {
                value = obj.toString();
            }

            // For example, key "region" with the String "a,b" becomes
            // "region,java.lang.String,a%2Cb;". A space is encoded as '+', so the encoded text
            // never contains spaces, commas or semicolons.
            sw.append(key + "," + className + "," + URLEncoder.encode(value, StandardCharsets.UTF_8) + ";"); // note that the ';' separates attr; the value is URL-encoded, so a ',' or ';' stays inside it
        }

        descriptor.setResourceProperty("PROP_INPUT_VALUES", sw.toString());
        descriptor.setResourceProperty("PROP_OPTIONS_NAME", reportOptions.getOptionsName());

        log.debug("resource descriptor created successfully. marshaled  " + ((ReportOptions)resource).getInputValues().size() + " values" );
    }

    @Override
    protected void updateResource(Resource resource, ResourceDescriptor descriptor, Map options) throws ServiceException {
        // the current attr being parsed
        String key = "";
        String className = "";
        String value = "";
        try {

            if (resource instanceof ReportOptions) {
                super.updateResource(resource, descriptor, options);
                ReportOptions reportOptions = (ReportOptions)resource;
                reportOptions.setReport(descriptor.getProperty("PROP_REPORT_URI").getValue());
                reportOptions.setOptionsName(descriptor.getProperty("PROP_OPTIONS_NAME").getValue());

                // property name corresponds to the values property name in the marshalling
                ResourceProperty rp = descriptor.getProperty("PROP_INPUT_VALUES");

                String val = rp.getValue();
                // StringTokenizer skips empty tokens, so the trailing ';' adds no entry, and an
                // empty property yields no values.
                StringTokenizer parameterTok = new StringTokenizer(val, ";");
                while (parameterTok.hasMoreTokens()) { // each 'attr' is in the form key,className,value (the value URL-encoded, empty for an empty string)
                    StringTokenizer attributeTok = new StringTokenizer(parameterTok.nextToken(), ",");
                    key = attributeTok.nextToken().trim();
                    className = attributeTok.nextToken().trim();
                    // An empty value encodes to nothing, so "k,java.lang.String,;" has only two
                    // tokens and the value becomes "". The trim never strips real content because
                    // encoded text has no spaces, and decoding turns '+' back into a space.
                    value = attributeTok.hasMoreTokens() ? URLDecoder.decode(attributeTok.nextToken().trim(), StandardCharsets.UTF_8) : "";

                    // parsing based on type
                    if (className.equals(Date.class.getName())) {
                        // A non-numeric value throws NumberFormatException, which none of the
                        // catch blocks below handle.
                        reportOptions.getInputValues().put(key, new Date(Long.parseLong(value)));
                    } else if (className.equals(String.class.getName())) {
                        reportOptions.getInputValues().put(key, value);
                    }  else { // any other type must be one of the value classes, each with a constructor taking a single string
                        if (!VALUE_CLASSES.contains(className)) {
                            // Thrown as ClassNotFoundException so the same catch builds a message
                            // naming the key and value.
                            throw new ClassNotFoundException(className);
                        }
                        // getting the constructor from the class
                        Class classDef = Class.forName(className);
                        Constructor stringArgCTor = classDef.getConstructor(String.class);
                        // pass the token to the constructor and create a new instance
                        Object obj = stringArgCTor.newInstance(value);
                        // putting the key-value pair in the metadata object
                        reportOptions.getInputValues().put(key, obj);
                    }

                }
            }

            log.debug("report options resource was created successfully. unmarshaled " + ((ReportOptions) resource).getInputValues().size() + " values");
        } catch (ClassNotFoundException e) {
            // The message carries the decoded value of the attribute being parsed.
            throw new ServiceException("could not find class: " + className + " to parse attribute: key=" + key + " value=" +value );
        } catch (NoSuchMethodException e) {
            throw new ServiceException("could not find the constructor for type : " + className  + "");
        } catch (InvocationTargetException e) {
            throw new ServiceException(e);
        } catch (InstantiationException e) {
            throw new ServiceException(e);
        } catch (IllegalAccessException e) {
            throw new ServiceException(e);
        }

    }
}
