package com.brirenex.commons.semantic.staging;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributeCategory;
import com.brirenex.jasperserver.api.metadata.user.service.ProfileAttributesResolver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Decides whether the data of a domain may be staged: staged data is shared by every user, so a
 * domain (or data source) whose content depends on the user's or organization's profile
 * attributes cannot be staged. Attributes of the server category are the same for everyone and
 * do not stop staging.
 */
public class DataStagingHelper {

	private static final Log log = LogFactory.getLog(DataStagingHelper.class);

	private static final String QUOTE = "(?:'|\"|&apos;|&quot;)";

	/**
	 * attribute('name') or attribute('name', 'category'), quotes possibly written as XML entities
	 */
	private static final Pattern ATTRIBUTE_CALL = Pattern.compile(
			"attribute\\s*\\(\\s*" + QUOTE + "(.*?)" + QUOTE + "\\s*(?:,\\s*" + QUOTE + "(.*?)" + QUOTE + "\\s*)?\\)");

	/**
	 * @param rawSchema the XML text of a domain schema
	 * @param uri where the schema is, for the log
	 * @return false when the schema uses a profile attribute not of the server category
	 */
	public static boolean isStagingValid(String rawSchema, String uri, ProfileAttributesResolver resolver) {
		if (rawSchema == null) {
			return true;
		}
		Matcher m = ATTRIBUTE_CALL.matcher(rawSchema);
		while (m.find()) {
			String category = m.group(2);
			if (category == null || !ProfileAttributeCategory.SERVER.name().equalsIgnoreCase(category.trim())) {
				log.debug("schema " + uri + " uses profile attribute " + m.group(1));
				return false;
			}
		}
		return true;
	}

	/**
	 * @param resource a data source (or other resource) of a domain
	 * @param uri where the resource is, for the log
	 * @return false when the resource uses a profile attribute not of the server category
	 */
	public static boolean isStagingValid(Resource resource, String uri, ProfileAttributesResolver resolver) {
		if (resource == null || resolver == null) {
			return true;
		}
		if (resolver.isParametrizedResource(resource)) {
			boolean nonServer = !resolver.isParametrizedResource(resource, ProfileAttributeCategory.SERVER);
			for (ProfileAttributeCategory category : ProfileAttributeCategory.values()) {
				if (category != ProfileAttributeCategory.SERVER && resolver.isParametrizedResource(resource, category)) {
					nonServer = true;
				}
			}
			if (nonServer) {
				log.debug("resource " + uri + " uses profile attributes");
				return false;
			}
		}
		return true;
	}
}
