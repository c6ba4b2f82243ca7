// Stand-in for the Bukkit API (the Minecraft server's host API): only the members this plug-in calls.
package org.bukkit;

/** The sounds the plug-in plays (through XSound). */
public enum Sound {
    BLOCK_CHEST_OPEN, BLOCK_CHEST_CLOSE, BLOCK_NOTE_BLOCK_BELL, BLOCK_NOTE_BLOCK_HAT, BLOCK_NOTE_BLOCK_PLING,
    BLOCK_WOODEN_BUTTON_CLICK_ON, ENTITY_FIREWORK_ROCKET_LAUNCH, ENTITY_GENERIC_EXPLODE
}
