/*
 * Handles the reminder command: it checks the syrolia.reminder permission, picks the add or
 * recurring branch from the first argument, rebuilds the free-text message from the remaining
 * words and hands target, time and message to the ReminderManager along with the sender's name.
 * The manager's boolean result alone decides whether a success or a failure line is sent back.
 */
package com.syrolia.commands;

import com.syrolia.managers.ReminderManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class ReminderCommand implements CommandExecutor {
    
    private final ReminderManager reminderManager;
    
    public ReminderCommand(ReminderManager reminderManager) {
        this.reminderManager = reminderManager;
    }
    
    /**
     * Every path returns true, so Bukkit never falls back to printing the usage from plugin.yml;
     * the replies sent here are the only feedback.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("syrolia.reminder")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }
        
        if (args.length < 1) {
            sendUsage(sender);
            return true;
        }
        
        // Lower-cased so ADD and Add reach the same branch; any other word shows the usage list.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "add":
                return handleAdd(sender, args);
            case "recurring":
                return handleRecurring(sender, args);
            default:
                sendUsage(sender);
                return true;
        }
    }
    
    private boolean handleAdd(CommandSender sender, String[] args) {
        // Needs subcommand, target, time and at least one word of message. For /reminder add all
        // 5m drink water, args is [add, all, 5m, drink, water], giving target all, time 5m and
        // message drink water.
        if (args.length < 4) {
            sender.sendMessage(ChatColor.RED + "Usage: /reminder add <player|all> <time> <message>");
            sender.sendMessage(ChatColor.YELLOW + "Time format: 30s, 5m, 2h, 1d (seconds, minutes, hours, days)");
            return true;
        }
        
        // Target and time are not checked here; whether they are usable is left to
        // ReminderManager.
        String target = args[1];
        String time = args[2];
        
        // Join the message
        StringBuilder messageBuilder = new StringBuilder();
        for (int i = 3; i < args.length; i++) {
            if (i > 3) messageBuilder.append(" ");
            messageBuilder.append(args[i]);
        }
        String message = messageBuilder.toString();
        
        if (reminderManager.addReminder(target, time, message, sender.getName())) {
            sender.sendMessage(ChatColor.GREEN + "Reminder set for " + target + " in " + time + "!");
        } else {
            sender.sendMessage(ChatColor.RED + "Failed to set reminder. Check player name and time format.");
        }
        
        return true;
    }
    
    private boolean handleRecurring(CommandSender sender, String[] args) {
        if (args.length < 4) {
            sender.sendMessage(ChatColor.RED + "Usage: /reminder recurring <player|all> <interval> <message>");
            sender.sendMessage(ChatColor.YELLOW + "Interval format: 30s, 5m, 2h, 1d (seconds, minutes, hours, days)");
            return true;
        }
        
        String target = args[1];
        String interval = args[2];
        
        // Join the message
        StringBuilder messageBuilder = new StringBuilder();
        // Same joining as in handleAdd, with the interval standing where the time stood.
        for (int i = 3; i < args.length; i++) {
            if (i > 3) messageBuilder.append(" ");
            messageBuilder.append(args[i]);
        }
        String message = messageBuilder.toString();
        
        // The interval string goes to the manager unchanged, and the confirmation echoes it back
        // exactly as typed.
        if (reminderManager.addRecurringReminder(target, interval, message, sender.getName())) {
            sender.sendMessage(ChatColor.GREEN + "Recurring reminder set for " + target + " every " + interval + "!");
        } else {
            sender.sendMessage(ChatColor.RED + "Failed to set recurring reminder. Check player name and interval format.");
        }
        
        return true;
    }
    
    private void sendUsage(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "OfflineOnlineMessaging Reminder Commands:");
        sender.sendMessage(ChatColor.AQUA + "/reminder add <player|all> <time> <message>" + ChatColor.GRAY + " - Set a one-time reminder");
        sender.sendMessage(ChatColor.AQUA + "/reminder recurring <player|all> <interval> <message>" + ChatColor.GRAY + " - Set a recurring reminder");
        sender.sendMessage(ChatColor.YELLOW + "Time/Interval formats: 30s, 5m, 2h, 1d");
    }
}
