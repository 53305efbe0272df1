package com.brirenex.ji.adhoc.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.war.common.JasperServerUtil;
import com.brirenex.ji.adhoc.action.vo.Response;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * Base class for AjaxControllers
 *
 */
public abstract class BaseAjaxController extends MultiActionController {

    public static final String AJAX_ATTR = "ajaxResponseModel";
    public static final String MSG = "msg";
    public static final String DATA = "data";


    /**
     * The log uses the runtime class, so messages carry the subclass name.
     */
    protected final Log log = LogFactory.getLog(getClass());
    protected ObjectMapper jsonMapper = new ObjectMapper();

    protected MessageSource messageSource;


    /**
     * Returns the path to the ajaxresponse jsp and sets the response as {@link #AJAX_ATTR} the request's attribute
     * @param response response to serialize as JSON
     * @param req request receiving the serialized response
     * @return  String containing path to ajaxresponse jsp page
     */
    protected String crateResponse(Response response, HttpServletRequest req)
    {
        StringWriter writer = new StringWriter();
        try {
            jsonMapper.writeValue(writer, response);
        } catch (IOException e) {
            // Serialization failed, respond with a localized error instead
            return crateResponse(Response.getErrorResponse(messageSource.getMessage("ADH_JSON_CONVERSION_ERROR",null, LocaleContextHolder.getLocale())), req);
        }
        req.setAttribute(AJAX_ATTR, writer.toString());
        return "ajax/ajaxresponse";
    }

    /**
     * Short cut for crateResponse(Response.getErrorResponse(data), req)
     * @param data error data
     * @param req request receiving the serialized response
     * @return String containing path to ajaxresponse jsp page
     */
    protected String errorResponse(Object data, HttpServletRequest req)
    {
        return crateResponse(Response.getErrorResponse(data), req);
    }


    protected static ExecutionContext getExecutionContext(HttpServletRequest req){
        // The locale comes from the current thread's LocaleContextHolder, and the time zone comes
        // from the request.
        return JasperServerUtil.getExecutionContext(LocaleContextHolder.getLocale(), JasperServerUtil.getTimezone(req));
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }

    /**
     * Builds a map with exactly the keys MSG and DATA. Either value may be null.
     */
    protected Map<String, Object> createMessageWithDataMap(String message , Object data ){
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(MSG, message);
        result.put(DATA, data);
        return result;
    }

}
