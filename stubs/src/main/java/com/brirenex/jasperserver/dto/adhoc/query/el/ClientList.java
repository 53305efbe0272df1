/*
 * Stand-in for com.brirenex.jasperserver.dto.adhoc.query.el.ClientList,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.adhoc.query.el;

import com.brirenex.jasperserver.dto.adhoc.query.el.ast.ClientELVisitorAdapter;
import java.util.ArrayList;
import java.util.List;

public class ClientList implements ClientExpression {
    private List<ClientExpression> items = new ArrayList<ClientExpression>();

    public ClientList() {
    }

    public ClientList(List<ClientExpression> items) {
        this.items = items == null ? new ArrayList<ClientExpression>() : new ArrayList<ClientExpression>(items);
    }

    public List<ClientExpression> getItems() {
        return items;
    }

    public ClientList setItems(List<ClientExpression> items) {
        this.items = items;
        return this;
    }

    @Override
    public void accept(ClientELVisitorAdapter visitor) {
        for (ClientExpression item : items) {
            if (item != null) {
                item.accept(visitor);
            }
        }
        visitor.visit(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(items.get(i));
        }
        return sb.append(")").toString();
    }
}
