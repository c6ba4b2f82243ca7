/*
 * Immutable record tying a player UUID to a prize and a crate id, with a long timestamp, all fixed
 * at construction.
 */
package com.evvalia.crates.platform.bukkit.storage;

import java.util.UUID;

public class ExpiringReward {
	private final int id;

	private final UUID uuid;

	private final String prizeId, crateId;

	private final long timestamp;

	public ExpiringReward(int id, UUID uuid, String prizeId, String crateId, long timestamp) {
		this.id = id;
		this.uuid = uuid;
		this.prizeId = prizeId;
		this.crateId = crateId;
		this.timestamp = timestamp;
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getPrizeId() {
		return prizeId;
	}

	public String getCrateId() {
		return crateId;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
