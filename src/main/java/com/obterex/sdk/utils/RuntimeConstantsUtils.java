/*
 * Holds the SDK's runtime settings as mutable statics. update() copies any recognised keys from a
 * settings map over the defaults, and the getters read them back. The config endpoint is resolved
 * differently: when none was set explicitly, it is chosen from the environment passed to the
 * getter. The backup endpoint and the use-backup flag are not touched by update() and change only
 * through their own setters.
 */
package com.obterex.sdk.utils;

import java.util.Locale;
import java.util.Map;

/**
 * Endpoints and settings of the running SDK. The defaults are for real use; the settings given to
 * ObterexSdk.install() override them.
 */
public class RuntimeConstantsUtils {

    public static final String KEY_ENVIRONMENT = "environment";
    public static final String KEY_CONFIG_VERSION = "config_version";
    public static final String KEY_CONFIG_ENDPOINT = "config_endpoint";
    public static final String KEY_PASSPORT_CLIENT_ENDPOINT = "passport_client_endpoint";
    public static final String KEY_PASSPORT_SERVER_ENDPOINT = "passport_server_endpoint";

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private static final String SANDBOX_CONFIG_ENDPOINT = "https://config-sandbox.obterex.com/sdk/config";
    private static final String PRODUCTION_CONFIG_ENDPOINT = "https://config.obterex.com/sdk/config";

    private static String environment = ENVIRONMENT_PRODUCTION;
    private static String configVersion = "4.0";
    /**
     * Null means "not set", which makes getConfigEndpoint() fall back to the per-environment
     * default.
     */
    private static String configEndpoint = null;
    private static String passportClientEndpoint = "https://passport.obterex.com/client";
    private static String passportServerEndpoint = "https://passport.obterex.com/server";
    /**
     * Starts unset and changes only through setConfigEndpointBackup(), never through update().
     */
    private static String configEndpointBackup = null;
    private static boolean useBackup = false;

    /**
     * Only keys present in the map change a setting, so a partial map keeps the other defaults. A
     * key present with a null value sets that field to null, and a null map changes nothing.
     */
    public static void update(Map<String, String> settings) {
        if (settings == null) {
            return;
        }
        if (settings.containsKey(KEY_ENVIRONMENT)) {
            environment = settings.get(KEY_ENVIRONMENT);
        }
        if (settings.containsKey(KEY_CONFIG_VERSION)) {
            configVersion = settings.get(KEY_CONFIG_VERSION);
        }
        if (settings.containsKey(KEY_CONFIG_ENDPOINT)) {
            configEndpoint = settings.get(KEY_CONFIG_ENDPOINT);
        }
        if (settings.containsKey(KEY_PASSPORT_CLIENT_ENDPOINT)) {
            passportClientEndpoint = settings.get(KEY_PASSPORT_CLIENT_ENDPOINT);
        }
        if (settings.containsKey(KEY_PASSPORT_SERVER_ENDPOINT)) {
            passportServerEndpoint = settings.get(KEY_PASSPORT_SERVER_ENDPOINT);
        }
    }

    public static String getEnvironment() {
        return environment;
    }

    public static String getConfigVersion() {
        return configVersion;
    }

    /**
     * The config endpoint set by the settings, else the default of the given environment.
     */
    public static String getConfigEndpoint(String environment) {
        // An endpoint given in the settings wins over the environment argument, so a configured
        // host is used whatever environment is asked for.
        if (configEndpoint != null) {
            return configEndpoint;
        }
        // For example, "sandbox" selects the sandbox endpoint, while any other value, including
        // null or "production", selects the production one.
        return ENVIRONMENT_SANDBOX.equals(environment) ? SANDBOX_CONFIG_ENDPOINT : PRODUCTION_CONFIG_ENDPOINT;
    }

    public static String getPassportClientEndpoint() {
        return passportClientEndpoint;
    }

    public static String getPassportServerEndpoint() {
        return passportServerEndpoint;
    }

    public static String getConfigEndpointBackup() {
        return configEndpointBackup;
    }

    public static void setConfigEndpointBackup(String url) {
        configEndpointBackup = url;
    }

    public static boolean isUseBackup() {
        return useBackup;
    }

    public static void setUseBackup(boolean useBackup) {
        RuntimeConstantsUtils.useBackup = useBackup;
    }

    /**
     * The device's language, used when the game has not set one.
     */
    public static String getLanguageCode() {
        return DeviceUtils.getLanguage(Locale.getDefault());
    }
}
