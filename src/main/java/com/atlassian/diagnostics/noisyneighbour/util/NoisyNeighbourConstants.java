/*
 * Holds this plugin's key and the key of its ao module as constants behind static getters; the
 * private constructor blocks instantiation from outside.
 */
package com.atlassian.diagnostics.noisyneighbour.util;

public final class NoisyNeighbourConstants {
    private static final String PLUGIN_KEY = "com.atlassian.diagnostics.noisy-neighbour-plugin";
    private static final String AO_MODULE_KEY = "ao";

    private NoisyNeighbourConstants() {
    }

    public static String getPluginKey() {
        return PLUGIN_KEY;
    }

    public static String getAoModuleKey() {
        return AO_MODULE_KEY;
    }
}
