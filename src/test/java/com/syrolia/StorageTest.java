/*
 * Covers storage: delivery through a MySQL server on localhost, the hourly removal of expired
 * messages, and the unread-count placeholder. The MySQL test stops the server and drops both
 * tables in finally, so its rows are gone even when an assertion fails.
 */
package com.syrolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;

import com.syrolia.models.Message;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class StorageTest extends ServerTestBase {

    @Test
    void deliversThroughMysql() throws Exception {
        start("database:\n  type: mysql\n  mysql:\n    host: localhost\n    database: test\n    username: root\n    password: ''\n");
        try {
            joinedBefore("Alex");
            server.dispatchCommand(joinAsOp("Admin"), "notification Alex stored in MariaDB");
            tickFor(300);
            Player alex = server.join("Alex");
            await(() -> alex.getReceived().size() > 2);
            assertTrue(alex.getReceived().get(2).endsWith("] [NOTICE] stored in MariaDB"));
        } finally {
            server.stop();
            try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/test", "root", "")) {
                connection.createStatement().execute("DROP TABLE IF EXISTS messages, reminders");
            }
        }
    }

    @Test
    void cleanupAfterAnHourDeletesOnlyExpiredMessages() throws Exception {
        start(null);
        long now = System.currentTimeMillis();
        for (Message message : new Message[] {
            new Message("Alex", "Admin", "expired", now - 1000, Message.MessageType.MESSAGE),
            new Message("Alex", "Admin", "live", now + 60_000, Message.MessageType.MESSAGE),
            new Message("Alex", "Admin", "forever", Message.MessageType.MESSAGE)}) {
            plugin.getDatabaseManager().saveMessage(message).join();
        }
        // 72,000 ticks is an hour at 20 ticks a second, so after 71,999 ticks and a sleep all
        // three rows remain.
        server.getScheduler().tick(71_999);
        Thread.sleep(300);
        assertEquals(3, sqlite("SELECT COUNT(*) FROM messages"));
        // The 72,000th tick starts the cleanup, which is then awaited until one row is gone.
        server.getScheduler().tick();
        await(() -> sqlite("SELECT COUNT(*) FROM messages") == 2);
        assertEquals(0, sqlite("SELECT COUNT(*) FROM messages WHERE message = 'expired'"));
    }

    @Test
    void placeholderCountsUnreadMessagesUntilShown() throws Exception {
        start(null);
        joinedBefore("Alex");
        server.dispatchCommand(joinAsOp("Admin"), "notification Alex one");
        // Alex is offline here, so the count is looked up by the UUID that getOfflinePlayer gives
        // the name.
        await(() -> PlaceholderAPI.setPlaceholders(Bukkit.getOfflinePlayer("Alex"), "%syrolia_unread%").equals("1"));
        Player alex = server.join("Alex");
        await(() -> alex.getReceived().size() > 2);
        // The join display drops the count to 0, and the unknown params stays as written.
        assertEquals("0 %syrolia_other%", PlaceholderAPI.setPlaceholders(alex, "%syrolia_unread% %syrolia_other%"));
    }
}
