// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.component;

public interface Component<ECS> {
}
