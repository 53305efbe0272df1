package com.brirenex.ji.adhoc.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.ji.adhoc.action.vo.Response;

import java.io.IOException;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;

public class AjaxUtils {
    public static final String AJAX_ATTR = "ajaxResponseModel";
    private static final Logger log = Logger.getLogger(AjaxUtils.class);
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Should be called with normal actions in place of return string and in catch (Exception e)
     * @param response response instance
     * @param serializationError if not null indicates the need to returns error response if we failed to
     * serialize the response
     * @param req request that will be used to store
     * @return string with logical view name
     */
    public static String crateResponse(Response response, String serializationError, HttpServletRequest req) {
        StringWriter writer = new StringWriter();
        try {
            mapper.writeValue(writer, response);
        } catch (IOException e) {
            if (serializationError != null) {
                return crateResponse(Response.getErrorResponse(serializationError), null, req);
            } else {
                log.warn("Error when creating error message", e);
            }
        }
        req.setAttribute(AJAX_ATTR, writer.toString());
        return "ajax/ajaxresponse";
    }

    public static ModelAndView createMVResponse(Response response){
        String jsonModel;

    	try {
        	StringWriter writer = new StringWriter();
        	mapper.writeValue(writer, response);
        	jsonModel = writer.toString();
        }
    	catch(IOException e) {
    		log.error("Failed to create response", e);
    		// Fallback body, so the view still receives a JSON status when serialization fails.
    		jsonModel = "{\"status\": \"Error\"}";
    	}

    	return new ModelAndView("ajax/ajaxresponse",AJAX_ATTR,jsonModel);
    }

    public static ModelAndView createMVOkResponse(Object data){
        Response response = Response.getOKResponse(data);
    	return createMVResponse(response);
    }
}
