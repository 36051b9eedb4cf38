// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
    }

    public Path getDataDirectory() {
        return init.dataDirectory;
    }

    public PluginManifest getManifest() {
        return init.manifest;
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }
}
