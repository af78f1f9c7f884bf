// Stand-in for the Bukkit API, which Maven Central does not serve.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
