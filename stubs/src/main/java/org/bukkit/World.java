// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
package org.bukkit;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
