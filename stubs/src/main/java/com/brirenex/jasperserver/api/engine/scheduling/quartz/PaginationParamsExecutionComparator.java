/*
 * Stand-in for com.brirenex.jasperserver.api.engine.scheduling.quartz.PaginationParamsExecutionComparator,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.engine.scheduling.quartz;

import java.util.Comparator;

import com.brirenex.jasperserver.api.engine.jasperreports.domain.impl.PaginationParameters;

/**
 * Orders executions by their paginated flag: unset first, then not paginated, then paginated.
 */
public class PaginationParamsExecutionComparator implements Comparator<PaginationParameters> {

    private static final PaginationParamsExecutionComparator INSTANCE = new PaginationParamsExecutionComparator();

    public static PaginationParamsExecutionComparator instance() {
        return INSTANCE;
    }

    public int compare(PaginationParameters first, PaginationParameters second) {
        return Integer.compare(rank(first), rank(second));
    }

    private static int rank(PaginationParameters parameters) {
        Boolean paginated = parameters == null ? null : parameters.getPaginated();
        return paginated == null ? 0 : (paginated ? 2 : 1);
    }
}
