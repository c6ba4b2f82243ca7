/*
 * Immutable record of a reward held by a player: numeric id, owner UUID, name, prize id and
 * amount, all set once by the constructor and read through getters.
 */
package com.evvalia.crates.platform.bukkit.storage;

import java.util.UUID;

public class CrateReward {
	private final UUID ownerUuid;

	private final String name;

	private final String prizeId;

	private final int id, amount;

	public CrateReward(int id, UUID ownerUuid, String name, String prizeId, int amount) {
		this.id = id;
		this.ownerUuid = ownerUuid;
		this.name = name;
		this.prizeId = prizeId;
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

	public String getPrizeId() {
		return prizeId;
	}

	public int getAmount() {
		return amount;
	}

}
