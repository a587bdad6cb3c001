// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
// An online player: what it is told prints as "[Name] text", a chat button's command in braces after it.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public class Player extends OfflinePlayer {

    public Player(String name) {
        super(name);
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + getName() + "] " + message);
    }

    public void setGameMode(GameMode mode) {
        Bukkit.getServer().print(getName() + "'s game mode is now " + mode);
    }

    public boolean teleport(Location location) {
        Bukkit.getServer().print(getName() + " was teleported to " + location);
        // Always true; in Bukkit teleport can return false, as when an event cancels it.
        return true;
    }

    /** Disconnects the player, which sends the quit event. */
    public void kickPlayer(String reason) {
        Bukkit.getServer().print(getName() + " was kicked: " + reason);
        Bukkit.getServer().quit(this);
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {

        public void sendMessage(BaseComponent component) {
            Player.this.sendMessage(render(component));
        }

        private String render(BaseComponent component) {
            StringBuilder text = new StringBuilder(component instanceof TextComponent part ? part.getText() : "");
            if (component.getClickEvent() != null) {
                text.append('{').append(component.getClickEvent().getValue()).append('}');
            }
            if (component.getExtra() != null) {
                component.getExtra().forEach(extra -> text.append(render(extra)));
            }
            return text.toString();
        }
    }
}
