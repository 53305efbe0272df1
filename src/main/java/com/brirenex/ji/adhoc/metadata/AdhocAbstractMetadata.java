/*
 * Holds the field model of an ad hoc view and connects it to an expression evaluator and to data
 * source metadata. Fields are kept in both an ordered list and a name-keyed map. addField,
 * setField and deleteField update the two together and call onUpdate, which bumps the version and
 * drops the cached field-usage multimap. Calculated fields get their source descriptors by walking
 * their expressions with CalculatedFieldTransformer, using a lookup that follows references into
 * other fields. checkReferences matches the fields' sources against lazily loaded data source
 * metadata: plain fields first, then calculated ones, which reuse the first pass's results.
 */
package com.brirenex.ji.adhoc.metadata;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Sets;
import com.brirenex.commons.adhoc.AdhocDimension;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.adhoc.CustomAdhocDataHandler;
import com.brirenex.commons.dataset.Parameter;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.TypeUtil;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolvingExpressionEvaluator;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.datasource.SemanticLayerFactory;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.commons.semantic.staging.DataStrategyControl;
import com.brirenex.commons.semantic.staging.DataStrategyControlImpl;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.normalization.DeleteAllUnresolvedAndRefreshMetadata;
import com.brirenex.ji.adhoc.service.AdhocEngineService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRReport;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;

/**
 * Needed because the class works with raw collections, for example casting the field list to a
 * list of ReferenceDescriptor and building a raw multimap.
 */
@SuppressWarnings("unchecked")
public abstract class AdhocAbstractMetadata implements AdhocMetadata, CalculatedFieldTransformer.ExpressionLookup {

    protected static Logger log = LogManager.getLogger(AdhocAbstractMetadata.class);

    private String dataSourceURI;
    private int dataSourceVersion = -1;
    /**
     * Holds the same AdhocField objects as fieldMap, in insertion order; change both together, as
     * addField, setField, deleteField and clearFieldList do.
     */
    protected List<AdhocField> fieldList = new ArrayList<>();
    protected JRReport report;
    private Locale locale;
    private TimeZone timeZone = null;
    private int fieldNumber = 1;
    /**
     * Name-keyed view of fieldList that every findField call uses; a LinkedHashMap keeps iteration
     * in insertion order.
     */
    protected Map<String, AdhocField> fieldMap = new LinkedHashMap<>();
    /**
     * setDataSourceURI writes the URI here under the key "datasourceURI".
     */
    protected Map extraReportParameters = new HashMap();
    protected Map<String, Parameter> parameterMap = new LinkedHashMap<>();
    private String customType;
    /**
     * Custom data exists either as these bytes or as the customData object;
     * setSerializedCustomData clears the object so the bytes are read again on the next
     * getCustomData.
     */
    private byte[] serializedCustomData;
    private Object customData;
    protected String reportURI;
    private CustomAdhocDataHandler customDataHandler;
    private ExpressionEvaluator fieldExpressionEvaluator;
    private boolean checkSourcesInStrictMode;
    /**
     * Incremented by onUpdate on every field change and carried over unchanged by clone.
     */
    private int version;
    private int baseDataSourceVersion = -1;
    /**
     * Built by getFieldNamesUsed and reset to null by onUpdate, so it is rebuilt after any field
     * change that goes through onUpdate.
     */
    private Multimap<String, String> fieldsUsed; //cached value
    private DataStrategyControl dataStrategyControl = new DataStrategyControlImpl();
    private AbstractSemanticLayerDataSet domainQuery;
    protected ResourceBundle resourceBundle;
    private boolean useDataSourcePresentation = true;
    private boolean hasModifiedLabels = true;
    private boolean skipCheckSourcesForReports;
    private boolean skipCheckSourcesForViews;
    /**
     * Filled on first use by getDataSourceMetadata and reset to null when strict mode is toggled,
     * forcing a reload.
     */
    private ImmutableMap<SourceDescriptor, Optional<PresentationObject>> dataSourceMetadata;

    protected AdhocAbstractMetadata() {
    }

    public List<AdhocField> getFieldList() {
        return fieldList;
    }

    public Map<String, AdhocField> getFieldMap() {
        return fieldMap;
    }

    /**
     * Replaces only the map; fieldList is left as it is, so the caller must supply a map that
     * matches it.
     */
    public void setFieldMap(Map fieldMap) {
        this.fieldMap = fieldMap;
    }

    @SuppressWarnings("WeakerAccess")
    public void setBaseFieldList(List<? extends Field> fieldList) {
        List<AdhocField> adhocFieldList = new ArrayList<>();
        for (Field f : fieldList) {
            adhocFieldList.add(new AdhocField(f));
        }
        setFieldList(adhocFieldList);
    }

    /**
     * Starts from an empty list and map and adds each field through addField, so onUpdate runs
     * once per field. If two fields share a name, both stay in the list but the map keeps only the
     * later one.
     */
    public void setFieldList(List<AdhocField> fieldList) {
        this.fieldList = new ArrayList<>();
        fieldMap = new LinkedHashMap<>();
        for (AdhocField f : fieldList) {
            addField(f);
        }
    }

    public void setCheckSourcesInStrictMode(boolean checkSourcesInStrictMode) {
        this.checkSourcesInStrictMode = checkSourcesInStrictMode;
        // Drops the cached metadata so the next getDataSourceMetadata call loads it again under
        // the new mode.
        dataSourceMetadata = null;
    }

    /**
     * Strict mode - sources are not resolved by matching path id or item id only.
     */
    public boolean isCheckSourcesInStrictMode() {
        return checkSourcesInStrictMode;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public TimeZone getTimeZone() {
        if (timeZone == null) {
            // With no zone set on this object, the zone held by TimeZoneContextHolder for the
            // current context is used.
            return TimeZoneContextHolder.getTimeZone();
        }
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    @Override
    public Map getExtraReportParameters() {
        // Returns an empty map whatever has been put into extraReportParameters.
        return Collections.emptyMap();
    }

    @Override
    public JRDataset getDataset() {
        return null;
    }

    @Override
    public Field findField(String name) {
        return fieldMap.get(name);
    }

    @Override
    public Field findField(String name, Field.Kind kind) {
        // The kind argument plays no part; lookup is by name only, like the one-argument overload.
        return fieldMap.get(name);
    }

    /**
     * An existing field with the same name is replaced at its current list position, without the
     * defaulting and source check that addField does. A new name is appended through addField.
     */
    public void setField(AdhocField field) {
        Field origField = findField(field.getName());
        if (origField == null) {
            addField(field);
        } else {
            fieldMap.put(field.getName(), field);
            replaceField(fieldList, field);
            onUpdate();
        }
    }

    /**
     * Replaces the field with the same name.
     */
    protected <T extends Field> void replaceField(List<T> list, T field) {
        // Only the first entry with a matching name is replaced; the list is left unchanged when
        // no name matches.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equals(field.getName())) {
                list.set(i, field);
                break;
            }
        }
    }

    /*
     * Always appended to end of fieldList
     */

    public void addField(AdhocField field) {
        // Mask and aggregate are taken from the field's own properties only when not already set.
        // They stay null when those properties are absent.
        if (field.getMask() == null) {
            field.setMask(field.getPropertyMap().get("defaultMask"));
        }
        if (field.getAggregateFunction() == null) {
            field.setAggregateFunction(field.getPropertyMap().get("defaultAgg"));
        }
        // With no report URI set, any report held from earlier is dropped when a field is added.
        if (reportURI == null) {
            report = null;
        }
        if (field.getDisplay() == null) {
            if (field.getName() == null) {
                throw new IllegalArgumentException("field has neither name nor display set");
            }
            field.setDisplay(field.getName());
        }
        // Example: display "Total sales" gives base name "TotalSales"; if that name is taken, the
        // loop tries "TotalSales_1", then "TotalSales_2", and so on until a free name is found.
        if (field.getName() == null) {
            String baseName = getValidId(field.getDisplay());
            String name = baseName;
            int i = 1;
            while (fieldMap.containsKey(name)) {
                name = baseName + "_" + i++;
            }
            field.setName(name);
        }

        // Runs before the field is stored, so a reference in its expression to its own name finds
        // no field in fieldMap and is recorded as a plain source.
        checkSources(field);

        fieldList.add(field);
        fieldMap.put(field.getName(), field);
        // Clears the cached field usage and bumps the version.
        onUpdate();
    }

    @Override
    public void deleteField(String name) {
        // Goes through findField first, so removing an unknown name leaves everything, including
        // the version, unchanged.
        Field f = findField(name);
        if (f != null) {
            fieldList.remove(f);
            fieldMap.remove(f.getName());
            onUpdate();
        }
    }

    /**
     * Unlike deleteField, this does not call onUpdate, so the version and the cached field usage
     * are not touched.
     */
    public void clearFieldList() {
        fieldList.clear();
        fieldMap.clear();
    }

    protected void checkSources(AdhocField field) {
        // Only calculated fields have their sources recomputed; other fields keep whatever sources
        // they already carry.
        if (field.isCalculated()) {
            ExpressionEvaluator evaluator = getFieldExpressionEvaluator();
            // Unites the sources found in the field's main expression with those in its aggregate
            // expression. A null expression contributes an empty set.
            Sets.SetView<SourceDescriptor> sourceDescriptors = Sets.union(
                    getSources(field.getExpressionObject(evaluator)), getSources(field.getAggregateExpressionObject(evaluator)));
            // Copies the union because Sets.union returns a live view of the two sets.
            field.setSources(sourceDescriptors.immutableCopy());
        }
    }


    /**
     * Builds a Java-identifier-like name. Characters that cannot appear in an identifier are
     * dropped, and any character that follows whitespace is upper-cased. Example: "2nd total
     * amount" begins with a digit, so '_' is prepended, giving "_2ndTotalAmount". An empty string
     * makes chars[0] throw ArrayIndexOutOfBoundsException.
     */
    protected String getValidId(String s) {
        StringBuffer validChars = new StringBuffer();
        char[] chars = s.toCharArray();
        if (!Character.isJavaIdentifierStart(chars[0])) {
            validChars.append('_');
        }
        boolean precedingSpace = false;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isJavaIdentifierPart(chars[i])) {
                char c = chars[i];
                if (precedingSpace) {
                    c = Character.toUpperCase(c);
                    precedingSpace = false;
                }
                validChars.append(c);
            } else if (Character.isWhitespace(chars[i])) {
                precedingSpace = true;
            }
        }
        return validChars.toString();
    }


    public int getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(int fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getDataSourceURI() {
        return dataSourceURI;
    }

    public void setDataSourceURI(String dataSourceURI) {
        this.dataSourceURI = dataSourceURI;
        // Also records the URI in extraReportParameters under "datasourceURI".
        extraReportParameters.put("datasourceURI", dataSourceURI);
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String type) {
        customType = type;
    }

    public String getReportURI() {
        return reportURI;
    }

    public void setReportURI(String reportURI) {
        this.reportURI = reportURI;
    }

    public String getReportUriString() {
        // Strips a single leading "repo:" prefix. For example, "repo:/reports/sales" becomes
        // "/reports/sales"; URIs without the prefix are returned unchanged.
        return reportURI != null ? reportURI.replaceFirst("^repo:", "") : null;
    }

    /**
     * Without a handler this always returns null. Otherwise the object is created once, by init
     * when no bytes are stored or by deserialize when they are, and is then cached.
     */
    public Object getCustomData() {
        if (customDataHandler == null) {
            return null;
        }
        if (customData == null) {
            if (serializedCustomData == null) {
                customData = customDataHandler.init();
            } else {
                customData = customDataHandler.deserialize(serializedCustomData);
            }
        }
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    /**
     * Clearing the object makes the next getCustomData deserialize these bytes rather than return
     * an earlier object.
     */
    public void setSerializedCustomData(byte[] data) {
        serializedCustomData = data;
        customData = null;
    }

    /**
     * With a handler present, the in-memory object, once read or set, is serialized as it stands
     * on every call, without first going through getCustomData. Until then the stored bytes are
     * returned as they are.
     */
    public byte[] getSerializedCustomData() {
        if (customDataHandler != null && customData != null) {
            serializedCustomData = customDataHandler.serialize(customData);
        }
        return serializedCustomData;
    }

    public void setCustomDataHandler(CustomAdhocDataHandler customDataHandler) {
        this.customDataHandler = customDataHandler;
    }

    /**
     * Object.clone gives a shallow copy. The field list and map are then rebuilt from cloned
     * fields, so the copy's fields can change independently of the original's.
     */
    public AdhocAbstractMetadata clone() {
        try {
            AdhocAbstractMetadata newdata = (AdhocAbstractMetadata) super.clone();

            ArrayList<AdhocField> newFieldList = new ArrayList<>();
            if (fieldList != null) {
                for (AdhocField field : fieldList) {
                    AdhocField clonedField = (AdhocField) field.clone();
                    newFieldList.add(clonedField);
                }
            }
            // At this point newdata still shares the original's evaluator, so addField's
            // checkSources on the copied fields evaluates through that evaluator. Each addField
            // also increments newdata's version.
            newdata.setFieldList(newFieldList);

            // Restores the original's version, undoing the increments made by setFieldList.
            newdata.version = version;

            if (fieldExpressionEvaluator != null) {
                // The evaluator is cloned and, when it resolves fields, rebound to the copy, so
                // variables resolve against the copy's fields rather than the original's.
                newdata.fieldExpressionEvaluator = (ExpressionEvaluator) fieldExpressionEvaluator.clone();
                if (newdata.fieldExpressionEvaluator instanceof FieldResolvingExpressionEvaluator) {
                    ((FieldResolvingExpressionEvaluator) newdata.fieldExpressionEvaluator).setFieldResolver(newdata);
                }
            }

            return newdata;
        } catch (CloneNotSupportedException e) {
            // Wraps the checked exception so that clone declares no checked exceptions.
            throw new IllegalStateException("highly unlikely", e);
        }
    }

    public AdhocField changeFieldAttributeOrMeasure(String name, boolean toMeasure, boolean deleteOldFieldCheck) {
        // Always throws in this class.
        throw new RuntimeException("method changeFieldAttributeOrMeasure not implemented.  It is for Adhoc Crosstab's only.");
    }

    public abstract List<AdhocDimension> getNonMeasureDimensions();

    public abstract AdhocDimension getMeasuresDimension();

    public abstract List<AdhocField> getMeasures();

    public abstract List<AdhocDimension> getDimensions();

    public abstract String updateTo5dot6FunctionName(String functionName);

    protected void createExpressionEvaluator(BeanFactory factory, String beanName) {
        // The evaluator comes from the bean factory. When it can resolve fields, it is bound to
        // this object so that variables name this metadata's fields; setFieldExpressionEvaluator
        // does no such binding.
        fieldExpressionEvaluator = (ExpressionEvaluator) factory.getBean(beanName);
        if (fieldExpressionEvaluator instanceof FieldResolvingExpressionEvaluator) {
            ((FieldResolvingExpressionEvaluator) fieldExpressionEvaluator).setFieldResolver(this);
        }
    }

    public void setFieldExpressionEvaluator(ExpressionEvaluator fieldExpressionEvaluator) {
        this.fieldExpressionEvaluator = fieldExpressionEvaluator;
    }

    public ExpressionEvaluator getFieldExpressionEvaluator() {
        return fieldExpressionEvaluator;
    }

    /*
     * Conversion between field names and aliased names; the identity here,
     * subclasses may override these methods
     */

    public String namesToAliases(String origExprString) throws DomELParsingException {
        return origExprString;
    }

    public String aliasesToNames(String aliasedExprString) throws DomELParsingException {
        return aliasedExprString;
    }

    /**
     * Maps each field name to the names its expression references, found through lookups as the
     * transformer walks the expression. A name that matches no field is recorded as it stands. The
     * result stays null while no evaluator is set; otherwise it is cached until onUpdate. Because
     * it is a list multimap, a name referenced twice appears twice.
     */
    public Multimap<String, String> getFieldNamesUsed() {
        if (fieldsUsed == null && getFieldExpressionEvaluator() != null) {
            final ImmutableListMultimap.Builder result = ImmutableListMultimap.builder();
            for (Field f : getFieldList()) {
                // Fields without an expression string get a null expression here and add no
                // entries.
                Expression expression = getFieldExpression(f.getName());
                if (expression != null) {
                    CalculatedFieldTransformer.ExpressionLookup expressionLookup = new CalculatedFieldTransformer.ExpressionLookup() {
                        @Override
                        public Expression lookupExpression(Variable v) {
                            AdhocField field = (AdhocField) findField(v.getFullName());
                            if (field != null) {
                                result.put(f.getName(), field.getName());
                                return field.getExpressionObject(getFieldExpressionEvaluator());
                            } else {
                                result.put(f.getName(), v.getFullName());
                                return null;
                            }
                        }
                    };
                    CalculatedFieldTransformer exprProcessor = new CalculatedFieldTransformer(getFieldExpressionEvaluator(), expressionLookup);
                    // The transformed result is discarded; the call is made so that the lookup
                    // above records the names it meets.
                    exprProcessor.get(expression);
                }
            }
            fieldsUsed = result.build();
        }
        return fieldsUsed;
    }

    @Override
    public Expression lookupExpression(Variable var) {
        // Unlike the lookups in getFieldNamesUsed and getSources, this one throws for an unknown
        // name instead of recording it.
        AdhocField f = (AdhocField) findField(var.getFullName());
        if (f != null) {
            return f.getExpressionObject(getFieldExpressionEvaluator());
        } else {
            throw new IllegalArgumentException("No field found for name '" + var.getFullName() + "'");
        }
    }

    /**
     * Turns source descriptors into user-facing labels: the display of the field whose name equals
     * the source id, or the raw id when no field matches. Equal labels collapse in the result set.
     * A null set fails at checkNotNull.
     */
    public Set<String> getLabels(Set<SourceDescriptor> srcs) {
        Preconditions.checkNotNull(srcs);
        Set<String> unresolvedSourcesToNotify = Sets.newHashSet();
        for (SourceDescriptor src : srcs) {
            Field field = findField(src.getId());
            unresolvedSourcesToNotify.add(field != null ? field.getDisplay() : src.getId());
        }
        return unresolvedSourcesToNotify;
    }

    @Deprecated
    protected boolean existsInSource(AdhocField f) {
        // With no domain query there is nothing to check against, so every field counts as
        // present. A name the query's evaluator rejects with IllegalArgumentException counts as
        // absent.
        if (getDomainQuery() == null) {//no domain query to check against
            return true;
        }
        try {
            return getDomainQuery().getExpressionEvaluator().parseExpression(f.getName()) != null;
        } catch (IllegalArgumentException e) {
            //no field with such name exists in the query
            return false;
        }
    }

    /**
     * Matches descriptors whose full id equals the given descriptor's id; checkReferences uses it
     * as the first fallback when strict mode is off.
     */
    private static class IsEqualsPathId implements Predicate<SourceDescriptor> {
        private final String sourceId;

        private IsEqualsPathId(SourceDescriptor source) {
            this.sourceId = source.getId();
        }

        @Override
        public boolean apply(SourceDescriptor sourceDescriptor) {
            return sourceId.equals(sourceDescriptor.getId());
        }
    }

    /**
     * Matches descriptors whose ids give equal results from MetadataRetriever.parseItemName;
     * checkReferences uses it as the second fallback when strict mode is off.
     */
    private static class IsEqualsItemId implements Predicate<SourceDescriptor> {
        private final String sourceItemId;

        private IsEqualsItemId(SourceDescriptor source) {
            this.sourceItemId = MetadataRetriever.parseItemName(source.getId());
        }

        @Override
        public boolean apply(SourceDescriptor sourceDescriptor) {
            String sourceDescriptorItemId = MetadataRetriever.parseItemName(sourceDescriptor.getId());
            return sourceItemId.equals(sourceDescriptorItemId);
        }
    }

    /**
     * Collects the sources a calculated expression depends on. A variable naming another field
     * contributes that field's stored sources, and the field's expression is returned to the
     * transformer. A variable naming no field becomes a new SourceDescriptor of its own name. A
     * null expression gives an empty set.
     */
    protected ImmutableSet<SourceDescriptor> getSources(final Expression expression) {
        final ExpressionEvaluator evaluator = getFieldExpressionEvaluator();
        final ImmutableSet.Builder<SourceDescriptor> result = new ImmutableSet.Builder<SourceDescriptor>();
        if (expression != null) {
            CalculatedFieldTransformer exprProcessor = new CalculatedFieldTransformer(evaluator, new CalculatedFieldTransformer.ExpressionLookup() {
                @Override
                public Expression lookupExpression(Variable v) {
                    AdhocField field = (AdhocField) findField(v.getFullName());
                    if (field != null) {
                        result.addAll(field.getSources());
                        return field.getExpressionObject(getFieldExpressionEvaluator());
                    } else {
                        result.add(SourceDescriptor.of(v.getFullName()));
                        return null;
                    }
                }
            });
            exprProcessor.get(expression);
        }
        return result.build();
    }

    public boolean isDomain() {
        return false;
    }

    /**
     * Resolves every field's source descriptors against the available data source metadata in two
     * passes. Non-calculated fields go first and fill processed and processedById. Calculated
     * fields go second and reuse those instances, so equal sources end up shared across fields.
     */
    public void checkReferences() {
        final Map<SourceDescriptor, SourceDescriptor> processed = Maps.newHashMap();
        final Multimap<String, SourceDescriptor> processedById = LinkedListMultimap.create();
        ImmutableMap<SourceDescriptor, Optional<PresentationObject>> available = getDataSourceMetadata();

        Function<SourceDescriptor, String> getPathId = new Function<SourceDescriptor, String>() {
            @Override
            public String apply(SourceDescriptor input) {
                return input.getId();
            }
        };
        Multimaps.index(available.keySet(), getPathId);

        Function<SourceDescriptor, SourceDescriptor> getSourceDescriptor = new Function<SourceDescriptor, SourceDescriptor>() {
            @Override
            public SourceDescriptor apply(SourceDescriptor input) {
                return input;
            }
        };
        // Maps each available descriptor to itself, so an expected descriptor that equals a key
        // can fetch the stored instance together with that instance's type and kind.
        ImmutableListMultimap<SourceDescriptor, SourceDescriptor> descriptorsRegistry = Multimaps.index(available.keySet(), getSourceDescriptor);

        for (ReferenceDescriptor ref : (List<ReferenceDescriptor>) (List) getFieldList()) {

            // Calculated fields are left for the second pass, after the sources they can reuse
            // have been processed.
            if (ref instanceof Field && ((AdhocField) ref).isCalculated()) {
                continue;
            }

            ref.checkSources();
            for (SourceDescriptor expectedSource : ref.getSources()) {
                // A source already handled for an earlier field is skipped, so each distinct
                // descriptor is resolved once.
                if (processed.containsKey(expectedSource)) {
                    continue;
                }

                if (available.containsKey(expectedSource)) {
                    SourceDescriptor dsDescriptor = Iterables.getFirst(descriptorsRegistry.get(expectedSource), expectedSource);
                    final SourceDescriptor source;
                    // An expected kind of ANY takes the data source's type and kind. A kind that
                    // disagrees with the data source's is replaced by the data source's own
                    // descriptor. A matching kind is simply marked resolved.
                    if (expectedSource.getKind() == SourceDescriptor.Kind.ANY) {
                        source = expectedSource.resolveAs(dsDescriptor.getType(), dsDescriptor.getKind());
                    } else if (expectedSource.getKind() != dsDescriptor.getKind()) {
                        source = dsDescriptor;
                    } else {
                        source = expectedSource.resolved();
                    }
                    processed.put(source, source);
                    processedById.put(source.getId(), source);
                } else {
                    // A source missing from the metadata is marked resolved when checks for views
                    // are skipped, and unresolved otherwise. In non-strict mode, a match by full
                    // id is tried first and a match by parsed item id second; either one copies
                    // the matched type and kind through classify.
                    SourceDescriptor source = isSkipCheckSourcesForViews() ? expectedSource.resolved() : expectedSource.unresolved();

                    Optional<SourceDescriptor> resoledByPathId = checkSourcesInStrictMode ? Optional.<SourceDescriptor>absent() : FluentIterable.from(available.keySet()).firstMatch(new IsEqualsPathId(source));
                    if (resoledByPathId.isPresent()) {
                        source.resolvedPathId();
                        source.classify(resoledByPathId.get().getType(), resoledByPathId.get().getKind());
                    } else {

                        Optional<SourceDescriptor> resoledByItemId = checkSourcesInStrictMode ? Optional.<SourceDescriptor>absent() : FluentIterable.from(available.keySet()).firstMatch(new IsEqualsItemId(source));
                        if (resoledByItemId.isPresent()) {
                            // For an item-id match, the recorded resolution depends on whether the
                            // types also agree.
                            if (source.getType().equals(resoledByItemId.get().getType())) {
                                source.resolvedItemIdAndType();
                            } else {
                                source.resolvedItemId();
                            }
                            source.classify(resoledByItemId.get().getType(), resoledByItemId.get().getKind());
                        }

                    }

                    registerProcessed(source, processed, processedById);
                }
            }
        }

        // The second pass recomputes each calculated field's sources and replaces each one with
        // the processed instance when one exists. An untyped source takes the first processed
        // descriptor with the same id, or becomes unresolved when none exists. A typed but unknown
        // source is marked unresolved and registered, so later fields share that instance.
        for (ReferenceDescriptor ref : getDependentReferences()) {

            if (ref instanceof Field && ((AdhocField) ref).isCalculated()) {
                checkSources((AdhocField) ref);

                ImmutableSet.Builder<SourceDescriptor> refSources = ImmutableSet.builder();

                for (SourceDescriptor expectedSource : ref.getSources()) {

                    SourceDescriptor source;
                    if (processed.containsKey(expectedSource)) {
                        source = processed.get(expectedSource);
                    } else {
                        if (expectedSource.getType() == null) {
                            Collection<SourceDescriptor> processedSources = processedById.get(expectedSource.getId());
                            if (processedSources.isEmpty()) {
                                source = expectedSource.unresolved();
                            } else {
                                source = processedSources.iterator().next();
                            }
                        } else {
                            source = expectedSource.unresolved();
                            registerProcessed(source, processed, processedById);
                        }
                    }
                    // When checks for views are skipped, a source that is still unresolved is
                    // marked resolved before it is stored on the field.
                    if (isSkipCheckSourcesForViews() && !source.isResolved()) {
                        source.resolved();
                    }


                    refSources.add(source);
                }
                ref.setSources(refSources.build());
            }
        }
    }

    /**
     * Records the source in both lookups so that later matching by equality and by id sees the
     * same instance.
     */
    protected void registerProcessed(SourceDescriptor source, Map<SourceDescriptor, SourceDescriptor> processed, Multimap<String, SourceDescriptor> processedById) {
        processed.put(source, source);
        processedById.put(source.getId(), source);
    }

    @Override
    public <R extends ReferenceDescriptor> Set<R> getDependentReferences() {
        // Returns an immutable snapshot of the field list; fields that are equal collapse into one
        // entry.
        return (ImmutableSet<R>) ImmutableSet.copyOf(getFieldList());
    }

    @Override
    public ImmutableMap<SourceDescriptor, Optional<ReferenceDescriptor>> getDependentReferences(Set<SourceDescriptor> srcDescriptors) {
        // Gives each requested descriptor the field whose name equals the descriptor's id when
        // that field is a ReferenceDescriptor, and absent otherwise; the keys follow the input
        // set's iteration order.
        return Maps.toMap(srcDescriptors, new Function<SourceDescriptor, Optional<ReferenceDescriptor>>() {
            @Override
            public Optional<ReferenceDescriptor> apply(SourceDescriptor input) {
                Field field = findField(input.getId());
                return (field instanceof ReferenceDescriptor) ? Optional.of((ReferenceDescriptor) field) : Optional.<ReferenceDescriptor>absent();
            }
        });
    }

    public <R extends ReferenceDescriptor> Set<R> getEditableReferences() {
        // Only calculated fields count as editable references.
        return (ImmutableSet<R>) FluentIterable.from(getFieldList())
                .filter(new Predicate<AdhocField>() {
                    @Override
                    public boolean apply(AdhocField input) {
                        return input.isCalculated();
                    }
                }).toSet();
    }

    @Override
    public boolean normalizeReferences() {
        // Uses DeleteAllUnresolvedAndRefreshMetadata as the default strategy and returns whatever
        // the strategy reports.
        return normalizeReferences(new DeleteAllUnresolvedAndRefreshMetadata());
    }

    @Override
    public boolean normalizeReferences(NormalizationStrategy<? super AdhocMetadata> strategy) {
        return strategy.normalizeReferences(this);
    }

    /**
     * Every field change must pass through here so that getFieldNamesUsed rebuilds its cache and
     * the version moves on.
     */
    protected void onUpdate() {
        fieldsUsed = null;
        version++;
    }

    /**
     * Parses exprString with the field evaluator and rethrows a parse failure as RuntimeException.
     * With no expression string, it returns the evaluator's variable for fieldName when
     * returnVarIfNoExpression is true, and null otherwise. Requires the evaluator to be set.
     */
    public Expression getFieldExpression(String fieldName, String exprString, boolean returnVarIfNoExpression) {
        Expression expr = null;
        if (exprString != null) {
            try {
                expr = getFieldExpressionEvaluator().parseExpression(exprString);
            } catch (DomELParsingException e) {
                throw new RuntimeException("couldn't parse field expression '" + exprString + "'");
            }
        } else if (returnVarIfNoExpression) {
            expr = getFieldExpressionEvaluator().getVariable(fieldName);
        }
        return expr;
    }

    public Expression getFieldExpression(AdhocField field, boolean returnVarIfNoExpression) {
        return getFieldExpression(field.getName(), field.getExpression(), returnVarIfNoExpression);
    }

    /**
     * Throws for an unknown name, and returns null for a known field that has no expression
     * string.
     */
    public Expression getFieldExpression(String fieldName) {
        AdhocField f = (AdhocField) findField(fieldName);
        if (f != null) {
            return getFieldExpression(fieldName, f.getExpression(), false);
        } else {
            throw new IllegalArgumentException("No field found for name '" + fieldName + "'");
        }
    }

    public boolean isOLAP() {
        return false;
    }

    /**
     * The parameter is always stored, but it is passed to the evaluator only when the evaluator
     * supports its value. The evaluator must already be set.
     */
    public void setParameter(Parameter p) {
        parameterMap.put(p.getName(), p);
        if (getFieldExpressionEvaluator().supportsParameterValue(p.getValue())) {
            getFieldExpressionEvaluator().setParameter(p.getName(), p.getValue(), p.getType());
        }
    }

    public Parameter getParameter(String paramName) {
        return parameterMap.get(paramName);
    }

    public int getVersion() {
        return version;
    }

    protected void setVersion(int version) {
        this.version = version;
    }

    /**
     * Does nothing in this class.
     */
    public void initAggregateExpression(AdhocField field) {

    }

    /**
     * Delegates to the evaluator's validator, passing the evaluator itself as context.
     */
    public Object evalFormula(String func, Object[] args) {
        return fieldExpressionEvaluator.getExpressionValidator().evalFormula(fieldExpressionEvaluator,
                func, args);
    }

    public DataStrategyControl getDataStrategyControl() {
        return dataStrategyControl;
    }

    public void setDataStrategyControl(DataStrategyControl dsc) {
        dataStrategyControl = dsc;
    }

    public AbstractSemanticLayerDataSet getDomainQuery() {
        return domainQuery;
    }

    public void setDomainQuery(AbstractSemanticLayerDataSet domainQuery) {
        this.domainQuery = domainQuery;
    }

    public boolean isDatasourceADomain() {
        return false;
    }

    public Integer getDatasourceMaxRows() {
        return null;
    }

    public SemanticLayerFactory getSemanticLayerFactory() {
        return null;
    }

    public SchemaImpl getSchema() {
        return null;
    }

    public ResourceBundle getBundle() {
        return resourceBundle;
    }

    /**
     * Returns the container's first resource cast to ResourceBundle, or null when the container is
     * null or holds no resources. A first resource of another type makes the cast throw
     * ClassCastException.
     */
    protected ResourceBundle initResourceBundle(AdhocEngineService adhocEngine, ResourceContainer resourceContainer) {
        if (resourceContainer == null) {
            return null;
        }

        return (ResourceBundle) Iterables.getFirst(resourceContainer.getResources(), (ResourceBundle) null);
    }


    public Field.Kind getDefaultKind(AdhocField field) {
        return getDefaultKind(field.getProperty("dimensionOrMeasure"), field.getType());
    }

    /**
     * An explicit, case-sensitive "Dimension" or "Measure" setting wins; otherwise numeric types
     * default to MEASURE and all others to DIMENSION. Example: a numeric field whose property is
     * "Dimension" still gets DIMENSION.
     */
    public static Field.Kind getDefaultKind(String dimensionOrMeasure, String type) {
        //an explicit dimension or measure setting takes precedence over the type check.
        if ("Dimension".equals(dimensionOrMeasure)) {
            return Field.Kind.DIMENSION;
        } else if ("Measure".equals(dimensionOrMeasure)) {
            return Field.Kind.MEASURE;
        }

        if (TypeUtil.isNumeric(type)) {
            return Field.Kind.MEASURE;
        } else {
            return Field.Kind.DIMENSION;
        }
    }

    /**
     * Loads the metadata through the retriever on first call and caches it until
     * setCheckSourcesInStrictMode clears it.
     */
    public ImmutableMap<SourceDescriptor, Optional<PresentationObject>> getDataSourceMetadata() {
        if (dataSourceMetadata == null) {
            MetadataRetriever dsMetadataRetriever = getMetadataRetriever();
            dataSourceMetadata = dsMetadataRetriever.getMetadata();
        }
        return dataSourceMetadata;
    }

    /**
     * Factory method that lets a subclass supply its own retriever.
     */
    protected MetadataRetriever getMetadataRetriever() {
        return new MetadataRetriever(this);
    }

    public int getDataSourceVersion() {
        return dataSourceVersion;
    }

    public void setDataSourceVersion(int dataSourceVersion) {
        this.dataSourceVersion = dataSourceVersion;
    }

    public int getBaseDataSourceVersion() {
        return baseDataSourceVersion;
    }

    public void setBaseDataSourceVersion(int baseDataSourceVersion) {
        this.baseDataSourceVersion = baseDataSourceVersion;
    }

    public boolean isUseDataSourcePresentation() {
        return useDataSourcePresentation;
    }

    public void setUseDataSourcePresentation(boolean dataSourcePresentation) {
        this.useDataSourcePresentation = dataSourcePresentation;
    }

    public boolean hasModifiedLabels() {
        return hasModifiedLabels;
    }

    public void setHasModifiedLabels(boolean hasModifiedLabels) {
        this.hasModifiedLabels = hasModifiedLabels;
    }

    public boolean isSkipCheckSourcesForReports() {
        return skipCheckSourcesForReports;
    }

    public void setSkipCheckSourcesForReports(boolean skipCheckSourcesForReports) {
        this.skipCheckSourcesForReports = skipCheckSourcesForReports;
    }

    public boolean isSkipCheckSourcesForViews() {
        return skipCheckSourcesForViews;
    }

    public void setSkipCheckSourcesForViews(boolean skipCheckSourcesForViews) {
        this.skipCheckSourcesForViews = skipCheckSourcesForViews;
    }

    /**
     * dataSource must be an AdhocDataView, or the cast throws ClassCastException. The custom type
     * is copied when one is set. When custom data exists, its serialized bytes go into the view's
     * "customData" resource: newCustomData is named and added if the resource is missing, and the
     * existing resource's bytes are overwritten otherwise.
     */
    public void saveCustomData(ReportDataSource dataSource, FileResource newCustomData) {
        AdhocDataView dataView = (AdhocDataView) dataSource;
        if (getCustomType() != null) {
            dataView.getAdhocState().setCustomType(getCustomType());
        }
        // With a handler and no stored bytes, getCustomData creates the initial object here, so
        // that object is what gets saved.
        if (getCustomData() != null) {
            FileResource cdFile = dataView.getResourceLocal("customData");
            if (cdFile == null) {
                cdFile = newCustomData;
                cdFile.setName("customData");
                cdFile.setLabel("customData");
                cdFile.setFileType("img");
                cdFile.setData(getSerializedCustomData());
                dataView.addResource(cdFile);
            } else {
                cdFile.setData(getSerializedCustomData()); //will overwrite old byte array, could delete resource instead and create a new one.
            }
        }
    }
}
