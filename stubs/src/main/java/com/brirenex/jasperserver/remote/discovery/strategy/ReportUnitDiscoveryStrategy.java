/*
 * Stand-in for com.brirenex.jasperserver.remote.discovery.strategy.ReportUnitDiscoveryStrategy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.discovery.strategy;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.discovery.Parameter;
import com.brirenex.jasperserver.remote.discovery.DiscoveryStrategy;

import java.util.List;

public class ReportUnitDiscoveryStrategy implements DiscoveryStrategy<ReportUnit> {

    @javax.annotation.Resource(name = "concreteRepository")
    protected RepositoryService repositoryService;

    protected ExecutionContext executionContext = ExecutionContextImpl.getRuntimeExecutionContext();

    @Override
    public List<Parameter> discoverParameters(ReportUnit reportUnit) {
        return obtainExtractor(reportUnit, obtainBaseReference(reportUnit)).getParameters();
    }

    @Override
    public List<Parameter> discoverOutputParameters(ReportUnit reportUnit) {
        return obtainExtractor(reportUnit, obtainBaseReference(reportUnit)).getOutputParameters();
    }

    protected ResourceReference obtainBaseReference(ReportUnit reportUnit) {
        return reportUnit.getMainReport();
    }

    protected JRXMLParametersExtractor obtainExtractor(ReportUnit reportUnit, ResourceReference baseReference) {
        throw new UnsupportedOperationException("JRXML parameter discovery is not available in this stand-in");
    }

    protected Integer determineVersion(ResourceReference reference) {
        Resource resource = reference.isLocal() ? reference.getLocalResource()
                : repositoryService.getResource(executionContext, reference.getReferenceURI());
        return resource == null ? 0 : resource.getVersion();
    }

    public static class JRXMLParametersExtractor {
        private final List<Parameter> parameters;
        private final List<Parameter> outputParameters;

        public JRXMLParametersExtractor(ReportUnitDiscoveryStrategy strategy, List<Parameter> parameters,
                List<Parameter> outputParameters) {
            this.parameters = parameters;
            this.outputParameters = outputParameters;
        }

        public List<Parameter> getParameters() {
            return parameters;
        }

        public List<Parameter> getOutputParameters() {
            return outputParameters;
        }
    }
}
