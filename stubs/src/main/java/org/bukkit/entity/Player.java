// Stand-in for the Bukkit API, which Maven Central does not serve: a player of the stand-in server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final List<String> received = new CopyOnWriteArrayList<>();

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        // The UUID an offline-mode server gives a name.
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean hasPlayedBefore() {
        return server.hasPlayedBefore(name);
    }

    public boolean isOnline() {
        return server.getPlayer(name) == this;
    }

    /** Prints what the player is sent, without colour codes, and keeps it in getReceived(). */
    @Override
    public void sendMessage(String message) {
        String text = Server.stripColor(message);
        received.add(text);
        System.out.println("[to " + name + "] " + text);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only plugin.yml defaults count here; Bukkit also applies permissions granted through
        // attachments.
        return server.getPluginManager().hasPermission(permission, server.isOp(name));
    }

    public List<String> getReceived() {
        return received;
    }
}
