// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.component;

import java.util.function.Supplier;

public class ComponentType<ECS, T> {
    private final Supplier<T> factory;

    public ComponentType(Supplier<T> factory) {
        this.factory = factory;
    }

    T create() {
        return factory.get();
    }
}
