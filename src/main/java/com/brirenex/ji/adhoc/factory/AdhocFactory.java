package com.brirenex.ji.adhoc.factory;

import com.brirenex.commons.adhoc.AdhocFormattingMaskResolver;
import com.brirenex.ji.adhoc.AdhocArtificialColumn;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocColumnSpacer;
import com.brirenex.ji.adhoc.AdhocColumnWithLocalizedFormat;

import java.util.Locale;

/**
 *  Factory class to create AdHoc column object types
 */
public interface AdhocFactory {
    AdhocColumnSpacer createColumnSpacer();

    AdhocArtificialColumn createArtificialColumn();

    /**
     * Create an {@link AdhocColumnWithLocalizedFormat} object, wrapping the origColumn.
     */
    AdhocColumnWithLocalizedFormat createAdhocColumnWithLocalizedFormat(AdhocColumn origColumn, Locale locale);

    /**
     * Resolver that the localized column wrappers use to turn masks into mask ids and to pick
     * per-locale default masks.
     */
    AdhocFormattingMaskResolver getAdhocFormattingMaskResolver();
}
