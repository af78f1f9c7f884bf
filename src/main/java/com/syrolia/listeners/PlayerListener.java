/*
 * Waits 40 ticks after each player joins, then asks the message manager to show that player's
 * stored unread messages, using a one-shot task owned by the plugin that loaded this class.
 */
package com.syrolia.listeners;

import com.syrolia.managers.MessageManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class PlayerListener implements Listener {
    private final MessageManager messageManager;
    
    public PlayerListener(MessageManager messageManager) {
        this.messageManager = messageManager;
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Delay the message delivery by 2 seconds
        new BukkitRunnable() {
            @Override
            public void run() {
                // The event is captured by the task, so the player is read after the delay;
                // delivery itself skips a player who has left by then.
                messageManager.deliverOfflineMessages(event.getPlayer());
            }
        }.runTaskLater(JavaPlugin.getProvidingPlugin(PlayerListener.class), 40L); // 40 ticks = 2 seconds
    }
}
