package com.syrolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ServerStartTest extends ServerTestBase {

    @Test
    void enablesWithItsFilesAndAnswersCommands() throws Exception {
        start(null);
        assertTrue(plugin.isEnabled());
        assertTrue(new File(dataFolder(), "config.yml").isFile());
        // sqlite_master lists the file's tables, so a count of 2 means messages and reminders both
        // exist.
        assertEquals(2, sqlite("SELECT COUNT(*) FROM sqlite_master WHERE name IN ('messages', 'reminders')"));

        Player admin = joinAsOp("Admin");
        server.dispatchCommand(admin, "inbox");
        server.dispatchCommand(admin, "notification Steve hello");
        server.dispatchCommand(admin, "reminder");
        await(() -> admin.getReceived().contains("Your inbox is empty!"));
        // Steve has never joined, yet the sender is still told the notification was sent.
        assertTrue(admin.getReceived().contains("Notification sent to Steve!"));
        assertTrue(admin.getReceived().contains("OfflineOnlineMessaging Reminder Commands:"));
    }

    @Test
    void disablesItselfWhenTheDatabaseCannotBeOpened() throws Exception {
        start("database:\n  type: mysql\n  mysql:\n    host: 127.0.0.1\n    port: 1\n");
        assertFalse(plugin.isEnabled());
        assertTrue(new File(dataFolder(), "config.yml").isFile());
    }
}
