package com.brirenex.ji.adhoc.action.vo;

/**
 * The JSON answer of the designer's AJAX actions: a status, "OK" or "Error", and the data that
 * goes with it, the result or the error message.
 */
public class Response {
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "Error";

    private String status;
    private Object data;

    private Response(String status, Object data) {
        this.status = status;
        this.data = data;
    }

    public static Response getOKResponse(Object data) {
        return new Response(STATUS_OK, data);
    }

    public static Response getErrorResponse(Object data) {
        return new Response(STATUS_ERROR, data);
    }

    public String getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }
}
