/*
 * Spring component that hands out path converters, building a new one on each call. All three
 * share the injected time zone transformer. The to-server and to-client converters also get the
 * categorization format factory, while the client offset converter gets only the transformer.
 */
package com.brirenex.ji.adhoc_engine.appquery.converter;

import com.brirenex.commons.dimengine.formatting.CategorizationFormatFactory;
import com.brirenex.jasperserver.api.common.timezone.TimeZoneTransformer;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component
public class PathConverterFactory {

	@Resource
	private TimeZoneTransformer timeZoneTransformer;

	@Resource
	private CategorizationFormatFactory categorizationFormatFactory;

	public PathConverter getToServer() {
		return new ToServerTimeZonePathConverter(timeZoneTransformer, categorizationFormatFactory);
	}

	public PathConverter getToClient() {
		return new ToClientTimeZonePathConverter(timeZoneTransformer, categorizationFormatFactory);
	}

    public PathConverter getClientTimeZoneOffsetPathConverter() {
        return new ClientTimeZoneOffsetPathConverter(timeZoneTransformer);
    }
}
