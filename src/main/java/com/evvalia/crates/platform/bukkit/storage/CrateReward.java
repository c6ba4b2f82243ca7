package com.evvalia.crates.platform.bukkit.storage;

import java.util.UUID;

public class CrateReward {
	private final UUID ownerUuid;

	private final String name;

	private final String description;

	private final int id, amount;

	public CrateReward(int id, UUID ownerUuid, String name, String description, int amount) {
		this.id = id;
		this.ownerUuid = ownerUuid;
		this.name = name;
		this.description = description;
		this.amount = amount;
	}

	public int getId() {
		return id;
	}

	public UUID getOwnerUuid() {
		return ownerUuid;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getAmount() {
		return amount;
	}

}
