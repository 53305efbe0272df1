package com.brirenex.ji.adhoc.jr;

import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.ji.adhoc.AdhocDataView;
import com.brirenex.ji.adhoc.AdhocState;
import com.brirenex.ji.adhoc.metadata.AdhocMetadataFactory;

import java.util.Locale;
import java.util.TimeZone;

public class AdhocMetadataResolver {
    /**
     * The factory is static but is set through an instance setter. The static methods therefore
     * work only after a resolver bean has been configured.
     */
    private static AdhocMetadataFactory adhocMetadataFactory;

    public void setAdhocMetadataFactory(AdhocMetadataFactory adhocMetadataFactory) {
        AdhocMetadataResolver.adhocMetadataFactory = adhocMetadataFactory;
    }

    /**
     * Resolves AdhocMetadata for the data view URI.
     *
     * @param dataViewUri URI of the data view
     * @param locale locale for the metadata
     * @param timeZone time zone for the metadata
     * @return the data view metadata
     */
    public static AdhocMetadata getAdhocMetadata(String dataViewUri, Locale locale, TimeZone timeZone){
        return adhocMetadataFactory.getDataViewMetadata(dataViewUri, locale, timeZone);
    }

    /**
     *
     * Completes AdhocDataView with required fields
     *
     * @param adv view to complete
     */
    public static void completeAdhocDataView(AdhocDataView adv, Locale locale, TimeZone timeZone){
        AdhocState state = adv.getAdhocState();

        // check if view is already complete
        if (state.getFieldManager() != null) {
            return;
        }

        // A non-null field manager marks the view as complete. Otherwise the metadata resolved
        // from the view URI becomes its field manager, so repeated calls resolve it only once.
        state.setFieldManager(getAdhocMetadata(adv.getURI(), locale, timeZone));

    }
}
