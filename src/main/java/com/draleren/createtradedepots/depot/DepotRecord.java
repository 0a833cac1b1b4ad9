/*
 * Holds one depot's identity, owner, placement and protected volume, along with chunk key sets,
 * the players who discovered it and its contract ids. The mutators return modified copies. Chunk
 * membership uses "x,z" keys from chunkKey. Containment tests the selected-chunk set plus the Y
 * bounds, not the stored X/Z rectangle.
 */
package com.draleren.createtradedepots.depot;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Immutable depot metadata; collections are copied on construction.
 */
public record DepotRecord(
		UUID depotId,
		String name,
		ResourceLocation corpId,
		ResourceKey<Level> dimension,
		int anchorChunkX,
		int anchorChunkZ,
		BlockPos centerPos,
		int groundY,
		int protectedSizeChunks,
		int protectedMinX,
		int protectedMinY,
		int protectedMinZ,
		int protectedMaxX,
		int protectedMaxY,
		int protectedMaxZ,
		DepotPlacementMode placementMode,
		DepotState state,
		Set<String> selectedChunkKeys,
		Set<String> processedChunkKeys,
		Set<UUID> discoveredByPlayers,
		List<UUID> availableContractIds) {
	/**
	 * Set.copyOf and List.copyOf throw on a null collection or null element and drop duplicate set
	 * entries. Set iteration order is unspecified, so the insertion order built in discover does
	 * not survive.
	 */
	public DepotRecord {
		selectedChunkKeys = Set.copyOf(selectedChunkKeys);
		processedChunkKeys = Set.copyOf(processedChunkKeys);
		discoveredByPlayers = Set.copyOf(discoveredByPlayers);
		availableContractIds = List.copyOf(availableContractIds);
	}

	/**
	 * Always sets the state to DISCOVERED, even for a depot that was PLANNED or already
	 * discovered; adding a player who is already present leaves the set unchanged.
	 */
	DepotRecord discover(UUID playerId) {
		Set<UUID> discovered = new LinkedHashSet<>(discoveredByPlayers);
		discovered.add(playerId);
		return new DepotRecord(depotId, name, corpId, dimension, anchorChunkX, anchorChunkZ, centerPos, groundY,
				protectedSizeChunks, protectedMinX, protectedMinY, protectedMinZ, protectedMaxX, protectedMaxY, protectedMaxZ, placementMode,
				DepotState.DISCOVERED, selectedChunkKeys, processedChunkKeys, discovered, availableContractIds);
	}

	/**
	 * Adding a chunk that is already processed leaves the set unchanged, but a new record is still
	 * returned.
	 */
	DepotRecord withProcessedChunk(int chunkX, int chunkZ) {
		Set<String> processedChunks = new LinkedHashSet<>(processedChunkKeys);
		processedChunks.add(chunkKey(chunkX, chunkZ));
		return new DepotRecord(depotId, name, corpId, dimension, anchorChunkX, anchorChunkZ, centerPos, groundY,
				protectedSizeChunks, protectedMinX, protectedMinY, protectedMinZ, protectedMaxX, protectedMaxY, protectedMaxZ, placementMode, state, selectedChunkKeys,
				processedChunks, discoveredByPlayers, availableContractIds);
	}

	public boolean hasProcessedChunk(final int chunkX, final int chunkZ) {
		return processedChunkKeys.contains(chunkKey(chunkX, chunkZ));
	}

	public boolean hasSelectedChunk(final int chunkX, final int chunkZ) {
		return selectedChunkKeys.contains(chunkKey(chunkX, chunkZ));
	}

	/**
	 * For example, chunkKey(3, -2) returns "3,-2", the format that boundary payloads split back
	 * into two integers.
	 */
	public static String chunkKey(final int chunkX, final int chunkZ) {
		return chunkX + "," + chunkZ;
	}

	/**
	 * Bounds are inclusive, hence the +1; minX=0 and maxX=15 give a width of 16.
	 */
	public Vec3i protectedSize() {
		return new Vec3i(protectedMaxX - protectedMinX + 1, protectedMaxY - protectedMinY + 1,
				protectedMaxZ - protectedMinZ + 1);
	}

	/**
	 * The stored bounds already hold the configured margins below and above, counted once when
	 * the depot's bounds were stored.
	 */
	public int effectiveProtectedMinY() {
		return protectedMinY;
	}

	public int effectiveProtectedMaxY() {
		return protectedMaxY;
	}

	public boolean containsEffectiveProtectedPos(final BlockPos pos) {
		// Shifting by 4 gives the floor chunk coordinate, so block x=-1 maps to chunk -1 and x=17
		// to chunk 1.
		return hasSelectedChunk(pos.getX() >> 4, pos.getZ() >> 4)
				&& pos.getY() >= effectiveProtectedMinY() && pos.getY() <= effectiveProtectedMaxY();
	}
}
