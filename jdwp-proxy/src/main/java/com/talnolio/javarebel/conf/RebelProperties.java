/*
 * Constant names for system properties, environment variables, file names and default endpoint
 * URLs used by the configuration code. Profile URL keys combine PROPERTY_REBEL_PROFILE, an
 * environment name and one of the three suffixes. The DEFAULT_ constants supply fallbacks for the
 * local, staging and production environments.
 */
package com.talnolio.javarebel.conf;

/**
 * System properties and environment variables.
 */
public interface RebelProperties {
  String PROPERTY_REBEL_BASE             = "rebel.base";            // Base directory for JRebel settings.
  String ENV_VARIABLE_REBEL_BASE         = "REBEL_BASE";            // ENV variable for the base directory
  String PROPERTY_REBEL_METADATA_PATH    = "rebel.metadata.path";   // Directory for JRebel metadata.
  String PROPERTY_REBEL_USER             = "rebel.user";
  String REBEL_PROPERTIES_FILENAME       = "jrebel.properties";     // General/default name for workspace-specific rebel properties file.
  String PROPERTY_REBEL_PROPERTIES       = "rebel.properties";      // Specifies explicitly where to look for workspace-specific rebel properties file.
  String REBEL_PROPERTIES_VERSION        = "rebel.properties.version";
  String PROPERTY_REBEL_PREFERRED_LICENSE = "rebel.preferred.license";
  String PROPERTY_REBEL_LICENSE_SERVER_URL = "rebel.license.url";
  String PROPERTY_REBEL_LICENSE_EMAIL     = "rebel.license.email";
  String PROPERTY_REBEL_LICENSE_PATH      = "rebel.license";
  String PROPERTY_REBEL_METRICS_TEST      = "rebel.metrics.use_test_storage";
  String PROPERTY_JREBEL_VERSION_FILENAME = "jrebel-version";
  String PROPERTY_REBEL_STATS_TIME        = "rebel.stats.time";     // overrides the default turnaround time
  int DEFAULT_TURNAROUND_TIME             = 146;
  /**
   * Ends with a dot so that a name appended to it forms a complete key.
   */
  String PROPERTY_REBEL_PROJECTPATH_PREFIX = "rebel.projectpath.";
  String PROPERTY_REBEL_CONSOLE_LOG       = "rebel.ide.console_log";
  String PROPERTY_SUPPRESS_HTTP_USER_AGENT_VERSION = "rebel.http.suppress-user-agent-version";
  /**
   * Holds the selected environment name. It is also the first segment of each per-environment URL
   * key, e.g. rebel.profile.local.headless.url.
   */
  String PROPERTY_REBEL_PROFILE = "rebel.profile";
  /**
   * Suffixes appended after the environment name; EnvironmentConf requires all three URLs to
   * resolve for the selected profile.
   */
  String PROPERTY_REBEL_PROFILE_HEADLESS_URL_SUFFIX = "headless.url";
  String PROPERTY_REBEL_PROFILE_API_URL_SUFFIX = "api.url";
  String PROPERTY_REBEL_PROFILE_ZEROTURNAROUND_COM_URL_SUFFIX = "zeroturnaround_com.url";

  /**
   * Built-in fallbacks that EnvironmentConf uses when the matching profile property is unset; each
   * environment needs a headless, an API and a web URL.
   */
  String DEFAULT_REBEL_PROFILE_STAGING_HEADLESS_URL = "http://headless-staging.vendor.example";
  String DEFAULT_REBEL_PROFILE_STAGING_API_URL = "https://api-staging.vendor.example";
  String DEFAULT_REBEL_PROFILE_STAGING_ZEROTURNAROUND_COM_URL = "http://www-staging.vendor.example";

  String DEFAULT_REBEL_PROFILE_LOCAL_HEADLESS_URL = "http://headless-local.vendor.example";
  String DEFAULT_REBEL_PROFILE_LOCAL_API_URL = "http://api-local.vendor.example";
  String DEFAULT_REBEL_PROFILE_LOCAL_ZEROTURNAROUND_COM_URL = "http://www-local.vendor.example";

  String DEFAULT_REBEL_PROFILE_PRODUCTION_HEADLESS_URL = "http://headless.vendor.example";
  String DEFAULT_REBEL_PROFILE_PRODUCTION_API_URL = "https://api.vendor.example";
  String DEFAULT_REBEL_PROFILE_PRODUCTION_ZEROTURNAROUND_COM_URL = "http://www.vendor.example";
}
