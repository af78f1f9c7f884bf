/*
 * Exercises the reminder command: one-time and recurring reminders, the all target, survival
 * across disabling and enabling the plugin, and refused input. Reminders fall due by wall-clock
 * time, so the tests wait in real milliseconds while await and tickFor keep the scheduler ticking.
 */
package com.syrolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ReminderTest extends ServerTestBase {

    /**
     * Counts exact copies, so a reminder delivered twice shows as 2.
     */
    static int count(Player player, String text) {
        return Collections.frequency(player.getReceived(), text);
    }

    @Test
    void oneTimeReminderFiresOnceAndReachesOfflinePlayersOnJoin() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        joinedBefore("Alex");
        server.dispatchCommand(admin, "reminder add Admin 2s vote now");
        server.dispatchCommand(admin, "reminder add Alex 2s vote too");
        assertTrue(admin.getReceived().contains("Reminder set for Admin in 2s!"));
        tickFor(1500);
        // At 1.5 s, the 2 s reminder has not yet fired.
        assertEquals(0, count(admin, "[REMINDER] vote now"));
        await(() -> sqlite("SELECT COUNT(*) FROM reminders WHERE is_active = 0") == 2);
        tickFor(1500);
        // Once both rows are inactive and 3 s have passed, Admin holds exactly one copy, so the
        // reminder fired only once.
        assertEquals(1, count(admin, "[REMINDER] vote now"));

        Player alex = server.join("Alex");
        await(() -> alex.getReceived().size() > 2);
        // Alex was offline when his reminder fired, so it waits and appears in the join display.
        assertTrue(alex.getReceived().get(2).endsWith("[REMINDER] vote too"));
    }

    @Test
    void reminderToAllReachesEveryOnlinePlayer() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        Player steve = server.join("Steve");
        server.dispatchCommand(admin, "reminder add all 2s drink water");
        await(() -> count(admin, "[REMINDER] drink water") == 1 && count(steve, "[REMINDER] drink water") == 1);
    }

    @Test
    void recurringReminderFiresEveryInterval() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        server.dispatchCommand(admin, "reminder recurring Admin 1s stretch");
        assertTrue(admin.getReceived().contains("Recurring reminder set for Admin every 1s!"));
        // At a 1 s interval, three copies arrive well within await's ten-second limit.
        await(() -> count(admin, "[REMINDER] stretch") == 3);
    }

    @Test
    void reminderStillFiresAfterARestart() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        server.dispatchCommand(admin, "reminder add Admin 2s after restart");
        // The row is awaited so that the reminder is stored before the plugin is disabled and
        // enabled again.
        await(() -> sqlite("SELECT COUNT(*) FROM reminders") == 1);
        server.getPluginManager().disablePlugin(plugin);
        server.getPluginManager().enablePlugin(plugin);
        await(() -> count(admin, "[REMINDER] after restart") == 1);
    }

    @Test
    void refusesMistakesAndParsesEachTimeUnit() throws Exception {
        start(null);
        Player admin = joinAsOp("Admin");
        String failed = "Failed to set reminder. Check player name and time format.";
        for (String line : List.of("reminder add Steve 5x hi", "reminder add Steve 0s hi", "reminder recurring Steve -1m hi")) {
            server.dispatchCommand(admin, line);
        }
        // 5x has an unknown unit and 0s has no delay, so both are refused as one-time reminders;
        // -1m is refused as a recurring interval.
        assertEquals(2, count(admin, failed));
        assertEquals(1, count(admin, "Failed to set recurring reminder. Check player name and interval format."));
        server.dispatchCommand(admin, "reminder add Steve 5m");
        // The three refusals fill indexes 0 to 2, so index 3 is the usage line for the missing
        // message.
        assertEquals("Usage: /reminder add <player|all> <time> <message>", admin.getReceived().get(3));
        server.dispatchCommand(admin, "reminder");
        assertEquals("OfflineOnlineMessaging Reminder Commands:", admin.getReceived().get(5));
        Player steve = server.join("Steve");
        server.dispatchCommand(steve, "reminder add Steve 5m hi");
        assertEquals(List.of("You don't have permission to use this command!"), steve.getReceived());

        // The message is the number of seconds the time stands for.
        for (String time : List.of("45 45", "30s 30", "2m 120", "3h 10800", "1D 86400")) {
            server.dispatchCommand(admin, "reminder add Steve " + time);
        }
        await(() -> sqlite("SELECT COUNT(*) FROM reminders") == 5);
        long now = System.currentTimeMillis();
        // A bare 45 counts as seconds and an upper-case D is accepted; 3h is 3 × 3600 = 10800.
        // Each trigger_time must lie within 5000 ms of now plus message × 1000.
        assertEquals(0, sqlite("SELECT COUNT(*) FROM reminders WHERE ABS(trigger_time - " + now + " - message * 1000) > 5000"));
    }
}
