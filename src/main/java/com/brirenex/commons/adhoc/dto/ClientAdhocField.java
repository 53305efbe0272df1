/*
 * Carries a client field as a mutable bean bound to the "field" XML element, and turns it into an
 * AdhocField in one of two ways. getBaseField copies only identity, type, kind and label, with no
 * expression work. getField also translates the expression and summary expression through the
 * given metadata, and copies the aggregate flag, summary function and summary parameter. Neither
 * conversion reads availableSummaries.
 */
package com.brirenex.commons.adhoc.dto;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.formula.Field;

/**
 * A field as the client sends and receives it: id, label, type, kind, expression and summary
 * settings. Expressions are in the client's form, with field labels (aliases) in place of names.
 */
@XmlRootElement(name = "field")
public class ClientAdhocField {

    private String id;
    private String name;
    private String label;
    private String type;
    private Field.Kind kind;
    private String expression;
    private boolean aggregate;
    private String summaryFunction;
    private String summaryParameter;
    private String summaryExpression;
    /**
     * Starts as an empty list, so a client that sends no summaries reads back an empty list rather
     * than null; the setter can still replace it with null.
     */
    private List<String> availableSummaries = new ArrayList<String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Field.Kind getKind() {
        return kind;
    }

    public void setKind(Field.Kind kind) {
        this.kind = kind;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public String getSummaryFunction() {
        return summaryFunction;
    }

    public void setSummaryFunction(String summaryFunction) {
        this.summaryFunction = summaryFunction;
    }

    public String getSummaryParameter() {
        return summaryParameter;
    }

    public void setSummaryParameter(String summaryParameter) {
        this.summaryParameter = summaryParameter;
    }

    public String getSummaryExpression() {
        return summaryExpression;
    }

    public void setSummaryExpression(String summaryExpression) {
        this.summaryExpression = summaryExpression;
    }

    public List<String> getAvailableSummaries() {
        return availableSummaries;
    }

    public void setAvailableSummaries(List<String> availableSummaries) {
        this.availableSummaries = availableSummaries;
    }

    /**
     * A plain field of this id (the name when no id is given), type, kind and label.
     */
    public AdhocField getBaseField() {
        // The id wins over the name; with both null the field gets a null name. For example, id
        // "f1" and name "Sales" give a field named "f1".
        AdhocField field = new AdhocField(id != null ? id : name, type);
        // A missing kind leaves whatever kind AdhocField starts with.
        if (kind != null) {
            field.setKind(kind);
        }
        field.setDisplay(label);
        return field;
    }

    /**
     * The field for the metadata: the expressions are turned from aliases into field names.
     * Without an id the metadata names the field from its label.
     */
    public AdhocField getField(AdhocMetadata metadata) {
        // Unlike getBaseField, this never falls back to name, so a null id stays null here.
        AdhocField field = new AdhocField(id, type);
        if (kind != null) {
            field.setKind(kind);
        }
        field.setDisplay(label);
        try {
            // Null expressions stay null instead of being passed to aliasesToNames.
            field.setExpression(expression == null ? null : metadata.aliasesToNames(expression));
            field.setAggregateExpression(summaryExpression == null ? null : metadata.aliasesToNames(summaryExpression));
        } catch (DomELParsingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        field.setAggregate(aggregate);
        field.setAggregateFunction(summaryFunction);
        field.setAggregateArg(summaryParameter);
        return field;
    }
}
