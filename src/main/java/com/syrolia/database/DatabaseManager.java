/*
 * Keeps one JDBC connection, to MySQL or to a SQLite file, and runs every read and write for
 * messages and reminders over it. initialize must succeed before any other method is used, since
 * it opens the connection and creates both tables. Each data method returns a CompletableFuture
 * whose work runs on the common fork-join pool, binds parameters into a prepared statement and
 * maps rows to Message or Reminder objects. Every method except saveMessage logs an SQLException
 * and completes normally, with queries returning an empty or partial list.
 */
package com.syrolia.database;

import com.syrolia.OfflineOnlineMessaging;
import com.syrolia.models.Message;
import com.syrolia.models.Reminder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.bukkit.configuration.file.FileConfiguration;

public class DatabaseManager {
    
    private final OfflineOnlineMessaging plugin;
    /**
     * Shared by every async task; opened in setupConnection and closed in close.
     */
    private Connection connection;
    /**
     * Lower-cased once at construction; only the exact value mysql selects MySQL, and anything
     * else, including a typo, falls through to SQLite.
     */
    private final String databaseType;
    
    public DatabaseManager(OfflineOnlineMessaging plugin) {
        this.plugin = plugin;
        FileConfiguration config = plugin.getConfig();
        this.databaseType = config.getString("database.type", "sqlite").toLowerCase();
    }
    
    /**
     * Returns false instead of throwing so onEnable can disable the plugin; tables are created
     * only once a connection is open.
     */
    public boolean initialize() {
        try {
            setupConnection();
            createTables();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Database initialization failed: " + e.getMessage());
            return false;
        }
    }
    
    private void setupConnection() throws SQLException {
        FileConfiguration config = plugin.getConfig();
        
        if (databaseType.equals("mysql")) {
            String host = config.getString("database.mysql.host", "localhost");
            int port = config.getInt("database.mysql.port", 3306);
            String database = config.getString("database.mysql.database", "minecraft");
            String username = config.getString("database.mysql.username", "root");
            String password = config.getString("database.mysql.password", "");
            
            // The MySQL URL turns on automatic reconnection. A server on another host is reached
            // over TLS, its certificate and host name checked against Java's trust store; one on
            // this machine is reached without TLS.
            boolean local;
            try {
                // Resolving the host can block on a DNS lookup; a name that does not resolve is
                // rethrown as SQLException so initialize reports it like any other connection
                // failure.
                local = InetAddress.getByName(host).isLoopbackAddress();
            } catch (UnknownHostException e) {
                throw new SQLException(e);
            }
            String url = String.format("jdbc:mysql://%s:%d/%s?autoReconnect=true&sslMode=%s", 
                                      host, port, database, local ? "DISABLED" : "VERIFY_IDENTITY");
            
            // DriverManager picks the driver from the URL prefix; an authentication or network
            // failure here reaches onEnable as a false from initialize.
            connection = DriverManager.getConnection(url, username, password);
        } else {
            // The database lives as messages.db in the plugin's data folder.
            String dbPath = plugin.getDataFolder().getAbsolutePath() + "/messages.db";
            String url = "jdbc:sqlite:" + dbPath;
            connection = DriverManager.getConnection(url);
        }
    }
    
    private void createTables() throws SQLException {
        // Both dialects define the same columns; MySQL uses VARCHAR(36) and BOOLEAN where SQLite
        // uses TEXT and 0/1 INTEGER, and IF NOT EXISTS lets this run on every start without
        // touching existing rows.
        String messagesTable = databaseType.equals("mysql") ? 
            "CREATE TABLE IF NOT EXISTS messages (" +
            "id INT AUTO_INCREMENT PRIMARY KEY, " +
            "recipient VARCHAR(36) NOT NULL, " +
            "sender VARCHAR(36), " +
            "message TEXT NOT NULL, " +
            "timestamp BIGINT NOT NULL, " +
            "expires_at BIGINT, " +
            "is_read BOOLEAN DEFAULT FALSE, " +
            "message_type VARCHAR(20) DEFAULT 'MESSAGE')" :
            "CREATE TABLE IF NOT EXISTS messages (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "recipient TEXT NOT NULL, " +
            "sender TEXT, " +
            "message TEXT NOT NULL, " +
            "timestamp INTEGER NOT NULL, " +
            "expires_at INTEGER, " +
            "is_read INTEGER DEFAULT 0, " +
            "message_type TEXT DEFAULT 'MESSAGE')";
        
        // is_active defaults to true and is_read above to false, which is why neither insert
        // method sets those columns.
        String remindersTable = databaseType.equals("mysql") ?
            "CREATE TABLE IF NOT EXISTS reminders (" +
            "id INT AUTO_INCREMENT PRIMARY KEY, " +
            "recipient VARCHAR(36) NOT NULL, " +
            "message TEXT NOT NULL, " +
            "trigger_time BIGINT NOT NULL, " +
            "is_recurring BOOLEAN DEFAULT FALSE, " +
            "interval_seconds BIGINT, " +
            "created_by VARCHAR(36) NOT NULL, " +
            "is_active BOOLEAN DEFAULT TRUE)" :
            "CREATE TABLE IF NOT EXISTS reminders (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "recipient TEXT NOT NULL, " +
            "message TEXT NOT NULL, " +
            "trigger_time INTEGER NOT NULL, " +
            "is_recurring INTEGER DEFAULT 0, " +
            "interval_seconds INTEGER, " +
            "created_by TEXT NOT NULL, " +
            "is_active INTEGER DEFAULT 1)";
        
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(messagesTable);
            stmt.execute(remindersTable);
        }
    }
    
    public CompletableFuture<Void> saveMessage(Message message) {
        // Errors are logged and the future completes exceptionally, so callers do not treat an
        // unsaved message as stored.
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO messages (recipient, sender, message, timestamp, expires_at, message_type) " +
                        "VALUES (?, ?, ?, ?, ?, ?)";
            
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, message.getRecipient());
                stmt.setString(2, message.getSender());
                stmt.setString(3, message.getMessage());
                stmt.setLong(4, message.getTimestamp());
                stmt.setObject(5, message.getExpiresAt());
                // The enum's name is stored so messageFromResultSet can turn it back with valueOf.
                stmt.setString(6, message.getType().name());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save message: " + e.getMessage());
                throw new CompletionException(e);
            }
        });
    }
    
    public CompletableFuture<List<Message>> getUnreadMessages(String playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            List<Message> messages = new ArrayList<>();
            // Returns only unread rows whose expiry is absent or later than the moment of the
            // query, newest first by timestamp.
            String sql = "SELECT * FROM messages WHERE recipient = ? AND is_read = ? " +
                        "AND (expires_at IS NULL OR expires_at > ?) " +
                        "ORDER BY timestamp DESC";
            
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, playerUuid);
                stmt.setBoolean(2, false);
                stmt.setLong(3, System.currentTimeMillis());
                
                // The ResultSet is closed together with the statement by try-with-resources.
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    messages.add(messageFromResultSet(rs));
                }
            } catch (SQLException e) {
                // The list built so far is still returned, so a failure looks like an empty or
                // shorter inbox to the caller.
                plugin.getLogger().severe("Failed to get unread messages: " + e.getMessage());
            }
            
            return messages;
        });
    }
    
    /**
     * No check that the id exists; an unknown id updates zero rows without error.
     */
    public CompletableFuture<Void> markMessageAsRead(int messageId) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE messages SET is_read = ? WHERE id = ?";
            
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setBoolean(1, true);
                stmt.setInt(2, messageId);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to mark message as read: " + e.getMessage());
            }
        });
    }
    
    /**
     * Errors are only logged, so unlike saveMessage this future completes normally even when
     * nothing was stored.
     */
    public CompletableFuture<Void> saveReminder(Reminder reminder) {
        return CompletableFuture.runAsync(() -> {
            String sql = "INSERT INTO reminders (recipient, message, trigger_time, is_recurring, " +
                        "interval_seconds, created_by) VALUES (?, ?, ?, ?, ?, ?)";
            
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setString(1, reminder.getRecipient());
                stmt.setString(2, reminder.getMessage());
                stmt.setLong(3, reminder.getTriggerTime());
                stmt.setBoolean(4, reminder.isRecurring());
                stmt.setObject(5, reminder.getIntervalSeconds());
                stmt.setString(6, reminder.getCreatedBy());
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to save reminder: " + e.getMessage());
            }
        });
    }
    
    public CompletableFuture<List<Reminder>> getActiveReminders() {
        return CompletableFuture.supplyAsync(() -> {
            List<Reminder> reminders = new ArrayList<>();
            // Despite the name, only due reminders are returned: active ones whose trigger_time is
            // at or before now. One due at 1000 ms is included by a query run at 1000 ms.
            String sql = "SELECT * FROM reminders WHERE is_active = ? AND trigger_time <= ?";
            
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setBoolean(1, true);
                stmt.setLong(2, System.currentTimeMillis());
                
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    reminders.add(reminderFromResultSet(rs));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to get active reminders: " + e.getMessage());
            }
            
            return reminders;
        });
    }
    
    /**
     * Only trigger_time changes; once it is set past now, getActiveReminders stops returning the
     * row until that time arrives.
     */
    public CompletableFuture<Void> updateReminderNextTrigger(int reminderId, long nextTriggerTime) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE reminders SET trigger_time = ? WHERE id = ?";
            
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, nextTriggerTime);
                stmt.setInt(2, reminderId);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to update reminder: " + e.getMessage());
            }
        });
    }
    
    /**
     * Keeps the row but sets is_active false, which removes it from every later getActiveReminders
     * result.
     */
    public CompletableFuture<Void> deactivateReminder(int reminderId) {
        return CompletableFuture.runAsync(() -> {
            String sql = "UPDATE reminders SET is_active = ? WHERE id = ?";
            
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setBoolean(1, false);
                stmt.setInt(2, reminderId);
                stmt.executeUpdate();
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to deactivate reminder: " + e.getMessage());
            }
        });
    }
    
    public CompletableFuture<Void> cleanupExpiredMessages() {
        return CompletableFuture.runAsync(() -> {
            // Deletes rows that expired strictly before now; a row expiring at exactly now is
            // already hidden by the later-than check in getUnreadMessages but is removed only on a
            // following run.
            String sql = "DELETE FROM messages WHERE expires_at IS NOT NULL AND expires_at < ?";
            
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setLong(1, System.currentTimeMillis());
                // executeUpdate returns the affected row count, so a run that deletes nothing logs
                // nothing here.
                int deleted = stmt.executeUpdate();
                if (deleted > 0) {
                    plugin.getLogger().info("Cleaned up " + deleted + " expired messages");
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Failed to cleanup expired messages: " + e.getMessage());
            }
        });
    }
    
    /**
     * Columns are read by name, so their order in SELECT * does not matter; expires_at is tested
     * with getObject first because getLong returns 0 for SQL NULL, which would read as long
     * expired.
     */
    private Message messageFromResultSet(ResultSet rs) throws SQLException {
        return new Message(
            rs.getInt("id"),
            rs.getString("recipient"),
            rs.getString("sender"),
            rs.getString("message"),
            rs.getLong("timestamp"),
            rs.getObject("expires_at") == null ? null : rs.getLong("expires_at"),
            rs.getBoolean("is_read"),
            Message.MessageType.valueOf(rs.getString("message_type"))
        );
    }
    
    /**
     * interval_seconds gets the same getObject test so a reminder without an interval carries null
     * rather than 0.
     */
    private Reminder reminderFromResultSet(ResultSet rs) throws SQLException {
        return new Reminder(
            rs.getInt("id"),
            rs.getString("recipient"),
            rs.getString("message"),
            rs.getLong("trigger_time"),
            rs.getBoolean("is_recurring"),
            rs.getObject("interval_seconds") == null ? null : rs.getLong("interval_seconds"),
            rs.getString("created_by"),
            rs.getBoolean("is_active")
        );
    }
    
    /**
     * The null check covers a connection that was never opened; closing errors are logged, not
     * thrown, so plugin shutdown carries on.
     */
    public void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Failed to close database connection: " + e.getMessage());
        }
    }
}
