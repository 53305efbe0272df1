/*
 * Registers a converter between the Topic server resource and the ClientTopic DTO, with all of its
 * behaviour inherited from the generic report-unit converter.
 */
package com.brirenex.ji.remote.converters;

import com.brirenex.commons.semantic.datasource.Topic;
import com.brirenex.jasperserver.dto.resources.ClientTopic;
import com.brirenex.jasperserver.remote.resources.converters.GenericReportUnitResourceConverter;

import org.springframework.stereotype.Component;

@Component
public class TopicResourceConverter extends GenericReportUnitResourceConverter<Topic, ClientTopic> {
}
