/*
 * Spring component that builds ad hoc column objects, using the injected MessageSource for the
 * spacer title and the injected formatting service as its mask resolver. The localized-format
 * column is an anonymous subclass that captures the requested locale. Its mask ids and default
 * aggregate masks are therefore resolved for that locale, not the locale of whatever thread later
 * reads them.
 */
package com.brirenex.ji.adhoc.factory;

import com.brirenex.commons.adhoc.AdhocFormattingMaskResolver;
import com.brirenex.ji.adhoc.AdhocArtificialColumn;
import com.brirenex.ji.adhoc.AdhocColumn;
import com.brirenex.ji.adhoc.AdhocColumnSpacer;
import com.brirenex.ji.adhoc.AdhocColumnWithLocalizedFormat;
import com.brirenex.ji.adhoc.l10n.AdHocFormattingService;

import java.util.Locale;

import javax.annotation.Resource;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component("adhocFactory")
public class AdhocFactoryImpl implements AdhocFactory
{
    @Resource(name="adHocFormattingService")
    private AdHocFormattingService adHocFormattingService;

    @Resource
    MessageSource messageSource;

    @Override
    public AdhocColumnSpacer createColumnSpacer()
    {
        AdhocColumnSpacer adhocColumnSpacer = new AdhocColumnSpacer();
        // The title is read once, in the current thread's locale from LocaleContextHolder, and
        // stays fixed on the spacer.
        adhocColumnSpacer.setFieldTitle(messageSource.getMessage("ADH_120_SPACER", null, LocaleContextHolder.getLocale()));
        return adhocColumnSpacer;
    }

    @Override
    public AdhocArtificialColumn createArtificialColumn()
    {
        return new AdhocArtificialColumn();
    }

    @Override
    public AdhocColumnWithLocalizedFormat createAdhocColumnWithLocalizedFormat(final AdhocColumn origColumn, final Locale locale) {

        AdhocColumnWithLocalizedFormat adhocColumnWithLocalizedFormat = new AdhocColumnWithLocalizedFormat(origColumn)
        {
            @Override
            public String getLabelOverride() {

                String labelOverride = super.getLabelOverride();
                // The marker "_null" is handled the same as having no override, so callers need to
                // check only for null.
                if (labelOverride != null && !labelOverride.equals("_null")) {
                	return labelOverride;
                } else {
                	return null;
                }
            }

            @Override
            public String getMaskId() {
                // Maps the column's type and localized mask back to a mask id, for the captured
                // locale.
                return getAdhocFormattingMaskResolver().getMaskIdByLocalizedMask(
                        getType(), getMask(), locale);
            }

            @Override
            public String getFunctionMaskOrDefault() {
                String functionFormat = super.getFunctionMaskOrDefault();
                // When the wrapped column has no function mask, the resolver's default mask for
                // the aggregate type in the captured locale is used instead.
                if (functionFormat == null) {
                    return getAdhocFormattingMaskResolver().getDefaultMask(
                            getAggregateType(), locale);
                } else {
                    return functionFormat;
                }
            }

            @Override
            public String getFunctionMaskOrDefaultId() {
                // Goes through getFunctionMaskOrDefault, so the id also covers the default mask
                // when none is set.
                String aggregationFormat = getFunctionMaskOrDefault();
                return getAdhocFormattingMaskResolver()
                        .getMaskIdByLocalizedMask(getAggregateType(),
                                aggregationFormat, locale);
            }
        };

        return adhocColumnWithLocalizedFormat;
    }

    @Override
    public AdhocFormattingMaskResolver getAdhocFormattingMaskResolver(){
        // The formatting service also serves as the mask resolver; the overrides above reach it
        // through this getter.
        return adHocFormattingService;
    }
}
