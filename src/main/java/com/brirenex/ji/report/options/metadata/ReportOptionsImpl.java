/*
 * Keeps a saved set of report input values as a repository resource: a share name, a map of input
 * values and a reference to the report they belong to. Its input controls are not its own. They
 * come only from a report held locally in the reference that is an input controls container. Every
 * method that would add, remove or replace controls throws a JSException. Reference checks and
 * normalization are passed on to that local report and to the strategy given.
 */
package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControl;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceNormalizer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.util.MarkAllInputControlsResolved;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportOptionsImpl extends ResourceImpl implements ReportOptions, Serializable {

    private String optionsName;
    /**
     * Starts as an empty map, but setInputValues replaces the map itself, so a null passed there
     * stays null.
     */
    private Map inputValues = new HashMap();
    private ResourceReference report;

    protected Class getImplementingItf() {
        return ReportOptions.class;
    }

    public ResourceReference getDataSource() {
		// never store data sources
        return null;
    }

    public Map getInputValues() {
        return inputValues;
    }

    public ResourceReference getReport() {
        return report;
    }

    public void setInputValues(Map values) {
        inputValues = values;
    }

    public void setReport(ResourceReference reportReference) {
        report = reportReference;
    }

    public void setReport(String reportURI) {
        setReport(new ResourceReference(reportURI));
    }

    public String getOptionsName() {
        return optionsName;
    }

    public void setOptionsName(String optionsName) {
        this.optionsName = optionsName;
    }

    //----------------------------------------
    // metadata normalization methods

    public List<ResourceReference> getInputControls() {
        // A report referenced only by URI, or a local resource of another type, gives an immutable
        // empty list, so callers see no controls rather than null.
        if (report != null && report.isLocal() && report.getLocalResource() instanceof InputControlsContainer)
            return ((InputControlsContainer)report.getLocalResource()).getInputControls();
        return Collections.emptyList();
    }

    public void setInputControls(List<ResourceReference> inputControls) {
        // Control membership is read-only here because the list comes from the report, so this and
        // each mutator below throw instead.
        throw new JSException("Method is not supported");
    }

    public void addInputControl(InputControl inputControl) {
        throw new JSException("Method is not supported");
    }

    public void addInputControl(ResourceReference inputControlReference) {
        throw new JSException("Method is not supported");
    }

    public void addInputControlReference(String referenceURI) {
        throw new JSException("Method is not supported");
    }

    public ResourceReference removeInputControl(int index) {
        throw new JSException("Method is not supported");
    }

    public boolean removeInputControlReference(String referenceURI) {
        throw new JSException("Method is not supported");
    }

    public InputControl removeInputControlLocal(String name) {
        throw new JSException("Method is not supported");
    }

    public void checkReferences() {
        // The local report checks its own references first; then the controls it exposes are
        // checked and resolved through RefSets.
        if (report != null && report.isLocal() && report.getLocalResource() instanceof ReferenceNormalizer)
            ((ReferenceNormalizer)report.getLocalResource()).checkReferences();
        RefSets.resolveAll(RefSets.checkAllSources(RefSets.newSet(this.getInputControls())));
    }

    public Set<InputControl> getDependentReferences() {
        return RefSets.newSet(this.getInputControls());
    }

    // never normalized
    public boolean normalizeReferences() {
        // Hands a MarkAllInputControlsResolved strategy to the typed overload; the cast to the raw
        // NormalizationStrategy type lets it pass whatever its own type parameter is.
        return normalizeReferences((NormalizationStrategy) new MarkAllInputControlsResolved());
    }

    // never normalized
    @SuppressWarnings("unchecked")
    public boolean normalizeReferences(NormalizationStrategy<? super InputControlsContainer> strategy) {
        // The result is whatever the strategy returns; this object only passes itself in.
        return strategy.normalizeReferences(this);
    }

}
