/*
 * Describes a saved options resource: a named set of input values tied to a report, which it
 * references either by a ResourceReference or by a plain report URI.
 */
package com.brirenex.ji.report.options.metadata;

import com.brirenex.jasperserver.api.JasperServerAPI;
import com.brirenex.jasperserver.api.metadata.common.domain.InputControlsContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.ReferenceNormalizer;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;

import java.util.Map;

@JasperServerAPI
public interface ReportOptions extends Resource, InputControlsContainer, 
    ReferenceNormalizer<NormalizationStrategy<? super InputControlsContainer>>
{
    public ResourceReference getReport();

    public void setReport(ResourceReference report);

    public void setReport(String reportURI);

    /**
     * The values map is untyped; the execution job merges it over the report's input-control
     * defaults.
     */
    public Map getInputValues();

    public void setInputValues(Map values);

    public String getOptionsName();
    
    public void setOptionsName(String optionsName);
    
}
