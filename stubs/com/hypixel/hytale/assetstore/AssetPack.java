// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.assetstore;

import java.nio.file.Path;

// A registered pack of assets: a folder under a name.
public class AssetPack {
    public enum PackSource {
        MODS
    }

    private final String name;
    private final Path root;

    public AssetPack(String name, Path root) {
        this.name = name;
        this.root = root;
    }

    public String getName() {
        return name;
    }

    public Path getRoot() {
        return root;
    }
}
