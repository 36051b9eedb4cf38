// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// The asset packs registered since the server started.
public class AssetModule {
    private static volatile AssetModule instance = new AssetModule();

    private final List<AssetPack> packs = new CopyOnWriteArrayList<>();

    public static AssetModule get() {
        return instance;
    }

    // Host side: a server start registers each folder in mods/ that has a manifest.json under the
    // manifest's Group:Name.
    public static void start(Path modsDirectory) throws IOException {
        instance = new AssetModule();
        File[] folders = modsDirectory.toFile().listFiles();
        for (File folder : folders != null ? folders : new File[0]) {
            Path manifest = folder.toPath().resolve("manifest.json");
            if (!Files.exists(manifest)) continue;
            PluginManifest m = PluginManifest.parse(Files.readString(manifest));
            instance.registerPack(m.getGroup() + ":" + m.getName(), folder.toPath(), m, AssetPack.PackSource.MODS);
        }
    }

    public AssetPack getAssetPack(String name) {
        for (AssetPack pack : packs) {
            if (pack.getName().equals(name)) return pack;
        }
        return null;
    }

    public void registerPack(String name, Path root, PluginManifest manifest, AssetPack.PackSource source) {
        packs.add(new AssetPack(name, root));
    }

    public List<AssetPack> getAssetPacks() {
        return packs;
    }
}
