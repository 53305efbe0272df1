/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

/**
 * Error codes of query executions. toString gives the code, which validators also use as the
 * constraint message template.
 */
public enum QueryExecutionsErrorCode {
    QUERY_EXECUTION_NOT_FOUND,
    QUERY_EXECUTION_CANCELLED,
    QUERY_EXECUTION_REJECTED,
    QUERY_DATASOURCE_INVALID,
    QUERY_METADATA_FIELDS_NOT_FOUND,
    QUERY_FILTER_IS_NOT_VALID,
    QUERY_FIELD_EXPRESSION_NOT_VALID,
    QUERY_AGGREGATE_EXPRESSION_NOT_VALID,
    QUERY_MULTI_AXIS_AGGREGATION_IS_EMPTY,
    QUERY_EXPANSION_LEVEL_REFERENCE_NOT_VALID,
    QUERY_TRANSFORMATION_TOPN_NOT_ALLOWED_AGGREGATIONS_IN_ROWS,
    MULTIPLE_GROUP_BY_AGGREGATIONS,
    PAGING_AXIS_COUNT_OUT_OF_RANGE;

    private final String code = name().toLowerCase().replace('_', '.');

    public String getCode() {
        return code;
    }

    public ErrorDescriptor createDescriptor(Object... parameters) {
        return new ErrorDescriptor().setErrorCode(code).setParameters(toStrings(parameters));
    }

    /**
     * The descriptor for a code (or message template); codes not listed here are kept as given.
     */
    public static ErrorDescriptor createDescriptorFrom(String code, Object[] parameters) {
        for (QueryExecutionsErrorCode errorCode : values()) {
            if (errorCode.code.equals(code)) {
                return errorCode.createDescriptor(parameters);
            }
        }
        return new ErrorDescriptor().setErrorCode(code).setParameters(toStrings(parameters));
    }

    public static ErrorDescriptor createDescriptorFrom(String code, String message, Object[] parameters) {
        return createDescriptorFrom(code, parameters).setMessage(message);
    }

    private static String[] toStrings(Object[] parameters) {
        if (parameters == null || parameters.length == 0) {
            return null;
        }
        String[] result = new String[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            result[i] = parameters[i] == null ? null : String.valueOf(parameters[i]);
        }
        return result;
    }

    @Override
    public String toString() {
        return code;
    }
}
