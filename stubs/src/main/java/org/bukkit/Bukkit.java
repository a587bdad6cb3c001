// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
package org.bukkit;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static World getWorld(String name) {
        return server.world.getName().equals(name) ? server.world : null;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.online.values();
    }

    /**
     * An exact, case-sensitive lookup here, unlike Bukkit, which also matches a case-insensitive
     * name prefix.
     */
    public static Player getPlayer(String name) {
        return server.online.get(name);
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.player(name);
    }

    public static Set<OfflinePlayer> getWhitelistedPlayers() {
        return server.players.values().stream().filter(OfflinePlayer::isWhitelisted)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public static BanList getBanList(BanList.Type type) {
        return server.bans;
    }
}
