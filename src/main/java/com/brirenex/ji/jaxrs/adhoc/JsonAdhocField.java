/*
 * Carries one ad hoc field between the REST client and the AdhocField it wraps. Most properties
 * read and write the wrapped field directly, while the expression, summary expression, tooltip,
 * used flag and available summaries are kept in the bean. Expressions are held in alias form: the
 * full constructor converts stored names to aliases, and getField converts them back into the
 * wrapped field before it is stored. Summary function names are translated in both directions, so
 * the client sees Maximum and Minimum where the field holds Highest and Lowest.
 */
package com.brirenex.ji.jaxrs.adhoc;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.formula.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Bean wrapping an AdhocField for transfer to and from the client.
 */
@XmlRootElement(name = "field")
public class JsonAdhocField {
    /**
     * The wrapped field: setters write through to it, and getField returns this same object.
     */
    private AdhocField field;
    /**
     * Alias form; translated back to names only by getField.
     */
    private String expression;
    private String summaryExpression;
    private String tooltip;
    /**
     * True when the field's name appears among the values of the metadata's field-names-used map.
     */
    private boolean used;
    private List<String> availableSummaries = new ArrayList<String>();

    private static Map<String, String> aggMap = new HashMap<String, String>();
    static {
        aggMap.put("Sum", "Sum");
        aggMap.put("Average", "Average");
        aggMap.put("Maximum", "Highest");
        aggMap.put("Minimum", "Lowest");
        aggMap.put("Count", "Count");
        aggMap.put("DistinctCount", "DistinctCount");
        aggMap.put("Custom", "Custom");
        aggMap.put("None", "None");
        aggMap.put("Same", "Same");
    }

    /**
     * Needed to build a bean from a request body; the setters then fill in the wrapped field.
     */
    public JsonAdhocField() {
        field = new AdhocField((String) null, (String) null);
    }

    public JsonAdhocField(AdhocField field, AdhocMetadata fields, ResourceBundle resourceBundle) {
        this.field = field;

        // translate field names to aliases for the client; parsing can fail, e.g. due to a reference
        // to a deleted field
        // Each expression starts in its stored form and keeps that form if it fails to translate.
        this.setExpression(field.getExpression());
        this.setSummaryExpression(field.getAggregateExpression());
        try {
            // The used flag and tooltip are set before translation, so a parse failure further
            // down does not lose them.
            this.setUsed(fields.getFieldNamesUsed().containsValue(field.getName()));
            String tooltipProp = field.getProperty("semantic.item.desc.id");
            // A null bundle, as in getField's single-field response, or an absent key leaves the
            // tooltip null.
            if (resourceBundle != null && tooltipProp != null && resourceBundle.containsKey(tooltipProp)) {
                this.setTooltip(resourceBundle.getString(tooltipProp));
            }
            this.setExpression(field.getExpression() == null ? null : fields.namesToAliases(field.getExpression()));
        } catch (DomELParsingException e) {
        }
        try {
            // A separate try block, so a failure on the main expression does not stop the summary
            // expression from being translated, and the reverse.
            this.setSummaryExpression(field.getAggregateExpression() == null ? null : fields.namesToAliases(field.getAggregateExpression()));
        } catch (DomELParsingException e) {
        }
    }

    /**
     * Writes alias-to-name translations into the wrapped field and returns it. If the first
     * translation fails, neither expression changes; if only the second fails, the field gets the
     * new expression but keeps its old summary expression. The annotation keeps this out of
     * serialized output.
     */
    public @JsonIgnore AdhocField getField(AdhocMetadata fields) {
        try {
            field.setExpression(expression == null ? null : fields.aliasesToNames(expression));
            field.setAggregateExpression(summaryExpression == null ? null : fields.aliasesToNames(summaryExpression));
        } catch (DomELParsingException e) {
            // Calling methods will have to validate the field
        }
        return field;
    }

    /**
     * Same value as getName; setting the id or the name changes the one wrapped name.
     */
    public String getId() {
        return field.getName();
    }

    public void setId(String id) {
        field.setName(id);
    }

    @XmlElement
    public String getAlias() {
        return field.getAlias();
    }

    public String getType() {
        return field.getType();
    }

    public void setType(String type) {
        field.setType(type);
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /**
     * Same value as getDisplay.
     */
    public String getLabel() {
        return field.getDisplay();
    }

    public void setLabel(String label) {
        field.setDisplay(label);
    }

    @XmlElement
    public Field.Kind getKind() {
        return field.getKind();
    }

    /**
     * Takes the enum constant name; an unknown name throws IllegalArgumentException and null
     * throws NullPointerException.
     */
    public void setKind(String kind) {
        field.setKind(Field.Kind.valueOf(kind));
    }

    public List<String> getAvailableSummaries() {
        return availableSummaries;
    }

    /**
     * Copies into a fresh list, mapping each entry, so [Sum, Highest] becomes [Sum, Maximum]; a
     * null list throws NullPointerException.
     */
    public void setAvailableSummaries(List<String> availableSummaries) {
        // the DE uses Highest/Lowest, the client uses Maximum/Minimum
        this.availableSummaries = new ArrayList<String>();
        for (String func : availableSummaries) {
            this.availableSummaries.add(mapSummaryFunction(func));
        }
    }

    /**
     * Engine to client names: Highest becomes Maximum and Lowest becomes Minimum; anything else,
     * null included, passes through unchanged.
     */
    public static String mapSummaryFunction(String func) {
        if ("Highest".equals(func)) {
            return "Maximum";
        } else if ("Lowest".equals(func)) {
            return "Minimum";
        } else {
            return func;
        }
    }

    /**
     * Reads in client names, so a stored Highest comes back as Maximum.
     */
    public String getSummaryFunction() {
        return mapSummaryFunction(field.getAggregateFunction());
    }

    /**
     * Inverse of mapSummaryFunction: setSummaryFunction("Maximum") stores Highest, and other names
     * are stored unchanged.
     */
    public void setSummaryFunction(String func) {
        if ("Maximum".equals(func)) {
            func = "Highest";
        } else if ("Minimum".equals(func)) {
            func = "Lowest";
        }
        field.setAggregateFunction(func);
    }

    /**
     * The optional argument passed with the function when doValidate builds a non-custom aggregate
     * expression.
     */
    public String getSummaryParameter() {
        return field.getAggregateArg();
    }

    public void setSummaryParameter(String summaryParameter) {
        field.setAggregateArg(summaryParameter);
    }

    public String getSummaryExpression() {
        return summaryExpression;
    }

    public void setSummaryExpression(String summaryExpression) {
        this.summaryExpression = summaryExpression;
    }

    public String getName() {
        return field.getName();
    }

    public void setName(String name) {
        field.setName(name);
    }

    public String getDisplay() {
        return field.getDisplay();
    }

    public void setDisplay(String label) {
        field.setDisplay(label);
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }

    public boolean isAggregate() {
        return field.isAggregate();
    }

    public void setAggregate(boolean aggregate) {
        field.setAggregate(aggregate);
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
}
