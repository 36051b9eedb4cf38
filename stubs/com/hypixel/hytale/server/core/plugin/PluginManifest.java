// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

// A manifest.json: Group, Name and Main, the plug-in's class.
public class PluginManifest {
    private String group;
    private String name;
    private String main;

    public static PluginManifest parse(String json) {
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create().fromJson(json, PluginManifest.class);
    }

    public String getGroup() {
        return group;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }
}
