/*
 * Lets a player awaiting entry verify themselves with a token code. Attempts are rate-limited per
 * UUID with a sliding time window, and wrong codes are counted toward an automatic ban. A correct
 * code cancels and removes the player's pending task, whitelists the player, notifies admins and
 * clears both counters; reaching the failure limit bans the player and clears the same state.
 */
package com.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TokenCommand implements CommandExecutor, TabCompleter {

    private final NoEntrance plugin;
    private final LanguageManager lang;
    /**
     * Times of recent attempts per player, kept in the order they were made and pruned to the
     * current window on each call.
     */
    private final Map<UUID, List<Long>> tokenAttempts = new ConcurrentHashMap<>();
    /**
     * Running count of wrong codes per player. It has no time limit and is cleared only on success
     * or on a ban.
     */
    private final Map<UUID, Integer> tokenFailures = new ConcurrentHashMap<>();

    public TokenCommand(NoEntrance plugin, LanguageManager lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(lang.get("prefix") + lang.get("token-console-only"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length < 1) {
            player.sendMessage(lang.get("prefix") + lang.get("token-usage-self"));
            return true;
        }

        UUID uuid = player.getUniqueId();
        // Only players listed in the plugin's pending map may try a code; others are refused
        // before any attempt is counted.
        if (!plugin.getPendingPlayers().containsKey(uuid)) {
            player.sendMessage(lang.get("prefix") + lang.get("token-not-pending"));
            return true;
        }

        int maxAttempts = plugin.getConfig().getInt("token-rate-limit.max-attempts", 5);
        int windowSeconds = plugin.getConfig().getInt("token-rate-limit.window-seconds", 10);
        long now = System.currentTimeMillis();
        long windowMs = windowSeconds * 1000L;

        List<Long> attempts = tokenAttempts.computeIfAbsent(uuid, k -> new ArrayList<>());
        // Drops timestamps older than the window, so the list's first element is always the oldest
        // attempt still counted.
        attempts.removeIf(t -> now - t > windowMs);

        // With 5 attempts allowed per 10 s and attempts made at 0, 1, 2, 3 and 4 s, a try at 6 s
        // is refused with a wait of ceil((0 + 10000 − 6000) / 1000) = 4 seconds.
        if (attempts.size() >= maxAttempts) {
            long oldestInWindow = attempts.get(0);
            int waitSeconds = (int) Math.ceil((oldestInWindow + windowMs - now) / 1000.0);
            player.sendMessage(lang.get("prefix") + lang.get("token-rate-limited").replace("%seconds%", String.valueOf(waitSeconds)));
            return true;
        }
        // Recorded before the format check, so malformed codes count toward the rate limit but
        // never toward the failure count.
        attempts.add(now);

        String code = args[0];
        if (!code.matches("^tk-[a-zA-Z0-9]{10}$")) {
            player.sendMessage(lang.get("prefix") + lang.get("token-format-error"));
            return true;
        }

        if (plugin.verifyToken(code)) {
            // The task is cancelled before its entry is removed, since get would return null once
            // the entry is gone.
            plugin.getPendingPlayers().get(uuid).cancel();
            plugin.getPendingPlayers().remove(uuid);
            player.setWhitelisted(true);
            player.sendMessage(lang.get("prefix") + lang.get("token-verify-success"));
            plugin.notifyAdminsTokenVerified(player.getName());
            tokenFailures.remove(uuid);
            tokenAttempts.remove(uuid);
        } else {
            player.sendMessage(lang.get("prefix") + lang.get("token-invalid"));
            // merge starts the count at 1 and adds one for each later wrong code.
            int failures = tokenFailures.merge(uuid, 1, Integer::sum);
            int maxFailures = plugin.getConfig().getInt("token-rate-limit.max-failures", 10);
            // A max-failures value of 0 or below turns the automatic ban off; otherwise the ban
            // comes on the failure that reaches the limit, e.g. the tenth with the default of 10.
            if (maxFailures > 0 && failures >= maxFailures) {
                plugin.banPlayer(player.getName(), lang.get("prefix") + lang.get("token-too-many-failures"));
                plugin.getPendingPlayers().get(uuid).cancel();
                plugin.getPendingPlayers().remove(uuid);
                tokenFailures.remove(uuid);
                tokenAttempts.remove(uuid);
                plugin.getLogger().warning("Player " + player.getName() + " banned due to too many token verification failures (" + failures + ")");
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returning null lets the server offer its default completion of player names.
        return null;
    }
}
