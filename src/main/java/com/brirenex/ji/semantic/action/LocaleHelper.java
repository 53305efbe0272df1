package com.brirenex.ji.semantic.action;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Locale helpers for resource bundle files kept in the repository.
 */
public class LocaleHelper {

	private static final String PROPERTIES_EXTENSION = ".properties";

	private static final Set<String> LANGUAGES = new HashSet<String>(Arrays.asList(java.util.Locale.getISOLanguages()));
	private static final Set<String> COUNTRIES = new HashSet<String>(Arrays.asList(java.util.Locale.getISOCountries()));

	private LocaleHelper() {
	}

	/**
	 * Returns the bundle base name of a bundle file name: the ".properties" extension and the
	 * locale suffix are removed. For example "domaini18n_pt_BR.properties", "domaini18n_fr.properties"
	 * and "domaini18n.properties" all give "domaini18n".
	 */
	public static String getBaseName(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = fileName;
		if (name.toLowerCase().endsWith(PROPERTIES_EXTENSION)) {
			name = name.substring(0, name.length() - PROPERTIES_EXTENSION.length());
		}
		String[] parts = name.split("_", -1);
		int length = 0;
		for (int i = 1; i < parts.length; i++) {
			length += parts[i - 1].length() + 1;
			// a locale suffix starts with a language and goes on, if at all, with a country
			if (LANGUAGES.contains(parts[i])
					&& (i == parts.length - 1 || isCountry(parts[i + 1]))) {
				return name.substring(0, length - 1);
			}
		}
		return name;
	}

	private static boolean isCountry(String part) {
		return COUNTRIES.contains(part) || part.matches("\\d{3}");
	}
}
