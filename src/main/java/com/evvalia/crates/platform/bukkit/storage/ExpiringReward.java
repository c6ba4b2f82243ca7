package com.evvalia.crates.platform.bukkit.storage;

import java.util.UUID;

public class ExpiringReward {
	private final int id;

	private final UUID uuid;

	private final String crateId, name;

	private final long timestamp;

	public ExpiringReward(int id, UUID uuid, String crateId, String name, long timestamp) {
		this.id = id;
		this.uuid = uuid;
		this.crateId = crateId;
		this.name = name;
		this.timestamp = timestamp;
	}

	public UUID getUuid() {
		return uuid;
	}

	public String getCrateId() {
		return crateId;
	}

	public String getName() {
		return name;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
