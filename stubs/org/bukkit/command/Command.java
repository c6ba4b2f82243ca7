// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String description = "";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Command setDescription(String description) {
        this.description = description;
        return this;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
