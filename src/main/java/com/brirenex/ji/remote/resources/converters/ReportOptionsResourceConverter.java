/*
 * Converts saved report options between the client DTO and the server object. Going to the server,
 * it requires a report URI and derives the options name from the report's last path segment and
 * the label. It turns the client parameters into a raw map and has the input controls service type
 * them. Any sent parameter id missing from the typed result is rejected. Going to the client, it
 * copies the report's target URI and formats the typed values back into client parameters.
 */
package com.brirenex.ji.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.resources.ClientReportOptions;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlValidationError;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsLogicService;
import com.brirenex.jasperserver.inputcontrols.cascade.InputControlsValidationException;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.reports.ReportParametersHelper;
import com.brirenex.jasperserver.remote.resources.converters.ResourceConverterImpl;
import com.brirenex.jasperserver.remote.resources.converters.ToServerConversionOptions;
import com.brirenex.jasperserver.remote.resources.validation.ValidationHelper;
import com.brirenex.ji.report.options.metadata.ReportOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ReportOptionsResourceConverter extends ResourceConverterImpl<ReportOptions, ClientReportOptions> {

    @Resource
    private InputControlsLogicService inputControlsLogicService;

    @Override
    protected ReportOptions resourceSpecificFieldsToServer(ClientReportOptions clientObject, ReportOptions resultToUpdate, List<Exception> exceptions, ToServerConversionOptions options) throws IllegalParameterValueException {
        // An empty report URI is rejected before any name or parameter processing.
        if (ValidationHelper.empty(clientObject.getReportUri())) {
            throw new IllegalParameterValueException("reportUri", clientObject.getReportUri());
        }

        // In the derived name, each run of non-word characters in the label becomes one "_". For
        // example, the label "Q1 West!" becomes "Q1_West_". The report part starts just after the
        // last "/" in the URI.
        resultToUpdate.setReport(clientObject.getReportUri());
        // Options name is "<report_name>_<options_label>"
        resultToUpdate.setOptionsName(clientObject.getReportUri().substring(clientObject.getReportUri().lastIndexOf("/") + Folder.SEPARATOR_LENGTH) +
                "_" + clientObject.getLabel().replaceAll("[\\W]+", "_"));

        try {
            Map<String, String[]> rawParams = ReportParametersHelper.toRawParameters(clientObject.getReportParameters());
            // A request with no parameters is rejected, with "<empty>" as the reported value.
            if (ValidationHelper.empty(rawParams)) {
                throw new IllegalParameterValueException("ReportParameters", "<empty>");
            }
            resultToUpdate.setInputValues(inputControlsLogicService.getTypedParameters(clientObject.getReportUri(), rawParams, false));
            // Each sent id must appear among the typed keys, and the first id missing from them
            // fails the conversion. For example, sending "country" and "city" to a report that
            // only knows "country" fails on "city".
            Set<String> sent = rawParams.keySet();
            Set<String> real = resultToUpdate.getInputValues().keySet();
            for (String id : sent) {
                if (!real.contains(id)) {
                    throw new IllegalParameterValueException("inputContol.id", id);
                }
            }
            return resultToUpdate;
        } catch (CascadeResourceNotFoundException e) {
            throw new IllegalParameterValueException(e.getResourceType(), e.getResourceUri());
        } catch (InputControlsValidationException e) {
            List<String> inputControlIds = new ArrayList<String>();
            if (e.getErrors() != null && e.getErrors().getErrors() != null) {
                // Captures the text after the final "/", so ".../inputs/Country" yields "Country".
                // A URI with no "/" or with a trailing "/" does not match and fails on that URI.
                Pattern pattern = Pattern.compile(".*/([^/]+)$");
                for (Object validationError : e.getErrors().getErrors()) {
                    String inputControlUri = ((InputControlValidationError) validationError).getInputControlUri();
                    Matcher m = pattern.matcher(inputControlUri);
                    if (m.find()) {
                        inputControlIds.add(m.group(1));
                    } else {
                        throw new IllegalParameterValueException("inputControlUri", inputControlUri);
                    }
                }
                // Builds a String[] of the collected control ids for the exception.
                String[] stringParameters = Arrays.copyOf(inputControlIds.toArray(), inputControlIds.size(), String[].class);
                throw new IllegalParameterValueException("reportParameters", stringParameters);
            } else {
                // Without detailed errors, the exception message is used as the parameter name,
                // with no values.
                throw new IllegalParameterValueException(e.getMessage(), new String[]{});
            }

        }
    }


    @Override
    protected ClientReportOptions resourceSpecificFieldsToClient(ClientReportOptions client, ReportOptions serverObject, ToClientConversionOptions options) {
        // The client receives the target URI of the report reference.
        client.setReportUri(serverObject.getReport().getTargetURI());
        try {
            Map<String, Object> inputValues = serverObject.getInputValues();
            client.setReportParameters(ReportParametersHelper.fromRawParameters(inputControlsLogicService.formatTypedParameters(serverObject.getReport().getTargetURI(), inputValues)));
            return client;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
