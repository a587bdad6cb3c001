// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
// A plain sender is the console, which has every permission.
package org.bukkit.command;

import org.bukkit.Bukkit;

public class CommandSender {

    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void sendMessage(String message) {
        Bukkit.getServer().print(message);
    }

    public boolean hasPermission(String permission) {
        return true;
    }
}
