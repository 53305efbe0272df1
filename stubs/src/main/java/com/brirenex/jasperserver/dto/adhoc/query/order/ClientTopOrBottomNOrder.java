/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.order.ClientTopOrBottomNOrder,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.order;

import java.util.List;

/**
 * Keeps the top (descending) or bottom (ascending) N members by a path.
 */
public abstract class ClientTopOrBottomNOrder extends ClientPathOrder {
    private Integer limit;
    private Boolean createOtherBucket;
    private Boolean limitAllLevels;

    @Override
    public ClientTopOrBottomNOrder setPath(List<String> path) {
        super.setPath(path);
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public ClientTopOrBottomNOrder setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public Boolean getCreateOtherBucket() {
        return createOtherBucket;
    }

    public ClientTopOrBottomNOrder setCreateOtherBucket(Boolean createOtherBucket) {
        this.createOtherBucket = createOtherBucket;
        return this;
    }

    public Boolean getLimitAllLevels() {
        return limitAllLevels;
    }

    public ClientTopOrBottomNOrder setLimitAllLevels(Boolean limitAllLevels) {
        this.limitAllLevels = limitAllLevels;
        return this;
    }

    public static class ClientTopNOrder extends ClientTopOrBottomNOrder {
        public ClientTopNOrder() {
            setAscending(false);
        }
    }

    public static class ClientBottomNOrder extends ClientTopOrBottomNOrder {
        public ClientBottomNOrder() {
            setAscending(true);
        }
    }
}
