/*
 * Handles the inbox command. Console and other non-player senders get a red refusal, and a
 * player's inbox is listed by MessageManager.showInbox. Both paths return true, so Bukkit never
 * adds the command's usage text.
 */
package com.syrolia.commands;

import com.syrolia.managers.MessageManager;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class InboxCommand implements CommandExecutor {
    
    private final MessageManager messageManager;
    
    public InboxCommand(MessageManager messageManager) {
        this.messageManager = messageManager;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return true;
        }
        
        messageManager.showInbox((Player) sender);
        return true;
    }
}
