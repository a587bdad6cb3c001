// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
// A player known to the server by name, online or not; as on an offline-mode server, a name maps to one UUID.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public class OfflinePlayer extends CommandSender {

    boolean op;
    private boolean whitelisted;

    public OfflinePlayer(String name) {
        super(name);
    }

    public UUID getUniqueId() {
        // Hashes the bare name; offline-mode servers hash "OfflinePlayer:" and the name.
        return UUID.nameUUIDFromBytes(getName().getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(getName()) == this;
    }

    public boolean isOp() {
        return op;
    }

    /** Operators have every permission, noentrance.admin among them. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public void setWhitelisted(boolean value) {
        whitelisted = value;
    }
}
