// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
package org.bukkit;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class BanList {

    public enum Type { NAME }

    private final Map<String, BanEntry> entries = new LinkedHashMap<>();

    /**
     * source is dropped here; Bukkit keeps it on the entry.
     */
    public BanEntry addBan(String target, String reason, Date expires, String source) {
        BanEntry entry = new BanEntry(target, reason, expires);
        entries.put(target.toLowerCase(), entry);
        return entry;
    }

    /** The bans in force; expired ones are dropped. */
    public Set<BanEntry> getBanEntries() {
        entries.values().removeIf(entry -> entry.getExpiration() != null && entry.getExpiration().before(new Date()));
        return new LinkedHashSet<>(entries.values());
    }

    public BanEntry getBanEntry(String target) {
        getBanEntries();
        return entries.get(target.toLowerCase());
    }
}
