/*
 * Recomputes the source descriptors of a set of references against ad hoc metadata, marking each
 * one resolved or unresolved. The constructor checks every reference's sources, then unresolves
 * the metadata sources behind references that depend on field type or have a summary aggregate the
 * validator rejects. Next it resolves the sources of the metadata's dependent references, and only
 * then rewrites each reference's sources through resolveSources. The shared processed set carries
 * descriptors from one reference to the next, so a source produced for an earlier reference is
 * reused for later ones.
 */
package com.brirenex.ji.adhoc;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.dataset.expr.ExpressionValidator;
import com.brirenex.commons.dataset.expr.Variable;
import com.brirenex.commons.dimengine.axistransform.SortAxisByHeader;
import com.brirenex.commons.formula.FieldReference;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.SimpleAxisTransformation;
import com.brirenex.commons.semantic.ReferenceDescriptorSourcesResolver;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;
import com.brirenex.ji.adhoc.strategy.SubFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class MarkUnresolvedFieldSources implements ReferenceDescriptorSourcesResolver {

    /**
     * Descriptors already produced by resolveSources; findProcessed looks entries up by equality
     * and then by id, and register merges type information into untyped entries.
     */
    private Set<SourceDescriptor> processed = Sets.newHashSet();
    /**
     * Maps a source descriptor to the metadata reference it names; used both by
     * MetadataSourcesCollector and by resolveSources.
     */
    private AdhocMetadataSourceLookup lookup;

    public MarkUnresolvedFieldSources(Set<ReferenceDescriptor> references, AdhocMetadata metadata) {
        lookup = new AdhocMetadataSourceLookup(metadata);

        // validator is available only when metadata is present
        ExpressionValidator validator = (metadata != null) ? metadata.getFieldExpressionEvaluator().getExpressionValidator() : null;

        // check sources
        for (ReferenceDescriptor ref : references) {
            // Runs on every reference before either pipeline below reads or changes any sources.
            ref.checkSources();
        }

        // unresolve the metadata sources of field type dependent references and of columns
        // with an invalid aggregate function, so that they get resolved again with proper type
        FluentIterable.from(references)
                .filter(Predicates.or(new IsFieldTypeDependent(), new HasInvalidAggregateFunction(validator)))
                .transformAndConcat(new ReferenceDescriptorToSourcesCollector())
                .transformAndConcat(new MetadataSourcesCollector())
                .filter(Predicates.or(new IsPathIdResolved(), new IsItemIdResolved()))
                .transform(new UnResolveSourceDescriptors())
                .toList();

        // resolve the sources of all dependent references found in metadata
        FluentIterable.from(lookup.getDependentReferences())
                .transformAndConcat(new ReferenceDescriptorToSourcesCollector())
                .filter(Predicates.or(new IsPathIdResolved(), new IsItemIdResolved(), new IsItemIdAndTypeResolved()))
                .transform(new ResolveSourceDescriptors())
                .toList();

        // Runs after both pipelines, whose lazy FluentIterable chains only apply unresolved() and
        // resolved() when toList is called. References are handled in iteration order, and each
        // one's registrations in processed affect the ones after it.
        for (ReferenceDescriptor ref : references) {
            ref.setSources(resolveSources(ref));
        }
    }

    /**
     * Picks one of three branches: column spacers and Measures groups, transformations or levels
     * get every source resolved and recorded; a measures-level sort by header returns its own
     * sources resolved without recording them; any other reference has each source matched against
     * processed or the metadata, one by one.
     */
    public Set<SourceDescriptor> resolveSources(ReferenceDescriptor ref) {
        ImmutableSet.Builder<SourceDescriptor> depsSources = new ImmutableSet.Builder<SourceDescriptor>();
        if( ref instanceof AdhocColumnSpacer ||(( ref instanceof AdhocGroup || ref instanceof SimpleAxisTransformation || ref instanceof AdhocQueryLevel) &&  "Measures".equals(ref.getName())) ){
            Set<SourceDescriptor> sources = SrcSets.resolveAll(ref.getSources());
            depsSources.addAll(sources);
            processed.addAll(sources);
        }  else if(ref instanceof SortAxisByHeader && AdhocQueryLevel.MEASURESLEVEL_NAME.equals(ref.getName())){
            // The level's sources are resolved before the sort's own resolved sources are
            // returned.
            QueryLevel level = ((SortAxisByHeader) ref).getQueryLevel();
            if (level!= null){
                SrcSets.resolveAll(level.getSources());
            }
            return SrcSets.resolveAll(ref.getSources());
        } else {
            for (SourceDescriptor expectedSource : ref.getSources()) {
                expectedSource.getId();

                // A descriptor already produced for an earlier reference is reused as is, so all
                // references share one state per source.
                SourceDescriptor processedSource = findProcessed(expectedSource);
                if (processedSource != null) {
                    depsSources.add(processedSource);
                } else {
                    Optional<ReferenceDescriptor> sourceRef = lookup.find(expectedSource);

                    if (sourceRef.isPresent()) {
                        // An untyped source takes its type and kind from the matched field, and
                        // after that a typed entry in processed may match it by equality.
                        if (Strings.isNullOrEmpty(expectedSource.getType())) {
                            AdhocField field = (AdhocField) sourceRef.get();
                            expectedSource.classify(
                                    field.getType(),
                                    SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString())
                            );

                            processedSource = findProcessed(expectedSource);
                        }

                        // not processed yet: add it with the resolution state of the referenced field
                        if (processedSource==null) {
                            // The source inherits the field's state: if any source of the field is
                            // unresolved, for example a base source of a calculated field
                            // unresolved by the constructor, this source becomes unresolved too.
                            SourceDescriptor source = SrcSets.hasUnresolved(sourceRef.get().getSources()) ? expectedSource.unresolved() : expectedSource.resolved();
                            // Kind ANY carries no kind information, so the field's kind replaces
                            // it while the source keeps its own type.
                            if (source.getKind() == SourceDescriptor.Kind.ANY) {
                                AdhocField field = (AdhocField) sourceRef.get();
                                source.classify(source.getType(), SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString()));
                            }

                            depsSources.add(source);
                            register(source);
                        } else {
                            depsSources.add(processedSource);
                        }
                    } else {
                        // No metadata field names this source, so it is marked unresolved and
                        // recorded for later references.
                        depsSources.add(expectedSource.unresolved());
                        register(expectedSource.unresolved());
                    }
                }
            }
        }
        return depsSources.build();
    }

    /**
     * Tries exact equality first; only an untyped request falls back to an id match, so an untyped
     * source with id x reuses a typed entry with id x, while a typed request never matches an
     * entry of the same id with another type.
     */
    private SourceDescriptor findProcessed(SourceDescriptor expectedSource) {
        SourceDescriptor processedSource = Iterables.find(processed, Predicates.equalTo(expectedSource), null);

        if (processedSource == null && Strings.isNullOrEmpty(expectedSource.getType())) {
            processedSource = Iterables.find(processed, SrcUtils.idEqualTo(expectedSource), null);
        }

        return processedSource;
    }

    /**
     * An untyped source is added only when no entry has its id; a typed source fills in an untyped
     * entry with the same id through classify, and otherwise is added, so two typed entries can
     * share an id.
     */
    private void register(SourceDescriptor source) {
        SourceDescriptor processedSource = Iterables.find(processed, SrcUtils.idEqualTo(source), null);

        if (Strings.isNullOrEmpty(source.getType())) {
            if (processedSource == null) {
                processed.add(source);
            }
        } else {
            if (processedSource != null && Strings.isNullOrEmpty(processedSource.getType())) {
                processedSource.classify(source.getType(), source.getKind());
            } else {
                processed.add(source);
            }
        }
    }

    private static class IsPathIdResolved implements Predicate<SourceDescriptor> {
        @Override
        public boolean apply(SourceDescriptor sourceDescriptor) {
            return sourceDescriptor.isPathIdResolved();
        }
    }

    private static class IsItemIdResolved implements Predicate<SourceDescriptor> {
        @Override
        public boolean apply(SourceDescriptor sourceDescriptor) {
            return sourceDescriptor.isItemIdResolved();
        }
    }

    /**
     * Used only in the dependent-reference pipeline, alongside the other two resolution checks.
     */
    private static class IsItemIdAndTypeResolved implements Predicate<SourceDescriptor> {
        @Override
        public boolean apply(SourceDescriptor sourceDescriptor) {
            return sourceDescriptor.isItemIdAndTypeResolved();
        }
    }

    /**
     * The constructor uses this only for the call on each element; the list that toList builds is
     * not kept.
     */
    private static class UnResolveSourceDescriptors implements Function<SourceDescriptor, SourceDescriptor> {
        @Override
        public SourceDescriptor apply(final SourceDescriptor input) {
            return input.unresolved();
        }
    }

    private static class ResolveSourceDescriptors implements Function<SourceDescriptor, SourceDescriptor> {
        @Override
        public SourceDescriptor apply(final SourceDescriptor input) {
            return input.resolved();
        }
    }

    /**
     * Every SubFilter counts; a FieldReference counts only when its field is a calculated field;
     * any other reference is false.
     */
    private static class IsFieldTypeDependent implements Predicate<ReferenceDescriptor> {
        @Override
        public boolean apply(final ReferenceDescriptor ref) {
            boolean fieldTypeDependent = false;
            if (ref instanceof SubFilter) {
                fieldTypeDependent = true;
            } else if (ref instanceof FieldReference) {
                // Casts to AdhocField, so the field must be an AdhocField or null.
                final AdhocField field = (AdhocField) ((FieldReference) ref).getField();
                fieldTypeDependent = field != null && field.isCalculated();
            }
            return fieldTypeDependent;
        }
    }

    private static class HasInvalidAggregateFunction implements Predicate<ReferenceDescriptor> {
        private final ExpressionValidator validator;


        private HasInvalidAggregateFunction(ExpressionValidator validator) {
            this.validator = validator;
        }

        @Override
        public boolean apply(ReferenceDescriptor ref) {
            // True only for a summarized AdhocColumn whose field has a source with the same id as
            // the column name, and only when a validator exists; e.g. column amount with source
            // amount fails if its aggregate function is not among the functions valid for that
            // source's id and type.
            boolean hasInvalidAggregation = false;
            if (ref instanceof AdhocColumn) {
                AdhocColumn adhocColumn = (AdhocColumn) ref;
                Collection<SourceDescriptor> fieldDescriptors = adhocColumn.getField() != null
                        ? adhocColumn.getField().getSources()
                        : Collections.<SourceDescriptor>emptyList();
                Optional<SourceDescriptor> fieldSourceDescriptor = FluentIterable.from(fieldDescriptors)
                        .firstMatch(new IsEqualId(ref.getName()));
                if (adhocColumn.isShowSummary() && fieldSourceDescriptor.isPresent() && validator!=null) {
                    String aggregateFunction = adhocColumn.getAggregateFunction();
                    Variable variable = new Variable(fieldSourceDescriptor.get().getId(), fieldSourceDescriptor.get().getType());
                    hasInvalidAggregation = !validator.getValidAggregateFunctions(variable).contains(aggregateFunction);
                }
            }
            return hasInvalidAggregation;
        }
    }

    /**
     * Matches source ids exactly and case-sensitively against the given id.
     */
    private static class IsEqualId implements Predicate<SourceDescriptor> {
        private final String fieldId;

        private IsEqualId(String fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public boolean apply(SourceDescriptor sourceDescriptor) {
            return sourceDescriptor.getId().equals(fieldId);
        }
    }

    /**
     * transformAndConcat flattens these per-reference sets into one stream of sources.
     */
    private static class ReferenceDescriptorToSourcesCollector implements Function<ReferenceDescriptor, Set<SourceDescriptor>> {
        @Override
        public Set<SourceDescriptor> apply(final ReferenceDescriptor ref) {
            return ref.getSources();
        }
    }

    /**
     * Inner class so that it can reach lookup; a source that names no metadata reference
     * contributes nothing.
     */
    private class MetadataSourcesCollector implements Function<SourceDescriptor, Set<SourceDescriptor>> {
        @Override
        public Set<SourceDescriptor> apply(SourceDescriptor s) {
            Optional<ReferenceDescriptor> referenceDescriptorOptional = lookup.find(s);
            if (referenceDescriptorOptional.isPresent()) {
                return referenceDescriptorOptional.get().getSources();
            }

            return Collections.emptySet();
        }
    }
}
