/*
 * Tracks which depot each online player is standing in, reacts when a player enters a different
 * depot, and sends each player the depot boundaries their client should draw. Every player tick
 * looks up the depot at the player's block and passes it to handlePropertyEntry, which compares it
 * with CURRENT_PROPERTY. On entering a new depot it records discovery, requests contracts and
 * announces a first visit, and the first discovery by anyone may plan a frontier depot.
 * syncBoundaries runs on login, on dimension change, every SYNC_INTERVAL_TICKS and after each
 * entry. It may first plan frontier growth near the player, then sends every non-planned depot in
 * the player's dimension that the player has discovered or is close to.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.contract.DepotContractManager;
import com.draleren.createtradedepots.corporation.CorporationManager;
import com.draleren.createtradedepots.corporation.KnownCorporation;
import com.draleren.createtradedepots.network.DepotBoundaryPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Watches player/depot relationships and pushes nearby protected-area boundary data to clients.
 */
public final class DepotPropertyMonitor {
	/**
	 * Compared against the player's own tickCount, so at the normal 20 ticks per second each
	 * player gets a periodic sync about every two seconds.
	 */
	private static final int SYNC_INTERVAL_TICKS = 40;
	/**
	 * Horizontal distance from the protected X/Z rectangle; undiscovered depots beyond it are left
	 * out of the payload, while discovered ones are sent at any distance.
	 */
	private static final int BOUNDARY_RENDER_DISTANCE_BLOCKS = 192;

	/**
	 * Player UUID to the depot UUID they stood in on their last handled tick; no entry means
	 * outside every depot. Entry work runs only when this value changes.
	 */
	private static final Map<UUID, UUID> CURRENT_PROPERTY = new HashMap<>();
	/**
	 * Players who already received the no-depot login message, so it is shown at most once per
	 * UUID while this set lives.
	 */
	private static final Set<UUID> NO_DEPOT_WARNING_SENT = new HashSet<>();

	private DepotPropertyMonitor() {
	}

	public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		sendNoDepotWarningIfNeeded(player);
		syncBoundaries(player);
	}

	public static void onPlayerChangedDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		// Dropping the stored depot means a player who arrives inside a depot is handled as a
		// fresh entry on their next tick.
		CURRENT_PROPERTY.remove(player.getUUID());
		syncBoundaries(player);
	}

	public static void onPlayerTick(final PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		// The counter belongs to this player, so sync times follow each player's own age rather
		// than one shared server clock.
		int tick = player.tickCount;
		// The depot lookup runs on every tick for every server player; only the boundary sync is
		// throttled.
		Optional<DepotRecord> currentDepot = DepotManager.getDepotAtBlockPos(player.getServer(), player.level()
				.dimension(), player.blockPosition());
		handlePropertyEntry(player, currentDepot);

		if (tick % SYNC_INTERVAL_TICKS == 0) {
			syncBoundaries(player);
		}
	}

	/**
	 * Clears each player entry that points at this depot id, so those players count as outside it;
	 * if a depot with that id is still found at their position, the next tick runs entry handling
	 * again.
	 */
	public static void forgetDepot(final UUID depotId) {
		CURRENT_PROPERTY.values().removeIf(depotId::equals);
	}

	public static void syncBoundariesForAll(final MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			syncBoundaries(player);
		}
	}

	private static void handlePropertyEntry(final ServerPlayer player, final Optional<DepotRecord> currentDepot) {
		UUID playerId = player.getUUID();
		UUID previousDepotId = CURRENT_PROPERTY.get(playerId);
		UUID nextDepotId = currentDepot.map(DepotRecord::depotId).orElse(null);

		// Staying in the same depot, or staying outside all of them, does nothing, so messages and
		// discovery are not repeated every tick.
		if (Objects.equals(previousDepotId, nextDepotId)) {
			return;
		}

		// Leaving a depot only clears the stored entry; nothing is sent until the next periodic
		// sync.
		if (nextDepotId == null) {
			CURRENT_PROPERTY.remove(playerId);
			return;
		}

		CURRENT_PROPERTY.put(playerId, nextDepotId);

		// Cannot throw here, because nextDepotId is non-null only when currentDepot holds a value.
		DepotRecord depot = currentDepot.orElseThrow();
		KnownCorporation corporation = CorporationManager.get(player.getServer(), depot.corpId())
				.orElseGet(() -> KnownCorporation.fallback(depot.corpId()));
		// Both flags are read from the record as it was before discover, which adds this player
		// and would make both false.
		boolean firstDiscovery = !depot.discoveredByPlayers().contains(playerId);
		boolean firstGlobalDiscovery = depot.discoveredByPlayers().isEmpty();

		// If discover yields nothing, the record read this tick is used instead.
		DepotRecord discoveredDepot = DepotManager.discover(player.getServer(), depot.depotId(), playerId)
				.orElse(depot);
		DepotContractManager.contractsForDepot(player.getServer(), discoveredDepot, playerId);

		if (firstDiscovery) {
			DepotSurveyMapItem.addDiscoveredMarkerToMaps(player, discoveredDepot);
			player.sendSystemMessage(Component.literal("Discovered depot: ")
					.append(Component.literal(depot.name()))
					.append(Component.literal(" operated by "))
					.append(Component.literal(corporation.displayName())));
		}

		// Only the first player ever to discover this depot triggers frontier planning; the
		// outcome and its notes are only logged.
		if (firstGlobalDiscovery) {
			FoundingDepotGenerator.FrontierGenerationResult result = FoundingDepotGenerator
					.planFrontierDepotFromDiscovery(player.getServer(), player.serverLevel(), depot);
			if (result.planned()) {
				CreateTradeDepots.LOGGER.info("Create: Trade Depots planned frontier expansion from discovery of {}.",
						depot.name());
			} else {
				CreateTradeDepots.LOGGER.info("Create: Trade Depots frontier expansion skipped after discovery of {}.",
						depot.name());
			}
			result.notes()
					.forEach(note -> CreateTradeDepots.LOGGER.info("Create: Trade Depots frontier expansion: {}", note));
		}

		// Sends boundaries at once so the newly discovered depot appears without waiting for the
		// next interval.
		syncBoundaries(player);
	}

	private static void syncBoundaries(final ServerPlayer player) {
		MinecraftServer server = player.getServer();
		FoundingDepotGenerator.FrontierGenerationResult frontierResult = FoundingDepotGenerator
				.ensureFrontierPlanNearPlayer(player.serverLevel(), player.blockPosition());
		if (frontierResult.planned()) {
			CreateTradeDepots.LOGGER.info("Create: Trade Depots planned frontier expansion from player travel near {}.",
					player.getGameProfile().getName());
			frontierResult.notes()
					.forEach(note -> CreateTradeDepots.LOGGER.info("Create: Trade Depots frontier expansion: {}", note));
		}
		UUID playerId = player.getUUID();

		List<DepotBoundaryPayload.Entry> entries = new ArrayList<>();

		for (DepotRecord depot : DepotManager.all(server)) {
			// Planned depots are never sent, which matches the protection handler ignoring them.
			if (depot.state() == DepotState.PLANNED) {
				continue;
			}

			if (!depot.dimension().equals(player.level().dimension())) {
				continue;
			}

			// Distance is only computed for depots this player has not discovered.
			if (!depot.discoveredByPlayers().contains(playerId) && distanceToProtectedBounds(player, depot) > BOUNDARY_RENDER_DISTANCE_BLOCKS) {
				continue;
			}

			KnownCorporation corporation = CorporationManager.get(server, depot.corpId())
					.orElseGet(() -> KnownCorporation.fallback(depot.corpId()));
			entries.add(toBoundaryEntry(depot, corporation));
		}

		PacketDistributor.sendToPlayer(player, new DepotBoundaryPayload(entries));
	}

	private static void sendNoDepotWarningIfNeeded(final ServerPlayer player) {
		MinecraftServer server = player.getServer();
		// Warns only when no depot exists at all and at least one corporation is active.
		if (!DepotManager.all(server).isEmpty() || CorporationManager.active(server).isEmpty()) {
			return;
		}

		// Set.add returns false when the UUID is already present, which stops a repeat.
		if (!NO_DEPOT_WARNING_SENT.add(player.getUUID())) {
			return;
		}

		player.sendSystemMessage(Component.literal("This world has no depots. Use ")
				.append(Component.literal("/tradedepots depot place_depot <corp>")
						.withStyle(style -> style
								.withClickEvent(new ClickEvent(
										ClickEvent.Action.SUGGEST_COMMAND,
										"/tradedepots depot place_depot "))
								.withHoverEvent(new HoverEvent(
										HoverEvent.Action.SHOW_TEXT,
										Component.literal("Click to start the place_depot command")))))
				.append(Component.literal(" to place one.")));
	}

	private static DepotBoundaryPayload.Entry toBoundaryEntry(final DepotRecord depot, final KnownCorporation corporation) {
		return new DepotBoundaryPayload.Entry(
				depot.depotId(),
				depot.name(),
				depot.corpId(),
				corporation.displayName(),
				depot.dimension(),
				depot.selectedChunkKeys().stream().map(key -> {
					// Keys use the "x,z" form from DepotRecord.chunkKey; for example "3,-2"
					// becomes ChunkTile(3, -2).
					String[] parts = key.split(",", 2);
					return new DepotBoundaryPayload.ChunkTile(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
				}).toList(),
				depot.protectedMinX(),
				depot.protectedMinZ(),
				depot.protectedMaxX(),
				depot.protectedMaxZ(),
				depot.effectiveProtectedMinY(),
				depot.effectiveProtectedMaxY(),
				dyeRgb(corporation.primaryColor()),
				dyeRgb(corporation.secondaryColor()));
	}

	/**
	 * Builds a whole entry with a fallback corporation only to read its bounds. Each axis
	 * contributes 0 when the player is inside its range. For example, a player at x=100 with
	 * minX=120, and z inside the range, gives dx=20 and dz=0, so the distance is 20.
	 */
	private static double distanceToProtectedBounds(final ServerPlayer player, final DepotRecord depot) {
		DepotBoundaryPayload.Entry bounds = toBoundaryEntry(depot,
				KnownCorporation.fallback(ResourceLocation.fromNamespaceAndPath("minecraft",
						"fallback")));
		double x = player.getX();
		double z = player.getZ();
		double dx = x < bounds.minX() ? bounds.minX() - x : Math.max(0.0D, x - bounds.maxX());
		double dz = z < bounds.minZ() ? bounds.minZ() - z : Math.max(0.0D, z - bounds.maxZ());
		return Math.sqrt(dx * dx + dz * dz);
	}

	/**
	 * Unknown dye names fall through to the same value used for light_gray.
	 */
	private static int dyeRgb(final String dyeName) {
		return switch (dyeName) {
		case "white" -> 0xF9FFFE;
		case "orange" -> 0xF9801D;
		case "magenta" -> 0xC74EBD;
		case "light_blue" -> 0x3AB3DA;
		case "yellow" -> 0xFED83D;
		case "lime" -> 0x80C71F;
		case "pink" -> 0xF38BAA;
		case "gray" -> 0x474F52;
		case "light_gray" -> 0x9D9D97;
		case "cyan" -> 0x169C9C;
		case "purple" -> 0x8932B8;
		case "blue" -> 0x3C44AA;
		case "brown" -> 0x835432;
		case "green" -> 0x5E7C16;
		case "red" -> 0xB02E26;
		case "black" -> 0x1D1D21;
		default -> 0x9D9D97;
		};
	}
}
