/*
 * Defines one key string, prefixed with this class's fully qualified name.
 */
package com.almero.mediares.scan;

public class ConfigKeys {
    public static final String configIndexKey = ConfigKeys.class.getName() + ":config_index";
}
