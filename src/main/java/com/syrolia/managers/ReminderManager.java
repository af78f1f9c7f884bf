/*
 * Schedules reminder messages on the server scheduler and sends them through the message manager
 * when they fall due. New reminders are saved to the database first and only scheduled once
 * loadActiveReminders reads them back with their ids, with an id map keeping each reminder from
 * being scheduled twice. When a reminder fires it is either deactivated and dropped, or, if
 * recurring, given a new trigger time in the database and rescheduled.
 */
package com.syrolia.managers;

import com.syrolia.database.DatabaseManager;
import com.syrolia.models.Message;
import com.syrolia.models.Reminder;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class ReminderManager {
    private final Plugin plugin;
    private final DatabaseManager dbManager;
    private final MessageManager messageManager;
    /**
     * Reminders currently scheduled, by database id; filled from database callbacks and emptied as
     * reminders fire or stop.
     */
    private final Map<Integer, Reminder> activeReminders = new HashMap<>();

    public ReminderManager(Plugin plugin, DatabaseManager dbManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.dbManager = dbManager;
        this.messageManager = messageManager;
    }

    /**
     * Called every second and again after every save, so the id check keeps existing reminders from
     * being scheduled a second time.
     */
    public void loadActiveReminders() {
        dbManager.getActiveReminders().thenAccept(reminders -> {
            for (Reminder r : reminders) {
                // Already scheduled reminders must not be scheduled twice
                if (activeReminders.containsKey(r.getId())) {
                    continue;
                }
                activeReminders.put(r.getId(), r);
                scheduleReminder(r);
            }
            // The logged number is the full active count from the database, including reminders
            // that were already scheduled.
            if (!reminders.isEmpty()) {
                plugin.getLogger().info("Loaded " + reminders.size() + " active reminders.");
            }
        });
    }

    private void scheduleReminder(Reminder reminder) {
        // Milliseconds become ticks at 50 ms each: 90 seconds left gives 90,000 / 50 = 1,800
        // ticks. An overdue reminder is clamped to 0 and runs on the next tick.
        long delayMillis = reminder.getTriggerTime() - System.currentTimeMillis();
        if (delayMillis < 0) {
            delayMillis = 0;
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> triggerReminder(reminder), delayMillis / 50L);
    }

    private void triggerReminder(Reminder reminder) {
        // The check reads the reminder object captured at scheduling, so it sees the active flag
        // it had when loaded.
        if (!reminder.isActive()) {
            activeReminders.remove(reminder.getId());
            return;
        }

        String message = reminder.getMessage();
        String sender = reminder.getCreatedBy();
        String recipient = reminder.getRecipient();

        // Recipient "all", in any case, sends one copy per player online at trigger time; each
        // copy is stored per player, not as a "*" broadcast.
        if (recipient.equalsIgnoreCase("all")) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                messageManager.sendMessage(player.getName(), sender, message, Message.MessageType.REMINDER);
            }
        } else {
            messageManager.sendMessage(recipient, sender, message, Message.MessageType.REMINDER);
        }

        // A recurring reminder with no interval is handled as one-shot and deactivated.
        if (reminder.isRecurring() && reminder.getIntervalSeconds() != null) {
            // The next run counts from now, not from the old trigger time, so delays add up: a 60
            // s reminder that fires 2 s late next fires 62 s after its original time.
            long nextTrigger = System.currentTimeMillis() + (reminder.getIntervalSeconds() * 1000L);
            dbManager.updateReminderNextTrigger(reminder.getId(), nextTrigger).thenRun(() -> {
                // Schedule the next occurrence with the updated trigger time
                Reminder updated = new Reminder(reminder.getId(), reminder.getRecipient(), reminder.getMessage(), nextTrigger, true, reminder.getIntervalSeconds(), reminder.getCreatedBy(), true);
                // The rebuilt reminder keeps the same id and replaces the old map entry, so the id
                // check in loadActiveReminders still blocks a second schedule.
                activeReminders.put(updated.getId(), updated);
                scheduleReminder(updated);
            });
        } else {
            dbManager.deactivateReminder(reminder.getId());
            activeReminders.remove(reminder.getId());
        }
    }

    /**
     * Lower-cases the input and reads one trailing unit: "5m" gives 300, "2h" gives 7,200, "1d"
     * gives 86,400, and a bare number counts as seconds. Unparseable text gives null; negative
     * values parse and are rejected by the callers.
     */
    private Long parseTimeToSeconds(String timeStr) {
        try {
            timeStr = timeStr.toLowerCase();
            if (timeStr.endsWith("s")) return Long.parseLong(timeStr.substring(0, timeStr.length() - 1));
            if (timeStr.endsWith("m")) return Long.parseLong(timeStr.substring(0, timeStr.length() - 1)) * 60;
            if (timeStr.endsWith("h")) return Long.parseLong(timeStr.substring(0, timeStr.length() - 1)) * 3600;
            if (timeStr.endsWith("d")) return Long.parseLong(timeStr.substring(0, timeStr.length() - 1)) * 86400;
            return Long.parseLong(timeStr); // Default to seconds
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean addReminder(String target, String time, String message, String createdBy) {
        Long seconds = parseTimeToSeconds(time);
        if (seconds == null || seconds <= 0) return false;

        // Returning true only means the save was started; scheduling happens later in
        // loadActiveReminders.
        long triggerTime = System.currentTimeMillis() + (seconds * 1000L);
        Reminder reminder = new Reminder(target, message, triggerTime, createdBy);
        
        // The reminder has no id until it is saved, so it is scheduled by reloading active
        // reminders from the database once the save is done.
        dbManager.saveReminder(reminder).thenRun(this::loadActiveReminders);
        return true;
    }

    public boolean addRecurringReminder(String target, String interval, String message, String createdBy) {
        Long seconds = parseTimeToSeconds(interval);
        if (seconds == null || seconds <= 0) return false;

        // The first run is one interval from now, and the interval is stored in seconds for each
        // later reschedule.
        long triggerTime = System.currentTimeMillis() + (seconds * 1000L);
        Reminder reminder = new Reminder(target, message, triggerTime, true, seconds, createdBy);
        
        dbManager.saveReminder(reminder).thenRun(this::loadActiveReminders);
        return true;
    }

    /**
     * Only empties the id map; tasks already handed to the scheduler are left as they are.
     */
    public void shutdown() {
        activeReminders.clear();
    }
}
