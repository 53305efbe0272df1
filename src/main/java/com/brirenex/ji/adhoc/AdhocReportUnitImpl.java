/*
 * Report unit that holds an AdhocState and takes its data adapter topic, message source and
 * metadata from it. The state is set from outside. The topic and metadata getters return null when
 * no state is set, but getMessageSource needs one. Report references are not stored: getReports
 * returns null and setReports ignores its argument.
 */
package com.brirenex.ji.adhoc;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.jasperreports.domain.client.ReportUnitImpl;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.MessageSource;

public class AdhocReportUnitImpl extends ReportUnitImpl implements AdhocReportUnit, Serializable{

    /**
     * Null until setAdhocState is called.
     */
    AdhocState adhocState;


    public AdhocState getAdhocState() {
        return adhocState;
    }


    public void setAdhocState(AdhocState state) {
        this.adhocState = state;
    }

    protected Class getImplementingItf() {
		return AdhocReportUnit.class;
	}

    public String getOriginalDataAdapterTopic() {
        if (adhocState != null){
            return adhocState.getDataAdapterTopicUriProperty();
        }
        return null;
    }


    public List<ResourceReference> getReports() {
        return null;
    }


    public void setReports(List<ResourceReference> reports) {
        
    }

    public MessageSource getMessageSource() {
        // Reads the state without a null check, so setAdhocState must run first.
        return getAdhocState().getMessageSource();
    }

    /**
     * The state's field manager serves as the metadata.
     */
    public AdhocMetadata getAdhocMetadata() {
        // Null without a state.
        return adhocState != null ? adhocState.getFieldManager() : null;
    }
}
