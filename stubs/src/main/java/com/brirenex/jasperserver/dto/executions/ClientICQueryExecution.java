/*
 * Stand-in for com.brirenex.jasperserver.dto.executions.ClientICQueryExecution,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.dto.executions;

import com.brirenex.jasperserver.dto.resources.ClientReferenceable;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "icQueryExecution")
public class ClientICQueryExecution extends AbstractClientExecution {
    private ClientReferenceable query;
    private String selectedField;
    private String[] visibleFields;
    private boolean format;

    public ClientReferenceable getQuery() {
        return query;
    }

    public ClientICQueryExecution setQuery(ClientReferenceable query) {
        this.query = query;
        return this;
    }

    public String getSelectedField() {
        return selectedField;
    }

    public ClientICQueryExecution setSelectedField(String selectedField) {
        this.selectedField = selectedField;
        return this;
    }

    public String[] getVisibleFields() {
        return visibleFields;
    }

    public ClientICQueryExecution setVisibleFields(String[] visibleFields) {
        this.visibleFields = visibleFields;
        return this;
    }

    public boolean isFormat() {
        return format;
    }

    public ClientICQueryExecution setFormat(boolean format) {
        this.format = format;
        return this;
    }
}
