// Stand-in for the maker's fake-entity library (not served by any registry): only the members this plug-in calls.
package com.evvalia.plugins.platform.bukkit.resources.nms.entity;

import java.util.concurrent.atomic.AtomicInteger;

/** Entity ids for fake entities, counted up from far beyond those the server gives its own entities. */
public final class NMSEntity {

    private static final NMSEntity INSTANCE = new NMSEntity();

    private final AtomicInteger nextId = new AtomicInteger(1_000_000_000);

    private NMSEntity() {
    }

    public static NMSEntity getInstance() {
        return INSTANCE;
    }

    public int getFreeEntityId() {
        return nextId.getAndIncrement();
    }
}
