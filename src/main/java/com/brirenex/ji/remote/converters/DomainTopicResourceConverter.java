/*
 * Registers GenericReportUnitResourceConverter as a Spring service, with DataDefinerUnit as the
 * server type and ClientDomainTopic as the client type, adding no behavior of its own.
 */
package com.brirenex.ji.remote.converters;

import com.brirenex.commons.semantic.DataDefinerUnit;
import com.brirenex.jasperserver.dto.resources.ClientDomainTopic;
import com.brirenex.jasperserver.remote.resources.converters.GenericReportUnitResourceConverter;

import org.springframework.stereotype.Service;

@Service
public class DomainTopicResourceConverter extends GenericReportUnitResourceConverter<DataDefinerUnit, ClientDomainTopic> {
}
