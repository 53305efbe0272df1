/*
 * Turns an ad hoc data view's metadata into a single presentation group, delegating to the OLAP
 * converter when the metadata reports itself as OLAP and to the non-OLAP converter otherwise.
 */
package com.brirenex.ji.remote.connection.datadiscovery;

import com.brirenex.jasperserver.dto.resources.domain.PresentationElement;
import com.brirenex.jasperserver.dto.resources.domain.PresentationGroupElement;
import com.brirenex.jasperserver.dto.resources.domain.SchemaElement;
import com.brirenex.jasperserver.remote.connection.datadiscovery.MetadataBuilder;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AdhocDataViewMetadataBuilder implements MetadataBuilder<AdhocDataView> {

    @Resource
    private NonOlapAdhocMetadataConverter nonOlapAdhocMetadataConverter;

    @Resource
    private OlapAdhocMetadataConverter olapAdhocMetadataConverter;

    @Override
    public SchemaElement build(AdhocDataView connection, Map<String, String[]> options) {
        List<PresentationElement> presentationElements;
        if (connection.getAdhocMetadata().isOLAP()) {
            // The cast relies on isOLAP being true only for AdhocOLAPMetadata instances; otherwise
            // it throws ClassCastException.
            presentationElements = olapAdhocMetadataConverter.convert((AdhocOLAPMetadata) connection.getAdhocMetadata());
        } else {
            presentationElements = nonOlapAdhocMetadataConverter.convert(connection.getAdhocMetadata());
        }
        // The converted elements become the children of one unnamed root group; the options map is
        // not used.
        return new PresentationGroupElement().setElements(presentationElements);
    }

}
