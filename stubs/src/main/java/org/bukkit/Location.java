// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
package org.bukkit;

public class Location {

    private final String text;

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        text = world.getName() + " " + x + " " + y + " " + z + " " + yaw + " " + pitch;
    }

    @Override
    public String toString() {
        return text;
    }
}
