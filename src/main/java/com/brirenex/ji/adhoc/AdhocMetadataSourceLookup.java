/*
 * Indexes the metadata's dependent references by source descriptor and by descriptor id, then
 * answers lookups for a requested descriptor. A lookup tries an exact descriptor match, then an id
 * match, then parses the id with the metadata's expression evaluator. An MDX variable found that
 * way is cached in both indexes. The first match in insertion order is returned.
 */
package com.brirenex.ji.adhoc;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocLevel;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionEvaluator;
import com.brirenex.commons.dataset.expr.MDXVariable;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdhocMetadataSourceLookup {
    static public Logger log = LogManager.getLogger(AdhocMetadataSourceLookup.class);
    /**
     * LinkedListMultimap keeps insertion order, so when several references share a key, the
     * earliest registered one is returned by find.
     */
    private Multimap<SourceDescriptor, ReferenceDescriptor> sources;
    private Multimap<String, ReferenceDescriptor> sourcesById;
    private ExpressionEvaluator expressionEvaluator;

    AdhocMetadataSourceLookup(AdhocMetadata metadata) {
        final Set<ReferenceDescriptor> available;
        // With null metadata, both indexes stay empty and there is no evaluator, so find can only
        // return absent.
        if (metadata != null) {
            this.expressionEvaluator = metadata.getFieldExpressionEvaluator();
            available = metadata.getDependentReferences();
        } else
            available = ImmutableSet.of();
        sources = LinkedListMultimap.create(available.size());
        sourcesById = LinkedListMultimap.create(available.size());
        for (ReferenceDescriptor ref : available) {
            SourceDescriptor key;
            // metadata is non-null whenever this loop runs. On OLAP metadata, levels are keyed by
            // unique name rather than by name.
            if (ref instanceof AdhocLevel && metadata.isOLAP()) {
                AdhocLevel field = (AdhocLevel) ref;
                key = SourceDescriptor.of(field.getUniqueName(), field.getType(),
                        SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString()));
            } else if (ref instanceof AdhocField) {
                AdhocField field = (AdhocField) ref;
                key = SourceDescriptor.of(ref.getName(), field.getType(),
                        SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString()));
            } else
                key = SourceDescriptor.of(ref.getName());
            sources.put(key, ref);
            sourcesById.put(key.getId(), ref);
        }
    }

    public Optional<ReferenceDescriptor> find(SourceDescriptor expectedSource) {
        if(sources.isEmpty())
            Optional.absent();

        Collection<ReferenceDescriptor> allMatches = sources.get(expectedSource);
        // Falls back to the id when the exact descriptor, including type and kind, has no entry.
        if (allMatches.isEmpty())
            allMatches = sourcesById.get(expectedSource.getId());
        if (allMatches.isEmpty() && expressionEvaluator != null) { // only MDX variables are resolved and cached here
            try {
                // Any exception from parsing or casting is logged at debug level, and the lookup
                // then returns absent.
                Variable var = (Variable) expressionEvaluator.parseExpression(expectedSource.getId());
                if (var instanceof MDXVariable) {
                    AdhocField ref = (AdhocField) ((MDXVariable) var).getField();
                    // The result is cached under both the exact descriptor and the id, so the next
                    // request for it is answered from the maps without parsing.
                    sources.put(expectedSource, ref);
                    sourcesById.put(expectedSource.getId(), ref);
                    return Optional.<ReferenceDescriptor>of(ref);
                }
            } catch (Exception e) {
                log.debug(e.getMessage(), e);
            }
        }
        if (allMatches.isEmpty())
            return Optional.<ReferenceDescriptor>absent();
        else
            return Optional.of(allMatches.iterator().next());
    }

    public List<ReferenceDescriptor> getDependentReferences() {
        // Returns a new list, which includes any MDX fields cached by earlier find calls.
        return new ArrayList<>(sources.values());
    }
}
