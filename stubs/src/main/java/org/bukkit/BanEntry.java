// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
package org.bukkit;

import java.util.Date;

public class BanEntry {

    private final String target;
    private final String reason;
    private final Date expiration;

    public BanEntry(String target, String reason, Date expiration) {
        this.target = target;
        this.reason = reason;
        this.expiration = expiration;
    }

    public String getTarget() {
        return target;
    }

    public String getReason() {
        return reason;
    }

    /** Null for a permanent ban. */
    public Date getExpiration() {
        return expiration;
    }
}
