// Stand-in for the game server's API, written for this plug-in's tests and example; not the real server.
package com.hypixel.hytale.server.npc.role;

// An NPC role: its index, and the speed at which it walks, in blocks a second.
public class Role {
    private final int roleIndex;
    private final String name;
    private final double maxSpeed;

    public Role(int roleIndex, String name, double maxSpeed) {
        this.roleIndex = roleIndex;
        this.name = name;
        this.maxSpeed = maxSpeed;
    }

    public int getRoleIndex() {
        return roleIndex;
    }

    public String getName() {
        return name;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }
}
