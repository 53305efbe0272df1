/*
 * Extends report unit discovery so that a report unit backed by an ad hoc data view uses that view
 * for parameter discovery. The base reference is resolved to the view when possible. For such a
 * view, the extractor is built from AdhocViewDiscoveryStrategy's input and output parameters;
 * otherwise each step defers to the parent. A container's version also adds in its children's
 * versions.
 */
package com.brirenex.ji.remote.discovery.strategy;

import com.brirenex.jasperserver.api.metadata.common.domain.ResourceContainer;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.remote.discovery.strategy.ReportUnitDiscoveryStrategy;
import com.brirenex.ji.adhoc.AdhocDataView;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class ReportUnitDiscoveryStrategyPro extends ReportUnitDiscoveryStrategy {

    @Resource
    protected AdhocViewDiscoveryStrategy adhocViewDiscoveryStrategy;

    @Override
    protected ResourceReference obtainBaseReference(ReportUnit reportUnit) {

        com.brirenex.jasperserver.api.metadata.common.domain.Resource dataSource = null;
        ResourceReference res = null;

        if (reportUnit.getDataSource() != null) {
            if (reportUnit.getDataSource().isLocal()) {
                dataSource = reportUnit.getDataSource().getLocalResource();
            } else if (reportUnit.getDataSource().getReferenceLookup() == null || reportUnit.getDataSource()
                    .getReferenceLookup().getResourceType().equals(AdhocDataView.class.getName())) {
                dataSource = repositoryService.getResource(executionContext,
                        reportUnit.getDataSource().getReferenceURI());
            }

            if (dataSource instanceof AdhocDataView) {
                if (reportUnit.getDataSource().isLocal()) {
                    res = reportUnit.getDataSource();
                } else {
                    res = new ResourceReference(dataSource);
                    reportUnit.setDataSource(res);
                }
            }
        }
        return res == null ? super.obtainBaseReference(reportUnit) : res;
    }

    @Override
    protected JRXMLParametersExtractor obtainExtractor(ReportUnit reportUnit, ResourceReference baseReference) {
        JRXMLParametersExtractor extractor = null;
        if (baseReference.getLocalResource() != null && baseReference.getLocalResource() instanceof AdhocDataView) {
            AdhocDataView dataView = (AdhocDataView)baseReference.getLocalResource();
            extractor = new JRXMLParametersExtractor(this,
                    adhocViewDiscoveryStrategy.discoverParameters(dataView),
                    adhocViewDiscoveryStrategy.discoverOutputParameters(dataView));
        }
        return extractor == null ? super.obtainExtractor(reportUnit, baseReference) : extractor;
    }


    @Override
    protected Integer determineVersion(ResourceReference reference) {

        Integer res = super.determineVersion(reference);
        if (reference.getLocalResource() != null && reference.getLocalResource() instanceof ResourceContainer) {
            ResourceContainer resourceContainer = (ResourceContainer) reference.getLocalResource();
            for (ResourceReference resourceReference : resourceContainer.getResources()) {
                res += super.determineVersion(resourceReference);
            }
        }
        return res;
    }
}
