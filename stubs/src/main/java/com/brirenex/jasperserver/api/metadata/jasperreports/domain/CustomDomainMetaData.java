/*
 * Stand-in for com.brirenex.jasperserver.api.metadata.jasperreports.domain.CustomDomainMetaData,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.api.metadata.jasperreports.domain;

import net.sf.jasperreports.engine.JRField;

import java.util.List;

public class CustomDomainMetaData {

    private String queryLanguage;
    private String queryText;
    private List<JRField> JRFieldList;

    public String getQueryLanguage() {
        return queryLanguage;
    }

    public void setQueryLanguage(String queryLanguage) {
        this.queryLanguage = queryLanguage;
    }

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public List<JRField> getJRFieldList() {
        return JRFieldList;
    }

    public void setJRFieldList(List<JRField> JRFieldList) {
        this.JRFieldList = JRFieldList;
    }
}
