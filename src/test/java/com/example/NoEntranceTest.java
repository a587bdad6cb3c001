/*
 * Tests the NoEntrance plug-in end to end by feeding lines to an in-memory Server, as its console
 * would, and checking what it prints, along with whitelist and ban state read back through Bukkit.
 * Each test gets a new server in its own temporary folder, with Admin online as a whitelisted
 * operator and the language set to EN. The helpers share server.output: run adds lines to it, and
 * expect checks it and then empties it. config rewrites config.yml and reloads, so each expect
 * sees only what happened since the one before. Game time passes only through server.tick, which
 * runs scheduled tasks, while token expiry and attempt windows follow the wall clock, hence the
 * sleeps.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in through the stand-in server, as its console would; Admin is a whitelisted op. */
class NoEntranceTest {

    @TempDir
    File folder;
    /**
     * Replaced before each test; its constructor points Bukkit's static server at it, so the
     * Bukkit calls below reach this instance.
     */
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(folder);
        // Whitelisted and made an operator before joining, so the plug-in does not hold Admin at
        // the door and Admin can act on requests.
        Bukkit.getOfflinePlayer("Admin").setWhitelisted(true);
        run("op Admin", "join Admin");
        // Runs last because config ends with an empty expect, so every test starts with no setup
        // output.
        config("language", "EN");
    }

    /**
     * Each line goes to server.console: "Name: /cmd" is a player command, "tab Name: /text" asks
     * for completions, join, quit and op act on players, and anything else is a console command.
     */
    private void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    /** Asserts that the output since the last call holds each text, and returns that output. */
    private String expect(String... texts) {
        // Matching is by substring over the joined lines, so a text may be just the start of a
        // message, as in "If you have a token".
        String out = String.join("\n", server.output);
        // Emptied here so the next call sees only newer lines; expect() with no texts just throws
        // the output away.
        server.output.clear();
        for (String text : texts) {
            assertTrue(out.contains(text), text + " not in:\n" + out);
        }
        return out;
    }

    private void config(String key, Object value) throws IOException {
        Path file = folder.toPath().resolve("plugins/NoEntrance/config.yml");
        // (?m) lets ^ match at every line start, and only the first matching line changes. The
        // colon right after the key keeps "timeout" from matching "timeout-action:", and a line "
        // language: CN" becomes "  language: EN" with its indentation kept. Values are written as
        // text, so "[Op2]" reads back as a one-item YAML list. A key missing from the file leaves
        // it unchanged without error.
        Files.writeString(file, Files.readString(file).replaceFirst("(?m)^(\\s*" + key + ":).*", "$1 " + value));
        // Makes the plug-in reread config and language; the empty expect drops its reply.
        run("noe reload");
        expect();
    }

    /**
     * Null when the name ban list has no entry in force for the name.
     */
    private BanEntry ban(String name) {
        return Bukkit.getBanList(BanList.Type.NAME).getBanEntry(name);
    }

    @Test
    void startSavesConfigAndLanguageAndRegistersCommands() {
        assertTrue(new File(folder, "plugins/NoEntrance/config.yml").isFile());
        // Saved at startup, before setup switches the language to EN.
        assertTrue(new File(folder, "plugins/NoEntrance/lang/CN.yml").isFile());
        assertInstanceOf(NoeCommand.class, server.getPluginCommand("noe").getExecutor());
        assertInstanceOf(TokenCommand.class, server.getPluginCommand("token").getExecutor());
    }

    @Test
    void joinHoldsPlayersNotOnTheWhitelist() {
        // Only Steve is off the whitelist, so only he is held: set to adventure, moved to the
        // world origin and told about tokens.
        Bukkit.getOfflinePlayer("Alex").setWhitelisted(true);
        run("join Steve", "join Alex");
        String out = expect("Steve's game mode is now ADVENTURE", "Steve was teleported to world 0.0 0.0 0.0",
                "[Steve] [NoEntrance] You are not on the whitelist.", "[Steve] [NoEntrance] If you have a token");
        assertFalse(out.contains("Alex's") || out.contains("Alex was") || out.contains("[Alex]"), out);
    }

    @Test
    void opsGetTheRequestWithButtons() {
        Bukkit.getOfflinePlayer("Alex").setWhitelisted(true);
        run("join Alex", "join Steve");
        // Buttons print as their label with the click command in braces.
        String out = expect("[Admin] [NoEntrance] Steve is not on the whitelist and asks to enter.",
                "[Admin]   [Allow]{/noe Steve allow}   |   [Deny]{/noe Steve ban}");
        // Alex is online but not an operator, so he gets no request.
        assertFalse(out.contains("[Alex] [NoEntrance] Steve"), out);
    }

    @Test
    void buttonCommandsLetInOrBanAWaitingPlayer() {
        run("join Steve", "join Bob");
        expect("{/noe Steve allow}", "{/noe Bob ban}");
        // Nobody never joined, so the plug-in answers that the player is not waiting.
        run("Admin: /noe Steve allow", "Admin: /noe Bob ban", "Admin: /noe Nobody allow");
        // Ticking well past the join timeout shows that an answered request is not acted on again
        // later: Steve stays unbanned.
        server.tick(300);
        expect("[Admin] [NoEntrance] Steve was added to the whitelist.", "[Admin] [NoEntrance] Bob was banned.",
                "Bob was kicked: An admin refused you entry.", "[Admin] [NoEntrance] That player is not waiting");
        assertTrue(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
        assertNull(ban("Steve"));
        assertNotNull(ban("Bob"));
    }

    @Test
    void timeoutBansOrWhitelistsWhoIsStillWaiting() throws IOException {
        run("join Bob", "join Dan", "quit Dan");
        // At 199 ticks Bob is still online; two more ticks and he is kicked, so with this config
        // the timeout falls between them.
        server.tick(199);
        assertNotNull(Bukkit.getPlayer("Bob"));
        server.tick(2);
        expect("Bob was kicked: [NoEntrance] No admin let you in in time.");
        assertNotNull(ban("Bob"));
        // Dan left before the timeout, so he was not banned.
        assertNull(ban("Dan"));

        // With WHITELIST the timeout admits the player instead, and he stays online.
        config("timeout-action", "WHITELIST");
        run("join Carl");
        server.tick(201);
        expect("Carl waited out the timeout and was added to the whitelist.");
        assertTrue(Bukkit.getOfflinePlayer("Carl").isWhitelisted());
        assertNotNull(Bukkit.getPlayer("Carl"));
    }

    @Test
    void kickUnwhitelistsBansAndKicks() {
        Bukkit.getOfflinePlayer("Alex").setWhitelisted(true);
        run("join Alex", "Admin: /noe Alex kick");
        expect("Alex was kicked: You were removed from the whitelist.", "Alex left the game",
                "[Admin] [NoEntrance] Removed from the whitelist, banned and kicked: Alex",
                "Admin removed Alex from the whitelist and banned them.");
        assertFalse(Bukkit.getOfflinePlayer("Alex").isWhitelisted());
        // The stored reason carries colour codes, stripped here as Server.print strips them from
        // output.
        assertEquals("Removed from the whitelist by an admin.", ban("Alex").getReason().replaceAll("§.", ""));
    }

    @Test
    void adminCreatesTokensOfTheRightShapeOnce() {
        // In order: a new token, the same code again while it is valid, a code of the wrong shape,
        // and no code at all.
        run("noe token tk-Ab3dE5gH9k", "noe token tk-Ab3dE5gH9k", "noe token tk-short", "noe token");
        expect("Token tk-Ab3dE5gH9k created; it is valid for 30 minutes.",
                "Token tk-Ab3dE5gH9k already exists and is still valid.",
                "A token is tk- and 10 letters or digits", "Usage: /noe token <code>");
    }

    @Test
    void waitingPlayerRedeemsATokenOnce() {
        // Bob tries the code Steve already used, and it is refused.
        run("noe token tk-Ab3dE5gH9k", "join Steve", "join Bob", "Steve: /token tk-Ab3dE5gH9k", "Bob: /token tk-Ab3dE5gH9k");
        server.tick(300);
        expect("[Steve] [NoEntrance] Token accepted. Welcome!", "[Admin] [NoEntrance] Steve entered with a token.",
                "[Bob] [NoEntrance] That token is wrong or has expired.");
        assertTrue(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
        assertNull(ban("Steve"));
        assertNotNull(ban("Bob"));
    }

    @Test
    void listsShowBannedWhitelistedAndOnlinePlayers() {
        Bukkit.getOfflinePlayer("Alex").setWhitelisted(true);
        run("join Steve", "Admin: /noe Steve ban");
        // One tick, so work the ban scheduled runs before the lists are asked for.
        server.tick(1);
        // The same three lists for Admin, as chat buttons, and for the console, as plain text with
        // the commands spelled out.
        run("Admin: /noe blacklist", "Admin: /noe whitelist", "Admin: /noe players", "noe blacklist", "noe whitelist", "noe players");
        String out = expect("[Admin] 1. Steve", "[Remove]{/pardon Steve}", "[Remove]{/noe Alex kick}",
                "[Kick]{/noe Admin kick}", "[ Banned ]{/noe blacklist} | [ Whitelisted ]{/noe whitelist} | [ Online ]{/noe players}",
                "There are [1] banned players.", "1.Steve  remove: /pardon Steve",
                "2.Alex  remove: /whitelist remove Alex  ban: /ban Alex", "1.Admin  ban: /ban Admin");
        // Steve is banned and offline, so no kick button is shown for him.
        assertFalse(out.contains("{/noe Steve kick}"), out);
    }

    @Test
    void reloadFollowsTheConfiguredLanguage() throws IOException {
        config("language", "CN");
        // This second reload keeps its output, so its CN reply is checked along with the join
        // message.
        run("noe reload", "join Steve");
        expect("配置和语言文件已重新加载。", "[Steve] [NoEntrance] 你不在白名单上");
        // Saved by the setup's switch to EN, and still there after switching back.
        assertTrue(new File(folder, "plugins/NoEntrance/lang/EN.yml").isFile());
    }

    @Test
    void senderWithoutPermissionChangesNothing() {
        Bukkit.getOfflinePlayer("Alex").setWhitelisted(true);
        // Alex is not an operator, so both commands are refused and change nothing.
        run("join Alex", "join Steve", "Alex: /noe Steve allow", "Alex: /noe Admin kick");
        expect("[Alex] You do not have permission to do that.");
        assertFalse(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
        assertNull(ban("Admin"));
    }

    @Test
    void tabCompletesSubcommandsNamesAndActions() {
        run("join Steve");
        // Drops the join output so server.output holds just the four completion lists, each
        // printed as a Java list.
        expect();
        // A trailing space leaves an empty last word, so completion is for the next argument.
        run("tab Admin: /noe ", "tab Admin: /noe st", "tab Admin: /noe Steve ", "tab Admin: /noe players ");
        assertEquals(List.of("[blacklist, whitelist, players, token, reload, Admin, Steve]", "[Steve]",
                "[allow, ban, kick]", "[Admin, Steve]"), server.output);
    }

    @Test
    void tokenAttemptsAreRateLimitedAndWrongCodesBan() throws Exception {
        // With max-failures 2, two wrong well-shaped tokens are enough to ban.
        config("max-failures", 2);
        run("join Steve");
        for (int i = 0; i < 5; i++) {
            run("Steve: /token bad");
        }
        // Even a well-shaped code is refused while limited, and neither kind of refusal bans.
        run("Steve: /token tk-Ab3dE5gH9k");
        expect("[Steve] [NoEntrance] A token is tk-", "[Steve] [NoEntrance] Too many attempts. Try again in 10 seconds.");
        assertNull(ban("Steve"));

        // A one-second window; the 1.1 s sleep lets it pass on the wall clock, which ticks do not
        // move.
        config("window-seconds", 1);
        Thread.sleep(1100);
        // No token exists in this test, so both tries are wrong; the second reaches max-failures,
        // and Steve is kicked and banned a tick later.
        run("Steve: /token tk-Ab3dE5gH9k", "Steve: /token tk-Ab3dE5gH9k");
        server.tick(1);
        expect("[Steve] [NoEntrance] That token is wrong", "Steve was kicked: [NoEntrance] Too many wrong tokens.");
        assertNotNull(ban("Steve"));
    }

    @Test
    void tokenNeedsAWaitingPlayer() {
        // The console cannot use a token, Admin is whitelisted and so is not waiting, and no code
        // gives the usage line.
        run("token tk-Ab3dE5gH9k", "Admin: /token tk-Ab3dE5gH9k", "Admin: /token");
        expect("Only a player can use a token.", "[Admin] [NoEntrance] You are not waiting at the door.",
                "[Admin] [NoEntrance] Usage: /token <code>");
    }

    @Test
    void expiredTokenIsRefusedAndMayBeCreatedAgain() throws Exception {
        // An expiry of 0 makes a token expire as soon as the clock moves; the 5 ms sleep makes
        // sure it has.
        config("token-expiry", 0);
        run("noe token tk-Ab3dE5gH9k", "join Steve");
        Thread.sleep(5);
        // Creating the expired code again succeeds instead of reporting that it exists.
        run("Steve: /token tk-Ab3dE5gH9k", "noe token tk-Ab3dE5gH9k");
        String out = expect("[Steve] [NoEntrance] That token is wrong or has expired.");
        assertFalse(out.contains("already exists"), out);
        assertFalse(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
    }

    @Test
    void notifyCooldownAndWhitelistNarrowWhoIsTold() throws IOException {
        // With a 60-second cooldown, Steve's second join within it sends no second request.
        config("notify-cooldown", 60);
        run("join Steve", "quit Steve", "join Steve");
        String request = "[Admin] [NoEntrance] Steve is not on the whitelist";
        assertEquals(1, expect(request).lines().filter(line -> line.startsWith(request)).count());

        Bukkit.getOfflinePlayer("Op2").setWhitelisted(true);
        run("op Op2", "join Op2");
        config("enabled", true);
        // With the notify list enabled and holding only Op2, only Op2 is told; config edits the
        // first enabled: and players: lines.
        config("players", "[Op2]");
        run("join Bob");
        String out = expect("[Op2] [NoEntrance] Bob is not on the whitelist");
        assertFalse(out.contains("[Admin] [NoEntrance] Bob"), out);
    }

    @Test
    void timeoutOfZeroOnlySetsGameModeAndPlace() throws IOException {
        config("timeout", 0);
        run("join Steve");
        // Well past any timeout, and still nothing more is done.
        server.tick(400);
        String out = expect("Steve's game mode is now ADVENTURE", "Steve was teleported");
        assertFalse(out.contains("[Steve]") || out.contains("[Admin]"), out);
        assertNull(ban("Steve"));
    }

    @Test
    void gameModeIsReadInAnyCaseAndFallsBackToAdventure() throws IOException {
        config("game-mode", "creative");
        run("join Steve");
        expect("Steve's game mode is now CREATIVE");
        config("game-mode", "flying");
        run("join Bob");
        // Lower case is accepted; an unknown mode is warned about and replaced by ADVENTURE.
        expect("Invalid game-mode in config: FLYING. Falling back to ADVENTURE.", "Bob's game mode is now ADVENTURE");
    }

    @Test
    void banDurationGivesATemporaryBanAndZeroAPermanentOne() throws IOException {
        config("ban-duration", 60);
        Bukkit.getOfflinePlayer("Alex").setWhitelisted(true);
        run("join Steve", "join Alex", "Admin: /noe Steve ban", "Admin: /noe Alex kick");
        // 60 gives an expiry of now plus 3,600,000 ms (60 × 60 × 1000), an hour out, for both ban
        // and kick, within 5 s.
        long hour = System.currentTimeMillis() + 3_600_000L;
        for (String name : List.of("Steve", "Alex")) {
            assertTrue(Math.abs(ban(name).getExpiration().getTime() - hour) < 5000, name);
        }
        config("ban-duration", 0);
        run("join Bob", "Admin: /noe Bob ban");
        // Zero gives a ban with no expiry, which is permanent.
        assertNull(ban("Bob").getExpiration());
    }
}
