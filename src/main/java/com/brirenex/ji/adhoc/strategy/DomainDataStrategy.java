/*
 * Builds the data side of ad hoc queries over a domain (semantic layer): it decides whether this
 * strategy applies, assembles the base dataset a compiled query reads from, and chooses which
 * filters run in the database query and which run in memory. getBaseQueryDataSet gathers the field
 * names a query needs, maps each presentation id to a domain resource id, and passes the map to
 * resolveDataSet. resolveDataSet builds a dataset of field references or cloned memory fields and
 * registers every column on the CompiledDomainQuery. addFilterCalculations adds a row-level
 * security filter ahead of the base class's dynamic filter, and it must run before doGroupQuery is
 * tested. When the entire dataset is loaded into memory, query grouping is switched off and
 * sorting plus the dynamic, query and security filters move into memory.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.expr.AbstractOperator;
import com.brirenex.commons.dataset.expr.CalculatedFieldTransformer;
import com.brirenex.commons.dataset.expr.Expression;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.Operator;
import com.brirenex.commons.dataset.expr.ParameterVariable;
import com.brirenex.commons.dataset.expr.Range;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.query.QueryValidationException;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.QueryField;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.DataSetReference;
import com.brirenex.commons.semantic.dsimpl.FieldReference;
import com.brirenex.commons.semantic.dsimpl.JRQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.ResourceVariable;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.MemoryDataSet;
import com.brirenex.commons.semantic.impl.QueryFieldImpl;
import com.brirenex.commons.semantic.impl.QueryImpl;
import com.brirenex.commons.semantic.impl.ResourceAccessGrantImpl;
import com.brirenex.commons.semantic.impl.ResourceAccessGrantListImpl;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.common.domain.ValidationErrors;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorImpl;
import com.brirenex.jasperserver.api.common.domain.impl.ValidationErrorsImpl;
import com.brirenex.jasperserver.dto.executions.QueryExecutionsErrorCode;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.metadata.AdhocDomainMetadata;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.query.AbstractQuery;
import com.brirenex.ji.adhoc.query.AdhocMultiLevelQuery;
import com.brirenex.ji.adhoc.query.AdhocQueryField;
import com.brirenex.ji.adhoc.query.CompiledQuery;
import com.brirenex.ji.adhoc.strategy.calc.ConstantCalcFieldTransformer;
import com.brirenex.ji.adhoc.strategy.calc.DomainFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRValueParameter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends the common domain strategy; the inherited isLoadEntireDatasetToMemory flag switches much
 * of the behaviour below between pushing work into the query and doing it over in-memory rows.
 */
public class DomainDataStrategy extends CommonDomainDataStrategy
{
    protected static final Log log = LogFactory.getLog(DomainDataStrategy.class);

    /**
     * Read only by canPushDownFilter: when true, COMPLEX subfilters stay in memory; when false,
     * which is the default for a boolean field, they are pushed into the query.
     */
    private boolean applyComplexFilterInMemory;

    /**
     * Domain metadata is accepted outright. Topic metadata whose schema holds a memory dataset
     * wrapping a JR query is accepted only in whole-dataset mode. Anything else needs both a
     * domain original query and a domain data source.
     */
    public boolean isValid()
    {
        if (getAdhocData() instanceof AdhocDomainMetadata)
        {
            return true;
        }
        else if (isDatasourceAJRQueryDataSet())
        {
            return isLoadEntireDatasetToMemory();
        }

        return isOriginalQueryADomainQuery() && getAdhocData().isDatasourceADomain();
    }

    /**
     * Scans the topic schema's resources for a MemoryDataSet whose source is a JRQueryDataSet;
     * returns false for non-topic metadata, a null schema or a null resource list.
     */
    private boolean isDatasourceAJRQueryDataSet()
    {
        if (getAdhocData() instanceof AdhocTopicMetadata)
        {
            SchemaImpl schema = ((AdhocTopicMetadata) getAdhocData()).getSchema();
            if (schema != null && schema.getResources() != null)
            {
                for (Object resource : schema.getResources())
                {
                    if (resource instanceof MemoryDataSet && ((MemoryDataSet) resource).getSource() instanceof JRQueryDataSet)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns null, so this strategy supplies no per-dimension grouping of subfilters.
     */
    public Map<String, List<SubFilter>> getFiltersByDimension(AdhocState state) throws Exception
    {
        return null;
    }

    /**
     * Grouping in the query is disabled in whole-dataset mode; otherwise the base class decides.
     */
    protected boolean doGroupQuery(AbstractSemanticLayerDataSet ds, CompiledDomainQuery cq)
    {
        return !isLoadEntireDatasetToMemory() && super.doGroupQuery(ds, cq);
    }

    /**
     * Whole-dataset mode always requires sorting in memory; otherwise the base class decides.
     */
    protected boolean isSortInMemoryRequired(CompiledQuery cq)
    {
        return isLoadEntireDatasetToMemory() || super.isSortInMemoryRequired(cq);
    }

    @Override
    protected AbstractSemanticLayerDataSet getBaseQueryDataSet(CompiledQuery cq) throws Exception
    {
        Set<String> queryFields;

        // In whole-dataset mode every metadata field is requested, whatever the query displays,
        // except calculated fields and fields whose udds_mapping property names one of the five
        // mapping types listed in the switch.
        if (isLoadEntireDatasetToMemory())
        {
            queryFields = new LinkedHashSet<String>();

            for (AdhocField f : getAdhocData().getFieldList())
            {
                if (f.isCalculated())
                {
                    continue;
                }

                String uddsMapping = f.getProperty("udds_mapping");
                if (uddsMapping != null)
                {
                    // valueOf throws IllegalArgumentException if the property holds a name that is
                    // not a MappingType constant; mapping types not listed in the switch fall
                    // through and are added.
                    AdhocDDSField.MappingType type = AdhocDDSField.MappingType.valueOf(uddsMapping);
                    switch (type) {
                        case COLUMN_DISCRIMINATOR:
                        case ROW_DISCRIMINATOR:
                        case COLUMN_RAW_VALUE:
                        case ROW_RAW_VALUE:
                        case MEASURE:
                            continue;
                    }
                }

                queryFields.add(f.getName());
            }
        }
        else
        {
            queryFields = new LinkedHashSet<String>();
            // Without an execution query the set starts empty here and can only gain filter
            // variables below.
            if (cq.getExecutionQuery() != null)
            {
                for (com.brirenex.commons.formula.Field f : cq.getExecutionQuery().getFieldList(getAdhocData()))
                {
                    // A calculated AdhocQueryField that is missing from the ad hoc metadata is
                    // skipped only for multi-level queries; for other query types its name is
                    // still added, and the removal pass below drops only names that findField
                    // resolves as calculated.
                    boolean isFieldInvalid = f instanceof AdhocQueryField && f.isCalculated() &&
                            getAdhocData().findField(f.getName()) == null;
                    if (isFieldInvalid && cq.getExecutionQuery() instanceof AdhocMultiLevelQuery)
                    {
                        log.debug("AdhocQueryField [" + f.getName() + "] is not added to BaseQueryDataSet because it is not found in adhoc metadata.");
                        continue;
                    }
                    queryFields.add(f.getName());
                }
            }
        }

        // Variables read by the optimized filter are added as well, after metadata calculated
        // fields are expanded into their underlying expressions, so the base dataset carries every
        // column the filter evaluates; names that are query parameters are left out.
        if (((AbstractQuery)cq.getExecutionQuery()).getOptimizedFilter() != null)
        {
            Expression filterExp = ((AbstractQuery)cq.getExecutionQuery()).getOptimizedFilter().getAllFiltersExpression();
            if (filterExp != null)
            {
                Expression filterWithMetaDataExpressionsResolved = expandMetadataCalculatedFields(filterExp);
                for (Variable v : ExpressionEvaluator.getVariables(filterWithMetaDataExpressionsResolved))
                {
                    if (!cq.getQueryParameters().containsKey(v.getFullName()))
                    {
                        queryFields.add(v.getFullName());
                    }
                }
            }
        }


        // now remove all the adhoc-calc fields
        Iterator<String> fi = queryFields.iterator();
        // Names that resolve to calculated ad hoc fields are dropped, since those values are
        // computed from other columns rather than fetched; names that findField does not know are
        // kept.
        while (fi.hasNext())
        {
            Field f = getAdhocData().findField(fi.next());
            if (f != null && f.isCalculated())
            {
                fi.remove();
            }
        }

        // NOTE now we need to map the query fields to resource fields
        // and for expressions, map the vars to QueryFields

        Map<String, String> fieldMap = new LinkedHashMap<String, String>();

        // Every remaining name gets an entry, even with a null resource id; resolveDataSet then
        // turns a null mapping into an unavailable field or a missing-field error.
        for (String queryFieldId : queryFields)
        {
            // presentationId (queryFieldID) -> resourceId
            // note this will include folder names etc. only the last piece counts
            String resourceId = presentationIdToResourceId(queryFieldId);
            // include it, even if no resourceId found
            fieldMap.put(queryFieldId, resourceId);
        }

        // Only in whole-dataset mode are fields from datasets that hold none of the displayed
        // fields removed; the non-memory path relies on the query's own field list.
        if (isLoadEntireDatasetToMemory())
        {
            filterOutUnreferencedIslands(fieldMap, cq, getSchema());
        }

        // The set's insertion order carries through fieldMap into the dataset's column order.
        return resolveDataSet(getSchema(), fieldMap, cq);
    }

    /**
     * Returns the id of the dataset that owns the resource field, or null for a null id, an id
     * with no resource, or a constant-expression field.
     */
    private String getParentResourceId(String resourceId, SchemaImpl schema)
    {
        if (resourceId != null)
        {
            SemanticLayerField slf = (SemanticLayerField) schema.getResourceObjectById(resourceId);
            if (slf != null && !slf.isConstantExpression())
            {
                return slf.getParent().getId();
            }
        }
        return null;
    }

    /**
     * Collects the parent dataset ids of the execution query's fields, then removes fieldMap
     * entries whose parent lies outside that set. Entries with no resolvable parent are kept, and
     * if no query field has a parent the map is left unchanged. Example: the query shows only a
     * field under parent P1 while fieldMap also holds a field under P2; the P2 entry is removed.
     */
    private void filterOutUnreferencedIslands(Map<String, String> fieldMap, CompiledQuery cq, SchemaImpl schema)
    {
        Set<String> parentResourceIds = new HashSet<String>();
        if (cq.getExecutionQuery() != null)
        {
            for (com.brirenex.commons.formula.Field f : cq.getExecutionQuery().getFieldList(getAdhocData()))
            {
                String resourceId = presentationIdToResourceId(f.getName());
                String parentResourceId = getParentResourceId(resourceId, schema);
                if (parentResourceId != null)
                {
                    parentResourceIds.add(parentResourceId);
                }
            }
        }

        if (parentResourceIds.isEmpty())
        {
            return;
        }

        Iterator<Map.Entry<String, String>> it = fieldMap.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> entry = it.next();
            String parentResourceId = getParentResourceId(entry.getValue(), schema);
            if (parentResourceId != null && !parentResourceIds.contains(parentResourceId))
            {
                // This will filter out islands that contain fields but no field is displayed
                it.remove();
            }
        }
    }

    /**
     * PresentationId -> ResourceId
     * <p/>
     * strip out JRXML JIDS. Just the last element is the ID.
     *
     * @param fieldId the presentation id
     * @return the corresponding resource id
     */
    protected String presentationIdToResourceId(String fieldId)
    {
        // Example: the presentation id "sales.region.city" gives the item id "city"; an
        // IllegalArgumentException from the lookup is swallowed, so the method then returns null
        // just as for an unknown item.
        String[] parts = fieldId.split("\\.");
        String itemId = parts[parts.length - 1];
        Item i = null;
        try
        {
            i = (Item) getSchema().getPresentationObjectById(itemId);
        }
        catch (IllegalArgumentException e)
        {
        }
        return i == null ? null : i.getResourceId();
    }


    /**
     * Resolves fields that do not have an entry in the Expression Map in AdhocData.
     */
    public Expression resolveCalculatedField(Variable var, ExpressionEvaluator eval)
    {
        return resolveCalculatedField(var, eval, false);
    }


    /**
     * Ad hoc calculated fields resolved by the base class take priority; only when none is found
     * and skipDomainCalcFields is false is the domain field's own expression used. The field comes
     * from a ResourceVariable's resource when there is one, otherwise from the schema after
     * converting the variable name from presentation id to resource id.
     */
    public Expression resolveCalculatedField(Variable var, ExpressionEvaluator eval, boolean skipDomainCalcFields)
    {
        // this handles the adhoc type calcs
        Expression adhocExpression = super.resolveCalculatedField(var, eval);

        // need to handle the domain ones.
        if (adhocExpression == null && !skipDomainCalcFields)
        {
            SemanticLayerField field = null;
            if ((Object) var instanceof ResourceVariable)
            {
                ResourceVariable resourceVar = (ResourceVariable) (Object) var;
                Object obj = resourceVar.getResource();
                if (obj instanceof SemanticLayerField)
                {
                    field = (SemanticLayerField) obj;
                }
            }

            if (field == null)
            {
                String resId = presentationIdToResourceId(var.getName());
                field = (SemanticLayerField) getSchema().getResourceObjectById(resId);
            }

            //At this point we should have found our field
            Expression expr = (field == null) ? null : field.getFieldExpression();

            // An operator expression that has no external Java type is given the field's declared
            // type; one that already has a type, or a field without a type, is left as is.
            if (expr != null
                    && expr instanceof AbstractOperator
                    && ((AbstractOperator) expr).getExternalJavaType() == null
                    && field.getType() != null)
            {
                ((AbstractOperator) expr).setExternalJavaType(field.getType());
            }

            // Null when no field was found or the field has no expression, telling the caller the
            // variable is not a domain calculated field.
            return expr;
        }

        return adhocExpression;
    }

    /**
     * Turns on ignore-resources on this strategy before the base class builds the runtime dataset.
     */
    public DataSet getRuntimeDataSet(CompiledQuery cq) throws Exception
    {
        try
        {
            setIgnoreResources(true);
            return super.getRuntimeDataSet(cq);
        }
        finally
        {
        }
    }

    /**
     * Map<fieldId, fullResourceId> -> AbstractSemanticLayerDataset
     * the fieldIds will be the qualified resourceIds
     *
     * @param schema   the meta model
     * @param fieldMap a map where the key is the adhoc presentation id and the value is the corresponding domain resourceId
     * @throws Exception as appropriate
     */
    protected AbstractSemanticLayerDataSet resolveDataSet(SchemaImpl schema, Map<String, String> fieldMap, CompiledQuery cq) throws Exception
    {
        // Ends up as the base dataset's reference when any field is not memory-backed, else the JR
        // query source's reference, else a new schema dataset created with the name "null".
        Object dataSet = null; // the dataset object (memory or reference)
        List<ColumnInfo> fieldList = new ArrayList<ColumnInfo>();
        String dsid = null;
        AbstractSemanticLayerDataSet baseDataSet = null;
        // Resource ids read by the formulas of selected calculated fields; those not already
        // selected are added later as hidden columns.
        Set<String> calcFieldRefIds = new HashSet<String>();
        // Linked set, so the error message lists missing names in the order they were met and each
        // only once.
        Set<String> missingFields = new LinkedHashSet<String>();
        AbstractSemanticLayerDataSet sourceDS = null;

        // Rewrites the expressions of fields it flags with isToTransform; applied to selected
        // fields, to the fields their formulas reference, and to hidden columns.
        ConstantCalcFieldTransformer constantCalcFieldTransformer = new ConstantCalcFieldTransformer(schema.getEvaluator());

        for (Map.Entry<String, String> mapEntry : fieldMap.entrySet())
        {
            String queryFieldId = mapEntry.getKey();
            String fullResourceId = mapEntry.getValue();

            if (queryFieldId.equalsIgnoreCase("Measures"))
            {
                // this is the auto-added measure column - don't use it.
                continue;
            }

            SemanticLayerField newField;
            if (fullResourceId == null)
            {
                // query field without a resource mapping: use the schema's un-mapped SL field, if any
                newField = schema.getUnavailableField(queryFieldId);
                // A query field with no resource mapping and no unavailable field is recorded
                // rather than failing at once, so all missing names are reported together after
                // the loop.
                if (newField == null)
                {
                    missingFields.add(queryFieldId);
                    continue;
                }
                ((CompiledDomainQuery) cq).addQueryField(queryFieldId, newField.getId(), newField.getType());
            }
            else
            {
                // A resource id that does not resolve is recorded as missing the same way.
                SemanticLayerField f = (SemanticLayerField) schema.getResourceObjectById(fullResourceId);
                if (f == null)
                {
                    missingFields.add(fullResourceId);
                    continue;
                }

                // Memory-backed fields are cloned before being changed, so setId and the constant
                // transformation act on the clone rather than the schema's field object.
                if (f.getDataSet() instanceof MemoryDataSet)
                {
                    newField = (SemanticLayerField) f.clone();
                    if (constantCalcFieldTransformer.isToTransform(f))
                    {
                        constantCalcFieldTransformer.transform(newField);
                    }

                    // The first memory field whose memory dataset wraps a JRQueryDataSet fixes
                    // sourceDS; from then on, including for that field, clones keep their own ids
                    // instead of taking the full resource id.
                    if (sourceDS == null && ((MemoryDataSet) f.getDataSet()).getSource() != null && ((MemoryDataSet) f.getDataSet()).getSource() instanceof JRQueryDataSet)
                    {
                        sourceDS = (AbstractSemanticLayerDataSet) ((MemoryDataSet) f.getDataSet()).getSource();
                    }
                    if (sourceDS == null)
                    {
                        newField.setId(fullResourceId);
                    }
                }
                else
                {
                    // All non-memory fields must share one parent dataset: the first fixes dsid,
                    // baseDataSet and the reference dataset, and a field under another parent
                    // throws IllegalArgumentException.
                    String parentId = f.getParent().getId();
                    if (dsid == null)
                    {
                        dsid = parentId;
                        baseDataSet = (AbstractSemanticLayerDataSet) schema.getResourceObjectById(dsid);
                        dataSet = baseDataSet.getReference();
                    }
                    else if (!parentId.equals(dsid))
                    {
                        throw new IllegalArgumentException("field " + f.getId() + " has a different parent (" + parentId + ") than others in list (" + dsid + ")");
                    }

                    // NOTE wrap in a calculation
                    newField = new FieldReference(f.getId(), f.getId(), true);
                    // Outside whole-dataset mode the reference column is marked as not in the
                    // result set; in whole-dataset mode it stays in.
                    if (!isLoadEntireDatasetToMemory())
                    {
                        newField.setInResultSet(false);
                    }
                }

                // if field has a calculation, then add the calculated var refs to the list
                if (f.getFieldExpression() != null)
                {
                    // For a field with a formula, the transformer walks that formula, with
                    // lookupExpression supplying the formula of any variable that is itself a
                    // calculated field, and collects every variable reached so those columns can
                    // be added as hidden columns.
                    operatorTypeSanity(f);

                    // Copied to a final local so the anonymous class can read it; it holds
                    // whatever baseDataSet is at this point in the loop, so it is still null while
                    // only memory-backed fields have been seen.
                    final AbstractSemanticLayerDataSet baseDS = baseDataSet;
                    CalculatedFieldTransformer xform = new CalculatedFieldTransformer(schema.getEvaluator(),
                            new CalculatedFieldTransformer.ExpressionLookup()
                            {
                                public Expression lookupExpression(Variable var)
                                {
                                    Expression formula = null;
                                    SemanticLayerField f = null;
                                    if (baseDS != null)
                                    {
                                        // Prefers the base dataset's column, then the schema
                                        // resource; a referenced constant-calc formula is
                                        // transformed the same way as the field's own.
                                        f = (SemanticLayerField) baseDS.getColumnInfo(var.getFullName());
                                    }
                                    if (f == null)
                                    {
                                        f = (SemanticLayerField) schema.getResourceObjectById(var.getFullName());
                                    }
                                    if (f != null)
                                    {
                                        formula = f.getFieldExpression();
                                        if (formula != null && constantCalcFieldTransformer.isToTransform(f))
                                        {
                                            formula = constantCalcFieldTransformer.get(formula);
                                        }
                                    }
                                    return formula;
                                }
                            });

                    Expression fieldExpression = f.getFieldExpression();
                    if (constantCalcFieldTransformer.isToTransform(f))
                    {
                        fieldExpression = constantCalcFieldTransformer.get(fieldExpression);
                    }

                    xform.get(fieldExpression); // prime the vars.

                    for (Variable v : xform.getVariables())
                    {
                        calcFieldRefIds.add(v.getFullName());
                    }
                }

                ((CompiledDomainQuery) cq).addQueryField(queryFieldId, newField.getId(), f.getType());
            }

            // Unavailable fields and resolved fields both enter the column list in fieldMap order.
            fieldList.add(newField);
        }

        // Fallback when no non-memory field set the dataset.
        if (dataSet == null)
        {
            if (sourceDS != null)
            {
                dataSet = sourceDS.getReference();
            }
            else
            {
                dataSet = schema.createDataSet("null");
            }
        }

        // Raised before columns are attached, so a dataset with missing fields never gets its
        // column list.
        throwExceptionForMissingFields(missingFields);

        ((AbstractSemanticLayerDataSet) dataSet).setColumnInfoList(fieldList);

        // if the fieldList already has a field in the set, need to remove as those will be fully added already.
        for (ColumnInfo f : fieldList)
        {
            // Hidden columns are added only for referenced ids not already selected; example: a
            // calculated field over A and B with A selected adds only B.
            calcFieldRefIds.remove(f.getId());
        }

        // NOTE now add the calcFieldRefs as invisible fields
        for (String calcFieldRef : calcFieldRefIds)
        {
            // A hidden column is a clone of the base dataset's column when one exists; otherwise
            // the schema resource is cloned, transformed if needed and given the reference id;
            // references that resolve nowhere are skipped without error.
            SemanticLayerField f = null;
            if (baseDataSet != null)
            {
                f = (SemanticLayerField) baseDataSet.getColumnInfo(calcFieldRef);
                if (f != null)
                    f = (SemanticLayerField) f.clone();
            }
            if (f == null)
            {
                f = (SemanticLayerField) schema.getResourceObjectById(calcFieldRef);
                if (f != null)
                {
                    f = constantCalcFieldTransformer.cloneAndTransformIfNeeded(f);
                    f.setId(calcFieldRef);
                }
            }

            if (f != null)
            {
                log.debug("adding calc field ref with id " + f.getId());

                // Kept out of the result set and registered on the query by id and type only, with
                // no presentation id.
                f.setInResultSet(false);
                ((AbstractSemanticLayerDataSet) dataSet).addColumnInfo(f);
                ((CompiledDomainQuery) cq).addQueryField(f.getId(), f.getType());
            }
        }

        return (AbstractSemanticLayerDataSet) dataSet;
    }

    /**
     * Builds one QUERY_METADATA_FIELDS_NOT_FOUND validation error whose argument is the whole
     * set's string form; an empty set passes.
     */
    protected void throwExceptionForMissingFields(Set<String> missingFields)
    {
        if (!missingFields.isEmpty())
        {
            ValidationErrors errors = new ValidationErrorsImpl();
            errors.add(new ValidationErrorImpl(QueryExecutionsErrorCode.QUERY_METADATA_FIELDS_NOT_FOUND.getCode(), new Object[]{missingFields.toString()}, null, null));
            throw new QueryValidationException(errors);
        }
    }

    /**
     * A MemoryDataSet is returned as is. Any other source is treated as a DataSetReference: its
     * grants are cleared and its parameter values set from all report parameters, then its
     * references are resolved and the base class builds the memory dataset.
     */
    @Override
    protected MemoryDataSet createMemoryDataSetFromSource(AbstractSemanticLayerDataSet sourceDS, CompiledQuery cq) throws Exception
    {
        if (sourceDS instanceof MemoryDataSet)
        {
            return (MemoryDataSet) sourceDS;
        }

        DataSetReference dsref = (DataSetReference) (Object) sourceDS;
        dsref.setResourceGrants(null);
        dsref.setParameterValues(((CompiledDomainQuery) cq).getAllReportParameters());

        AbstractSemanticLayerDataSet resultDS = dsref.resolveReferencesEntry();
        return super.createMemoryDataSetFromSource(resultDS, cq);
    }

    /**
     * A dataset that is not a DataSetReference returns early, so neither the security filter nor
     * the base class's dynamic filter is added for it.
     */
    protected void addFilterCalculations(AbstractSemanticLayerDataSet queryDS, boolean withParams, CompiledQuery cq) throws Exception
    {
        if (!((Object) queryDS instanceof DataSetReference)) return;

        // Enforces call order: filters must be registered before the grouping decision, because
        // isDoGroupQueryTested being set means doGroupQuery has already been evaluated for this
        // query.
        if (((CompiledDomainQuery)cq).isDoGroupQueryTested())
        {
            throw new RuntimeException("make sure you call addFilterCalculations() before testing doGroupQuery()");
        }

        ExpressionEvaluator eval = getAdhocData().getFieldExpressionEvaluator();

        // add security filter
        Expression securityFilter = getSecurityFilter((DataSetReference) (Object) queryDS);
        if (securityFilter != null)
        {
            // The same in-memory flag is logged and passed to the DomainFilter, so the log matches
            // where the security filter runs.
            log.debug("security filter in " + (isApplySecurityFilterInMemory() ? "memory: " : "query: ") + securityFilter);
            // NOTE "true" means do in memory, false means leave in query.
            ((CompiledDomainQuery)cq).addHybridCalculation(new DomainFilter(this, eval, queryDS, securityFilter, isApplySecurityFilterInMemory(), (CompiledDomainQuery)cq));
        }

        // now do what's in the base class (dynamic filter)
        super.addFilterCalculations(queryDS, withParams, cq);
    }

    /**
     * applyComplexFilterInMemory
     *
     * @return boolean
     */
    public boolean isApplyComplexFilterInMemory()
    {
        return applyComplexFilterInMemory;
    }

    /**
     * setApplyComplexFilterInMemory
     *
     * @param inmem boolean
     */
    public void setApplyComplexFilterInMemory(boolean inmem)
    {
        applyComplexFilterInMemory = inmem;
    }

    /**
     * Takes the part before the dot of each two-part column name, so "orders.amount" gives
     * "orders"; null names and names without exactly one dot, such as "amount" or "a.b.c", are
     * logged and contribute nothing.
     */
    private Set<String> getUsedAliases(DataSetReference dsref)
    {
        Set<String> dsUsedAliases = new HashSet<String>();

        for (ColumnInfo colInfo : dsref.getFieldList())
        {
            if (colInfo.getName() == null)
            {
                log.warn("null column name");
                continue;
            }

            String[] parts = colInfo.getName().split("\\.");
            if (parts.length != 2)
            {
                log.warn("Column name has more then one dot:" + colInfo.getName());
                continue;
            }
            dsUsedAliases.add(parts[0]);
        }

        return dsUsedAliases;
    }

    /**
     * Builds new grant lists with the same keys and ids, holding copies of only those grants that
     * force a join or whose parsed expression refers to an alias the dataset uses; grants whose
     * parsed expression is null are dropped. Example: with aliases {orders}, a grant that only
     * refers to customers is dropped unless it forces a join.
     */
    private Map<String, ResourceAccessGrantList> limitToRequestedFields(DataSetReference dsref,
                                                                        Map<String, ResourceAccessGrantList> accessGrantListMap)
    {
        Set<String> dsUsedAliases = getUsedAliases(dsref);
        Map<String, ResourceAccessGrantList> ret = new HashMap<String, ResourceAccessGrantList>();

        for (Map.Entry<String, ResourceAccessGrantList> entry : accessGrantListMap.entrySet())
        {
            ResourceAccessGrantList agList = new ResourceAccessGrantListImpl();
            agList.setId(entry.getValue().getId());
            for (ResourceAccessGrant accessGrant : entry.getValue().getAccessGrants())
            {
                Expression accessGrantExpression =
                        accessGrant.getParsedExpression(dsref.getExpressionEvaluator());

                if (accessGrantExpression == null) continue;

                Set<String> aliasesInFilter =
                        new AbstractSemanticLayerDataSet.DataSetReferenceFinder().getReferences(accessGrantExpression);

                if (accessGrant.isForceJoin() ||
                        CollectionUtils.containsAny(dsUsedAliases, aliasesInFilter))
                {
                    ResourceAccessGrant newAccessGrant = new ResourceAccessGrantImpl();
                    newAccessGrant.copyFrom(accessGrant);
                    agList.getAccessGrants().add(newAccessGrant);
                }
            }
            ret.put(entry.getKey(), agList);
        }

        return ret;
    }

    /**
     * Returns null when the schema has no security resolver. Otherwise the narrowed grant lists go
     * to the base dataset's getFilter, and an Operator result is parenthesised so it stays one
     * unit when joined with other filter terms.
     */
    protected Expression getSecurityFilter(DataSetReference dsref)
    {
        SemanticLayerSecurityResolver securityResolver = getSchema().getSecurityResolver();
        if (securityResolver != null)
        {
            Map<String, ResourceAccessGrantList> agListMap = securityResolver.
                    getRelevantResourceAccessGrantLists();

            agListMap = limitToRequestedFields(dsref, agListMap);

            Expression expression = dsref.getBaseDataSet().getFilter(agListMap);
            if (expression instanceof Operator)
            {
                ((Operator) expression).setParen(true);
            }
            return expression;
        }
        return null;
    }


    /**
     * Each report parameter, unwrapped from JRValueParameter, is set under its key with the ad hoc
     * metadata's type on both the given evaluator and the metadata's field expression evaluator,
     * each only if that evaluator supports the value.
     */
    void addParameters(ExpressionEvaluator eval, Map reportParameters)
    {
        Iterator pei = reportParameters.entrySet().iterator();
        while (pei.hasNext())
        {
            Map.Entry entry = (Map.Entry) pei.next();

            String varName = (String) entry.getKey();

            Object value = entry.getValue();
            if (value instanceof JRValueParameter) value = ((JRValueParameter) value).getValue();

            String type = getAdhocData().getQueryParameterType(varName);

            if (eval.supportsParameterValue(value))
            {
                eval.setParameter(varName, value, type);
            }
            ExpressionEvaluator fee = getAdhocData().getFieldExpressionEvaluator();
            if (fee.supportsParameterValue(value))
            {
                fee.setParameter(varName, value, type);
            }
        }
    }

    /**
     * <p/>
     * If there is an original query that has been set on this adhoc, use it to create an initial
     * list of subfilters.
     */
    protected List<SubFilter> getInitialSubFilterList(Map reportParameters)
    {
        // Starts from the base class list and appends one subfilter for each top-level AND term of
        // the original query's filter string, if there is one; a filter of three AND-ed conditions
        // gives three subfilters.
        List<SubFilter> subFilterList = super.getInitialSubFilterList(reportParameters);

        try
        {
            String queryFilterString = null;
            QueryImpl origQuery = getOriginalQuery(null);
            if (origQuery != null)
            {
                queryFilterString = origQuery.getQueryFilterString();
            }

            // if there is a query filter, use it to init the subfilter list.
            if (queryFilterString != null)
            {
                ExpressionEvaluator evaluator = getSchema().getEvaluator();
                // add the parameter values
                addParameters(evaluator, reportParameters);

                // parse first, then split. See if we can use anything as is.
                Set<String> undefinedVariables = evaluator.getUndefinedReferences(queryFilterString);
                // Undefined references are only logged; parsing still goes ahead.
                if (undefinedVariables.size() > 0) log.warn("found undefined variables: " + undefinedVariables);

                // The parse result is cast to Operator; any exception from this point through
                // subfilter creation is rethrown wrapped in a RuntimeException.
                Operator queryFilter = (Operator) evaluator.parseExpression(queryFilterString);
                List<Expression> querySubExprs = evaluator.splitAnd(queryFilter);

                for (Expression subExpr : querySubExprs)
                {
                    //======== Get the filter source enum value
                    SubFilter.Source source = SubFilter.Source.COMPLEX;
                    // A term starts as COMPLEX; one whose first operand is a variable becomes a
                    // no-prompt data chooser, and a prompt one when its second operand is a
                    // parameter variable or a range whose start is a variable. Those parameters
                    // are replaced in place by literals of their report values.
                    Operator subOp = null;
                    if (subExpr instanceof Operator) subOp = (Operator) subExpr;
                    Variable lhs = null;
                    if (subOp != null && subOp.getOperand(0) instanceof Variable) lhs = (Variable) subOp.getOperand(0);

                    try
                    {
                        if (lhs != null)
                        {
                            source = SubFilter.Source.DATA_CHOOSER_NO_PROMPT;
                            if (subOp.getOperands().size() >= 2)
                            {
                                if (subOp.getOperand(1) instanceof ParameterVariable)
                                {
                                    source = SubFilter.Source.DATA_CHOOSER_PROMPT;
                                    subOp.getOperands().set(1, replaceVariable(evaluator, (Variable) subOp.getOperand(1), reportParameters));
                                }
                                else if (subOp.getOperand(1) instanceof Range)
                                {
                                    //Handle case where start and/or end range
                                    //value is a parameter
                                    Range range = (Range) subOp.getOperand(1);
                                    if (range.getStart() instanceof Variable)
                                    {
                                        source = SubFilter.Source.DATA_CHOOSER_PROMPT;
                                        range.setStart(replaceVariable(evaluator, (Variable) range.getStart(), reportParameters));
                                        range.setEnd(replaceVariable(evaluator, (Variable) range.getEnd(), reportParameters));
                                    }
                                }
                            }
                        }

                    }
                    catch (NoParamVariableFoundException ex)
                    {
                        // A term whose parameter has no entry in reportParameters is left out
                        // entirely rather than kept as COMPLEX.
                        if (log.isDebugEnabled())
                        {
                            log.debug("initSubFilterList: Skip Param Variable, " + ex.getVariable().getName() + ". The parameter value is not found in ReportParameter");
                        }
                        continue;
                    }

                    //======= Get the sub-filter data type

                    String exprType = null;
                    // Only terms with a left-hand variable get a type; all others are COMPLEX and
                    // get null.
                    if (lhs != null)
                    {
                        exprType = lhs.getObjectType().toString();
                    }

                    // Quotes are marked from the metadata's OLAP flag.
                    SubFilter subFilter = new SubFilter(source, null, exprType, subExpr).setHasQuotes(getAdhocData().isOLAP());
                    subFilterList.add(subFilter);
                    if (log.isDebugEnabled())
                    {
                        log.debug("initSubFilterList: " + subFilter);
                    }
                }
            }

            return subFilterList;
        }
        catch (Exception e)
        {
            throw new RuntimeException("exception initting subfilters", e);
        }
    }


    protected Expression replaceVariable(ExpressionEvaluator evaluator, Variable paramVar, Map reportParameters) throws Exception
    {
        // Looks up the parameter by the variable's name, not its full name; containsKey lets a key
        // mapped to null still pass null to getLiteral, while an absent key throws.
        if (!reportParameters.containsKey(paramVar.getName()))
        {
            throw new NoParamVariableFoundException(paramVar);
        }

        Object paramValue = reportParameters.get(paramVar.getName());

        //Replace with expression Literal
        return evaluator.getLiteral(paramValue);
    }

    /**
     * Checked exception carrying the unresolved variable so the caller can log its name and skip
     * the term.
     */
    class NoParamVariableFoundException extends Exception
    {
        Variable paramVar;

        public NoParamVariableFoundException(Variable paramVar)
        {
            this.paramVar = paramVar;
        }

        Variable getVariable()
        {
            return paramVar;
        }
    }


    protected QueryImpl getQueryForText(CompiledQuery cq, boolean withParams, boolean isValueQuery) throws Exception
    {
        QueryImpl q = createQuery(withParams, (CompiledDomainQuery) cq);
        boolean leaveResources = false;
        // For value queries, resources are kept as soon as any query field has an expression.
        if (isValueQuery)
        {
            for (QueryField qf : q.getQueryFields())
            {
                if (((QueryFieldImpl) qf).getExpression() != null)
                {
                    leaveResources = true;
                }
            }
        }
        // Otherwise the query's resources and every query field's resource id are cleared before
        // it is returned.
        if (!leaveResources)
        {
            // do not need anything here.
            q.setResources(null);
            for (QueryField qf : q.getQueryFields())
            {
                ((QueryFieldImpl) qf).setResourceId(null);
            }
        }
        return q;
    }


    /**
     * override the isApplyDynamicFilterinMemory method to load entire dataset to memory
     * when loadEntireDatasetToMemory is true.
     */
    public boolean isApplyDynamicFilterInMemory()
    {
        return isLoadEntireDatasetToMemory() || super.isApplyDynamicFilterInMemory();
    }

    /**
     * override the isApplyQueryFilterinMemory method to load entire dataset to memory
     * when loadEntireDatasetToMemory is true.
     */
    public boolean isApplyQueryFilterInMemory()
    {
        return isLoadEntireDatasetToMemory() || super.isApplyQueryFilterInMemory();
    }

    /**
     * override the isApplySecurityFilterinMemory method to load entire dataset to memory
     * when loadEntireDatasetToMemory is true.
     */
    public boolean isApplySecurityFilterInMemory()
    {
        // This flag also decides whether the DomainFilter built in addFilterCalculations runs in
        // memory or in the query.
        return isLoadEntireDatasetToMemory() || super.isApplySecurityFilterInMemory();
    }

    /**
     * Returns true when a filter of this source may run in the query. COMPLEX depends only on
     * applyComplexFilterInMemory. When staged, every other source except DATA_CHOOSER_NO_PROMPT
     * stays in memory, whatever the whole-dataset flag says. When not staged, data chooser sources
     * follow the query-filter setting and the rest the dynamic-filter setting, both forced in
     * memory in whole-dataset mode; example: unstaged DATA_CHOOSER_PROMPT with whole-dataset
     * loading returns false.
     */
    public boolean canPushDownFilter(SubFilter.Source source)
    {

        boolean inMemory = false;
        // complex filters
        if (source.equals(SubFilter.Source.COMPLEX))
        {
            if (!isApplyComplexFilterInMemory())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        if (getDataStrategyControl().isStaged())
        {
            // when staged, always apply filters in memory for all non query filters
            if (source != SubFilter.Source.DATA_CHOOSER_NO_PROMPT)
            {
                inMemory = true;
            }
        }
        else
        {
            switch (source)
            {
                case DATA_CHOOSER_NO_PROMPT:
                case DATA_CHOOSER_PROMPT:
                    inMemory = isApplyQueryFilterInMemory();
                    break;
                //dynamic filters
                default:
                    inMemory = isApplyDynamicFilterInMemory();
            }
        }
        return !inMemory;
    }


}
