// Stand-in for the maker's chat-prompt library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.commons.resources.player;

import com.evvalia.plugins.platform.bukkit.resources.strings.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A question asked in the chat: the player's next chat message is the answer, kept out of the
 * chat and handed to the input callback. The cancel callback runs instead when the player leaves
 * first; a new question to the same player simply takes this one's place.
 */
public final class InteractiveSession {

    private static final Map<UUID, InteractiveSession> SESSIONS = new ConcurrentHashMap<>();
    private static Listener listener;

    private final Consumer<String> onInput;
    private final Runnable onCancel;

    private InteractiveSession(Consumer<String> onInput, Runnable onCancel) {
        this.onInput = onInput;
        this.onCancel = onCancel;
    }

    public static void prompt(Player player, List<String> lines, Consumer<String> onInput, Runnable onCancel) {
        if (listener == null) {
            listener = new Events();
            Bukkit.getPluginManager().registerEvents(listener, JavaPlugin.getProvidingPlugin(InteractiveSession.class));
        }
        for (String line : lines) {
            player.sendMessage(StringUtils.applyHex(line));
        }
        SESSIONS.put(player.getUniqueId(), new InteractiveSession(onInput, onCancel));
    }

    private static final class Events implements Listener {

        @EventHandler
        public void onChat(AsyncPlayerChatEvent event) {
            InteractiveSession session = SESSIONS.remove(event.getPlayer().getUniqueId());
            if (session != null) {
                event.setCancelled(true);
                session.onInput.accept(event.getMessage());
            }
        }

        @EventHandler
        public void onQuit(PlayerQuitEvent event) {
            InteractiveSession session = SESSIONS.remove(event.getPlayer().getUniqueId());
            if (session != null) {
                session.onCancel.run();
            }
        }
    }
}
