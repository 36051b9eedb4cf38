// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

public class JavaPluginInit {
    final Path dataDirectory;
    final PluginManifest manifest;

    public JavaPluginInit(Path dataDirectory, PluginManifest manifest) {
        this.dataDirectory = dataDirectory;
        this.manifest = manifest;
    }
}
