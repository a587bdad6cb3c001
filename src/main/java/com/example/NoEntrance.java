/*
 * Holds players who join without being whitelisted in a restricted state until they are approved,
 * banned or time out, and manages one-time access tokens. On join, the player gets a configured
 * game mode and an optional teleport, console and admin notices, and a delayed timeout task stored
 * in pendingPlayers. The timeout task acts only if the player's UUID is still in that map, so
 * quitting, or any code that removes the entry through getPendingPlayers, stops it. Tokens are
 * codes with absolute expiry times that are used up on successful verification and purged by a
 * repeating task. The configuration is read at each call, except the cleanup interval, which is
 * fixed when the plugin is enabled.
 */
package com.example;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class NoEntrance extends JavaPlugin implements Listener {

    /**
     * Maps a player UUID to that player's pending timeout task; an entry means the player is still
     * awaiting a decision.
     */
    private final Map<UUID, BukkitTask> pendingPlayers = new ConcurrentHashMap<>();

    /**
     * Maps a token code to its expiry as epoch milliseconds.
     */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /**
     * Keyed by player name, not UUID, and never pruned, so it grows by one entry per distinct name
     * that joins while op notices are enabled.
     */
    private final Map<String, Long> lastNotifyTime = new ConcurrentHashMap<>();

    private LanguageManager languageManager;

    public Map<UUID, BukkitTask> getPendingPlayers() {
        return pendingPlayers;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Reloads so that getConfig reflects the file on disk, including defaults that
        // saveDefaultConfig has just written.
        reloadConfig();

        // Both command handlers receive this instance, so it must exist before they are built.
        languageManager = new LanguageManager(this);

        getServer().getPluginManager().registerEvents(this, this);

        NoeCommand noeCmd = new NoeCommand(this, languageManager);
        // getCommand returns null when plugin.yml does not declare the command; the plugin then
        // keeps running without it and logs a warning.
        PluginCommand noePluginCmd = getCommand("noe");
        if (noePluginCmd != null) {
            noePluginCmd.setExecutor(noeCmd);
            noePluginCmd.setTabCompleter(noeCmd);
        } else {
            getLogger().warning("Command 'noe' is not defined in plugin.yml!");
        }

        TokenCommand tokenCmd = new TokenCommand(this, languageManager);
        PluginCommand tokenPluginCmd = getCommand("token");
        if (tokenPluginCmd != null) {
            tokenPluginCmd.setExecutor(tokenCmd);
            tokenPluginCmd.setTabCompleter(tokenCmd);
        } else {
            getLogger().warning("Command 'token' is not defined in plugin.yml!");
        }

        startTokenCleanupTask();

        getLogger().info("NoEntrance v" + getDescription().getVersion() +
                " Loaded. Language: " + getConfig().getString("language", "CN") +
                "。Change the plugin settings:/plugin/NoEntrance/config.yml");
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        if (player.isWhitelisted()) {
            return;
        }

        // Runs before the timeout check, so a timeout of zero or less still restricts the player
        // but skips the reminders, the notices and the timeout task.
        applySecurityMeasures(player);

        int timeout = getConfig().getInt("timeout", 10);
        if (timeout <= 0) {
            return;
        }

        player.sendMessage(languageManager.get("prefix") + languageManager.get("player-join-reminder"));
        player.sendMessage(languageManager.get("prefix") + languageManager.get("player-join-token-hint"));

        String name = player.getName();
        if (getConfig().getBoolean("notify-console", true)) {
            getLogger().info("=======================================================");
            getLogger().info(languageManager.get("console-log-request").replace("%player%", name));
            getLogger().info(languageManager.get("console-log-allow").replace("%player%", name));
            getLogger().info(languageManager.get("console-log-deny").replace("%player%", name));
            getLogger().info(languageManager.get("token-hint-console"));
            getLogger().info("=======================================================");
        }

        boolean shouldNotifyOps = getConfig().getBoolean("notify-ops", true);

        if (shouldNotifyOps) {
            int cooldown = getConfig().getInt("notify-cooldown", 0);
            if (cooldown > 0) {
                Long lastTime = lastNotifyTime.get(name);
                // Example: with a cooldown of 60 s, joins at 0 s, 50 s and 100 s notify only the
                // first, because each join resets the timestamp below, even when the notice is
                // suppressed.
                if (lastTime != null && (System.currentTimeMillis() - lastTime) < (cooldown * 1000L)) {
                    shouldNotifyOps = false;
                }
            }
            lastNotifyTime.put(name, System.currentTimeMillis());
        }

        if (shouldNotifyOps) {
            sendClickableMessageToOps(player.getName());
        }

        UUID uuid = player.getUniqueId();
        // Cancels any task left over for this UUID so that a player never has two timeouts
        // running.
        BukkitTask oldTask = pendingPlayers.get(uuid);
        if (oldTask != null) {
            oldTask.cancel();
        }

        BukkitTask task = new BukkitRunnable() {
            @Override
            public void run() {
                // Skipped when the entry has already been removed, for example by the quit
                // handler, so a stale task does nothing.
                if (pendingPlayers.containsKey(uuid)) {
                    handleTimeout(player);
                    pendingPlayers.remove(uuid);
                }
            }
        }.runTaskLater(this, timeout * 20L);

        pendingPlayers.put(uuid, task);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // remove returns the task in one step, so it is cancelled and unregistered together.
        BukkitTask task = pendingPlayers.remove(uuid);
        if (task != null) {
            task.cancel();
        }
    }

    private void applySecurityMeasures(Player player) {

        // An unknown mode name makes GameMode.valueOf throw IllegalArgumentException, which falls
        // back to ADVENTURE.
        String modeStr = getConfig().getString("security.game-mode", "ADVENTURE").toUpperCase();
        try {
            player.setGameMode(GameMode.valueOf(modeStr));
        } catch (IllegalArgumentException e) {
            getLogger().warning("Invalid game-mode in config: " + modeStr + ". Falling back to ADVENTURE.");
            player.setGameMode(GameMode.ADVENTURE);
        }

        if (getConfig().getBoolean("security.teleport-enabled", true)) {
            String worldName = getConfig().getString("security.location.world", "world");
            World world = Bukkit.getWorld(worldName);
            // If the world is not loaded, the teleport is silently skipped; missing coordinates
            // read as 0.0.
            if (world != null) {
                Location loc = new Location(
                        world,
                        getConfig().getDouble("security.location.x"),
                        getConfig().getDouble("security.location.y"),
                        getConfig().getDouble("security.location.z"),
                        (float) getConfig().getDouble("security.location.yaw"),
                        (float) getConfig().getDouble("security.location.pitch")
                );
                player.teleport(loc);
            }
        }
    }

    private void sendClickableMessageToOps(String playerName) {

        // The components are built once and the same objects are sent to every qualifying admin.
        TextComponent separator = new TextComponent("§8================================================");

        String verifyMsg = languageManager.get("verify-request").replace("%player%", playerName);
        TextComponent infoLine = new TextComponent(languageManager.get("prefix") + verifyMsg);

        TextComponent actionHint = new TextComponent(languageManager.get("action-hint"));

        TextComponent yesBtn = new TextComponent(languageManager.get("btn-allow"));
        // Clicking makes the admin run "/noe <name> allow" as a command, and the deny button below
        // does the same with "ban".
        yesBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + playerName + " allow"));
        yesBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(languageManager.get("btn-allow-hover"))));

        TextComponent space = new TextComponent("   §8|   ");

        TextComponent noBtn = new TextComponent(languageManager.get("btn-deny"));
        noBtn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + playerName + " ban"));
        noBtn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(languageManager.get("btn-deny-hover"))));

        TextComponent buttonLine = new TextComponent("  ");
        buttonLine.addExtra(yesBtn);
        buttonLine.addExtra(space);
        buttonLine.addExtra(noBtn);

        boolean useWhitelist = getConfig().getBoolean("notify-whitelist.enabled", false);
        List<String> whitelistPlayers = getConfig().getStringList("notify-whitelist.players");

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission("noentrance.admin")) {
                // When the notice whitelist is on, only admins whose exact, case-sensitive name
                // appears in the list get the message.
                if (useWhitelist && !whitelistPlayers.contains(p.getName())) {
                    continue;
                }

                p.spigot().sendMessage(separator);
                p.spigot().sendMessage(infoLine);
                p.spigot().sendMessage(actionHint);
                p.spigot().sendMessage(buttonLine);
                p.spigot().sendMessage(separator);
            }
        }
    }

    private void handleTimeout(Player player) {
        // Only BAN and WHITELIST act, and any other value leaves the player untouched; the caller
        // removes the pending entry afterwards either way.
        String action = getConfig().getString("timeout-action", "BAN").toUpperCase();
        if ("BAN".equals(action)) {
            banPlayer(player.getName(), languageManager.get("prefix") + languageManager.get("verify-timeout-ban"));
        } else if ("WHITELIST".equals(action)) {
            player.setWhitelisted(true);
            getLogger().info(languageManager.get("prefix") + languageManager.get("verify-timeout-white").replace("%player%", player.getName()));
        }
    }

    @SuppressWarnings("deprecation")
    public void banPlayer(String playerName, String reason) {
        int durationMinutes = getConfig().getInt("ban-duration", 0);
        // A duration of zero or less gives a null expiry, which is a permanent ban; 30 minutes
        // gives now plus 1,800,000 ms.
        Date expires = durationMinutes > 0
                ? new Date(System.currentTimeMillis() + (durationMinutes * 60L * 1000L))
                : null;

        // The ban is recorded by name with "Console" as its source, so it applies even if the
        // player is offline.
        Bukkit.getBanList(BanList.Type.NAME).addBan(playerName, reason, expires, "Console");

        Player onlinePlayer = Bukkit.getPlayer(playerName);
        if (onlinePlayer != null && onlinePlayer.isOnline()) {
            // The kick is deferred to the main server thread through runTask rather than performed
            // inline.
            new BukkitRunnable() {
                @Override
                public void run() {
                    onlinePlayer.kickPlayer(reason);
                }
            }.runTask(this);
        }
    }

    private void startTokenCleanupTask() {
        int tokenExpiry = getConfig().getInt("token-expiry", 30);
        // Example: an expiry of 30 minutes purges every 15 minutes (18,000 ticks); an expiry of 1
        // gives 0, which is raised to 1 minute (1,200 ticks).
        long intervalMinutes = Math.max(1, tokenExpiry / 2);
        long intervalTicks = intervalMinutes * 60 * 20;

        new BukkitRunnable() {
            @Override
            public void run() {
                cleanupExpiredTokens();
            }
        }.runTaskTimer(this, intervalTicks, intervalTicks);
    }

    /**
     * Returns -1 if the code is still active, otherwise the number of minutes it stays valid; an
     * expired code with the same value is simply replaced.
     */
    public int addToken(String code) {
        cleanupExpiredTokens();

        Long existing = tokens.get(code);
        if (existing != null && existing > System.currentTimeMillis()) {
            return -1;
        }

        int expiryMinutes = getConfig().getInt("token-expiry", 30);
        // The expiry is fixed when the token is issued, so later configuration changes do not
        // affect tokens already issued.
        long expiryTime = System.currentTimeMillis() + (expiryMinutes * 60L * 1000L);
        tokens.put(code, expiryTime);

        return expiryMinutes;
    }

    /**
     * A token works only once: success removes it, and an expired token is removed and rejected.
     */
    public boolean verifyToken(String code) {
        Long expiryTime = tokens.get(code);

        if (expiryTime == null) return false;

        // Uses a strict comparison, so a token checked in the exact millisecond it expires still
        // verifies, whereas the cleanup treats that same instant as expired.
        if (System.currentTimeMillis() > expiryTime) {
            tokens.remove(code);
            return false;
        }

        tokens.remove(code);
        return true;
    }

    private void cleanupExpiredTokens() {
        long now = System.currentTimeMillis();
        // removeIf on a ConcurrentHashMap view can run alongside the main-thread calls to addToken
        // and verifyToken.
        tokens.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    /**
     * Sent to every op or holder of noentrance.admin, ignoring the notify-whitelist setting, and
     * also written to the log.
     */
    public void notifyAdminsTokenVerified(String playerName) {

        String msg = languageManager.get("prefix") + languageManager.get("token-verify-notify").replace("%player%", playerName);

        for (Player p : Bukkit.getOnlinePlayers()) {

            if (p.isOp() || p.hasPermission("noentrance.admin")) {
                p.sendMessage(msg);
            }
        }
        getLogger().info(msg);
    }

}
