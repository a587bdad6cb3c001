/*
 * Handles the admin command that settles players awaiting entry, manages name bans and the
 * whitelist, creates tokens and reloads settings. onCommand checks arguments in a fixed order:
 * permission, the token subcommand, then a player name followed by an allow, ban or kick action,
 * then the remaining subcommands. Allow and ban act only on players listed in the plugin's pending
 * map, and they cancel and remove that player's scheduled task. The list screens build clickable
 * chat lines whose buttons run /pardon or this command's kick action. A shared navigation bar
 * links the three lists, and console senders get plain-text versions of the same lists.
 */
package com.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class NoeCommand implements CommandExecutor, TabCompleter {

    private final NoEntrance plugin;
    private final LanguageManager lang;

    /**
     * These are offered as first-word completions, and a first word matching one of them turns off
     * action completion for the second word.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("blacklist", "whitelist", "players", "token", "reload");
    /**
     * Second-word completions after a player name; onCommand acts on the same three words.
     */
    private static final List<String> ACTIONS = Arrays.asList("allow", "ban", "kick");

    public NoeCommand(NoEntrance plugin, LanguageManager lang) {
        this.plugin = plugin;
        this.lang = lang;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Sets the permission for every branch below; onTabComplete checks the same node before it
        // offers anything.
        if (!sender.hasPermission("noentrance.admin")) {
            sender.sendMessage(lang.get("no-permission"));
            return true;
        }

        if (args.length == 0) {
            // Returning false makes Bukkit show the usage text declared for the command.
            return false;
        }

        // Tested before the player actions, so "/noe token allow" is read as a token attempt, not
        // as an action on a player named "token".
        if (args[0].equalsIgnoreCase("token")) {
            if (args.length < 2) {
                sender.sendMessage(lang.get("prefix") + lang.get("token-usage"));
                return true;
            }
            String code = args[1];
            // The code must be "tk-" followed by exactly ten ASCII letters or digits, e.g.
            // "tk-Ab3dE5gH9k" passes, while "tk-abc" or "TK-Ab3dE5gH9k" is refused.
            if (!code.matches("^tk-[a-zA-Z0-9]{10}$")) {
                sender.sendMessage(lang.get("prefix") + lang.get("token-format-error"));
                return true;
            }
            int minutes = plugin.addToken(code);
            // A return of -1 from addToken is reported with the token-already-exists message; any
            // other value is shown as the number of minutes.
            if (minutes == -1) {
                sender.sendMessage(lang.get("prefix") + lang.get("token-already-exists").replace("%code%", code));
                return true;
            }
            sender.sendMessage(lang.get("prefix") + lang.get("token-created")
                    .replace("%code%", code)
                    .replace("%time%", String.valueOf(minutes)));
            return true;
        }

        // Any first word followed by allow, ban or kick is taken as a player name, even a
        // subcommand word. Other second words fall through, so "/noe whitelist x" still shows the
        // whitelist.
        if (args.length >= 2) {
            String action = args[1].toLowerCase();
            if (action.equals("allow") || action.equals("ban")) {
                String targetName = args[0];
                // Bukkit resolves a UUID even for a name the server has never seen. The pending
                // map is keyed by UUID, and remove returns null when that player is not awaiting a
                // decision, so a repeated click or a wrong name ends here.
                OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(targetName);
                UUID uuid = offlinePlayer.getUniqueId();
                BukkitTask task = plugin.getPendingPlayers().remove(uuid);
                if (task == null) {
                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-fail"));
                    return true;
                }
                // Cancelled once the decision is taken, so the scheduled task cannot run
                // afterwards for a player already handled.
                task.cancel();
                if (action.equals("allow")) {
                    offlinePlayer.setWhitelisted(true);
                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-success").replace("%player%", targetName));
                } else {
                    plugin.banPlayer(targetName, lang.get("kick-reason"));
                    sender.sendMessage(lang.get("prefix") + lang.get("op-verify-deny").replace("%player%", targetName));
                }
                return true;
            } else if (action.equals("kick")) {
                // Unlike allow and ban, kick needs no pending entry and works on any name: it
                // un-whitelists the player, adds a name ban and disconnects them if they are
                // online.
                String targetName = args[0];
                String adminName = sender.getName();
                OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
                target.setWhitelisted(false);
                int banDuration = plugin.getConfig().getInt("ban-duration", 0);
                Date banExpires = null;
                // With ban-duration 30 the expiry is now plus 30 × 60 × 1000 = 1,800,000 ms. The
                // long cast keeps large minute counts from overflowing int. A value of 0 or less
                // leaves the expiry null, which Bukkit treats as a ban with no end.
                if (banDuration > 0) {
                    banExpires = new Date(System.currentTimeMillis() + (long) banDuration * 60 * 1000);
                }
                // The sender's name is stored as the ban source and is also written to the audit
                // log line below.
                Bukkit.getBanList(BanList.Type.NAME).addBan(targetName, lang.get("kick-ban-reason"), banExpires, adminName);
                Player onlineTarget = Bukkit.getPlayer(targetName);
                if (onlineTarget != null && onlineTarget.isOnline()) {
                    onlineTarget.kickPlayer(lang.get("Tips-2"));
                }
                sender.sendMessage(lang.get("prefix") + lang.get("Tips-3") + targetName);
                plugin.getLogger().info(lang.get("prefix") + lang.get("kick-audit-log")
                        .replace("%admin%", adminName)
                        .replace("%player%", targetName));
                return true;
            }
        }

        // Subcommands are matched without regard to case.
        String subCommand = args[0].toLowerCase();
        if (subCommand.equals("reload")) {
            // The config is reloaded before the language files, and the confirmation is sent only
            // after both have reloaded.
            plugin.reloadConfig();
            plugin.getLanguageManager().loadLanguage();
            sender.sendMessage(lang.get("prefix") + lang.get("config-reloaded"));
            plugin.getLogger().info("NoEntrance configuration reloaded by " + sender.getName());
            return true;
        }

        // Players get clickable chat lists, while other senders get text lines that spell out the
        // commands to type.
        if (sender instanceof Player) {
            Player player = (Player) sender;
            switch (subCommand) {
                case "blacklist" -> showBlacklistGUI(player);
                case "whitelist" -> showWhitelistGUI(player);
                case "players" -> showOnlineGUI(player);
                // Console senders have no matching default, so an unknown word from the console
                // produces no output.
                default -> player.sendMessage("§cUsage: /noe <player> <allow|ban|kick> or /noe <blacklist|whitelist|players|token|reload>");
            }
        } else {
            switch (subCommand) {
                case "blacklist" -> showBlacklistConsole(sender);
                case "whitelist" -> showWhitelistConsole(sender);
                case "players" -> showOnlineConsole(sender);
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("noentrance.admin")) {
            return null;
        }

        // For the first word, subcommands and the names of online players are both offered, each
        // matched case-insensitively by prefix.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            String prefix = args[0].toLowerCase();

            // 添加子命令
            for (String sub : SUBCOMMANDS) {
                if (sub.startsWith(prefix)) {
                    completions.add(sub);
                }
            }

            // 添加在线玩家名
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(prefix)) {
                    completions.add(p.getName());
                }
            }
            return completions;
        } else if (args.length == 2) {
            // After a subcommand there is nothing to offer; null lets the server fall back to its
            // default completion of player names.
            if (SUBCOMMANDS.contains(args[0].toLowerCase())) {
                return null;
            }
            String prefix = args[1].toLowerCase();
            List<String> completions = new ArrayList<>();
            for (String action : ACTIONS) {
                if (action.startsWith(prefix)) {
                    completions.add(action);
                }
            }
            return completions;
        }

        return null;
    }

    /**
     * Each name ban is numbered from 1. The trailing spaces push the remove button away from the
     * name, and a click runs /pardon as the clicking player, so it needs that player's own
     * permission for /pardon.
     */
    private void showBlacklistGUI(Player player) {
        Set<BanEntry> bans = Bukkit.getBanList(BanList.Type.NAME).getBanEntries();
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-black"));
        player.sendMessage(lang.get("list-count-black").replace("%count%", String.valueOf(bans.size())));
        int i = 1;
        for (BanEntry entry : bans) {
            String name = entry.getTarget();
            TextComponent line = new TextComponent("§7" + i + ". §f" + name + "                          ");
            TextComponent btn = new TextComponent(lang.get("btn-remove"));
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/pardon " + name));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-remove-hover"))));
            line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    private void showWhitelistGUI(Player player) {
        // Listed in the order Bukkit's set returns.
        Set<OfflinePlayer> whitelisted = Bukkit.getWhitelistedPlayers();
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-white"));
        player.sendMessage(lang.get("list-count-white").replace("%count%", String.valueOf(whitelisted.size())));
        int i = 1;
        for (OfflinePlayer p : whitelisted) {
            String name = p.getName();
            // A whitelisted entry may have no known name. It is then shown as "Unknown" with no
            // remove button, as a kick command would act on that placeholder name.
            if (name == null) name = "Unknown";
            TextComponent line = new TextComponent("§7" + i + ". §f" + name + "                          ");
            TextComponent btn = new TextComponent(lang.get("btn-remove"));
            // This runs the kick action of this command, so removing an entry also bans the name
            // and kicks the player if they are online.
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + name + " kick"));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-remove-hover1"))));
            if (p.getName() != null) line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    private void showOnlineGUI(Player player) {
        // The count and the loop each read the online list separately, so they can differ if a
        // player joins or leaves between the two calls.
        int count = Bukkit.getOnlinePlayers().size();
        player.sendMessage("§8=========================================");
        player.sendMessage(lang.get("list-header-online"));
        player.sendMessage(lang.get("list-count-online").replace("%count%", String.valueOf(count)));
        int i = 1;
        for (Player p : Bukkit.getOnlinePlayers()) {
            TextComponent line = new TextComponent("§7" + i + ". §f" + p.getName() + "                          ");
            TextComponent btn = new TextComponent(lang.get("btn-kick"));
            // Clicking runs the kick action, so the player loses whitelist status and gains a name
            // ban as well as being disconnected.
            btn.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe " + p.getName() + " kick"));
            btn.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("btn-kick-hover"))));
            line.addExtra(btn);
            player.spigot().sendMessage(line);
            i++;
        }
        player.sendMessage("§8=========================================");
        sendNavBar(player);
        player.sendMessage("§8=========================================");
    }

    /**
     * Builds one chat line of three buttons that run /noe blacklist, /noe whitelist and /noe
     * players.
     */
    private void sendNavBar(Player player) {
        TextComponent nav = new TextComponent("");
        TextComponent bl = new TextComponent("§8[ §cBlacklist §8]");
        // Each button keeps its fixed English label unless the nav-bar text contains that button's
        // "-2" string; in that case the "-1" string becomes the label. The other buttons follow
        // the same rule.
        if (lang.get("nav-bar").contains(lang.get("nav-bar-blacklist-2"))) {
            bl = new TextComponent(lang.get("nav-bar-blacklist-1"));
        }
        bl.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe blacklist"));
        bl.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-blacklist-tips"))));
        TextComponent split = new TextComponent(" §7| ");
        TextComponent wl = new TextComponent("§8[ §aWhitelist §8]");
        if (lang.get("nav-bar").contains(lang.get("nav-bar-whitelist-2"))) {
            wl = new TextComponent(lang.get("nav-bar-whitelist-1"));
        }
        wl.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe whitelist"));
        wl.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-whitelist-tips"))));
        TextComponent ol = new TextComponent("§8[ §bOnline §8]");
        if (lang.get("nav-bar").contains(lang.get("nav-bar-online-2"))) {
            ol = new TextComponent(lang.get("nav-bar-online-1"));
        }
        ol.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/noe players"));
        ol.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Text(lang.get("nav-bar-online-tips"))));
        // The same separator component is added twice, so both gaps show " | ".
        nav.addExtra(bl);
        nav.addExtra(split);
        nav.addExtra(wl);
        nav.addExtra(split);
        nav.addExtra(ol);
        player.spigot().sendMessage(nav);
    }

    /**
     * Plain-text version of the ban list for senders that cannot click: each line ends with the
     * /pardon command to type.
     */
    private void showBlacklistConsole(CommandSender sender) {
        Set<BanEntry> bans = Bukkit.getBanList(BanList.Type.NAME).getBanEntries();
        sender.sendMessage("§f==================================================================================");
        sender.sendMessage(lang.get("terminal-blacklist"));
        sender.sendMessage(lang.get("terminal-blacklist-text1") + "[" + bans.size() + "]" + lang.get("terminal-blacklist-text2"));
        int i = 1;
        for (BanEntry entry : bans) {
            sender.sendMessage(i + "." + entry.getTarget() + lang.get("terminal-blacklist_or_whitelist-instruction") + "/pardon " + entry.getTarget());
            i++;
        }
        sender.sendMessage("§f==================================================================================");
    }

    private void showWhitelistConsole(CommandSender sender) {
        Set<OfflinePlayer> whitelisted = Bukkit.getWhitelistedPlayers();
        sender.sendMessage("§f==================================================================================");
        sender.sendMessage(lang.get("terminal-whitelist"));
        sender.sendMessage(lang.get("terminal-whitelist-text1") + "[" + whitelisted.size() + "]" + lang.get("terminal-whitelist-text2"));
        int i = 1;
        for (OfflinePlayer p : whitelisted) {
            String name = p.getName() != null ? p.getName() : "Unknown";
            // An entry with no known name gets no commands, which would act on the placeholder.
            sender.sendMessage(i + "." + name + (p.getName() == null ? "" : lang.get("terminal-blacklist_or_whitelist-instruction") + "/whitelist remove " + name + lang.get("terminal-ban-instruction") + "/ban " + name));
            i++;
        }
        sender.sendMessage("§f==================================================================================");
    }

    private void showOnlineConsole(CommandSender sender) {
        sender.sendMessage("§f=====================================================================================");
        sender.sendMessage(lang.get("terminal-online"));
        sender.sendMessage(lang.get("terminal-online-text1") + "[" + Bukkit.getOnlinePlayers().size() + "]" + lang.get("terminal-online-text2"));
        int i = 1;
        for (Player p : Bukkit.getOnlinePlayers()) {
            // Online players are offered only a /ban command here, whereas the clickable list uses
            // this command's kick action.
            sender.sendMessage(i + "." + p.getName() + lang.get("terminal-ban-instruction") + "/ban " + p.getName());
            i++;
        }
        sender.sendMessage("§f=====================================================================================");
    }
}
