/*
 * Sends a notification through MessageManager, signed with the sender's name, to one named player
 * or to everyone, and then confirms it to the sender. Permission is checked before the argument
 * count, so a sender lacking syrolia.notification sees only the refusal. Each path returns true,
 * so Bukkit never adds the command's usage text.
 */
package com.syrolia.commands;

import com.syrolia.managers.MessageManager;
import com.syrolia.models.Message;

import java.util.Arrays;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class NotificationCommand implements CommandExecutor {
    
    private final MessageManager messageManager;
    
    public NotificationCommand(MessageManager messageManager) {
        this.messageManager = messageManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("syrolia.notification")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command!");
            return true;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /notification <player|all> <message>");
            return true;
        }
        
        String target = args[0];
        // Every word from the second argument onward is joined with single spaces.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        
        // The match ignores case, so ALL also broadcasts; a player actually named all cannot be
        // sent a notification alone.
        if (target.equalsIgnoreCase("all")) {
            messageManager.sendBroadcastMessage(sender.getName(), message, Message.MessageType.NOTIFICATION);
            sender.sendMessage(ChatColor.GREEN + "Notification sent to all players!");
        } else {
            messageManager.sendMessage(target, sender.getName(), message, Message.MessageType.NOTIFICATION);
            // The confirmation does not depend on the name being known, so it is also sent for a
            // player who never joined.
            sender.sendMessage(ChatColor.GREEN + "Notification sent to " + target + "!");
        }
        
        return true;
    }
}
