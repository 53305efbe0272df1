/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.ClientQuery,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query;

import com.brirenex.jasperserver.dto.adhoc.query.from.ClientFrom;
import com.brirenex.jasperserver.dto.adhoc.query.group.ClientGroupBy;
import com.brirenex.jasperserver.dto.adhoc.query.select.ClientSelect;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the client queries: select, from, where and row limit. Subclasses add grouping and ordering.
 */
public abstract class ClientQuery {
    private ClientSelect select;
    private ClientFrom from;
    private ClientWhere where;
    private Integer limit;

    public ClientSelect getSelect() {
        return select;
    }

    public ClientQuery setSelect(ClientSelect select) {
        this.select = select;
        return this;
    }

    public ClientFrom getFrom() {
        return from;
    }

    public ClientQuery setFrom(ClientFrom from) {
        this.from = from;
        return this;
    }

    public ClientWhere getWhere() {
        return where;
    }

    public ClientQuery setWhere(ClientWhere where) {
        this.where = where;
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public ClientQuery setLimit(Integer limit) {
        this.limit = limit;
        return this;
    }

    public abstract ClientGroupBy getGroupBy();

    public abstract List getOrderBy();

    /**
     * Every field the query selects: fields, distinct fields and aggregations.
     */
    public List<ClientField> getSelectedFields() {
        List<ClientField> result = new ArrayList<ClientField>();
        if (select != null) {
            if (select.getFields() != null) {
                result.addAll(select.getFields());
            }
            if (select.getDistinctFields() != null) {
                result.addAll(select.getDistinctFields());
            }
            if (select.getAggregations() != null) {
                result.addAll(select.getAggregations());
            }
        }
        return result;
    }
}
