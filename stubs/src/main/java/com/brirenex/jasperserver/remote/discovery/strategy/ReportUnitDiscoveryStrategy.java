/*
 * Stand-in for com.brirenex.jasperserver.remote.discovery.strategy.ReportUnitDiscoveryStrategy,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.discovery.strategy;

import com.brirenex.jasperserver.api.JSExceptionWrapper;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.ReportUnit;
import com.brirenex.jasperserver.dto.discovery.Parameter;
import com.brirenex.jasperserver.remote.discovery.DiscoveryStrategy;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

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

    /**
     * The parameters for prompting that the report's JRXML declares, read by the report library: the description as
     * label (else the name), the value class, or for a collection the element class (String when none is named).
     * A JRXML declares no output parameters.
     */
    protected JRXMLParametersExtractor obtainExtractor(ReportUnit reportUnit, ResourceReference baseReference) {
        FileResource jrxml = (FileResource) (baseReference.isLocal() ? baseReference.getLocalResource()
                : repositoryService.getResource(executionContext, baseReference.getReferenceURI()));
        while (jrxml.isReference()) {
            jrxml = (FileResource) repositoryService.getResource(executionContext, jrxml.getReferenceURI());
        }
        byte[] data = jrxml.hasData() ? jrxml.getData()
                : repositoryService.getResourceData(executionContext, jrxml.getURIString()).getData();
        List<Parameter> parameters = new ArrayList<Parameter>();
        try {
            for (JRParameter parameter : JRXmlLoader.load(new ByteArrayInputStream(data)).getParameters()) {
                if (parameter.isSystemDefined() || !parameter.isForPrompting()) {
                    continue;
                }
                Parameter found = new Parameter().setId(parameter.getName()).setUri(reportUnit.getURIString())
                        .setLabel(parameter.getDescription() == null ? parameter.getName() : parameter.getDescription());
                if (Collection.class.isAssignableFrom(parameter.getValueClass())) {
                    found.setMultipleValues(true).setValueType(parameter.getNestedTypeName() == null
                            ? String.class.getName() : parameter.getNestedTypeName());
                } else {
                    found.setValueType(parameter.getValueClassName());
                }
                parameters.add(found);
            }
        } catch (JRException e) {
            throw new JSExceptionWrapper(e);
        }
        return new JRXMLParametersExtractor(this, parameters, new ArrayList<Parameter>());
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
