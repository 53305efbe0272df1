/*
 * Maps field references from query parts to ResolvedDataSourceFieldInfo entries, building
 * data-source fields through suppliers when a key is new. Lookups use three maps: this resolver's
 * own ordered record, a common map shared with other resolvers, and a client-field map. For string
 * references the client map is checked first, so a client id leads to its underlying field.
 * getResolvedFields and getResolvedNames reflect only what this instance touched, in first-seen
 * order. The class also serves an expression evaluator as its FieldResolver.
 */
package com.brirenex.ji.remote.query.analyzer;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.FieldResolver;
import com.brirenex.jasperserver.dto.adhoc.query.ClientField;
import com.brirenex.jasperserver.dto.adhoc.query.ClientFieldReference;
import com.brirenex.jasperserver.dto.adhoc.query.expansion.ClientLevelExpansion;
import com.brirenex.jasperserver.dto.adhoc.query.field.ClientQueryLevel;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceField;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceFields;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceLevel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves AppFields specified by names. Or Creates fields on demand (if not resolved before) using specified suppliers (objects of com.google.common.base.Supplier<T>)
 */
class OnDemandFieldResolver implements FieldResolver {

    /**
     * Holds the keys this instance resolved, in insertion order. A key is added here even when its
     * info came from the common map.
     */
    private Map<String, ResolvedDataSourceFieldInfo> resolvedFields = new LinkedHashMap<String, ResolvedDataSourceFieldInfo>();

    private Map<String, ResolvedDataSourceFieldInfo> commonFields;
    private Map<String, ResolvedClientFieldFieldInfo> clientFields;

    /**
     * Applied only to fields this resolver creates; shared fields that already exist keep their
     * type.
     */
    private String expectedType;

    /**
     * A null common map is replaced by a private one, so nothing is shared. A null client map
     * becomes an empty read-only map.
     */
    public OnDemandFieldResolver(Map<String, ResolvedDataSourceFieldInfo> commonFields, Map<String, ResolvedClientFieldFieldInfo> clientFields) {
        this.commonFields = commonFields == null ? new LinkedHashMap<String, ResolvedDataSourceFieldInfo>() : commonFields;
        this.clientFields = clientFields == null ? Collections.<String, ResolvedClientFieldFieldInfo>emptyMap() : clientFields;
    }

    public OnDemandFieldResolver(Map<String, ResolvedDataSourceFieldInfo> commonFields) {
        this(commonFields, Collections.<String, ResolvedClientFieldFieldInfo>emptyMap());
        this.resolvedFields = new LinkedHashMap<String, ResolvedDataSourceFieldInfo>();
        this.commonFields = commonFields == null ? new LinkedHashMap<String, ResolvedDataSourceFieldInfo>() : commonFields;
    }

    public OnDemandFieldResolver(Map<String, ResolvedDataSourceFieldInfo> commonFields, String expectedType) {
        this(commonFields);
        this.expectedType = expectedType;
    }

    /**
     * Checks this resolver's record, then the common map, and otherwise builds through the
     * supplier and stores the result in both. Example: two resolvers asking for "amount" share one
     * info. The second takes it from the common map and adds it to its own record.
     */
    protected ResolvedDataSourceFieldInfo resolveField(String name, Supplier<DataSourceField> supplier) {
        ResolvedDataSourceFieldInfo info = resolvedFields.get(name);
        if (info == null) {
            info = commonFields.get(name);
            if (info == null) {
                info = new ResolvedDataSourceFieldInfo(supplier.get());
                if (info.field().isPresent() && expectedType != null) {
                    info.field().get().setType(expectedType);
                }
                commonFields.put(name, info);
            }
            resolvedFields.put(name, info);
        }
        return info;
    }

    /**
     * Returns null when the id is unknown or its target key is not yet in the common map. It never
     * creates a field or adds to this resolver's record. A level's key matches the unique level
     * name that findField(ClientQueryLevel) builds.
     */
    protected ResolvedDataSourceFieldInfo resolveClientField(String id) {
        ResolvedClientFieldFieldInfo clientInfo = clientFields.get(id);
        ResolvedDataSourceFieldInfo info = null;
        if (clientInfo != null && clientInfo.field().isPresent()) {
            ClientField clientField = clientInfo.field().get();
            if (clientField instanceof ClientQueryLevel) {
                ClientQueryLevel level = (ClientQueryLevel) clientField;
                String uniqueLevelName = DataSourceLevel.createUniqueLevelName(level.getDimension(), level.getHierarchyName(), level.getFieldName());
                info = commonFields.get(uniqueLevelName);
            } else {
                info = commonFields.get(clientField.getName());

            }
        }
        return info;
    }

    /**
     * An empty name gives missing info without touching any map.
     */
    public ResolvedDataSourceFieldInfo findField(final ClientField field) {
        if (Strings.isNullOrEmpty(field.getName())) {
            return new ResolvedMissingFieldInfo(field);
        } else {
            return resolveField(field.getName(), new Supplier<DataSourceField>() {
                @Override
                public DataSourceField get() {
                    return new DataSourceField(field.getName());
                }
            });
        }
    }

    /**
     * A new level without a dimension uses its field name as its dimension name.
     */
    public ResolvedDataSourceFieldInfo findField(final ClientQueryLevel level) {
        if (Strings.isNullOrEmpty(level.getFieldName())) {
            return new ResolvedMissingFieldInfo(level);
        } else {
            String uniqueLevelName = DataSourceLevel.createUniqueLevelName(level.getDimension(), level.getHierarchyName(), level.getFieldName());
            return resolveField(uniqueLevelName, new Supplier<DataSourceField>() {
                @Override
                public DataSourceField get() {
                    DataSourceLevel dataSourceLevel = new DataSourceLevel();
                    dataSourceLevel.setName(level.getFieldName());
                    dataSourceLevel.setDimensionName(level.getDimension() != null ? level.getDimension() : level.getFieldName());
                    dataSourceLevel.setHierarchyName(level.getHierarchyName());
                    return dataSourceLevel;
                }
            });
        }
    }

    /**
     * Goes through the string lookup, so a client id is tried first. A new key becomes a measure
     * level.
     */
    public ResolvedDataSourceFieldInfo findField(final ClientQueryLevel.ClientLevelAggregationsRef aggregationsRef) {
        String measureLevelName = aggregationsRef.getFieldName();
        return findField(measureLevelName, new Supplier<DataSourceField>() {
            @Override
            public DataSourceField get() {
                return DataSourceFields.dataSourceMeasureLevel();
            }
        });
    }

    public ResolvedDataSourceFieldInfo findField(final ClientLevelExpansion expandable) {
        return findField(expandable.getFieldReference(), new Supplier<DataSourceField>() {
            @Override
            public DataSourceField get() {
                return new DataSourceLevel(expandable.getLevelReference(), expandable.getLevelReference());
            }
        });
    }

    public ResolvedDataSourceFieldInfo findField(final ClientFieldReference field) {
        return findField(field.getFieldReference(), new Supplier<DataSourceField>() {
            @Override
            public DataSourceField get() {
                return new DataSourceField(field.getFieldReference());
            }
        });
    }

    /**
     * Client ids win over data-source fields with the same name. A null or empty reference gives
     * missing info.
     */
    private ResolvedDataSourceFieldInfo findField(final String fieldReference, Supplier<DataSourceField> missedFieldSupplier) {
        if (Strings.isNullOrEmpty(fieldReference)) {
            return new ResolvedMissingFieldInfo(fieldReference);
        } else {
            ResolvedDataSourceFieldInfo fieldInfo = resolveClientField(fieldReference);
            if (fieldInfo == null) {
                fieldInfo = resolveField(fieldReference, missedFieldSupplier);
            }
            return fieldInfo;
        }
    }

    /**
     * Called while expressions are parsed. Names that are client ids are not registered as
     * data-source fields, and every non-null name returns a BaseField typed Object, whatever the
     * real field type is.
     */
    @Override
    public Field findField(final String name) {
        if (name == null) {
            return null;
        }
        if (!clientFields.containsKey(name)) {
            resolveField(name, new Supplier<DataSourceField>() {
                @Override
                public DataSourceField get() {
                    return new DataSourceField(name);
                }
            });
        }
        return new BaseField(name, Object.class.getName());
    }

    /**
     * The kind is ignored.
     */
    public Field findField(String name, Field.Kind kind) {
        return findField(name);
    }

    /**
     * Returns an immutable snapshot that later resolutions do not change.
     */
    public List<ResolvedDataSourceFieldInfo> getResolvedFields() {
        return ImmutableList.copyOf(resolvedFields.values());
    }

    /**
     * Returns the ids of the recorded infos, in the same order, as a new mutable list.
     */
    public List<String> getResolvedNames() {
        return Lists.newArrayList(Collections2.transform(resolvedFields.values(), new Function<ResolvedFieldInfo, String>() {
            @Override
            public String apply(ResolvedFieldInfo info) {
                return info.getId();
            }
        }));
    }
}
