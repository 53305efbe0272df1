/*
 * Reports the outcome of a paging call: a success flag, the sizes per axis, and an
 * ErrorDescriptor. The constructor builds a new descriptor from the OK template (code "0") on
 * success, or from the generic failure template otherwise. The shared static templates are never
 * stored in an instance.
 */
package com.brirenex.ji.adhoc_engine.execution.paging;

import com.brirenex.jasperserver.dto.common.ErrorDescriptor;

public class PagingServiceStatus {

    private static ErrorDescriptor OK;
    private static ErrorDescriptor GENERIC_FAIL;

    static {
        OK = new ErrorDescriptor();
        OK.setErrorCode("0");
        OK.setMessage("success");

        GENERIC_FAIL = new ErrorDescriptor();
        GENERIC_FAIL.setErrorCode("999999");
        GENERIC_FAIL.setMessage("failed for no specific reason");
    }

    private boolean success;
    private ErrorDescriptor errorDescriptor;
    private int[] sizes;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int[] getSizes() {
        return sizes;
    }

    public void setSizes(int[] sizes) {
        this.sizes = sizes;
    }

    public ErrorDescriptor getErrorDescriptor() {
        return errorDescriptor;
    }

    public void setErrorDescriptor(ErrorDescriptor errorDescriptor) {
        // Stores a new ErrorDescriptor built from the argument rather than the argument itself.
        this.errorDescriptor = new ErrorDescriptor(errorDescriptor);
    }

    public PagingServiceStatus(boolean success, int[] sizes) {
        this.success = success;
        if (success) {
            this.errorDescriptor = new ErrorDescriptor(OK);
        } else {
            this.errorDescriptor = new ErrorDescriptor(GENERIC_FAIL);
        }
        this.sizes = sizes;
    }
}
