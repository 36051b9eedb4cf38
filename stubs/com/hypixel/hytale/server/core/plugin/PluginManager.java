// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.asset.AssetModule;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

// Host side: a server start loads the asset packs in mods/, then makes the plug-in that the
// manifest.json on the class path names, with its data directory mods/<Group>_<Name>; the host
// then calls setup(), start() and at the end shutdown().
public final class PluginManager {
    private PluginManager() {
    }

    public static JavaPlugin load() throws Exception {
        AssetModule.start(Path.of("mods"));
        PluginManifest manifest;
        try (InputStream in = PluginManager.class.getClassLoader().getResourceAsStream("manifest.json")) {
            manifest = PluginManifest.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Path dataDirectory = Path.of("mods", manifest.getGroup() + "_" + manifest.getName());
        return (JavaPlugin) Class.forName(manifest.getMain()).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(dataDirectory, manifest));
    }

    public static void setup(JavaPlugin plugin) {
        plugin.setup();
    }

    public static void start(JavaPlugin plugin) {
        plugin.start();
    }

    public static void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
