/*
 * Registers the syrolia placeholders with PlaceholderAPI and reports the plugin.yml version.
 * onRequest answers only the params unread, looked up by the player's UUID string. A null player
 * or any other params gets null, which leaves the placeholder in the text unchanged.
 */
package com.syrolia.placeholders;

import com.syrolia.OfflineOnlineMessaging;
import com.syrolia.managers.MessageManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

/**
 * %syrolia_unread% gives the player's cached unread message count.
 */
public class SyroLiaExpansion extends PlaceholderExpansion {
    
    private final OfflineOnlineMessaging plugin;
    private final MessageManager messageManager;
    
    public SyroLiaExpansion(OfflineOnlineMessaging plugin, MessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }
    
    @Override
    public String getIdentifier() {
        return "syrolia";
    }
    
    @Override
    public String getAuthor() {
        return "Syrolia";
    }
    
    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        if (player != null && params.equals("unread")) {
            // Keying by UUID lets the count be read for players who are offline.
            return String.valueOf(messageManager.getUnreadCount(player.getUniqueId().toString()));
        }
        return null;
    }
}
