package com.brirenex.ji.remote.converters.domain.schema;

import com.brirenex.commons.semantic.DataSetResource;
import com.brirenex.commons.semantic.DataSourceElement;
import com.brirenex.commons.semantic.FieldResource;
import com.brirenex.commons.semantic.ResourceObject;
import com.brirenex.commons.semantic.dsimpl.AbstractSemanticLayerDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcBaseDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcQueryDataSet;
import com.brirenex.commons.semantic.dsimpl.JdbcTableDataSet;
import com.brirenex.commons.semantic.dsimpl.SemanticLayerField;
import com.brirenex.commons.semantic.dsimpl.memory.NullDataSet;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.dto.resources.domain.ConstantsResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.DomainSchemaHelper;
import com.brirenex.jasperserver.dto.resources.domain.JoinResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.QueryResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.ResourceSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that translate resource references between legacy semantic layer ids and client
 * domain schema paths, in both directions.
 */
public class LegacySchemaResourceReferenceHelper {

    /**
     * Find correct client representation for specified server resource reference.
     * For this it tries to convert the resource id to the form suitable for
     * requests to the new REST API (like <code>"1Join.1Conacts.Contact_Boost"</code>).
     *
     * <p>That method is not so trivial because for some of such references client has the form of resource path,
     * other has the same click path like in new ji designer. Also in old resources, data sources could be referenced
     * by just data source itself without any names, the same for schemas.
     * Because of that such difference we have to keep good eye on the format of translation.</p>
     *
     * @param resourceId reference coming from resource which should be presented to client
     * @param legacySchema schema whose resource objects could be referenced from processing resource
     * @param dataSourceName name of data source itself
     * @param resources resources of a schema that legacy schema should be converted to
     * @return <code>resourceId</code> that is used to identify resource on the same object on the client side
     *         if it can be found and <code>resourceId</code> itself otherwise
     */
    public static String toClientResourceReference(String resourceId, SchemaImpl legacySchema, String dataSourceName, List<ResourceElement> resources) {
        String result = resourceId;
        SchemaElement resourceElement;
        // An id unknown to the legacy schema throws before any lookup, so the fallback to the
        // original id below applies only to ids that exist on the server.
        ResourceObject referencedObject = legacySchema.getResourceObjectById(resourceId);
        if (referencedObject == null) {
            throw new InvalidReferenceException(resourceId);
        }

        // Try to find resource with resource id as path starting with resource name
        resourceElement = findCorrespondingResourceElement(result, resources, referencedObject);

        // Maybe we should add datasource name to resource path?
        if (resourceElement == null) {
            // For example, data source "ds" and id "orders.id" give "ds.orders.id".
            result = dataSourceName + '.' + resourceId;
            resourceElement = findCorrespondingResourceElement(result, resources, referencedObject);
        }

        if (resourceElement == null) {
            // Resource id does not exists in dto format. Let's try to find resource object with full path with schema
            String schema = getLegacyResourceSchema(referencedObject, legacySchema);
            String prependSchema = prependSchema(resourceId, schema);
            result = prependSchema;
            resourceElement = findCorrespondingResourceElement(result, resources, referencedObject);

            if (resourceElement == null) {
                // No one corresponding object found. Try adding data source to path
                result = dataSourceName + '.' + prependSchema;

                // This check does not match element kinds, so an element of any kind at this path
                // keeps the result and skips the join variants; the kind is still checked at the
                // final gate below.
                if (DomainSchemaHelper.findResourceElement(result, resources) == null) {
                    // Still no success
                    String[] names = prependSchema.split("\\.");
                    // verify that referenced object is nested more than one level...
                    if (names.length == 3) {
                        // Example with names ["J", "T", "f"], data source "ds" and schema "s": the
                        // attempts are "J.ds_T.f", then "J.ds_s_T.f", then "J" plus T without a
                        // leading "s_" plus "f".
                        SchemaElement join = DomainSchemaHelper.findResourceElement(names[0], resources);
                        // and that first level is a join
                        if (join instanceof JoinResourceGroupElement) {
                            // try the possible forms of the joined table name one after another
                            result = names[0] + '.' + dataSourceName + '_' + names[1].replace(".", "_") + '.' + names[2];
                            if (findCorrespondingResourceElement(result, resources, referencedObject) == null) {
                                result = names[0] + '.' + dataSourceName + '_' + prependSchema(names[1], schema).replace(".", "_") + '.' + names[2];
                            }
                            if (findCorrespondingResourceElement(result, resources, referencedObject) == null) {
                                // The last variant is assigned without a check here; the final
                                // gate decides whether it is kept.
                                result = names[0] + '.' + removeSchemaPrefix(names[1], schema) + '.' + names[2];
                            }
                        }
                    }
                }
            }
        }

        // A translated result is accepted only if it maps to an element of the matching kind.
        // Otherwise the original id is returned, so this method never returns null.
        if (resourceElement == null && findCorrespondingResourceElement(result, resources, referencedObject) == null) {
            // Neither initial id no corrected give a result. Returning original resourceId...
            return resourceId;
        }

        return result;
    }

    /**
     * Find corresponding resource element for the resource object specified.
     * Verified by resources types, not by name.
     *
     * @param resourcePath resource path
     * @param resources resources to find resource in
     * @param referencedServerObject referenced resource object
     * @param <T> type of resource element
     * @return the found resource element or <code>null</code> if it cannot be found
     */
    protected static <T extends SchemaElement> T findCorrespondingResourceElement(String resourcePath, List<ResourceElement> resources, ResourceObject referencedServerObject) {
        // Matching is by kind: a field matches a single element, a NullDataSet matches a constants
        // group, a query data set matches a query group, a table with join info matches a join
        // group, and a plain table matches a group whose first element is a single element. The
        // cast to T is unchecked, so a caller expecting the wrong T fails at its own assignment.
        // This returns null when the path is absent or the kinds differ.
        T result = null;
        SchemaElement resourceElement = DomainSchemaHelper.findResourceElement(resourcePath, resources);
        if (referencedServerObject instanceof FieldResource && resourceElement instanceof ResourceSingleElement) {
            result = (T) resourceElement;
        } else if (referencedServerObject instanceof DataSetResource) {
            if (referencedServerObject instanceof NullDataSet && resourceElement instanceof ConstantsResourceGroupElement) {
                result = (T) resourceElement;
            } else if (referencedServerObject instanceof JdbcQueryDataSet && resourceElement instanceof QueryResourceGroupElement) {
                result = (T) resourceElement;
            } else if (referencedServerObject instanceof JdbcTableDataSet) {
                JdbcTableDataSet jdbcTableDataSet = (JdbcTableDataSet) referencedServerObject;
                if (jdbcTableDataSet.getJoinInfo() != null && resourceElement instanceof JoinResourceGroupElement) {
                    // Referenced resource is a root join
                    result = (T) resourceElement;
                } else if (resourceElement instanceof ResourceGroupElement) {
                    // Referenced resource is a "table" - resource group, containing single resource, which exposes this table
                    List<SchemaElement> elements = ((ResourceGroupElement) resourceElement).getElements();
                    if (elements != null && !elements.isEmpty() && elements.get(0) instanceof ResourceSingleElement) {
                        result = (T) resourceElement;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Try to find any schema registered for specified schema.
     * Will return <code>null</code> if schema prefix is not needed for resource reference.
     *
     * @param legacySchema schema which default schema should be found
     * @return default schema if schema is configured or <code>null</code> otherwise
     */
    public static String getDefaultSchema(SchemaImpl legacySchema) {
        // Only the first data source is consulted. When its "defaultSchema" entry is non-empty,
        // the key name "defaultSchema" itself is returned, not the mapped value.
        String declaredDefaultSchema;
        declaredDefaultSchema = legacySchema.getDataSources() != null && !legacySchema.getDataSources().isEmpty() ?
                legacySchema.getDataSources().iterator().next().getSchemaMap().get("defaultSchema") : null;
        return declaredDefaultSchema != null && !declaredDefaultSchema.isEmpty() ? "defaultSchema" : null;
    }

    /**
     * Get schema legacy semantic layer saved the resource with. For old data source which do not
     * support schemas, it will return <code>null</code>.
     *
     * @param referencedObject legacy resource we tries find schema for
     * @param legacySchema schema referenced resource comes from
     * @return schema for specified resource, default schema for specified data source or <code>null</code>
     *         if no schema defined
     */
    protected static String getLegacyResourceSchema(ResourceObject referencedObject, SchemaImpl legacySchema) {
        JdbcTableDataSet table;
        String schema = null;
        // A field resolves its schema through its data set. Query data sets, constants and other
        // objects give null.
        if (referencedObject instanceof SemanticLayerField && ((SemanticLayerField) referencedObject).getDataSet() instanceof JdbcTableDataSet) {
            table = (JdbcTableDataSet) ((SemanticLayerField) referencedObject).getDataSet();
        } else if (referencedObject instanceof JdbcTableDataSet) {
            table = (JdbcTableDataSet) referencedObject;
        } else {
            table = null;
        }

        if (table != null) {
            schema = table.getSchemaAlias();
            if (schema == null) {
                schema = getDefaultSchema(legacySchema);
            }
        }

        return schema;
    }

    /**
     * Verify that <code>given</code> starts with <code>schemaPrefix</code> and if so, remove schema prefix,
     * returning an original string otherwise
     *
     * @param given string that probably starts with schema prefix
     * @param schema schema to be removed
     * @return <code>given</code> string with a schema prefix removed or the given string itself
     */
    protected static String removeSchemaPrefix(String given, String schema) {
        String result = given;
        // For example, "s_orders" with schema "s" gives "orders". Any other string is returned
        // unchanged.
        if (given.startsWith(schema + "_")) {
            result = given.substring(schema.length() + 1);
        }
        return result;
    }

    /**
     * Construct resource id combining <code>schema</code> and <code>resourceId</code>
     *
     * @param resourceId resource id
     * @param schema schema id
     * @return <code>resourceId</code> prepended with <code>schema</code> if it is defined and <code>resourceId</code> itself otherwise
     */
    protected static String prependSchema(String resourceId, String schema) {
        // For example, ("orders.id", "public") gives "public.orders.id". A null or empty schema
        // leaves the id unchanged.
        return (schema == null || schema.isEmpty() ? "" : schema + '.') + resourceId;
    }

    /**
     * Inverse of toClientResourceReference. A null path gives "". Throws
     * ResourcePathConversionException when no candidate exists and the client path itself is not a
     * server id.
     */
    protected static String toServerResourcePath(String clientPath, SchemaImpl legacySchema) {
        if (clientPath == null) {
            return "";
        }
        String[] names = clientPath.split("\\.");
        ResourceObject firstLevelObject = legacySchema.getResourceObjectById(names[0]);
        List<DataSourceElement> dataSourcesElement = legacySchema.getDataSources();
        Set<String> dataSources = new HashSet<String>();
        // Declared data source ids are preferred. Otherwise the ids are gathered from the data
        // sets. The set may stay empty, and then no data source prefix is removed.
        if (dataSourcesElement != null && !dataSourcesElement.isEmpty()) {
            for (DataSourceElement dataSourceElement : dataSourcesElement) {
                dataSources.add(dataSourceElement.getId());
            }
        } else {
            // No data source elements: collect data source ids from the data sets
            List<ResourceObject> resources = legacySchema.getResources();
            if (resources != null) {
                for (ResourceObject resource : resources) {
                    if (resource instanceof AbstractSemanticLayerDataSet) {
                        String datasourceId = ((AbstractSemanticLayerDataSet) resource).getDatasourceId();
                        if (datasourceId != null) {
                            dataSources.add(datasourceId);
                        }
                    }
                }
            }
        }
        String result;
        // The join branch applies only to three-segment paths whose first segment is a data set
        // with join info.
        if (firstLevelObject instanceof JdbcBaseDataSet && ((JdbcBaseDataSet) firstLevelObject).getJoinInfo() != null && names.length == 3) {
            // first of all it is a join
            String dataSourceFreeTableName = removeDataSourceFromPath(names[1], dataSources);
            // First try the table name without data source prefix
            result = names[0] + '.' + dataSourceFreeTableName + '.' + names[2];
            if (legacySchema.getResourceObjectById(result) == null) {
                // This drops everything up to the first "_", so "x_orders" gives "orders". A name
                // without "_" is kept whole, because indexOf returns -1 and the substring starts
                // at 0.
                result = names[0] + '.' + dataSourceFreeTableName.substring(dataSourceFreeTableName.indexOf("_") + 1) + '.' + names[2];
                if ( legacySchema.getResourceObjectById(result) == null && legacySchema.getDataSources() != null && !legacySchema.getDataSources().isEmpty()) {
                    DataSourceElement dataSourceElement = legacySchema.getDataSources().get(0);
                    // HashSet order is unspecified, so if several schemas produce existing ids,
                    // which one wins is not fixed. If none matches, the last candidate tried stays
                    // in result and the final check handles it.
                    Collection<String> schemas = new HashSet<String>(dataSourceElement.getSchemaMap().keySet());
                    schemas.remove("defaultSchema");
                    // consider that path can start with a schema prefix. Try to find it
                    for (String schema : schemas) {
                        result = names[0] + '.' + schema + '_' + dataSourceFreeTableName + '.' + names[2];
                        if (legacySchema.getResourceObjectById(result) != null) {
                            // If resource was found, stop searching
                            break;
                        }
                    }
                }
            }
        } else {
            // client path could be either with dots or underscores - we have to try each and use first existing
            String dataSourceLessPath = removeDataSourceFromPath(clientPath, dataSources);
            result = dataSourceLessPath;
            if (legacySchema.getResourceObjectById(dataSourceLessPath) == null) {
                String schemaLessPass = removeSchemaFromPath(dataSourceLessPath, dataSourcesElement);
                if (legacySchema.getResourceObjectById(schemaLessPass) == null) {
                    // replace dot with underscore
                    result = result.replaceFirst("\\.", "_");
                } else {
                    result = schemaLessPass;
                }
            } else {
                result = dataSourceLessPath;
            }
        }
        // When no candidate resolves, the raw client path is accepted if it is itself a server id.
        // Otherwise the last candidate is reported in the exception.
        if (legacySchema.getResourceObjectById(result) == null) {
            if (legacySchema.getResourceObjectById(clientPath) != null) {
                // The client path itself is a valid server resource id
                return clientPath;
            } else {
                throw new ResourcePathConversionException(result, clientPath, ResourcePathConversionException.Direction.toServer);
            }
        }

        return result;
    }

    /**
     * Remove schema from the given path.
     * Verifies that data sources configured for the specified schema and check every data source for this
     *
     * @param given path to remove schema from
     * @param dataSources data source elements configured for schema
     * @return the specified path with a schema prefix removed if it is in there or the specified path
     * itself
     */
    protected static String removeSchemaFromPath(String given, List<DataSourceElement> dataSources) {
        String result = given;
        if (dataSources == null || dataSources.isEmpty()) {
            return given;
        }

        // Only the first data source's schema names are used, excluding the "defaultSchema" key.
        // Either "." or "_" counts as the separator, and the first match in set order wins, so
        // "public.orders" gives "orders".
        Set<String> schemas = new HashSet<String>(dataSources.get(0).getSchemaMap().keySet());
        schemas.remove("defaultSchema");
        for (String schema : schemas) {
            String schemaDot = schema + '.';
            String schemaUnderscore = schema + '_';
            if (given.startsWith(schemaDot) || given.startsWith(schemaUnderscore)) {
                result = given.substring(schema.length() + 1);
                break;
            }
        }
        return result;
    }

    /**
     * Remove data source prefix or data source itself (without any path) from the given path
     *
     * @param given path to remove data source from - could have structure in two ways - with dots or with underscores
     * @param dataSources data sources of legacy schema to remove data source from
     * @return given path with data source prefix removed or empty string if given path completely coincides with data source
     * or just original path if it does not starts with any data source
     */
    protected static String removeDataSourceFromPath(String given, Set<String> dataSources) {
        String result = given;

        // A prefix match ends the loop. An exact match sets "" but keeps looping, so a prefix
        // match on a later data source can still replace it.
        for (String dataSourceName : dataSources) {
            String dataSourcePrefixDot = dataSourceName + '.';
            String dataSourcePrefixUnderscore = dataSourceName + '_';
            if (given.startsWith(dataSourcePrefixDot)) {
                result = given.substring(dataSourcePrefixDot.length());
                break;
            } else if (given.startsWith(dataSourcePrefixUnderscore)) {
                result = given.substring(dataSourcePrefixUnderscore.length());
                break;
            } else if (given.equals(dataSourceName)) {
                result = "";
            }
        }

        return result;
    }
}
