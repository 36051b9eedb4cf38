// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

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

    // Host side: a server start begins with no packs.
    public static void start(Path modsDirectory) {
        instance = new AssetModule();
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
