/*
 * Backs a Web Flow page for the Scalable Query Engine options. init copies each of the eight
 * listed property keys from the properties service into request scope under that same key.
 * saveSingleProperty reads a name and value from the request parameters and checks them with
 * validate. It stores the value under the raw name only when no error comes back. In every case it
 * puts a JSON reply under "ajaxResponseModel" and returns success, so the page reads the outcome
 * from the reply and not from the flow event. Only the listed keys are accepted, and five of them
 * must parse as integers.
 */
package com.brirenex.ji.adhoc.action;

import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.webflow.action.MultiAction;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class EditScalableQueryEngineOptionsAction extends MultiAction {
    private static final Log log = LogFactory.getLog(EditScalableQueryEngineOptionsAction.class);

    @Resource
    protected PropertiesManagementService propertiesManagementService;

    private static final String OPTION_NAME = "name";

    private static final String OPTION_VALUE = "value";

    /**
     * Each key serves both as the stored property name and as the request-scope attribute name
     * that init fills.
     */
    public static final String ENABLED = "scalableQueryEngine.enabled";
    public static final String URL = "scalableQueryEngine.url";
    public static final String LIVENESS_CHECK_PERIOD_SECONDS = "scalableQueryEngine.livenessCheck.periodSeconds";
    public static final String HTTP_READ_TIMEOUT = "scalableQueryEngine.http.read.timeout";
    public static final String RETRY_MAX_ATTEMPTS = "scalableQueryEngine.retry.maxAttempts";
    public static final String CIRCUIT_BREAKER_DISABLED = "scalableQueryEngine.circuitBreaker.disabled";
    public static final String CIRCUIT_BREAKER_FAILURE_RATE_THRESHOLD = "scalableQueryEngine.circuitBreaker.failureRateThreshold";
    public static final String CIRCUIT_BREAKER_SLOW_CALL_RATE_THRESHOLD = "scalableQueryEngine.circuitBreaker.slowCallRateThreshold";

    //setup Scalable Query Engine options from the properties management service
    public void init(RequestContext context) {
        context.getRequestScope().put(ENABLED, getPropertiesManagementService().getProperty(ENABLED));
        context.getRequestScope().put(URL, getPropertiesManagementService().getProperty(URL));
        context.getRequestScope().put(LIVENESS_CHECK_PERIOD_SECONDS, getPropertiesManagementService().getProperty(LIVENESS_CHECK_PERIOD_SECONDS));
        context.getRequestScope().put(HTTP_READ_TIMEOUT, getPropertiesManagementService().getProperty(HTTP_READ_TIMEOUT));
        context.getRequestScope().put(RETRY_MAX_ATTEMPTS, getPropertiesManagementService().getProperty(RETRY_MAX_ATTEMPTS));
        context.getRequestScope().put(CIRCUIT_BREAKER_DISABLED, getPropertiesManagementService().getProperty(CIRCUIT_BREAKER_DISABLED));
        context.getRequestScope().put(CIRCUIT_BREAKER_FAILURE_RATE_THRESHOLD, getPropertiesManagementService().getProperty(CIRCUIT_BREAKER_FAILURE_RATE_THRESHOLD));
        context.getRequestScope().put(CIRCUIT_BREAKER_SLOW_CALL_RATE_THRESHOLD, getPropertiesManagementService().getProperty(CIRCUIT_BREAKER_SLOW_CALL_RATE_THRESHOLD));
    }

    public Event saveSingleProperty(RequestContext context) throws Exception {
        log.info("Saving Designer Property");
        String name = context.getRequestParameters().get(OPTION_NAME);
        String value = context.getRequestParameters().get(OPTION_VALUE);
        String res = "";

        // A null result means the pair passed. Otherwise the result is the error code sent back in
        // the reply.
        String error = validate(name, value);

        if (error == null) {
            //do update
            getPropertiesManagementService().setProperty(name, value);
            // For example, name "scalableQueryEngine.retry.maxAttempts" and value "3" give
            // {"result":"JAM_056_UPDATED","optionName":"scalableQueryEngine.retry.maxAttempts"}.
            res = "{\"result\":\"JAM_056_UPDATED\",\"optionName\":\"" + name + "\"}";
        } else {
            // The property is left unchanged, and the reply carries the error code together with
            // the name that was sent.
            res = "{\"error\":\"" + error + "\",\"optionName\":\"" + name + "\"}";
        }

        context.getRequestScope().put("ajaxResponseModel", res);
        return success();
    }

    /**
     * Returns null when the option is one of the eight keys and its value fits. Returns
     * "Unsupported property" for any other key, and "JAM_019_WHOLE_NUMBER_ERROR" when parsing
     * throws. A null option also makes the string switch throw, so it lands in the catch and gets
     * the whole-number code.
     */
    private String validate(String option, String value) {
        try {
            switch (option) {
                // Any value, including null or empty, passes for these three keys.
                case ENABLED:
                case URL:
                case CIRCUIT_BREAKER_DISABLED:
                    break;
                case LIVENESS_CHECK_PERIOD_SECONDS:
                case HTTP_READ_TIMEOUT:
                case RETRY_MAX_ATTEMPTS:
                case CIRCUIT_BREAKER_FAILURE_RATE_THRESHOLD:
                case CIRCUIT_BREAKER_SLOW_CALL_RATE_THRESHOLD: {
                    // The parsed result is discarded; only whether it parses matters. "30" passes,
                    // while "3.5", "", null or "3000000000" (above int range) throw and become
                    // JAM_019_WHOLE_NUMBER_ERROR.
                    Integer.valueOf(value);
                    break;
                }
                default: {
                    log.debug("Unsupported Scalable Query Engine property");
                    return "Unsupported property";
                }
            }

            return null;
        } catch (Exception e) {
            log.debug(String.format("Invalid value of Scalable Query Engine property: %s", option));

            return "JAM_019_WHOLE_NUMBER_ERROR";
        }
    }

    public PropertiesManagementService getPropertiesManagementService() {
        return propertiesManagementService;
    }

    /**
     * Returns this so that configuration calls can be chained.
     */
    public EditScalableQueryEngineOptionsAction setPropertiesManagementService(PropertiesManagementService propertiesManagementService) {
        this.propertiesManagementService = propertiesManagementService;
        return this;
    }

}
