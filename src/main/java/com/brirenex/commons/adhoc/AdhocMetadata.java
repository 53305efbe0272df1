package com.brirenex.commons.adhoc;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;
import com.brirenex.commons.dataset.expr.DomELParsingException;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolver;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.service.ReportDataSourceService;

import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRReport;

/**
 * The fields an ad hoc view can use (of a topic, domain, domain query or OLAP cube), grouped into
 * dimensions and measures, with the evaluator of their expressions and the references they keep
 * to the data source.
 */
public interface AdhocMetadata extends FieldResolver {

    List<AdhocField> getFieldList();

    Map<String, AdhocField> getFieldMap();

    void setFieldList(List<AdhocField> fieldList);

    void setFieldNumber(int fieldNumber);

    Field findField(String name);

    Field findField(String name, Field.Kind kind);

    void addField(AdhocField field);

    void setField(AdhocField field);

    void deleteField(String name);

    AdhocField changeFieldAttributeOrMeasure(String name, boolean toMeasure, boolean deleteOldFieldCheck);

    List<AdhocDimension> getDimensions();

    List<AdhocDimension> getNonMeasureDimensions();

    AdhocDimension getMeasuresDimension();

    AdhocDimension getDimension(String name);

    List<AdhocField> getMeasures();

    boolean isOLAP();

    ExpressionEvaluator getFieldExpressionEvaluator();

    Expression getFieldExpression(String fieldName);

    Expression getFieldExpression(AdhocField field, boolean returnVarIfNoExpression);

    void initAggregateExpression(AdhocField field);

    void initFieldMasks(AdhocFormattingMaskResolver maskResolver, TimeZone timeZone);

    String namesToAliases(String expression) throws DomELParsingException;

    String aliasesToNames(String aliasedExpression) throws DomELParsingException;

    String updateTo5dot6FunctionName(String functionName);

    /**
     * For each field, the names of the fields its expression uses.
     */
    Multimap<String, String> getFieldNamesUsed();

    Set<String> getLabels(Set<SourceDescriptor> sources);

    void checkReferences();

    <R extends ReferenceDescriptor> Set<R> getDependentReferences();

    ImmutableMap<SourceDescriptor, Optional<ReferenceDescriptor>> getDependentReferences(Set<SourceDescriptor> sources);

    boolean normalizeReferences();

    boolean normalizeReferences(NormalizationStrategy<? super AdhocMetadata> strategy);

    int getVersion();

    String getDataSourceURI();

    int getDataSourceVersion();

    /**
     * The data source version the fields were last refreshed from.
     */
    int getBaseDataSourceVersion();

    void setBaseDataSourceVersion(int baseDataSourceVersion);

    ReportDataSourceService getDataSourceService();

    String getReportURI();

    void setReportURI(String reportURI);

    String getReportUriString();

    Locale getLocale();

    ResourceBundle getBundle();

    /**
     * Base name of the resource bundle of the labels.
     */
    String getResourceBundle();

    String getAdhocReportType();

    JRDataset getDataset();

    Map getExtraReportParameters();

    Map<String, JRParameter> getQueryParameters();

    /**
     * Class name of the query parameter of that name, or null when there is none.
     */
    String getQueryParameterType(String parameterName);

    boolean isDatasourceADomain();

    /**
     * Row limit of the data source, or null when it sets none.
     */
    Integer getDatasourceMaxRows();

    JRReport generateReport(boolean includeCalcFields, boolean resetDisplay);

    AdhocMetadata clone();

    /**
     * Stores the custom data of the fields as the "customData" file resource of the data view;
     * newCustomData is used when the view has none yet.
     */
    void saveCustomData(ReportDataSource dataSource, FileResource newCustomData);
}
