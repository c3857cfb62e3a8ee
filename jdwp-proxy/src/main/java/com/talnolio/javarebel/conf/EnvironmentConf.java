/*
 * Resolves the active environment once, while the class initializes, and exposes it through a
 * static getter. The profile name comes from rebel.profile and defaults to production.
 * resolveActiveEnvironment lowercases and checks the name, then picks built-in default URLs for
 * the three known names. It lets rebel.profile.<name>.<suffix> properties override each URL. A
 * custom name has no defaults, so all three of its properties must be set. Any exception thrown
 * here escapes the static initializer, so the first use of the class fails with
 * ExceptionInInitializerError.
 */
package com.talnolio.javarebel.conf;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnvironmentConf {

	private static final Logger LOG = LoggerFactory.getLogger(EnvironmentConf.class);

	/**
	 * Computed once during class initialization; property changes made afterwards are not seen by
	 * getActiveEnvironment.
	 */
	private static final Environment ACTIVE_ENVIRONMENT = resolveActiveEnvironment();

	/**
	 * Returns null when the profile lookup produced null, as guarded in resolveActiveEnvironment.
	 */
	public static Environment getActiveEnvironment() {
		return ACTIVE_ENVIRONMENT;
	}

	/**
	 * Environment names are case insensitive but normalized to lower case to be consistent regardless of source: -D
	 * parameter or something from a properties file.
	 * 
	 * @throws RuntimeException - if named environment doesn't have properties configured.
	 */
	private static String validateAndNormalizeEnvironmentName(String testEnvName) {
		// Locale.US keeps case folding stable; under a Turkish default locale, 'I' would not lower
		// to 'i' and a name like 'LOCAL' would fail to match.
		String envName = testEnvName.toLowerCase(Locale.US);
		// A name is accepted if it is one of the built-ins, or if any configured key starts with
		// rebel.profile.<name>. For example, 'QA' becomes 'qa' and passes when
		// rebel.profile.qa.api.url is set.
		boolean testEnvExists = Arrays.asList("local", "staging", "production").contains(envName)
				|| RebelConf.getPropertyManager().getPropertyResolver().getProperties().keySet().stream()
						.map(Object::toString).anyMatch(e -> e.startsWith("rebel.profile." + envName + "."));
		if (testEnvExists) {
			return envName;
		} else {
			throw new RuntimeException("No such environment: " + testEnvName);
		}
	}

	private static Environment resolveActiveEnvironment() {
		PropertyManager propertyManager = RebelConf.getPropertyManager();

		String defaultHeadlessUrl;
		String defaultAPIUrl;
		String defaultZeroturnaroundComUrl;

		String testEnvConfiguredName = propertyManager.getString(RebelProperties.PROPERTY_REBEL_PROFILE, "production");

		// A null lookup result yields a null environment rather than an error.
		if (testEnvConfiguredName == null) {
			return null;
		}

		String environmentName = validateAndNormalizeEnvironmentName(testEnvConfiguredName);

		// Only local, staging and production have built-in URLs; any other accepted name reaches
		// default with null fallbacks, so its URLs must all come from properties.
		switch (environmentName) {
		case "local":
			defaultHeadlessUrl = RebelProperties.DEFAULT_REBEL_PROFILE_LOCAL_HEADLESS_URL;
			defaultAPIUrl = RebelProperties.DEFAULT_REBEL_PROFILE_LOCAL_API_URL;
			defaultZeroturnaroundComUrl = RebelProperties.DEFAULT_REBEL_PROFILE_LOCAL_ZEROTURNAROUND_COM_URL;
			break;
		case "staging":
			defaultHeadlessUrl = RebelProperties.DEFAULT_REBEL_PROFILE_STAGING_HEADLESS_URL;
			defaultAPIUrl = RebelProperties.DEFAULT_REBEL_PROFILE_STAGING_API_URL;
			defaultZeroturnaroundComUrl = RebelProperties.DEFAULT_REBEL_PROFILE_STAGING_ZEROTURNAROUND_COM_URL;
			break;
		case "production":
			defaultHeadlessUrl = RebelProperties.DEFAULT_REBEL_PROFILE_PRODUCTION_HEADLESS_URL;
			defaultAPIUrl = RebelProperties.DEFAULT_REBEL_PROFILE_PRODUCTION_API_URL;
			defaultZeroturnaroundComUrl = RebelProperties.DEFAULT_REBEL_PROFILE_PRODUCTION_ZEROTURNAROUND_COM_URL;
			break;
		default:
			defaultHeadlessUrl = null;
			defaultAPIUrl = null;
			defaultZeroturnaroundComUrl = null;
			break;
		}

		// Keys are built as rebel.profile.<env>.<suffix>, e.g. rebel.profile.staging.api.url.
		final String propertyHeadless = formatPropertyNameForEnvironment(environmentName,
				RebelProperties.PROPERTY_REBEL_PROFILE_HEADLESS_URL_SUFFIX);
		final String propertyAPI = formatPropertyNameForEnvironment(environmentName,
				RebelProperties.PROPERTY_REBEL_PROFILE_API_URL_SUFFIX);
		final String propertyZeroturnaround = formatPropertyNameForEnvironment(environmentName,
				RebelProperties.PROPERTY_REBEL_PROFILE_ZEROTURNAROUND_COM_URL_SUFFIX);
		// Each lookup falls back to the environment default chosen in the switch above.
		final String headlessUrl = propertyManager.getString(propertyHeadless, defaultHeadlessUrl);
		final String apiURL = propertyManager.getString(propertyAPI, defaultAPIUrl);
		final String zeroturnaroundComUrl = propertyManager.getString(propertyZeroturnaround,
				defaultZeroturnaroundComUrl);

		// All three URLs are required; every key and value is logged first, so a half-configured
		// custom profile shows which entry is missing.
		if (headlessUrl == null || zeroturnaroundComUrl == null || apiURL == null) {
			LOG.error("Selected environment is partially configured.");
			LOG.error("{}={}", RebelProperties.PROPERTY_REBEL_PROFILE, environmentName);
			LOG.error("{}={}", propertyHeadless, headlessUrl);
			LOG.error("{}={}", propertyZeroturnaround, zeroturnaroundComUrl);
			LOG.error("{}={}", propertyAPI, apiURL);
			throw new RuntimeException("Invalid test environment configuration");
		}

		return new Environment(environmentName, headlessUrl, apiURL, zeroturnaroundComUrl);
	}

	/**
	 * Formats name as <Strong>rebel.profile.{@code envName}.{@code propertySuffix}</Strong> to find configuration
	 * property for figuring out server endpoints a given named environment.
	 */
	private static String formatPropertyNameForEnvironment(String envName, String propertySuffix) {
		return RebelProperties.PROPERTY_REBEL_PROFILE + "." + envName + "." + propertySuffix;
	}

}
