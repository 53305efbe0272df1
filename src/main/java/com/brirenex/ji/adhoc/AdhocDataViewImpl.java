/*
 * A report data source that holds an ad hoc state together with lists of report, resource and
 * input control references, and keeps the sources used by the input controls consistent with the
 * state's sources. Setting the state, replacing the input controls or adding a local input control
 * runs checkSources. checkSources rewrites each control's source descriptors so they reuse entries
 * from a shared index or take resolved field metadata. checkReferences then gathers the sources
 * that stay unresolved and reports them by throwing JSMissingDataSourceFieldsException. Nested
 * locator classes find input controls by local name or by reference URI so they can be removed,
 * and getSources, getDependentReferences and accept combine the input controls with the state's
 * own data.
 */
package com.brirenex.ji.adhoc;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.formula.GenericFieldResolver;
import com.brirenex.commons.util.SrcUtils;
import com.brirenex.jasperserver.api.JSMissingDataSourceFieldsException;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.Query;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceNormalizer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceVisitor;
import com.brirenex.jasperserver.api.metadata.common.domain.SourceDescriptor;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;
import com.brirenex.jasperserver.api.metadata.common.domain.util.SrcSets;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportDataSource;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportDataSourceImpl;
import com.brirenex.ji.adhoc.normalization.DeleteAllUnresolvedFromADV;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.context.MessageSource;

public class AdhocDataViewImpl extends ReportDataSourceImpl
        implements AdhocDataView, GenericFieldResolver, ReferenceNormalizer<NormalizationStrategy<AdhocDataView>>, Serializable {

    /**
     * May be null; most members check for null, and field lookups and metadata return null while
     * no state is set.
     */
    private AdhocState adhocState;

    private ResourceReference dataSource = null;

    /**
     * The constructor does not initialize this list, so it stays null until setReports; accept
     * substitutes an empty list for null.
     */
    private List<ResourceReference> reports;
    private List<ResourceReference> resources;
    private List<ResourceReference> inputControls;
    private boolean alwaysPromptControls;
    private String inputControlRenderingView;
    private byte controlsLayout = 0x01;

    public AdhocDataViewImpl() {
        resources = new ArrayList<ResourceReference>();
        inputControls = new ArrayList();
    }

    public AdhocState getAdhocState() {
        return adhocState;
    }

    public void setAdhocState(AdhocState state) {
        // Identity check: setting the same instance again skips the reference check, and only the
        // missing-fields exception from the check is caught.
        if (this.adhocState != state) {
            this.adhocState = state;
            try {
                // must check references immediately to catch errors about sources consistency
                checkReferences();
            } catch (JSMissingDataSourceFieldsException ignored) {
                // missing fields are tolerated here
            }
        }
    }

    @Override
    public MessageSource getMessageSource() {
        return getAdhocState().getMessageSource();
    }

    public AdhocMetadata getAdhocMetadata(){
        return adhocState != null ? adhocState.getFieldManager() : null;
    }

    public ResourceReference getDataSource() {
        return dataSource;
    }

    public void setDataSource(ResourceReference dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getOriginalDataAdapterTopic() {
        String result = null;
        if (adhocState != null) {
            result = adhocState.getDataAdapterTopicUriProperty();
        }
        return result;
    }

    public void setDataSource(ReportDataSource dataSource) {
        setDataSource(new ResourceReference(dataSource));
    }

    public void setDataSourceReference(String referenceURI) {
        setDataSource(new ResourceReference(referenceURI));
    }

    public List<ResourceReference> getReports() {
        return reports;
    }

    public void setReports(List<ResourceReference> reports) {
        this.reports = reports;
    }

    public List<ResourceReference> getResources() {
        return resources;
    }

    /**
     * Returns the first local reference whose resource has the given name, or null when nothing
     * matches or the list is null or empty. Local entries are cast to FileResource, so a local
     * resource of another type throws ClassCastException.
     */
    public FileResource getResourceLocal(String name) {
        FileResource resource = null;
        if (resources != null && !resources.isEmpty()) {
            for (ResourceReference resourceRef : resources) {
                if (resourceRef.isLocal()) {
                    FileResource res = (FileResource) resourceRef.getLocalResource();
                    if (res.getName().equals(name)) {
                        resource = res;
                        return resource;
                    }
                }
            }
        }
        return resource;
    }

    public void setResources(List<ResourceReference> resources) {
        this.resources = resources;
    }

    public void addResource(ResourceReference resourceReference) {
        resources.add(resourceReference);
    }

    public void addResourceReference(String referenceURI) {
        addResource(new ResourceReference(referenceURI));
    }

    public void addResource(FileResource resource) {
        addResource(new ResourceReference(resource));
    }

    public List<ResourceReference> getInputControls() {
        return this.inputControls;
    }

    public void setInputControls(List<ResourceReference> inputControls) {
        // The new controls are checked before the list is stored, against the state's sources
        // only; because the index is shared within that call, a source added for one control is
        // reused by the next.
        checkSources(RefSets.newSet(inputControls));
        this.inputControls = inputControls;
    }

    public void addInputControl(ResourceReference inputControlReference) {
        // The reference is added first, so the check below sees it among the dependent input
        // control references; URI references and local resources that are not InputControls are
        // stored without any check.
        inputControls.add(inputControlReference);

        if (inputControlReference.isLocal() && inputControlReference.getLocalResource() instanceof InputControl){
            ReferenceDescriptor icDescriptor =  (InputControl) inputControlReference.getLocalResource();
            checkSources(icDescriptor);
        }
    }

    public void addInputControlReference(String referenceURI) {
        addInputControl(new ResourceReference(referenceURI));
    }

    public void addInputControl(InputControl inputControl) {
        addInputControl(new ResourceReference(inputControl));
    }

    public ResourceReference removeInputControl(int index) {
        return inputControls.remove(index);
    }

    public InputControl removeInputControlLocal(String name) {
        InputControl removed;
        // A null name returns null without searching the list.
        if (name == null) {
            removed = null;
        } else {
            // positionBefore leaves the cursor just before the first match, so next() returns that
            // match and remove() deletes it; with no match the iterator is exhausted and hasNext
            // is false.
            ListIterator it = inputControlsLocalNameLocator(name).positionBefore();
            if (it.hasNext()) {
                removed = (InputControl)((ResourceReference)it.next()).getLocalResource();
                it.remove();
            } else {
                removed = null;
            }
        }

        return removed;
    }

    public boolean removeInputControlReference(String referenceURI) {
        // Only non-local references are compared here, so a local control never matches a URI, and
        // only the first matching reference is removed.
        ListIterator it = inputControlsReferenceLocator(referenceURI).positionBefore();
        boolean remove = it.hasNext();
        if (remove) {
            it.remove();
        }

        return remove;
    }

    public boolean isAlwaysPromptControls() {
        return alwaysPromptControls;
    }

    public void setAlwaysPromptControls(boolean alwaysPromptControls) {
        this.alwaysPromptControls = alwaysPromptControls;
    }

    public String getInputControlRenderingView() {
        return inputControlRenderingView;
    }

    public void setInputControlRenderingView(String viewName) {
        this.inputControlRenderingView = viewName;
    }

    public byte getControlsLayout() {
        return controlsLayout;
    }

    public void setControlsLayout(byte controlsLayout) {
        this.controlsLayout = controlsLayout;
    }

    protected Class getImplementingItf() {
        return AdhocDataView.class;
    }

    protected AdhocDataViewImpl.ResourceListLocalNameLocator inputControlsLocalNameLocator(String name) {
        return new AdhocDataViewImpl.ResourceListLocalNameLocator(this.inputControls, name);
    }

    protected AdhocDataViewImpl.ResourceListReferenceLocator inputControlsReferenceLocator(String referenceURI) {
        return new AdhocDataViewImpl.ResourceListReferenceLocator(this.inputControls, referenceURI);
    }

    protected abstract static class ResourceListLocator {

        private final List resources;

        public ResourceListLocator(List resources) {
            this.resources = resources;
        }

        /**
         * Steps back once on the first match. For example, in [a, b, c] with b matching, next()
         * returns b and previous() puts the cursor back at index 1. Without a match the cursor
         * ends after the last element.
         */
        public ListIterator positionBefore() {
            ListIterator it = this.resources.listIterator();

            while(it.hasNext()) {
                ResourceReference ref = (ResourceReference)it.next();
                if(this.matches(ref)) {
                    it.previous();
                    break;
                }
            }

            return it;
        }

        protected abstract boolean matches(ResourceReference ref);
    }

    protected static class ResourceListLocalNameLocator extends AdhocDataViewImpl.ResourceListLocator {

        private final String localName;

        public ResourceListLocalNameLocator(List resources, String localName) {
            super(resources);
            this.localName = localName;
        }

        protected boolean matches(ResourceReference ref) {
            // Matches only local references, by the name of the resource itself.
            return ref.isLocal() && ref.getLocalResource().getName().equals(this.localName);
        }
    }

    protected static class ResourceListReferenceLocator extends AdhocDataViewImpl.ResourceListLocator {

        private final String referenceURI;

        public ResourceListReferenceLocator(List resources, String referenceURI) {
            super(resources);
            this.referenceURI = referenceURI;
        }

        protected boolean matches(ResourceReference ref) {
            // Matches only non-local references, by the exact reference URI.
            return !ref.isLocal() && ref.getReferenceURI().equals(this.referenceURI);
        }
    }

    /**
     * The state checks itself first, then the input control sources are brought in line, and only
     * after that are the unresolved sources gathered, so the resolution done in the earlier steps
     * is counted.
     */
    public void checkReferences(){
        if (adhocState != null) {
            adhocState.checkReferences();
        }
        checkSources(getDependentICReferences());

        Set<ReferenceDescriptor> stateReferences =  getDependentReferences();
        Set<SourceDescriptor> unresolvedSources = Sets.newHashSet();
        if (getAdhocMetadata() != null ) {
            // The metadata maps each unresolved source to a reference of its own; a source with no
            // such reference is unresolved outright, and a reference that is present adds its own
            // unresolved sources.
            Map<SourceDescriptor, Optional<ReferenceDescriptor>> expectedMetadata = getAdhocMetadata().getDependentReferences(RefSets.collectUnresolvedSources(stateReferences));
            Set<ReferenceDescriptor> presentMetadataRefs = Sets.newHashSet();
            for (Map.Entry<SourceDescriptor, Optional<ReferenceDescriptor>> entry : expectedMetadata.entrySet()) {
                if (entry.getValue().isPresent()) {
                    presentMetadataRefs.add(entry.getValue().get());
                } else {
                    unresolvedSources.add(entry.getKey());
                }
            }
            unresolvedSources.addAll(RefSets.collectUnresolvedSources(presentMetadataRefs));
        } else {
            // Without metadata, the unresolved sources of the dependent references are used
            // directly.
            unresolvedSources = RefSets.collectUnresolvedSources(stateReferences);
        }
        if (!unresolvedSources.isEmpty()) {
            // The exception reports labels taken from the metadata when there is metadata, and
            // plain source ids otherwise.
            Set<String> unresolvedSourcesToNotify = getAdhocMetadata() != null ? getAdhocMetadata().getLabels(unresolvedSources) : SrcSets.transformToId(unresolvedSources);
            throw new JSMissingDataSourceFieldsException(unresolvedSourcesToNotify);
        }
    }

    /**
     * Returns early on an empty set. Otherwise it builds one mutable index from the state's
     * sources (empty when there is no state) and shares it across all the references, so each
     * reference can reuse descriptors added for earlier ones.
     */
    protected void checkSources(Set<ReferenceDescriptor> icReferences){
        if (icReferences.isEmpty()){
            return;
        }
        Set<SourceDescriptor> commonSourcesIndex =  (adhocState != null ? Sets.newHashSet(adhocState.getSources()) : new HashSet<SourceDescriptor>());

        for (ReferenceDescriptor reference :  icReferences){
            checkSources(reference,commonSourcesIndex);
        }

    }
    protected ReferenceDescriptor checkSources(ReferenceDescriptor icDescriptor){
        Preconditions.checkNotNull(icDescriptor);

        // The index holds the state's sources, or the input control sources when there is no
        // state, and in both cases the sources of all current input controls are added to it.
        Set<SourceDescriptor> sources = RefSets.collectSources(getDependentICReferences());
        Set<SourceDescriptor> commonSourcesIndex =  (adhocState != null ? Sets.newHashSet(adhocState.getSources()) : Sets.newHashSet(sources));

        commonSourcesIndex.addAll(RefSets.collectSources(getDependentICReferences()));
        return checkSources(icDescriptor,commonSourcesIndex);
    }
    /**
     * For each source, a known field replaces the descriptor with a resolved one built from the
     * field's name, type and kind. An equal entry in the index is reused next. Failing that, an
     * entry with the same id is reused only when the new descriptor has no type. Otherwise the new
     * descriptor is added to the index. For example, if the index has a typed "x" and the control
     * has an untyped "x" with no field, the indexed "x" is used. If the control's "x" has a
     * different type, the new descriptor is added alongside.
     */
    protected ReferenceDescriptor checkSources(ReferenceDescriptor reference, Set<SourceDescriptor> commonSourcesIndex){
        // input controls without a local domain query only get their sources resolved
        if ((reference instanceof InputControl) && !isICWithDomainQuery((InputControl) reference)){
            // Controls without a local domain query only have their own sources resolved in place;
            // the shared index is left unchanged.
            SrcSets.resolveAll(reference.getSources());
            return reference;
        }
        // The builder keeps first-insertion order and drops duplicates, so two sources that both
        // map to the same indexed entry appear once.
        ImmutableSet.Builder<SourceDescriptor> updatedSources = new ImmutableSet.Builder<SourceDescriptor>();
        for(SourceDescriptor source : reference.getSources()){
            Field field = findField(source.getId());
            SourceDescriptor newSourceDescriptor = field != null ?
                    SourceDescriptor.ofResolved(field.getName(), field.getType(),  SourceDescriptor.Kind.valueOfOrAny(field.getKind().toString())) : source;

            SourceDescriptor existing = Iterables.find(commonSourcesIndex, Predicates.equalTo(newSourceDescriptor), null);
            if (existing != null){
                updatedSources.add(existing);
                continue;
            }

            existing = Iterables.find(commonSourcesIndex,SrcUtils.idEqualTo(newSourceDescriptor), null);
            if (existing != null
                    && Strings.isNullOrEmpty(newSourceDescriptor.getType())){
                updatedSources.add(existing);
                continue;
            }
            commonSourcesIndex.add(newSourceDescriptor);
            updatedSources.add(newSourceDescriptor);
        }

        // The control's sources are replaced with the rebuilt set, so the indexed descriptors
        // become shared between references.
        reference.setSources(updatedSources.build());
        return reference;
    }


    /**
     * Only a query held locally with language "domain" counts; a query given by URI reference
     * returns false.
     */
    private boolean isICWithDomainQuery(InputControl inputControl) {
        if (inputControl.getQuery() != null && inputControl.getQuery().isLocal()){

            Query query = (Query)inputControl.getQuery().getLocalResource();
            return "domain".equals(query.getLanguage());
        }
        return false;
    }


    /**
     * @return union set of all query result fields
     */
    public ImmutableSet<SourceDescriptor> getSources(){
        // Concatenates every input control's sources and then the state's sources; toSet removes
        // duplicates.
        FluentIterable<SourceDescriptor> sources = FluentIterable.from(getDependentICReferences()).transformAndConcat(SOURCES);
        if (adhocState != null){
            return  sources.append(adhocState.getSources()).toSet();
        }

        return sources.toSet();
    }

    protected Set<ReferenceDescriptor> getDependentICReferences(){
        return  RefSets.newSet(this.inputControls);
    }

    /**
     * @return all references are dependent
     */
    public Set<ReferenceDescriptor> getDependentReferences(){
        if (adhocState != null){
            // Sets.union only gives a view of the two sets, so a copy is taken and later changes
            // to the input controls or the state do not show through the result.
            return Sets.union(getDependentICReferences(), adhocState.getDependentReferences()).immutableCopy();
        }
        // Without a state, the input control set built on the line is returned as it is.
        return  getDependentICReferences();
    }

    public boolean normalizeReferences(){
        // The no-argument form uses DeleteAllUnresolvedFromADV as the strategy.
        return normalizeReferences(new DeleteAllUnresolvedFromADV());
    }

    public boolean normalizeReferences(NormalizationStrategy<AdhocDataView> strategy){
       return strategy.normalizeReferences(this);
    }


    @Override
    public Field findField(String name) {
        // Returns null whenever there is no state, because there is then no metadata to search.
        return getAdhocMetadata() != null ? getAdhocMetadata().findField(name) : null;
    }
    /**
     * Shared stateless function that getSources uses to flatten each reference into its sources.
     */
    private final static Function<ReferenceDescriptor, Iterable<SourceDescriptor>> SOURCES = new ExtractSources();
    private static class ExtractSources   implements Function<ReferenceDescriptor, Iterable<SourceDescriptor>> {
        @Override
        public Iterable<SourceDescriptor> apply(ReferenceDescriptor reference) {
            return reference.getSources();
        }
    }
    @Override
    public void accept(ResourceVisitor visitor) {
        super.accept(visitor);
        // A set collapses references that appear in more than one list; null lists become empty
        // lists and null entries, such as an unset data source, are filtered out before visiting.
        Set<ResourceReference> resourceReferences = new HashSet<>();
        resourceReferences.add(dataSource);
        resourceReferences.addAll(java.util.Optional.ofNullable(getReports()).orElseGet(ArrayList::new));
        resourceReferences.addAll(java.util.Optional.ofNullable(getResources()).orElseGet(ArrayList::new));
        resourceReferences.addAll(java.util.Optional.ofNullable(getInputControls()).orElseGet(ArrayList::new));
        resourceReferences.stream().filter(Objects::nonNull).forEach(o -> o.accept(visitor));
    }
}
