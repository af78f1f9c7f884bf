/*
 * Boots the plugin: it saves the default config, opens the database, builds the message and
 * reminder managers on top of it, wires the inbox, reminder and notification commands and the
 * player listener to them, and starts two repeating async tasks. The database must come up first,
 * since both managers reach stored data through it; if it fails, enabling stops early and every
 * field after it stays null. onDisable shuts the reminder manager down before closing the
 * connection it uses.
 */
package com.syrolia;

import com.syrolia.commands.InboxCommand;
import com.syrolia.commands.NotificationCommand;
import com.syrolia.commands.ReminderCommand;
import com.syrolia.database.DatabaseManager;
import com.syrolia.listeners.PlayerListener;
import com.syrolia.managers.MessageManager;
import com.syrolia.managers.ReminderManager;
import com.syrolia.placeholders.SyroLiaExpansion;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class OfflineOnlineMessaging extends JavaPlugin {
    
    private DatabaseManager databaseManager;
    private MessageManager messageManager;
    private ReminderManager reminderManager;
    
    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();
        
        // Initialize database
        databaseManager = new DatabaseManager(this);
        // The DatabaseManager constructor has already read database.type, so the default config
        // has to be saved before it is built. On failure the early return leaves both managers
        // null, which is why onDisable checks for null.
        if (!databaseManager.initialize()) {
            getLogger().severe("Failed to initialize database! Disabling plugin...");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialize managers
        messageManager = new MessageManager(this, databaseManager);
        // ReminderManager receives messageManager, so the message manager has to be built first.
        reminderManager = new ReminderManager(this, databaseManager, messageManager);
        
        // Register commands
        getCommand("inbox").setExecutor(new InboxCommand(messageManager));
        getCommand("reminder").setExecutor(new ReminderCommand(reminderManager));
        getCommand("notification").setExecutor(new NotificationCommand(messageManager));
        
        // Register event listeners
        getServer().getPluginManager().registerEvents(new PlayerListener(messageManager), this);
        
        // Start cleanup task
        startCleanupTask();
        
        // Start reminder task
        startReminderTask();
        
        // Register PlaceholderAPI expansion if available
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new SyroLiaExpansion(this, messageManager).register();
            getLogger().info("PlaceholderAPI support enabled!");
        }
        
        getLogger().info("OfflineOnlineMessaging has been enabled!");
    }
    
    @Override
    public void onDisable() {
        // Null when the database failed to start, because onEnable returned before building the
        // managers.
        if (reminderManager != null) {
            reminderManager.shutdown();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
        getLogger().info("OfflineOnlineMessaging has been disabled!");
    }
    
    private void startCleanupTask() {
        // At 20 ticks per second the first run comes one hour after enable and later runs every
        // cleanupInterval hours; with the default of 24 the period is 20*60*60*24 = 1,728,000
        // ticks.
        int cleanupInterval = getConfig().getInt("cleanup-interval-hours", 24);
        
        new BukkitRunnable() {
            @Override
            public void run() {
                messageManager.cleanupExpiredMessages();
                getLogger().info("Cleanup task completed - expired messages removed");
            }
        }.runTaskTimerAsynchronously(this, 20L * 60 * 60, 20L * 60 * 60 * cleanupInterval);
    }
    
    private void startReminderTask() {
        // Every second (20 ticks) the reminders that have come due are loaded and scheduled, also
        // those stored before a restart.
        new BukkitRunnable() {
            @Override
            public void run() {
                reminderManager.loadActiveReminders();
            }
        }.runTaskTimerAsynchronously(this, 20L, 20L);
    }
    
    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public ReminderManager getReminderManager() {
        return reminderManager;
    }
}
