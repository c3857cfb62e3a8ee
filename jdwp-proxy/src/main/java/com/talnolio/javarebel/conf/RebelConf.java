/*
 * Static helpers reading typed configuration values from system properties, falling back to a
 * default when the property is absent.
 */
package com.talnolio.javarebel.conf;

/**
 * Configuration values, read from the system properties.
 */
public class RebelConf {

  public static boolean getBooleanOrDefault(String key, boolean defaultValue) {
    String value = System.getProperty(key);
    // Any text other than true in some letter case gives false, not the default: "yes" reads as
    // false.
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public static int getInteger(String key, int defaultValue) {
    String value = System.getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (NumberFormatException e) {
      // Unparsable text such as "ten" yields the default instead of failing.
      return defaultValue;
    }
  }
}
