// Stand-in for the Bukkit API, which Maven Central does not serve.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    boolean hasPlayedBefore();
}
