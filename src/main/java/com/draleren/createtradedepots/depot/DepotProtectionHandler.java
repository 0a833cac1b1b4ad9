/*
 * Blocks world changes at positions inside any depot that is not in PLANNED state. It covers
 * breaking, placing, tool use, trampling, fluids, pistons, explosions, mob griefing, block
 * destruction by living entities, and using Create minecart contraption items. Every check goes
 * through isProtected, which only returns true on the server side. Creative players that are not a
 * FakePlayer bypass the break, place, tool and trample checks; the other handlers have no bypass.
 */
package com.draleren.createtradedepots.depot;

import com.simibubi.create.content.contraptions.mounted.MinecartContraptionItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

/**
 * Enforces world-edit protection inside depot areas that are no longer in the planned state.
 */
public final class DepotProtectionHandler {
	private DepotProtectionHandler() {
	}

	public static void onBlockBreak(final BlockEvent.BreakEvent event) {
		if (canBypassProtection(event.getPlayer())) {
			return;
		}

		if (isProtected(event.getLevel(), event.getPos())) {
			event.setCanceled(true);
		}
	}

	public static void onBlockPlace(final BlockEvent.EntityPlaceEvent event) {
		Entity entity = event.getEntity();
		if (canBypassProtection(entity)) {
			return;
		}

		// Place events with no entity pass even inside a protected area.
		if (entity != null && isProtected(event.getLevel(), event.getPos())) {
			event.setCanceled(true);
		}
	}

	public static void onBlockToolModification(final BlockEvent.BlockToolModificationEvent event) {
		Player player = event.getPlayer();
		if (canBypassProtection(player)) {
			return;
		}

		// Simulated modifications, which only query the result, are left alone; only the real
		// change is cancelled.
		if (!event.isSimulated() && isProtected(event.getLevel(), event.getPos())) {
			event.setCanceled(true);
		}
	}

	public static void onFarmlandTrample(final BlockEvent.FarmlandTrampleEvent event) {
		Entity entity = event.getEntity();
		if (canBypassProtection(entity)) {
			return;
		}

		if (isProtected(event.getLevel(), event.getPos())) {
			event.setCanceled(true);
		}
	}

	public static void onFluidPlaceBlock(final BlockEvent.FluidPlaceBlockEvent event) {
		if (isProtected(event.getLevel(), event.getPos())) {
			event.setCanceled(true);
		}
	}

	public static void onPistonMove(final PistonEvent.Pre event) {
		// Piston checks run on the server only.
		if (!(event.getLevel() instanceof Level level) || level.isClientSide()) {
			return;
		}

		// Checks the piston's own block and the block its face moves into before anything else.
		if (isProtected(level, event.getPos()) || isProtected(level, event.getFaceOffsetPos())) {
			event.setCanceled(true);
			return;
		}

		PistonStructureResolver resolver = event.getStructureHelper();
		// resolve fills the push and destroy lists; if it returns false, those lists are not
		// checked.
		if (resolver == null || !resolver.resolve()) {
			return;
		}

		Direction pushDirection = resolver.getPushDirection();
		for (BlockPos pos : resolver.getToPush()) {
			// Both the current position of each pushed block and the place it would move to must
			// be unprotected.
			if (isProtected(level, pos) || isProtected(level, pos.relative(pushDirection))) {
				event.setCanceled(true);
				return;
			}
		}

		for (BlockPos pos : resolver.getToDestroy()) {
			if (isProtected(level, pos)) {
				event.setCanceled(true);
				return;
			}
		}
	}

	public static void onExplosionDetonate(final ExplosionEvent.Detonate event) {
		// The explosion still happens, but protected positions are removed from its block list;
		// the affected entity list is not touched.
		event.getAffectedBlocks().removeIf(pos -> isProtected(event.getLevel(), pos));
	}

	public static void onMobGriefing(final EntityMobGriefingEvent event) {
		Entity entity = event.getEntity();
		// Uses the mob's own position, not the block it would change, so griefing is denied to
		// mobs standing inside a depot.
		if (isProtected(entity.level(), entity.blockPosition())) {
			event.setCanGrief(false);
		}
	}

	public static void onLivingDestroyBlock(final LivingDestroyBlockEvent event) {
		if (isProtected(event.getEntity().level(), event.getPos())) {
			event.setCanceled(true);
		}
	}

	public static void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
		// Only minecart contraption items are checked; every other right-click passes through.
		if (!(event.getItemStack().getItem() instanceof MinecartContraptionItem)) {
			return;
		}

		BlockPos clickedPos = event.getPos();
		// With no face, only the clicked position is tested twice.
		BlockPos adjacentPos = event.getFace() == null ? clickedPos : clickedPos.relative(event.getFace());
		if (isProtected(event.getLevel(), clickedPos) || isProtected(event.getLevel(), adjacentPos)) {
			// Denies the item use, reports failure and cancels the event, so the placement does
			// not go ahead.
			event.setUseItem(TriState.FALSE);
			event.setCancellationResult(InteractionResult.FAIL);
			event.setCanceled(true);
		}
	}

	private static boolean isProtected(final LevelAccessor levelAccessor, final BlockPos pos) {
		if (!(levelAccessor instanceof Level level) || level.isClientSide()) {
			return false;
		}

		MinecraftServer server = level.getServer();
		// Returns false on the client and whenever the level has no server, so client-side
		// handlers never cancel anything.
		return server != null && DepotManager.getDepotAtBlockPos(server, level.dimension(), pos)
				.filter(depot -> depot.state() != DepotState.PLANNED)
				.isPresent();
	}

	private static boolean canBypassProtection(final Entity entity) {
		// Creative mode alone grants the bypass, and FakePlayer instances never get it even when
		// in creative mode.
		return entity instanceof Player player && player.isCreative() && !(player instanceof FakePlayer);
	}
}
