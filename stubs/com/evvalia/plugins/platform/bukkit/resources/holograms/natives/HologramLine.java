// Stand-in for the maker's hologram library (not served by any registry): only the members this plug-in calls; only a game client shows a hologram: a line keeps its state (place, texts, period) and sends nothing further.
package com.evvalia.plugins.platform.bukkit.resources.holograms.natives;

import java.util.Collections;
import java.util.List;

/** One line of a hologram, at its index; with several texts and a period (ms), an animated hologram cycles them. */
public class HologramLine {

    private final Hologram hologram;
    final int index;
    private final List<HologramLineText> texts;
    private final long period;

    /** The line after the hologram's last one. */
    public HologramLine(Hologram hologram, HologramLineText text) {
        this(hologram, hologram.lines.size(), text);
    }

    public HologramLine(Hologram hologram, int index, HologramLineText text) {
        this(hologram, index, Collections.singletonList(text), -1L);
    }

    public HologramLine(Hologram hologram, int index, List<HologramLineText> texts, long period) {
        this.hologram = hologram;
        this.index = index;
        this.texts = texts;
        this.period = period;
    }
}
