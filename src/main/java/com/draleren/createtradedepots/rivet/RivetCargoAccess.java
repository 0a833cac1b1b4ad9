/*
 * Finds rivet block entities owned by one player inside a depot's protected area, and collects the
 * cargo storages reachable from a rivet's sub-level. Every call into the sub-level classes, vaults
 * and moving contraptions goes through reflection on names, so missing classes or methods give
 * empty lists, zero or false instead of exceptions. Rivet lookup merges a sub-level scan and a
 * loaded-world scan into one map keyed by position. Cargo access wraps either a vanilla Container
 * or a reflective item handler in CargoSource, whose operations mark the storage changed after
 * items move.
 */
package com.draleren.createtradedepots.rivet;

import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.draleren.createtradedepots.depot.DepotRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public final class RivetCargoAccess {
    /**
     * Matched against a block entity's exact runtime class name, so vaults are recognised without
     * a compile-time reference and subclasses do not match.
     */
    private static final String CREATE_ITEM_VAULT_CLASS = "com.simibubi.create.content.logistics.vault.ItemVaultBlockEntity";

    private RivetCargoAccess() {
    }

    /**
     * The sub-level scan runs first, so its positions come first in the LinkedHashMap; a later put
     * for the same position replaces the rivet but keeps that earlier place. The result is an
     * unmodifiable copy.
     */
    public static List<RivetBlockEntity> ownedSubgridRivetsInDepot(ServerLevel level, DepotRecord depot, UUID ownerId) {
        Map<BlockPos, RivetBlockEntity> rivets = new LinkedHashMap<>();
        addOwnedSubgridRivetsFromIntersectingSublevels(level, depot, ownerId, rivets);
        addOwnedSubgridRivetsFromLoadedWorldBlocks(level, depot, ownerId, rivets);
        return List.copyOf(rivets.values());
    }

    private static void addOwnedSubgridRivetsFromLoadedWorldBlocks(
            ServerLevel level,
            DepotRecord depot,
            UUID ownerId,
            Map<BlockPos, RivetBlockEntity> rivets
    ) {
        // Each selected chunk key is parsed as "x,z" chunk coordinates and shifted left by 4 to
        // get the chunk's lowest block coordinate; for example "3,-2" gives minX 48 and minZ -32,
        // so the box spans x 48..63 and z -32..-17.
        for (String key : depot.selectedChunkKeys()) {
            String[] parts = key.split(",", 2);
            int minX = Integer.parseInt(parts[0]) << 4;
            int minZ = Integer.parseInt(parts[1]) << 4;
            BlockPos min = new BlockPos(minX, depot.effectiveProtectedMinY(), minZ);
            BlockPos max = new BlockPos(minX + 15, depot.effectiveProtectedMaxY(), minZ + 15);
            // betweenClosed includes both corners, so each chunk covers 256 columns times the
            // effective protected height.
            for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
                // Positions in chunks that are not loaded are skipped, so only block entities
                // already present are examined.
                if (!level.isLoaded(pos)) {
                    continue;
                }
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (!(blockEntity instanceof RivetBlockEntity rivet)) {
                    continue;
                }
                // orElse(null) makes an unowned rivet fail the equals test; ownerId itself must be
                // non-null or this line throws.
                if (ownerId.equals(rivet.ownerId().orElse(null)) && isOnSubgrid(rivet)) {
                    rivets.put(rivet.getBlockPos().immutable(), rivet);
                }
            }
        }
    }

    private static void addOwnedSubgridRivetsFromIntersectingSublevels(
            ServerLevel level,
            DepotRecord depot,
            UUID ownerId,
            Map<BlockPos, RivetBlockEntity> rivets
    ) {
        // Any missing class, method or reflective failure ends the whole sub-level scan silently,
        // leaving whatever was already put into the map.
        try {
            Class<?> containerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            Class<?> boundsInterface = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3dc");
            Class<?> boundsClass = Class.forName("dev.ryanhcode.sable.companion.math.BoundingBox3d");
            Object container = containerClass.getMethod("getContainer", ServerLevel.class).invoke(null, level);
            // The box spans the protected area in world coordinates, with each maximum raised by
            // 1.0 so the far block is fully covered; for example protectedMaxX 100 gives an upper
            // edge of 101.0.
            Object bounds = boundsClass.getConstructor(
                    double.class,
                    double.class,
                    double.class,
                    double.class,
                    double.class,
                    double.class
            ).newInstance(
                    (double) depot.protectedMinX(),
                    (double) depot.effectiveProtectedMinY(),
                    (double) depot.protectedMinZ(),
                    depot.protectedMaxX() + 1.0D,
                    depot.effectiveProtectedMaxY() + 1.0D,
                    depot.protectedMaxZ() + 1.0D
            );
            Iterable<?> sublevels = (Iterable<?>) containerClass.getMethod("queryIntersecting", boundsInterface)
                    .invoke(container, bounds);
            // Only sub-levels whose bounds intersect the box are visited; each is then checked
            // rivet by rivet.
            for (Object sublevel : sublevels) {
                addOwnedSubgridRivetsFromSublevel(depot, ownerId, rivets, sublevel);
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }

    private static void addOwnedSubgridRivetsFromSublevel(
            DepotRecord depot,
            UUID ownerId,
            Map<BlockPos, RivetBlockEntity> rivets,
            Object sublevel
    ) throws ReflectiveOperationException {
        // The logical pose maps positions inside the sub-level's plot to world space; it is
        // fetched once and reused for every rivet in this sub-level.
        Object plot = sublevel.getClass().getMethod("getPlot").invoke(sublevel);
        Object pose = sublevel.getClass().getMethod("logicalPose").invoke(sublevel);
        Iterable<?> loadedChunks = (Iterable<?>) plot.getClass().getMethod("getLoadedChunks").invoke(plot);
        for (Object chunkHolder : loadedChunks) {
            Object chunk = chunkHolder.getClass().getMethod("getChunk").invoke(chunkHolder);
            Object blockEntities = chunk.getClass().getMethod("getBlockEntities").invoke(chunk);
            if (!(blockEntities instanceof Map<?, ?> map)) {
                continue;
            }
            for (Object value : map.values()) {
                if (!(value instanceof RivetBlockEntity rivet)) {
                    continue;
                }
                if (!ownerId.equals(rivet.ownerId().orElse(null)) || !isOnSubgrid(rivet)) {
                    continue;
                }
                // The rivet's block centre is in plot coordinates, so it is transformed to world
                // space before the depot test, while the map key stays the plot position.
                Vec3 worldPos = (Vec3) pose.getClass().getMethod("transformPosition", Vec3.class)
                        .invoke(pose, Vec3.atCenterOf(rivet.getBlockPos()));
                if (!containsEffectiveProtectedPosition(depot, worldPos)) {
                    continue;
                }
                rivets.put(rivet.getBlockPos().immutable(), rivet);
            }
        }
    }

    /**
     * floor before the shift keeps negative coordinates correct: x = -0.5 floors to -1 and shifts
     * to chunk -1, whereas an int cast would give 0. The top bound is maxY + 1 because a block at
     * maxY reaches up to that height.
     */
    private static boolean containsEffectiveProtectedPosition(DepotRecord depot, Vec3 pos) {
        return depot.hasSelectedChunk((int) Math.floor(pos.x) >> 4, (int) Math.floor(pos.z) >> 4)
                && pos.y >= depot.effectiveProtectedMinY()
                && pos.y <= depot.effectiveProtectedMaxY() + 1.0D;
    }

    /**
     * Drains the item from each source in the order cargoSources returns them, stopping once
     * maxCount is met; a negative maxCount acts as 0. The total can be less than requested when
     * sources run out.
     */
    public static int removeItems(RivetBlockEntity rivet, Item item, int maxCount) {
        int remaining = Math.max(0, maxCount);
        int removed = 0;
        for (CargoSource source : cargoSources(rivet)) {
            if (remaining <= 0) {
                break;
            }
            int removedFromCargo = source.remove(item, remaining);
            remaining -= removedFromCargo;
            removed += removedFromCargo;
        }
        return removed;
    }

    public static List<CargoSource> cargoSources(RivetBlockEntity rivet) {
        // A rivet with no level or not on a sub-grid has no cargo, which also spares the
        // reflective lookups below.
        if (rivet.getLevel() == null || !isOnSubgrid(rivet)) {
            return List.of();
        }

        try {
            Class<?> containerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            Object container = containerClass.getMethod("getContainer", Level.class).invoke(null, rivet.getLevel());
            // The plot is found from the rivet's chunk; a null plot means no sub-level owns that
            // chunk, so there is no cargo.
            Object plot = containerClass.getMethod("getPlot", ChunkPos.class).invoke(container, new ChunkPos(rivet.getBlockPos()));
            if (plot == null) {
                return List.of();
            }

            List<CargoSource> sources = new ArrayList<>();
            // Sources from every sub-level in the connected chain are gathered into one list, in
            // chain order.
            for (Object sublevel : connectedSublevels(plot)) {
                addCargoSourcesFromSublevel(sources, sublevel);
            }
            return List.copyOf(sources);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }

        return List.of();
    }

    /**
     * Returns the root sub-level plus its connected chain with duplicates removed by reference; an
     * empty list when no root is found.
     */
    private static List<Object> connectedSublevels(Object plot) throws ReflectiveOperationException {
        Object rootSublevel = sublevelForPlot(plot);
        if (rootSublevel == null) {
            return List.of();
        }

        List<Object> sublevels = new ArrayList<>();
        // Only the chain lookup is guarded here, so if it fails the root sub-level is still
        // returned on its own.
        try {
            Class<?> helperClass = Class.forName("dev.ryanhcode.sable.api.SubLevelHelper");
            Class<?> sublevelClass = Class.forName("dev.ryanhcode.sable.sublevel.SubLevel");
            Object connected = helperClass.getMethod("getConnectedChain", sublevelClass).invoke(null, rootSublevel);
            if (connected instanceof Iterable<?> iterable) {
                for (Object sublevel : iterable) {
                    addUniqueIdentity(sublevels, sublevel);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
        // The root is added last, so when the chain already holds it, its place in the chain order
        // is kept.
        addUniqueIdentity(sublevels, rootSublevel);
        return List.copyOf(sublevels);
    }

    /**
     * Prefers the plot's own getSubLevel; other reflective failures besides a missing method
     * propagate to the caller.
     */
    private static Object sublevelForPlot(Object plot) throws ReflectiveOperationException {
        try {
            return plot.getClass().getMethod("getSubLevel").invoke(plot);
        } catch (NoSuchMethodException ignored) {
            // Fall back to the sub-level reported by the plot's first loaded chunk
            Iterable<?> loadedChunks = (Iterable<?>) plot.getClass().getMethod("getLoadedChunks").invoke(plot);
            Iterator<?> iterator = loadedChunks.iterator();
            // A plot with no loaded chunks yields null, which makes connectedSublevels return an
            // empty list.
            if (!iterator.hasNext()) {
                return null;
            }
            Object chunkHolder = iterator.next();
            try {
                return chunkHolder.getClass().getMethod("getSubLevel").invoke(chunkHolder);
            } catch (NoSuchMethodException ignoredHolder) {
                return null;
            }
        }
    }

    /**
     * Reads every block entity in the sub-level's loaded chunks. A block on the configured list
     * becomes a storage source, and independently any block entity that controls a moving
     * contraption becomes a contraption source, so one block entity can add two sources.
     */
    private static void addCargoSourcesFromSublevel(List<CargoSource> sources, Object sublevel) throws ReflectiveOperationException {
        Object plot = sublevel.getClass().getMethod("getPlot").invoke(sublevel);
        Iterable<?> loadedChunks = (Iterable<?>) plot.getClass().getMethod("getLoadedChunks").invoke(plot);
        for (Object chunkHolder : loadedChunks) {
            Object chunk = chunkHolder.getClass().getMethod("getChunk").invoke(chunkHolder);
            Object blockEntities = chunk.getClass().getMethod("getBlockEntities").invoke(chunk);
            if (!(blockEntities instanceof Map<?, ?> map)) {
                continue;
            }

            for (Object value : map.values()) {
                if (!(value instanceof BlockEntity blockEntity)) {
                    continue;
                }

                if (isScanableCargoBlock(blockEntity)) {
                    CargoSource.fromBlockEntity(blockEntity).ifPresent(sources::add);
                }
                // Runs for every block entity whatever the configured list says; non-controllers
                // drop out because the reflective call fails.
                CargoSource.fromMovedContraptionController(blockEntity).ifPresent(sources::add);
            }
        }
    }

    /**
     * Uses reference equality rather than equals, so distinct objects that compare equal are both
     * kept; the check scans the whole list each time.
     */
    private static void addUniqueIdentity(List<Object> values, Object value) {
        for (Object existing : values) {
            if (existing == value) {
                return;
            }
        }
        values.add(value);
    }

    /**
     * True only when the sub-level container reports the rivet's position in bounds; a null level
     * or any reflective failure gives false.
     */
    public static boolean isOnSubgrid(RivetBlockEntity rivet) {
        if (rivet.getLevel() == null) {
            return false;
        }
        try {
            Class<?> containerClass = Class.forName("dev.ryanhcode.sable.api.sublevel.SubLevelContainer");
            Object container = containerClass.getMethod("getContainer", Level.class).invoke(null, rivet.getLevel());
            return (Boolean) containerClass.getMethod("inBounds", BlockPos.class).invoke(container, rivet.getBlockPos());
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Compares the block's registry id, as "namespace:path", against the configured list by exact
     * string match.
     */
    public static boolean isScanableCargoBlock(BlockEntity blockEntity) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
        return TradeDepotsConfig.RIVET_SCANABLE_CARGO_BLOCKS.get().contains(id.toString());
    }

    /**
     * Each source wraps one storage backend: container for a vanilla Container, or itemHandler for
     * a reflective handler, with the other left null. Every operation checks the handler first.
     */
    public static final class CargoSource {
        private final String name;
        private final BlockPos pos;
        private final BlockEntity blockEntity;
        private final Container container;
        /**
         * Used only through reflective calls to getSlots, getStackInSlot, extractItem and
         * insertItem, with simulate false, so calls change the stored items.
         */
        private final Object itemHandler;

        private CargoSource(String name, BlockPos pos, BlockEntity blockEntity, Container container, Object itemHandler) {
            this.name = name;
            this.pos = pos;
            this.blockEntity = blockEntity;
            this.container = container;
            this.itemHandler = itemHandler;
        }

        private static Optional<CargoSource> fromBlockEntity(BlockEntity blockEntity) {
            String name = cargoName(blockEntity);
            // The vault test comes before the Container test, so a vault is always accessed
            // through its handler.
            if (CREATE_ITEM_VAULT_CLASS.equals(blockEntity.getClass().getName())) {
                try {
                    Object handler = blockEntity.getClass().getMethod("getInventoryOfBlock").invoke(blockEntity);
                    return Optional.of(new CargoSource(name, blockEntity.getBlockPos(), blockEntity, null, handler));
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    return Optional.empty();
                }
            }
            if (blockEntity instanceof Container container) {
                return Optional.of(new CargoSource(name, blockEntity.getBlockPos(), blockEntity, container, null));
            }
            return Optional.empty();
        }

        /**
         * Follows controller, moved contraption, contraption, storage and then the combined item
         * handler. A null at the first two steps, zero slots, or a block entity without these
         * methods gives an empty result.
         */
        private static Optional<CargoSource> fromMovedContraptionController(BlockEntity controller) {
            try {
                Object movedContraption = controller.getClass().getMethod("getMovedContraption").invoke(controller);
                if (movedContraption == null) {
                    return Optional.empty();
                }
                Object contraption = movedContraption.getClass().getMethod("getContraption").invoke(movedContraption);
                if (contraption == null) {
                    return Optional.empty();
                }
                Object storage = contraption.getClass().getMethod("getStorage").invoke(contraption);
                Object handler = storage.getClass().getMethod("getAllItems").invoke(storage);
                int slots = (Integer) handler.getClass().getMethod("getSlots").invoke(handler);
                if (slots <= 0) {
                    return Optional.empty();
                }

                String name = "Running Contraption Cargo (" + BuiltInRegistries.BLOCK.getKey(controller.getBlockState().getBlock()) + ")";
                return Optional.of(new CargoSource(name, controller.getBlockPos(), controller, null, handler));
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return Optional.empty();
            }
        }

        public String name() {
            return name;
        }

        public BlockPos pos() {
            return pos;
        }

        /**
         * The slot count is queried on every call; a reflective failure reports 0, which stops any
         * loop bounded by slots().
         */
        public int slots() {
            if (itemHandler != null) {
                try {
                    return (Integer) itemHandler.getClass().getMethod("getSlots").invoke(itemHandler);
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    return 0;
                }
            }
            return container == null ? 0 : container.getContainerSize();
        }

        /**
         * Returns copies of non-empty stacks only, so callers cannot change storage through them
         * and slot numbers are not kept.
         */
        public List<ItemStack> stacks() {
            List<ItemStack> stacks = new ArrayList<>();
            if (itemHandler != null) {
                for (int slot = 0; slot < slots(); slot++) {
                    ItemStack stack = stackInHandlerSlot(slot);
                    if (!stack.isEmpty()) {
                        stacks.add(stack.copy());
                    }
                }
                return List.copyOf(stacks);
            }
            if (container != null) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack stack = container.getItem(slot);
                    if (!stack.isEmpty()) {
                        stacks.add(stack.copy());
                    }
                }
            }
            return List.copyOf(stacks);
        }

        /**
         * Returns a stack of the key's item holding the amount taken; it is empty when nothing
         * matched or neither backend is set.
         */
        public ItemStack extract(ItemKey key, int maxCount) {
            if (itemHandler != null) {
                return extractFromHandler(key, maxCount);
            }
            if (container != null) {
                return extractFromContainer(key, maxCount);
            }
            return ItemStack.EMPTY;
        }

        /**
         * Works on a copy, so the caller's stack is unchanged; the result is the count accepted,
         * for example 54 when 64 is offered and 10 are left over.
         */
        public int insert(ItemStack stack) {
            ItemStack remainder = stack.copy();
            if (itemHandler != null) {
                insertIntoHandler(remainder);
            } else if (container != null) {
                insertIntoContainer(remainder);
            }
            return stack.getCount() - remainder.getCount();
        }

        /**
         * Handler slots are emptied through extractItem and counted by what was really extracted;
         * container stacks are shrunk in place.
         */
        private int remove(Item item, int maxCount) {
            int remaining = Math.max(0, maxCount);
            int removed = 0;
            // Bounding the loop by slots() matters: it is 0 when both backends are null, so
            // container.getItem is never reached with a null container.
            for (int slot = 0; slot < slots() && remaining > 0; slot++) {
                ItemStack stack = itemHandler != null ? stackInHandlerSlot(slot) : container.getItem(slot);
                if (stack.isEmpty() || !stack.is(item)) {
                    continue;
                }
                int moved = Math.min(remaining, stack.getCount());
                if (itemHandler != null) {
                    ItemStack extracted = extractHandlerSlot(slot, moved);
                    remaining -= extracted.getCount();
                    removed += extracted.getCount();
                } else {
                    stack.shrink(moved);
                    remaining -= moved;
                    removed += moved;
                }
            }
            // Storage is marked changed only when at least one item was removed.
            if (removed > 0) {
                setChanged();
            }
            return removed;
        }

        private ItemStack extractFromContainer(ItemKey key, int maxCount) {
            int remaining = maxCount;
            // Starts from a zero-count copy of the display stack so the result carries the key's
            // item and components; grow then adds each slot's share. For example, with matching
            // slots of 40 and 30 and maxCount 50, it takes 40 then 10, and the second slot keeps
            // 20.
            ItemStack extracted = key.displayStack().copy();
            extracted.setCount(0);

            for (int slot = 0; slot < container.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty() || !key.matches(stack)) {
                    continue;
                }
                int moved = Math.min(remaining, stack.getCount());
                stack.shrink(moved);
                extracted.grow(moved);
                remaining -= moved;
            }

            if (!extracted.isEmpty()) {
                setChanged();
            }
            return extracted;
        }

        private ItemStack extractFromHandler(ItemKey key, int maxCount) {
            int remaining = maxCount;
            ItemStack extracted = key.displayStack().copy();
            extracted.setCount(0);

            for (int slot = 0; slot < slots() && remaining > 0; slot++) {
                ItemStack stack = stackInHandlerSlot(slot);
                if (stack.isEmpty() || !key.matches(stack)) {
                    continue;
                }
                // The handler may hand back fewer items than asked for, so remaining drops only by
                // the amount actually received; a failed call yields 0.
                ItemStack moved = extractHandlerSlot(slot, remaining);
                extracted.grow(moved.getCount());
                remaining -= moved.getCount();
            }

            if (!extracted.isEmpty()) {
                setChanged();
            }
            return extracted;
        }

        /**
         * The first pass tops up existing stacks of the same item and components, and the second
         * fills empty slots. The cap is the smaller of the item's and the container's stack limit.
         * For example, a stack of 60 with limit 64 and a remainder of 10 takes 4, and the other 6
         * go to an empty slot.
         */
        private void insertIntoContainer(ItemStack remainder) {
            for (int slot = 0; slot < container.getContainerSize() && !remainder.isEmpty(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.isEmpty() || !ItemStack.isSameItemSameComponents(stack, remainder)) {
                    continue;
                }
                if (!container.canPlaceItem(slot, remainder)) {
                    continue;
                }
                int limit = Math.min(stack.getMaxStackSize(), container.getMaxStackSize());
                int moved = Math.min(remainder.getCount(), limit - stack.getCount());
                if (moved > 0) {
                    stack.grow(moved);
                    remainder.shrink(moved);
                }
            }

            for (int slot = 0; slot < container.getContainerSize() && !remainder.isEmpty(); slot++) {
                if (!container.getItem(slot).isEmpty() || !container.canPlaceItem(slot, remainder)) {
                    continue;
                }
                ItemStack placed = remainder.copy();
                placed.setCount(Math.min(remainder.getCount(), Math.min(placed.getMaxStackSize(), container.getMaxStackSize())));
                container.setItem(slot, placed);
                remainder.shrink(placed.getCount());
            }
            // Called even when nothing was placed.
            setChanged();
        }

        /**
         * The remainder is offered to each slot in turn, and the handler's returned stack gives
         * what is still left. A reflective failure stops early without marking the storage
         * changed.
         */
        private void insertIntoHandler(ItemStack remainder) {
            for (int slot = 0; slot < slots() && !remainder.isEmpty(); slot++) {
                try {
                    ItemStack returned = (ItemStack) itemHandler.getClass()
                            .getMethod("insertItem", int.class, ItemStack.class, boolean.class)
                            .invoke(itemHandler, slot, remainder.copy(), false);
                    remainder.setCount(returned.getCount());
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    return;
                }
            }
            setChanged();
        }

        /**
         * A reflective failure returns EMPTY, so the slot is treated as empty and skipped.
         */
        private ItemStack stackInHandlerSlot(int slot) {
            try {
                return (ItemStack) itemHandler.getClass()
                        .getMethod("getStackInSlot", int.class)
                        .invoke(itemHandler, slot);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return ItemStack.EMPTY;
            }
        }

        /**
         * simulate is false, so the items really leave the handler; a failure returns EMPTY,
         * counted as nothing moved.
         */
        private ItemStack extractHandlerSlot(int slot, int amount) {
            try {
                return (ItemStack) itemHandler.getClass()
                        .getMethod("extractItem", int.class, int.class, boolean.class)
                        .invoke(itemHandler, slot, amount, false);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                return ItemStack.EMPTY;
            }
        }

        /**
         * Both references are marked changed; for a block entity that is itself the Container, the
         * same object is marked twice.
         */
        private void setChanged() {
            if (container != null) {
                container.setChanged();
            }
            if (blockEntity != null) {
                blockEntity.setChanged();
            }
        }
    }

    /**
     * Builds the block's display name from a new ItemStack of that block, followed by its registry
     * id in parentheses, as in "Name (namespace:path)".
     */
    private static String cargoName(BlockEntity blockEntity) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
        return new ItemStack(blockEntity.getBlockState().getBlock()).getHoverName().getString() + " (" + id + ")";
    }

}
