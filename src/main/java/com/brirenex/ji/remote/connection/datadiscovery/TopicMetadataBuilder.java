/*
 * Produces schema metadata for a report unit or data definer context. It loads topic metadata for
 * the current locale and time zone and turns each field into a flat single element. It then passes
 * those elements, together with the schema's presentation objects, to
 * MetadataStructureTransformer, which returns the hierarchical SchemaElement. The presentation
 * objects come from the topic's own schema if it has them. Otherwise they come from the schema
 * that the data source service places under slSchema in a parameter map, and failing that they are
 * null.
 */
package com.brirenex.ji.remote.connection.datadiscovery;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.impl.SchemaImpl;
import com.brirenex.jasperserver.api.common.util.TimeZoneContextHolder;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.core.util.type.MultipleTypeProcessor;
import com.brirenex.jasperserver.dto.common.JavaAliasConverter;
import com.brirenex.jasperserver.dto.resources.domain.PresentationSingleElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.connection.ContextMetadataBuilder;
import com.brirenex.ji.adhoc.metadata.AdhocTopicMetadata;
import com.brirenex.ji.adhoc.metadata.IAdhocMetadataFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class TopicMetadataBuilder implements ContextMetadataBuilder<ReportUnit>, MultipleTypeProcessor {

    /**
     * These types are reported only when the caller asks on behalf of ContextMetadataBuilder.
     */
    private static final List<Class<?>> PROCESSABLE_TYPES = Arrays.<Class<?>>asList(ReportUnit.class, DataDefinerUnit.class);

    @Resource
    private IAdhocMetadataFactory adhocMetadataFactory;

    /**
     * The transformer is created here rather than injected, with one instance per builder.
     */
    private MetadataStructureTransformer metadataStructureTransformer = new MetadataStructureTransformer();

    @Override
    public Object build(ReportUnit context, Map<String, String[]> options, Map<String, Object> contextData) {
        // The locale and time zone are read from the thread-bound holders of the current request.
        AdhocTopicMetadata topicMetadata = adhocMetadataFactory.getTopicMetadata(context, LocaleContextHolder.getLocale(), TimeZoneContextHolder.getTimeZone());
        return toSchemaElement(topicMetadata);
    }

    protected SchemaElement toSchemaElement(AdhocTopicMetadata topicMetadata) {
        List<AdhocField> fieldList = topicMetadata.getFieldList();
        ArrayList<PresentationSingleElement> elements = new ArrayList<PresentationSingleElement>(fieldList.size());
        for (AdhocField adhocField : fieldList) {
            Field.Kind kind = adhocField.getKind();
            // DIMENSION maps to level and MEASURE maps to measure; any other kind, or none, leaves
            // the kind null.
            PresentationSingleElement.Kind clientKind = null;
            if (kind != null) {
                switch (kind) {
                    case DIMENSION:
                        clientKind = PresentationSingleElement.Kind.level;
                        break;
                    case MEASURE:
                        clientKind = PresentationSingleElement.Kind.measure;
                        break;
                    default:
                        clientKind = null;
                }
            }
            // Only the display label, mask, description, aggregation and name are copied, with the
            // type converted to its alias. No label, description or mask ids are set.
            elements.add((PresentationSingleElement) (new PresentationSingleElement().setKind(clientKind).setDescription(adhocField.getDescription()).setType(JavaAliasConverter.toAlias(adhocField.getType())).setName(adhocField.getName()).setLabel(adhocField.getDisplay()).setMask(adhocField.getMask()).setAggregation(adhocField.getAggregateFunction())));
        }
        SchemaImpl schema = topicMetadata.getSchema();
        Map<String, PresentationObject> presentationObjects = null;
        // A schema that exists but has no presentation objects falls through to the data source
        // route.
        if ((schema != null) && (schema.getPresentationObjects() != null)) {
            presentationObjects = schema.getPresentationObjects();
        } else if (topicMetadata.getDataSourceService() != null) {
            // The data source service puts the schema into the parameter map
            final HashMap parameterValues = new HashMap();
            topicMetadata.getDataSourceService().setReportParameterValues(parameterValues);
            // If the service stored nothing under slSchema, presentationObjects stays null.
            schema = (SchemaImpl) parameterValues.get("slSchema");
            if (schema != null) {
                presentationObjects = schema.getPresentationObjects();
            }
        }
        // presentationObjects may still be null here, when neither the topic schema nor the data
        // source supplied one.
        return metadataStructureTransformer.flatToHierarchicalStructure(elements, presentationObjects);
    }

    @Override
    public List<Class<?>> getProcessableTypes(Class<?> processorClass) {
        // Any other processor class gets null instead of the type list.
        return processorClass == ContextMetadataBuilder.class ? PROCESSABLE_TYPES : null;
    }
}
