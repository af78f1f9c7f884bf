// Stand-in for the Bukkit API, which Maven Central does not serve.
package org.bukkit.command;

public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String usage) {
        super(usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Runs the executor; a false answer, or no executor, sends the usage from plugin.yml. */
    public void execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit, this checks neither the command's permission nor whether its plug-in is
        // enabled.
        if (executor == null || !executor.onCommand(sender, this, label, args)) {
            sender.sendMessage(getUsage().replace("<command>", label));
        }
    }
}
