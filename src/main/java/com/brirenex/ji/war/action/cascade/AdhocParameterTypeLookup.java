package com.brirenex.ji.war.action.cascade;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.engine.jasperreports.service.impl.ReportLoadingService;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.inputcontrols.cascade.CachedRepositoryService;
import com.brirenex.jasperserver.inputcontrols.cascade.CascadeResourceNotFoundException;
import com.brirenex.jasperserver.inputcontrols.cascade.token.ParameterTypeCompositeLookup;
import com.brirenex.jasperserver.inputcontrols.cascade.token.ParameterTypeLookup;
import com.brirenex.ji.adhoc.AdhocDataView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * In addition to report parameters, Topic report input controls
 * can include topic fields. This type looks up the parameter types on the topic.
 */
@Service
public class AdhocParameterTypeLookup implements ParameterTypeLookup {

    @Resource
    private CachedRepositoryService cachedRepositoryService;

    @Resource
    private ReportLoadingService reportLoadingService;

    /**
     * Implements the {@link ParameterTypeLookup#getParameterTypes(ExecutionContext, ResourceReference, Set)} method.
     *
     * @param context The execution context
     * @param reference The reference to the Adhoc data view (aka. Topic)
     * @param parameterNames The names of the parameters to look up
     * @return The value classes of the found parameters, keyed by parameter name
     * @throws CascadeResourceNotFoundException when the resource reference cannot be resolved
     */
    public Map<String, Class<?>> getParameterTypes(ExecutionContext context, ResourceReference reference, Set<String> parameterNames)
        throws CascadeResourceNotFoundException {
        // A null reference or no requested names returns an empty map without loading anything.
        if (reference != null && !CollectionUtils.isEmpty(parameterNames)) {
            AdhocDataView adhocDataView = cachedRepositoryService.getResource(AdhocDataView.class, reference);
            // A topic without a local "topicJRXML" resource has no parameter types to offer.
            if (adhocDataView != null && adhocDataView.getResourceLocal("topicJRXML") != null) {
                FileResource topicJrxml = adhocDataView.getResourceLocal("topicJRXML");
                JasperReport report = reportLoadingService.getJasperReport(context, topicJrxml, false);
                // Only requested names found among the report parameters appear in the result, so
                // unknown names are simply absent. Collectors.toMap throws on duplicate parameter
                // names or a null value class.
                return Arrays.stream(report.getParameters())
                    .filter(parameter -> parameterNames.contains(parameter.getName()))
                    .collect(Collectors.toMap(JRParameter::getName, JRParameter::getValueClass));
            }
            else {
                return Collections.<String, Class<?>>emptyMap();
            }
        } else {
            return Collections.<String, Class<?>>emptyMap();
        }
    }

    /**
     * Registering under AdhocDataView's class name sends type lookups for topics to this bean.
     * This happens when the composite lookup is injected.
     */
    @Resource
    public void setCompositeLookup(ParameterTypeCompositeLookup compositeLookup) {
        compositeLookup.registerLookup(AdhocDataView.class.getName(), this);
    }

}
