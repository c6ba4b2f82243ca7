// Stand-in for the maker's text library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

/**
 * Named placeholders under a prefix: a hook named {@code id} under the prefix {@code prize} fills
 * {@code %prize_id%} (just {@code %id%} with an empty prefix) with what its function gives for
 * the player and the text.
 */
public class StringHooks {

    private final String prefix;
    private final List<Hook> hooks;

    public StringHooks(String prefix, Hook... hooks) {
        this.prefix = prefix.isEmpty() ? "" : prefix + "_";
        this.hooks = Arrays.asList(hooks);
    }

    public String process(String text) {
        return process(null, text);
    }

    public String process(Player player, String text) {
        if (text == null) {
            return null;
        }
        for (Hook hook : hooks) {
            for (String name : hook.names) {
                String placeholder = "%" + prefix + name + "%";
                if (text.contains(placeholder)) {
                    text = text.replace(placeholder, hook.function.apply(player, text));
                }
            }
        }
        return text;
    }

    /** One placeholder, under its name and its aliases. */
    public static class Hook {

        private final List<String> names = new ArrayList<>();
        private final BiFunction<Player, String, String> function;

        public Hook(String name, BiFunction<Player, String, String> function) {
            this(name, Collections.emptyList(), function);
        }

        public Hook(String name, List<String> aliases, BiFunction<Player, String, String> function) {
            this.names.add(name);
            this.names.addAll(aliases);
            this.function = function;
        }
    }
}
