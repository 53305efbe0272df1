package com.brirenex.commons.adhoc;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldUser;
import com.brirenex.commons.formula.Formula;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.design.JRDesignField;

/**
 * A field of ad hoc metadata: a data source field or a calculated field, with its label, format
 * mask, summary (aggregate) settings and the data source fields it depends on.
 *
 * The label and the expression live in the property map ("adhoc.display", "adhoc.expression"),
 * so they travel with the field when it is written to a report field and read back. A label of
 * the form $R{key} is a bundle key; the translated text is kept apart.
 */
public class AdhocField extends BaseField implements ReferenceDescriptor, FieldUser {

    private static final long serialVersionUID = 1L;

    public static final String PROP_DISPLAY = "adhoc.display";
    public static final String PROP_EXPRESSION = "adhoc.expression";
    public static final String PROP_KIND = "adhoc.metadata.kind";
    public static final String PROP_DESCRIPTION = "semantic.item.desc";
    public static final String PROP_DESCRIPTION_ID = "semantic.item.desc.id";
    public static final String PROP_JR_DESCRIPTION = "jr.description";

    public static final String BUNDLE_KEY_PREFIX = "$R{";
    public static final String BUNDLE_KEY_SUFFIX = "}";

    private String translatedDisplay;
    private String alias;
    private String group;
    private String mask;
    private String maskId;
    private boolean aggregate;
    private String aggregateFunction;
    private String aggregateExpression;
    private String aggregateArg;
    private String aggregateType;
    private String aggregateMask;
    private String aggregateFirstLevelFunction;
    private String aggregateFirstLevelExpression;
    private int sortStatus;
    private boolean visible = true;
    private ImmutableSet<SourceDescriptor> sources = ImmutableSet.of();

    public AdhocField() {
        setKind(Kind.ANY);
    }

    public AdhocField(String name, String type) {
        super(name, type);
        setKind(Kind.ANY);
    }

    /**
     * A field whose single source, the data source field of the same name, is already known to
     * exist (resolved) or still has to be checked.
     */
    public AdhocField(String name, String type, boolean resolved) {
        this(name, type);
        sources = ImmutableSet.of(resolved ? SourceDescriptor.ofResolved(name, type) : SourceDescriptor.of(name, type, SourceDescriptor.Kind.ANY));
    }

    public AdhocField(String name, String type, Set<SourceDescriptor> sources) {
        this(name, type);
        setSources(sources);
    }

    /**
     * A copy of any field. Everything an AdhocField holds is copied; from a plain field the name,
     * type, kind, label, description, expression and properties.
     */
    public AdhocField(Field field) {
        this(field.getName(), field.getType());
        if (field.getKind() != null) {
            setKind(field.getKind());
        }
        if (field instanceof BaseField) {
            BaseField base = (BaseField) field;
            setProperties(new LinkedHashMap<String, String>(base.getProperties()));
            setDescription(base.getDescription());
            setLabel(base.getLabel());
        }
        if (field instanceof AdhocField) {
            AdhocField other = (AdhocField) field;
            translatedDisplay = other.translatedDisplay;
            alias = other.alias;
            group = other.group;
            mask = other.mask;
            maskId = other.maskId;
            aggregate = other.aggregate;
            aggregateFunction = other.aggregateFunction;
            aggregateExpression = other.aggregateExpression;
            aggregateArg = other.aggregateArg;
            aggregateType = other.aggregateType;
            aggregateMask = other.aggregateMask;
            aggregateFirstLevelFunction = other.aggregateFirstLevelFunction;
            aggregateFirstLevelExpression = other.aggregateFirstLevelExpression;
            sortStatus = other.sortStatus;
            visible = other.visible;
            sources = other.sources;
        } else {
            if (getRawDisplay() == null && field.getDisplay() != null) {
                setDisplay(field.getDisplay());
            }
            if (getExpression() == null && field.getExpression() != null) {
                setExpression(field.getExpression());
            }
        }
    }

    /**
     * A field read from a report field. The report field's properties become this field's; the
     * label is the "adhoc.display" property (older reports keep it in the description) and is
     * translated with the bundle when it is a $R{key}. The kind is the "adhoc.metadata.kind"
     * property, ANY when absent.
     */
    public AdhocField(JRField jrField, ResourceBundle bundle) {
        this(jrField.getName(), jrField.getValueClassName());
        JRPropertiesMap props = jrField.getPropertiesMap();
        String[] names = props.getPropertyNames();
        for (String name : names) {
            setProperty(name, props.getProperty(name));
        }
        String rawDisplay = props.getProperty(PROP_DISPLAY);
        if (rawDisplay == null) {
            rawDisplay = jrField.getDescription();
        }
        setDisplay(rawDisplay);
        Optional<String> key = extractBundleKey(rawDisplay);
        if (key.isPresent()) {
            String text = lookup(bundle, key.get());
            if (text != null) {
                translatedDisplay = text;
            }
        }

        String descriptionId = props.getProperty(PROP_DESCRIPTION_ID);
        String description = descriptionId != null ? lookup(bundle, descriptionId) : null;
        setDescription(description != null ? description : props.getProperty(PROP_DESCRIPTION));

        String kind = props.getProperty(PROP_KIND);
        if (kind != null) {
            try {
                setKind(Kind.valueOf(kind));
            } catch (IllegalArgumentException e) {
                setKind(Kind.ANY);
            }
        }
    }

    private static String lookup(ResourceBundle bundle, String key) {
        if (bundle == null || key == null) {
            return null;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * The key of a label written as $R{key}; empty for any other label.
     */
    public static Optional<String> extractBundleKey(String display) {
        if (display != null && display.startsWith(BUNDLE_KEY_PREFIX) && display.endsWith(BUNDLE_KEY_SUFFIX)
                && display.length() > BUNDLE_KEY_PREFIX.length()) {
            return Optional.of(display.substring(BUNDLE_KEY_PREFIX.length(), display.length() - BUNDLE_KEY_SUFFIX.length()));
        }
        return Optional.empty();
    }

    /**
     * Names of the variables in an expression; an expression that cannot be parsed uses none.
     */
    public static Set<String> getFieldNamesUsed(String expression) {
        try {
            return new LinkedHashSet<String>(ExpressionEvaluator.getVariableReferences(expression));
        } catch (DomELParsingException e) {
            return new LinkedHashSet<String>();
        }
    }

    /**
     * Names the expression of this field uses; empty for a field without expression. The set is
     * a fresh one that callers may add to.
     */
    public Set<String> getFieldNamesUsed() {
        return getFieldNamesUsed(getExpression());
    }

    @Override
    public String getExpression() {
        return getProperty(PROP_EXPRESSION);
    }

    @Override
    public void setExpression(String expression) {
        putProperty(PROP_EXPRESSION, expression);
    }

    @Override
    public boolean isCalculated() {
        return getExpression() != null;
    }

    /**
     * The report-side formula this field is defined by. A calculated field here is an expression
     * (getExpression) that the data strategy evaluates in the query, percentages included, so no
     * field refers to a formula for the report to compute.
     */
    public Formula getFormulaRef() {
        return null;
    }

    public Expression getExpressionObject(ExpressionEvaluator evaluator) {
        return parse(evaluator, getExpression());
    }

    public Expression getAggregateExpressionObject(ExpressionEvaluator evaluator) {
        return parse(evaluator, getAggregateExpression());
    }

    private static Expression parse(ExpressionEvaluator evaluator, String text) {
        if (text == null) {
            return null;
        }
        try {
            return evaluator.parseExpression(text);
        } catch (DomELParsingException e) {
            throw new RuntimeException("couldn't parse field expression '" + text + "'", e);
        }
    }

    /**
     * The translated label when there is one, else the label as set (possibly a $R{key}).
     */
    @Override
    public String getDisplay() {
        return translatedDisplay != null ? translatedDisplay : getRawDisplay();
    }

    /**
     * A plain label is its own translation; for a $R{key} label the translation is kept until
     * setTranslatedDisplay gives a new one.
     */
    @Override
    public void setDisplay(String display) {
        putProperty(PROP_DISPLAY, display);
        if (!extractBundleKey(display).isPresent()) {
            translatedDisplay = null;
        }
    }

    public String getRawDisplay() {
        return getProperty(PROP_DISPLAY);
    }

    public String getDisplayId() {
        return extractBundleKey(getRawDisplay()).orElse(null);
    }

    public String getTranslatedDisplay() {
        return translatedDisplay;
    }

    public void setTranslatedDisplay(String translatedDisplay) {
        this.translatedDisplay = translatedDisplay;
    }

    private void putProperty(String key, String value) {
        if (value == null) {
            getProperties().remove(key);
        } else {
            setProperty(key, value);
        }
    }

    public Map<String, String> getPropertyMap() {
        return getProperties();
    }

    @SuppressWarnings("unchecked")
    public void setPropertyMap(Map propertyMap) {
        setProperties(propertyMap == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(propertyMap));
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getMaskId() {
        return maskId;
    }

    public void setMaskId(String maskId) {
        this.maskId = maskId;
    }

    public boolean isAggregate() {
        return aggregate;
    }

    public void setAggregate(boolean aggregate) {
        this.aggregate = aggregate;
    }

    public String getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(String aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public String getAggregateExpression() {
        return aggregateExpression;
    }

    public void setAggregateExpression(String aggregateExpression) {
        this.aggregateExpression = aggregateExpression;
    }

    public String getAggregateArg() {
        return aggregateArg;
    }

    public void setAggregateArg(String aggregateArg) {
        this.aggregateArg = aggregateArg;
    }

    /**
     * Java type of the summary values; the field's own type until a summary sets another.
     */
    public String getAggregateType() {
        return aggregateType != null ? aggregateType : getType();
    }

    public void setAggregateType(String aggregateType) {
        this.aggregateType = aggregateType;
    }

    public String getAggregateMask() {
        return aggregateMask;
    }

    public void setAggregateMask(String aggregateMask) {
        this.aggregateMask = aggregateMask;
    }

    public String getAggregateFirstLevelFunction() {
        return aggregateFirstLevelFunction;
    }

    public void setAggregateFirstLevelFunction(String aggregateFirstLevelFunction) {
        this.aggregateFirstLevelFunction = aggregateFirstLevelFunction;
    }

    public String getAggregateFirstLevelExpression() {
        return aggregateFirstLevelExpression;
    }

    public void setAggregateFirstLevelExpression(String aggregateFirstLevelExpression) {
        this.aggregateFirstLevelExpression = aggregateFirstLevelExpression;
    }

    public int getSortStatus() {
        return sortStatus;
    }

    public void setSortStatus(int sortStatus) {
        this.sortStatus = sortStatus;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public ImmutableSet<SourceDescriptor> getSources() {
        return sources;
    }

    @Override
    public void setSources(Set<SourceDescriptor> sources) {
        this.sources = ImmutableSet.copyOf(sources);
    }

    /**
     * A plain field depends on the data source field of its own name. The sources of a
     * calculated field come from its expression and are set by the metadata that holds it.
     */
    @Override
    public void checkSources() {
        if (isCalculated()) {
            return;
        }
        SourceDescriptor.Kind kind = SourceDescriptor.Kind.valueOfOrAny(getKind() == null ? null : getKind().toString());
        sources = SrcUtils.checkFirstOrCreate(getName(), getType(), kind, sources);
    }

    @Override
    public JRDesignField toJRField() {
        return toJRField(false);
    }

    /**
     * The report field of this field: name, type and all properties. With resetDisplay the label
     * is written as set ($R{key} stays a key), else as currently translated.
     */
    public JRDesignField toJRField(boolean resetDisplay) {
        JRDesignField f = new JRDesignField();
        f.setName(getName());
        f.setValueClassName(getType());
        String description = getProperty(PROP_JR_DESCRIPTION);
        f.setDescription(description != null ? description : getDescription());
        for (Map.Entry<String, String> p : getProperties().entrySet()) {
            if (p.getValue() != null) {
                f.getPropertiesMap().setProperty(p.getKey(), p.getValue());
            }
        }
        String display = resetDisplay ? getRawDisplay() : getDisplay();
        if (display != null) {
            f.getPropertiesMap().setProperty(PROP_DISPLAY, display);
        }
        return f;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdhocField that = (AdhocField) o;
        return Objects.equals(getName(), that.getName())
                && Objects.equals(getType(), that.getType())
                && getKind() == that.getKind()
                && Objects.equals(getRawDisplay(), that.getRawDisplay())
                && Objects.equals(getExpression(), that.getExpression())
                && Objects.equals(getAggregateFunction(), that.getAggregateFunction())
                && Objects.equals(getAggregateExpression(), that.getAggregateExpression())
                && Objects.equals(getMask(), that.getMask())
                && getSortStatus() == that.getSortStatus()
                && isVisible() == that.isVisible();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getName(), getType());
    }

    @Override
    public String toString() {
        return "AdhocField{name='" + getName() + "', type='" + getType() + "', kind=" + getKind()
                + ", display='" + getDisplay() + "', expression='" + getExpression() + "'}";
    }

    /**
     * Java type the summary values of this field have: the summary type when one is set, else
     * the field's own type.
     */
    public String getEffectiveAggregateType() {
        return getAggregateType();
    }

    /**
     * Copies everything this field holds into the target field, the way the copy constructor
     * does.
     */
    public void copy(AdhocField target) {
        target.setName(getName());
        target.setType(getType());
        target.setKind(getKind());
        target.setProperties(new LinkedHashMap<String, String>(getProperties()));
        target.setDescription(getDescription());
        target.setLabel(getLabel());
        target.translatedDisplay = translatedDisplay;
        target.alias = alias;
        target.group = group;
        target.mask = mask;
        target.maskId = maskId;
        target.aggregate = aggregate;
        target.aggregateFunction = aggregateFunction;
        target.aggregateExpression = aggregateExpression;
        target.aggregateArg = aggregateArg;
        target.aggregateType = aggregateType;
        target.aggregateMask = aggregateMask;
        target.aggregateFirstLevelFunction = aggregateFirstLevelFunction;
        target.aggregateFirstLevelExpression = aggregateFirstLevelExpression;
        target.sortStatus = sortStatus;
        target.visible = visible;
        target.sources = sources;
    }

    /**
     * The expression the aggregate first computes at the lowest level (time balance), the one
     * getAggregateFirstLevelFunction applies to.
     */
    public String getFirstLevelExpression() {
        return getAggregateFirstLevelExpression();
    }
}
