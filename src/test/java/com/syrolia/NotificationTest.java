/*
 * Drives the notification and inbox commands on the test server and checks both what players see
 * and what is stored. Saves and lookups finish later, so tests poll with await, and tickFor lets a
 * save finish before the recipient joins. Players from joinedBefore are offline recipients, and
 * their messages wait as unread rows until shown on join.
 */
package com.syrolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class NotificationTest extends ServerTestBase {

    /**
     * join() blocks until the database query for the player's UUID completes, then the unread rows
     * are counted.
     */
    int unreadInDatabase(Player player) {
        return plugin.getDatabaseManager().getUnreadMessages(player.getUniqueId().toString()).join().size();
    }

    @Test
    void onlinePlayerSeesItAtOnceAndItIsStoredUnread() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        Player steve = server.join("Steve");
        server.dispatchCommand(admin, "notification Steve restart in five minutes");
        assertEquals(List.of("[NOTICE] restart in five minutes"), steve.getReceived());
        assertTrue(admin.getReceived().contains("Notification sent to Steve!"));
        // Seeing the message online does not mark it read: the saved row stays unread, and the
        // check polls because the save is asynchronous.
        await(() -> unreadInDatabase(steve) == 1);
    }

    @Test
    void offlinePlayerIsShownItTwoSecondsAfterJoiningAndOnlyOnce() throws Exception {
        start(null);
        // Alex's earlier visit ends before its delivery runs, so the message must stay unread.
        joinedBefore("Alex");
        server.dispatchCommand(joinAsOp("Admin"), "notification Alex welcome back");
        tickFor(300);
        Player alex = server.join("Alex");
        // 39 ticks is one short of 40, which at 20 ticks a second is two seconds; after the sleep,
        // nothing may have been shown yet.
        server.getScheduler().tick(39);
        Thread.sleep(300);
        assertTrue(alex.getReceived().isEmpty());
        await(() -> alex.getReceived().contains("Use /inbox to view messages anytime"));
        assertEquals("You have 1 unread message(s):", alex.getReceived().get(1));
        // Expects a stamp shaped like [Jan 07, 09:15] before the type tag and the text.
        assertTrue(alex.getReceived().get(2).matches("\\[\\w{3} \\d\\d, \\d\\d:\\d\\d] \\[NOTICE] welcome back"));
        assertEquals("  From: Admin", alex.getReceived().get(3));

        // The join display marks the message read, so a second join shows nothing.
        await(() -> unreadInDatabase(alex) == 0);
        server.quit("Alex");
        Player again = server.join("Alex");
        tickFor(500);
        assertTrue(again.getReceived().isEmpty());
    }

    @Test
    void everyOnlinePlayerSeesANotificationToAll() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        Player steve = server.join("Steve");
        server.dispatchCommand(admin, "notification ALL event starts now");
        // ALL matches regardless of case, and the online sender receives the broadcast too.
        assertTrue(admin.getReceived().contains("[NOTICE] event starts now"));
        assertEquals(List.of("[NOTICE] event starts now"), steve.getReceived());
    }

    @Test
    void inboxListsUnreadNewestFirstAndKeepsThemUnread() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        joinedBefore("Alex");
        server.dispatchCommand(admin, "notification Alex first");
        // The gap gives the two messages different times, so their order is fixed.
        tickFor(50);
        server.dispatchCommand(admin, "notification Alex second");
        tickFor(300);
        Player alex = server.join("Alex");
        server.dispatchCommand(alex, "inbox");
        await(() -> alex.getReceived().contains("Your Inbox (2 messages):"));
        // The newer message is listed first, and listing leaves both messages unread.
        assertTrue(alex.getReceived().get(2).endsWith("second"));
        assertTrue(alex.getReceived().get(4).endsWith("first"));
        assertEquals(2, unreadInDatabase(alex));

        server.dispatchCommand(admin, "inbox");
        await(() -> admin.getReceived().contains("Your inbox is empty!"));
        // The console sender is refused, and nothing else reaches it.
        server.dispatchCommand(server.getConsoleSender(), "inbox");
        assertEquals(List.of("Only players can use this command!"), server.getConsoleReceived());
    }

    @Test
    void refusesTooFewWordsAndPlayersWithoutPermission() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        Player steve = server.join("Steve");
        server.dispatchCommand(admin, "notification Steve");
        // One word after the command is below the two-argument minimum.
        assertEquals("Usage: /notification <player|all> <message>", admin.getReceived().get(0));
        server.dispatchCommand(steve, "notification Admin hi");
        assertEquals(List.of("You don't have permission to use this command!"), steve.getReceived());
        // Steve's refused attempt sends Admin nothing, so only the usage line remains.
        assertEquals(1, admin.getReceived().size());
    }

    @Test
    void messageWithNoExpiryIsStoredAndShown() throws Exception {
        // A notifications-days of 0 leaves expires_at NULL, and the message is still delivered.
        start("expiration:\n  notifications-days: 0\n");
        joinedBefore("Alex");
        server.dispatchCommand(joinAsOp("Admin"), "notification Alex kept forever");
        tickFor(300);
        assertEquals(1, sqlite("SELECT COUNT(*) FROM messages WHERE expires_at IS NULL"));
        Player alex = server.join("Alex");
        await(() -> alex.getReceived().size() > 2);
        assertTrue(alex.getReceived().get(2).endsWith("[NOTICE] kept forever"));
    }
}
