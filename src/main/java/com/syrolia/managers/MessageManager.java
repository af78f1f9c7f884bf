/*
 * Delivers chat messages to players, either at once when they are online or later from a database,
 * and keeps a per-UUID cache of unread counts. Sending resolves the recipient, shows the text if
 * they are online, computes an expiry from the config and saves a message record; broadcasts go to
 * everyone online and are saved under the recipient "*". Database lookups return futures whose
 * results are handed back to the main server thread through the scheduler before any chat is sent.
 * Joining players get their unread messages shown and marked read, while the inbox view only lists
 * them.
 */
package com.syrolia.managers;

import com.syrolia.OfflineOnlineMessaging;
import com.syrolia.database.DatabaseManager;
import com.syrolia.models.Message;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class MessageManager {
    private final OfflineOnlineMessaging plugin;
    private final DatabaseManager databaseManager;
    /**
     * Keyed by UUID string and written both from database completion callbacks and from
     * main-thread tasks; values are a snapshot that can lag behind the database.
     */
    private final ConcurrentHashMap<String, Integer> unreadCounts = new ConcurrentHashMap<>();
    /**
     * Shared formatter giving abbreviated month, day and 24-hour time; it is used only from
     * displayMessage, whose callers run it inside main-thread tasks.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, HH:mm");
    
    public MessageManager(OfflineOnlineMessaging plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }
    
    /**
     * An online recipient sees the message straight away and it is still saved to the database; an
     * offline name with no known UUID is logged and nothing is saved. The unread count is
     * recomputed only after the save completes, so the recount includes the new row.
     */
    public void sendMessage(String recipientName, String senderName, String message, Message.MessageType type) {
        Player recipient = Bukkit.getPlayer(recipientName);
        String recipientUuid;
        
        if (recipient != null && recipient.isOnline()) {
            // Player is online - deliver immediately
            recipientUuid = recipient.getUniqueId().toString();
            sendFormattedMessage(recipient, senderName, message, type);
        } else {
            // Player is offline - get UUID from name
            recipientUuid = getPlayerUuidByName(recipientName);
            if (recipientUuid == null) {
                plugin.getLogger().warning("Could not find UUID for player: " + recipientName);
                return;
            }
        }
        
        // Calculate expiration time
        Long expiresAt = getExpirationTime(type);
        
        // Store message in database
        Message msgObj = new Message(recipientUuid, senderName, message, expiresAt, type);
        
        // Update unread count once the message is stored
        databaseManager.saveMessage(msgObj).thenRun(() -> updateUnreadCount(recipientUuid));
    }
    
    /**
     * Online players get the text immediately; the stored copy uses "*" as recipient and leaves
     * every player's cached unread count untouched.
     */
    public void sendBroadcastMessage(String senderName, String message, Message.MessageType type) {
        // Send to all online players immediately
        for (Player player : Bukkit.getOnlinePlayers()) {
            sendFormattedMessage(player, senderName, message, type);
        }
        
        // Store a copy addressed to "*"
        Long expiresAt = getExpirationTime(type);
        Message msgObj = new Message("*", senderName, message, expiresAt, type);
        databaseManager.saveMessage(msgObj);
    }
    
    public void deliverOfflineMessages(Player player) {
        String playerUuid = player.getUniqueId().toString();
        
        // Get unread messages from database
        databaseManager.getUnreadMessages(playerUuid).thenAccept(messages -> {
            // With nothing unread the join produces no output at all and no main-thread task is
            // scheduled.
            if (messages.isEmpty()) {
                return;
            }
            
            // Schedule delivery on main thread
            Bukkit.getScheduler().runTask(plugin, () -> {
                // A player who left before this runs keeps the messages unread for the next join.
                if (!player.isOnline()) {
                    return;
                }
                player.sendMessage(ChatColor.YELLOW + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                player.sendMessage(ChatColor.GOLD + "You have " + messages.size() + " unread message(s):");
                
                // Each message is marked read as soon as it is shown, with one database call per
                // message.
                for (Message message : messages) {
                    displayMessage(player, message);
                    // Mark as read after displaying
                    databaseManager.markMessageAsRead(message.getId());
                }
                
                player.sendMessage(ChatColor.YELLOW + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                // After the footer the cached count is set to zero directly rather than re-queried
                // from the database.
                player.sendMessage(ChatColor.GREEN + "Use /inbox to view messages anytime");
                
                // Clear unread count
                unreadCounts.put(playerUuid, 0);
            });
        });
    }
    
    /**
     * Lists the same unread messages as join delivery but does not mark them read, so they keep
     * appearing here until something marks them read.
     */
    public void showInbox(Player player) {
        String playerUuid = player.getUniqueId().toString();
        
        databaseManager.getUnreadMessages(playerUuid).thenAccept(messages -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Unlike join delivery, the empty check runs inside the main-thread task, because
                // an empty inbox still gets a reply.
                if (messages.isEmpty()) {
                    player.sendMessage(ChatColor.GREEN + "Your inbox is empty!");
                    return;
                }
                
                player.sendMessage(ChatColor.YELLOW + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
                player.sendMessage(ChatColor.GOLD + "Your Inbox (" + messages.size() + " messages):");
                
                for (Message message : messages) {
                    displayMessage(player, message);
                }
                
                player.sendMessage(ChatColor.YELLOW + "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            });
        });
    }
    
    /**
     * Colour codes are translated in the configured format before placeholders are filled, so '&'
     * codes inside the sender or message text stay literal. The default format has no {SENDER}
     * token, so the sender only shows if the config adds one; a null sender becomes "Server".
     */
    private void sendFormattedMessage(Player player, String senderName, String message, Message.MessageType type) {
        FileConfiguration config = plugin.getConfig();
        String prefix = getMessagePrefix(type);
        String format = config.getString("message-format", "&7[&6{PREFIX}&7] &r{MESSAGE}");
        
        String formattedMessage = ChatColor.translateAlternateColorCodes('&', format)
                .replace("{PREFIX}", prefix)
                .replace("{SENDER}", senderName != null ? senderName : "Server")
                .replace("{MESSAGE}", message);
        
        player.sendMessage(formattedMessage);
    }
    
    private void displayMessage(Player player, Message message) {
        String prefix = getMessagePrefix(message.getType());
        // The stored timestamp is read as epoch milliseconds.
        String timeStr = dateFormat.format(new Date(message.getTimestamp()));
        String sender = message.getSender() != null ? message.getSender() : "Server";
        
        player.sendMessage(ChatColor.GRAY + "[" + ChatColor.AQUA + timeStr + ChatColor.GRAY + "] " +
                ChatColor.YELLOW + "[" + prefix + ChatColor.YELLOW + "] " +
                ChatColor.WHITE + message.getMessage());
        
        // A null sender and a sender literally named "Server" both skip the From line.
        if (!sender.equals("Server")) {
            player.sendMessage(ChatColor.GRAY + "  From: " + sender);
        }
    }
    
    /**
     * Any type other than NOTIFICATION and REMINDER is labelled MESSAGE.
     */
    private String getMessagePrefix(Message.MessageType type) {
        switch (type) {
            case NOTIFICATION:
                return "NOTICE";
            case REMINDER:
                return "REMINDER";
            default:
                return "MESSAGE";
        }
    }
    
    /**
     * Reads the day count for the type from config, defaulting to 7, 30 or 14 days, and returns
     * null when it is zero or negative. A value of 7 gives now + 7 × 86,400,000 = now +
     * 604,800,000 ms; the long literals keep the product in long arithmetic so large day counts do
     * not overflow int.
     */
    private Long getExpirationTime(Message.MessageType type) {
        FileConfiguration config = plugin.getConfig();
        int days;
        
        switch (type) {
            case NOTIFICATION:
                days = config.getInt("expiration.notifications-days", 7);
                break;
            case REMINDER:
                days = config.getInt("expiration.reminders-days", 30);
                break;
            default:
                days = config.getInt("expiration.messages-days", 14);
                break;
        }
        
        if (days <= 0) {
            return null; // Never expires
        }
        
        return System.currentTimeMillis() + (days * 24L * 60L * 60L * 1000L);
    }
    
    /**
     * Any null return makes sendMessage log a warning and drop the message; an exception from the
     * offline lookup is also turned into null.
     */
    private String getPlayerUuidByName(String playerName) {
        // Try to get from online players first
        Player player = Bukkit.getPlayer(playerName);
        if (player != null) {
            return player.getUniqueId().toString();
        }
        
        // For offline players, we need to use Bukkit's offline player lookup; a name that has
        // never joined has no UUID here.
        try {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
            if (!offlinePlayer.hasPlayedBefore()) {
                return null;
            }
            return offlinePlayer.getUniqueId().toString();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Recounts unread rows from the database instead of incrementing, so the cache follows the
     * stored state; the new value lands whenever the query completes.
     */
    private void updateUnreadCount(String playerUuid) {
        databaseManager.getUnreadMessages(playerUuid).thenAccept(messages -> {
            unreadCounts.put(playerUuid, messages.size());
        });
    }
    
    /**
     * Unknown UUIDs read as 0; the value reflects only the last recount or join reset.
     */
    public int getUnreadCount(String playerUuid) {
        return unreadCounts.getOrDefault(playerUuid, 0);
    }
    
    /**
     * Expiry deletion is handed entirely to the database manager.
     */
    public void cleanupExpiredMessages() {
        databaseManager.cleanupExpiredMessages();
    }
}
