/*
 * Places schematic templates into a server level and reshapes the terrain around them so they sit
 * flush with the ground. Depot and splotch tiles are picked at random from theme folders under
 * config/create_trade_depots/schematics. Each is loaded with any needed block-entity rotation,
 * then its chunk is levelled and its foundation area cleared before the template is placed.
 * Creative crate and creative tank replacements, container loot tags and a delayed mechanism
 * refresh are applied afterwards. Footprints are centred templates whose coloured concrete markers
 * are later scanned and turned into decorations, foundations and post columns, with smoothing
 * around them. The static pending list is filled by placement calls and emptied by onServerTick,
 * which must be hooked to the server post-tick for the queued refreshes to run.
 */
package com.draleren.createtradedepots.depot;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.config.DefaultRuntimeAssets;
import com.draleren.createtradedepots.config.TradeDepotsConfig;
import com.draleren.createtradedepots.corporation.KnownCorporation;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DepotStructurePlacer {
    /**
     * Id of the bundled default footprint; it also names the config file the default footprint is
     * copied to and read from.
     */
    public static final ResourceLocation FOOTPRINT_STRUCTURE = ResourceLocation.fromNamespaceAndPath("create_trade_depots", "footprint-1");
    private static final ResourceLocation DEFAULT_FOOTPRINT = FOOTPRINT_STRUCTURE;
    /**
     * Relative path, so it resolves against the server's working directory; only the fallback
     * loading and copying of footprint ids through configStructurePath read from it.
     */
    private static final Path CONFIG_STRUCTURE_DIR = Path.of("config", "create_trade_depots", "structures");
    /**
     * Root of the themed schematic tree; every random pick resolves <theme>/<category> or a
     * fallback folder below it.
     */
    private static final Path CONFIG_SCHEMATIC_DIR = Path.of("config", "create_trade_depots", "schematics");
    /**
     * Extra layers cleared above a template's own height during foundation preparation, and the
     * height scanned when vegetation is cleared above a ground level.
     */
    private static final int FOUNDATION_CLEAR_EXTRA_ABOVE = 16;
    /**
     * Ticks a queued mechanism refresh waits: onServerTick re-queues 2 and then 1, and runs the
     * entry on the third post-tick after it was queued.
     */
    private static final int MECHANISM_POST_PROCESS_DELAY_TICKS = 2;
    /**
     * Block.UPDATE_CLIENTS sends the change to clients without the neighbour-update flag; used
     * when depot and splotch templates are placed into freshly levelled ground.
     */
    private static final int TERRAIN_PREPARATION_FLAGS = Block.UPDATE_CLIENTS;
    /**
     * Shared by every level and filled by postProcessPlacedMechanisms; it is a plain ArrayList
     * with no locking, so additions and the tick drain must happen on the same thread.
     */
    private static final List<PendingMechanismPostProcess> PENDING_MECHANISM_POST_PROCESSES = new ArrayList<>();

    private DepotStructurePlacer() {
    }

    /**
     * A failure to create the schematic directory is logged and swallowed, and because both calls
     * share one try block the default asset step is then skipped as well.
     */
    public static void ensureDefaultStructuresAvailable() {
        try {
            Files.createDirectories(CONFIG_SCHEMATIC_DIR);
            DefaultRuntimeAssets.ensureDepotAssetsAvailable();
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Failed to create depot schematic config directory {}", CONFIG_SCHEMATIC_DIR, exception);
        }
    }

    /**
     * Passes no planned ground height, so the overload below samples the terrain under the
     * footprint instead.
     */
    public static PlacementResult placeConfiguredDepot(ServerLevel level, BlockPos center, List<String> themes) {
        return placeConfiguredDepot(level, center, themes, Optional.empty());
    }

    /**
     * Picks a themed depot schematic, rotates it at random, checks that the rotated size fits one
     * chunk, centres it in the chunk that holds center, levels that chunk and places it. Every
     * failure before placement returns a message rather than throwing.
     */
    public static PlacementResult placeConfiguredDepot(ServerLevel level, BlockPos center, List<String> themes, Optional<Integer> plannedGroundY) {
        Optional<Path> depotPath = selectDepotSchematic(themes, level.getRandom());
        if (depotPath.isEmpty()) {
            return PlacementResult.failure("No depot schematic found. Add a <=16x16 .nbt file under config/create_trade_depots/schematics/<theme>/depot/.");
        }
        Path path = depotPath.get();
        Rotation rotation = randomRotation(level.getRandom());
        Optional<StructureTemplate> template = loadTemplateFromPath(level, path, rotation);
        if (template.isEmpty()) {
            return PlacementResult.failure("Could not load depot schematic " + path);
        }
        Vec3i unrotatedSize = template.get().getSize();
        // The rotated extent is used for the size check, so a 16x12 template is accepted in every
        // rotation, while a 17x4 one fails even when it is rotated.
        Bounds localBounds = rotatedBounds(unrotatedSize, rotation);
        Vec3i size = new Vec3i(localBounds.sizeX(), unrotatedSize.getY(), localBounds.sizeZ());
        if (unrotatedSize.getX() < 1 || unrotatedSize.getZ() < 1 || size.getX() > 16 || size.getZ() > 16) {
            return PlacementResult.failure("Depot schematic " + path + " is " + unrotatedSize.getX() + "x" + unrotatedSize.getZ() + " and rotates to " + size.getX() + "x" + size.getZ() + "; V1 depot schematics must fit inside one chunk.");
        }
        // Shifting right then left by four rounds down to a multiple of 16 for negative values
        // too, for example x = -5 gives -1 << 4 = -16.
        int chunkMinX = (center.getX() >> 4) << 4;
        int chunkMinZ = (center.getZ() >> 4) << 4;
        // Centres the footprint in the chunk: a width of 12 starts 2 blocks in and covers local
        // 2..13, and an odd width of 13 starts 1 block in.
        BlockPos horizontalMin = new BlockPos(chunkMinX + (16 - size.getX()) / 2, center.getY(), chunkMinZ + (16 - size.getZ()) / 2);
        FoundationProcessors processors = scanFoundationProcessors(path);
        // terrainY is the first layer above the ground: either the planned ground plus one, or the
        // dominant height sampled over the footprint from the top of the world.
        int terrainY = plannedGroundY.map(groundY -> groundY + 1)
                .orElseGet(() -> terrainPlacementY(level, horizontalMin, size.getX(), size.getZ(), level.getMaxBuildHeight() - 1));
        // The lowest creative crate or tank layer marks ground level inside the template; adding
        // one lets that layer replace the top ground block, so a crate at local y 3 puts min.y at
        // terrainY - 4 and the crate row at terrainY - 1.
        int groundOffsetY = processors.groundLevelOffsetY()
                .map(offset -> offset + 1)
                .orElse(0);
        BlockPos min = new BlockPos(horizontalMin.getX(), terrainY - groundOffsetY, horizontalMin.getZ());
        // rotatedBounds can give negative minimums, so the template origin is shifted the other
        // way so that the rotated blocks start exactly at min.
        BlockPos origin = min.offset(-localBounds.minX(), 0, -localBounds.minZ());
        // The id is checked after sampling but before any block is changed, so a bad file name
        // leaves the world untouched.
        ResourceLocation structureId = depotStructureId(path);
        if (structureId == null) {
            return invalidSchematicName("Depot", path);
        }
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(rotation)
                .setIgnoreEntities(false)
                .setFinalizeEntities(true)
                .setKnownShape(false);
        List<BlockState> fillPalette = List.of(defaultFillState());
        // The whole chunk is levelled with its top fill layer at terrainY - 1 before anything is
        // placed; running it after placement would bury or erase the template.
        prepareSplotchChunk(level, new ChunkPos(center), terrainY - 1, fillPalette.getFirst());
        prepareFoundationArea(level, min, size, fillPalette);
        // By this point the chunk has already been levelled, so a refused placement still leaves
        // that terrain change in the world.
        boolean placed = template.get().placeInWorld(level, origin, BlockPos.ZERO, settings, level.getRandom(), TERRAIN_PREPARATION_FLAGS);
        if (!placed) {
            return PlacementResult.failure("Minecraft refused to place depot schematic " + path + " in chunk " + (chunkMinX >> 4) + "," + (chunkMinZ >> 4));
        }
        // These steps run after placement in this order: grass is swapped, then crates and tanks
        // are overwritten with their replacements and loot is tagged, then the surrounding ring is
        // terraced, and the mechanism scan runs last so it sees the final blocks.
        replaceAuthoredGrass(level, template.get(), origin, settings);
        applyFoundationProcessors(level, origin, min, size, rotation, processors, themes);
        replaceTouchedTerrain(level, min, size, fillPalette);
        postProcessPlacedMechanisms(level, min, size, path.toString());
        // The reported centre sits on the first air layer, and the recorded ground Y is the layer
        // below it.
        BlockPos placedCenter = new BlockPos(min.getX() + size.getX() / 2, terrainY, min.getZ() + size.getZ() / 2);
        return PlacementResult.success(new PlacedDepotStructure(structureId, origin, min, placedCenter, size, rotation, terrainY - 1));
    }

    /**
     * Reports no foundations and no warnings, with the depot's own placed box as the bounds.
     */
    public static MarkerProcessingResult simpleDepotMarkerResult(PlacedDepotStructure depot) {
        return new MarkerProcessingResult(List.of(), depot.bounds(), List.of());
    }

    /**
     * Each of the five tile categories must have at least one .nbt file in some theme folder or in
     * the salvage folder. The first category that has none is logged and ends the check with
     * false.
     */
    public static boolean hasRequiredSplotchPools(List<String> themes) {
        for (String category : List.of("corners", "edges", "halls", "spurs", "plots")) {
            boolean found = false;
            for (String theme : themes) {
                if (hasNbt(CONFIG_SCHEMATIC_DIR.resolve(theme).resolve(category))) {
                    found = true;
                    break;
                }
            }
            if (!found && !hasNbt(CONFIG_SCHEMATIC_DIR.resolve("salvage").resolve(category))) {
                CreateTradeDepots.LOGGER.error("Cannot plan depot splotch: required {} pool is empty or missing.", category);
                return false;
            }
        }
        return true;
    }

    /**
     * A horizontal neighbour chunk that is not in selectedChunks counts as an open side; the
     * number and layout of open sides choose the tile category, and the rotation turns the
     * authored layout to match them.
     */
    public static PlacementResult placeConfiguredSplotchTile(ServerLevel level, ChunkPos chunk, Set<String> selectedChunks,
                                                             List<String> themes, int groundY) {
        Set<Direction> open = new HashSet<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (!selectedChunks.contains(DepotRecord.chunkKey(chunk.x + direction.getStepX(), chunk.z + direction.getStepZ()))) {
                open.add(direction);
            }
        }
        // null means all four sides are open, a lone chunk with no selected neighbour, which has
        // no category.
        String category = splotchCategory(open);
        if (category == null) {
            return PlacementResult.failure("Invalid splotch topology at " + chunk.x + "," + chunk.z
                    + " with " + open.size() + " open sides");
        }
        Optional<Path> path = selectSplotchSchematic(themes, category, level.getRandom());
        if (path.isEmpty()) {
            String message = "Missing required splotch " + category + " pool under config/create_trade_depots/schematics/salvage/" + category;
            CreateTradeDepots.LOGGER.error("{}; leaving planned tile unprocessed.", message);
            return PlacementResult.failure(message);
        }
        Rotation rotation = splotchRotation(category, open, level.getRandom());
        Optional<StructureTemplate> template = loadTemplateFromPath(level, path.get(), rotation);
        if (template.isEmpty()) {
            return PlacementResult.failure("Could not load splotch schematic " + path.get());
        }
        ResourceLocation structureId = depotStructureId(path.get());
        if (structureId == null) {
            return invalidSchematicName("Splotch", path.get());
        }
        Vec3i unrotatedSize = template.get().getSize();
        Bounds localBounds = rotatedBounds(unrotatedSize, rotation);
        // Unlike depots, the check uses the rotated size for both the lower and the upper limit.
        Vec3i size = new Vec3i(localBounds.sizeX(), unrotatedSize.getY(), localBounds.sizeZ());
        if (size.getX() < 1 || size.getZ() < 1 || size.getX() > 16 || size.getZ() > 16) {
            return PlacementResult.failure("Splotch schematic " + path.get() + " must fit wholly inside one chunk");
        }
        int minX = chunk.getMinBlockX() + (16 - size.getX()) / 2;
        int minZ = chunk.getMinBlockZ() + (16 - size.getZ()) / 2;
        FoundationProcessors processors = scanFoundationProcessors(path.get());
        // No +1 here, because groundY is already the ground layer that prepareSplotchChunk fills:
        // a crate at local y 2 makes min.y = groundY - 2, so the crate row lands on groundY, the
        // same layer the depot path reaches with terrainY - 1.
        int groundOffsetY = processors.groundLevelOffsetY().orElse(0);
        BlockPos min = new BlockPos(minX, groundY - groundOffsetY, minZ);
        BlockPos origin = min.offset(-localBounds.minX(), 0, -localBounds.minZ());
        List<BlockState> fill = List.of(defaultFillState());
        // The chunk is levelled with fill at groundY and cleared above it before the template goes
        // in, for the same reason as in depot placement.
        prepareSplotchChunk(level, chunk, groundY, fill.getFirst());
        prepareFoundationArea(level, min, size, fill);
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotation)
                .setMirror(Mirror.NONE)
                .setIgnoreEntities(false)
                .setFinalizeEntities(true)
                .setKnownShape(false);
        if (!template.get().placeInWorld(level, origin, BlockPos.ZERO, settings, level.getRandom(), TERRAIN_PREPARATION_FLAGS)) {
            return PlacementResult.failure("Minecraft refused to place splotch schematic " + path.get());
        }
        replaceAuthoredGrass(level, template.get(), origin, settings);
        applyFoundationProcessors(level, origin, min, size, rotation, processors, themes);
        postProcessPlacedMechanisms(level, min, size, path.get().toString());
        // Unlike the depot path, the reported centre and ground Y here are both groundY.
        BlockPos placedCenter = new BlockPos(minX + size.getX() / 2, groundY, minZ + size.getZ() / 2);
        return PlacementResult.success(new PlacedDepotStructure(structureId, origin, min, placedCenter, size, rotation, groundY));
    }

    /**
     * Two open sides are a hall when north and south are either both open or both closed, which
     * means a straight north-south or east-west pair; any other pair is a corner.
     */
    private static String splotchCategory(Set<Direction> open) {
        return switch (open.size()) {
            case 0 -> "plots";
            case 1 -> "edges";
            case 2 -> open.contains(Direction.NORTH) == open.contains(Direction.SOUTH) ? "halls" : "corners";
            case 3 -> "spurs";
            default -> null;
        };
    }

    /**
     * Each category has its open sides authored in a fixed layout. The rotations are tried in enum
     * order, and the first one that turns that layout into the actual open set is returned.
     */
    private static Rotation splotchRotation(String category, Set<Direction> open, RandomSource random) {
        if ("plots".equals(category)) {
            return randomRotation(random);
        }
        // Worked case: corners are authored open to north and west; if the actual open set is
        // north and east, CLOCKWISE_90 turns north to east and west to north, which matches, so
        // CLOCKWISE_90 is returned.
        Set<Direction> authored = switch (category) {
            case "edges" -> Set.of(Direction.NORTH);
            case "corners" -> Set.of(Direction.NORTH, Direction.WEST);
            case "halls" -> Set.of(Direction.NORTH, Direction.SOUTH);
            case "spurs" -> Set.of(Direction.WEST, Direction.NORTH, Direction.EAST);
            default -> Set.of(Direction.NORTH);
        };
        // Halls match both NONE and CLOCKWISE_180, and because NONE comes first in the enum it is
        // the one returned. Plots skip the search and get a uniformly random rotation.
        for (Rotation rotation : Rotation.values()) {
            Set<Direction> rotated = authored.stream()
                    .map(direction -> rotateDirection(direction, rotation))
                    .collect(Collectors.toSet());
            if (rotated.equals(open)) {
                return rotation;
            }
        }
        // Returned only when no rotation of the authored layout equals the open set.
        return Rotation.NONE;
    }

    /**
     * Maps a direction by the same quarter turns that the template rotation applies, so authored
     * sides can be compared with the real open sides.
     */
    private static Direction rotateDirection(Direction direction, Rotation rotation) {
        return switch (rotation) {
            case NONE -> direction;
            case CLOCKWISE_90 -> direction.getClockWise();
            case CLOCKWISE_180 -> direction.getOpposite();
            case COUNTERCLOCKWISE_90 -> direction.getCounterClockWise();
        };
    }

    /**
     * The first theme whose category folder holds any .nbt file wins, and a file is drawn from
     * that folder alone. Only when no theme has one is the salvage folder used.
     */
    private static Optional<Path> selectSplotchSchematic(List<String> themes, String category, RandomSource random) {
        for (String theme : themes) {
            Optional<Path> selected = randomNbt(CONFIG_SCHEMATIC_DIR.resolve(theme).resolve(category), random);
            if (selected.isPresent()) {
                return selected;
            }
        }
        return randomNbt(CONFIG_SCHEMATIC_DIR.resolve("salvage").resolve(category), random);
    }

    /**
     * Swaps the grass blocks authored in the template for the surface cover of the local biome.
     */
    private static void replaceAuthoredGrass(ServerLevel level,
                                            StructureTemplate template,
                                            BlockPos origin,
                                            StructurePlaceSettings settings) {
        // Positions come back already moved by the same settings and origin that placement used,
        // so each entry lines up with a block in the world.
        for (StructureTemplate.StructureBlockInfo grass : template.filterBlocks(origin,
                settings,
                Blocks.GRASS_BLOCK,
                true)) {
            BlockPos pos = grass.pos();
            BlockState cover = biomeCoverState(level, pos);
            if (cover.is(Blocks.WATER) || cover.is(Blocks.ICE)) {
                cover = Blocks.SPRUCE_PLANKS.defaultBlockState();
            }
            // UPDATE_ALL notifies neighbours, unlike the client-only flag used when the template
            // itself was placed.
            level.setBlock(pos, cover, Block.UPDATE_ALL);
        }
    }

    /**
     * Levels the whole 16x16 chunk to one height: fill at the ground layer, fill below it down to
     * the first solid block, and air above it up to the configured bounds height.
     */
    private static void prepareSplotchChunk(ServerLevel level, ChunkPos chunk, int groundY,
                                            BlockState fill) {
        // The ground Y is clamped into the build range so the loops below cannot write outside the
        // world.
        int cappedGroundY = Math.max(level.getMinBuildHeight(), Math.min(level.getMaxBuildHeight() - 1, groundY));
        // For example, a ground of 64 with a configured height of 32 clears layers 65 to 96.
        int clearMaxY = Math.min(level.getMaxBuildHeight() - 1,
                cappedGroundY + TradeDepotsConfig.DEPOT_BOUNDS_ABOVE_BLOCKS.get());
        for (int x = chunk.getMinBlockX(); x <= chunk.getMinBlockX() + 15; x++) {
            for (int z = chunk.getMinBlockZ(); z <= chunk.getMinBlockZ() + 15; z++) {
                level.setBlock(new BlockPos(x, cappedGroundY, z), fill, Block.UPDATE_CLIENTS);
                fillDownToSolidGround(level, x, cappedGroundY - 1, z, fill);
                for (int y = cappedGroundY + 1; y <= clearMaxY; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Uses only the generic theme folders when the caller gives no themes.
     */
    public static PlacementResult placeConfiguredFootprint(ServerLevel level, BlockPos center, Rotation rotation) {
        return placeConfiguredFootprint(level, center, rotation, List.of("generic"));
    }

    /**
     * A themed schematic file takes priority; the bundled default id is used only when no theme or
     * fallback footprint folder has an .nbt file.
     */
    public static PlacementResult placeConfiguredFootprint(ServerLevel level, BlockPos center, Rotation rotation, List<String> themes) {
        Optional<Path> themedFootprint = selectFootprintSchematic(themes, level.getRandom());
        if (themedFootprint.isPresent()) {
            ResourceLocation structureId = depotStructureId(themedFootprint.get());
            if (structureId == null) {
                return invalidSchematicName("Footprint", themedFootprint.get());
            }
            return placeFootprintFromPath(level, structureId, themedFootprint.get(), center, rotation);
        }
        Optional<ResourceLocation> footprintId = configuredFootprintId();
        if (footprintId.isEmpty()) {
            return PlacementResult.failure("No manual depot footprint structures are configured.");
        }
        return placeFootprint(level, footprintId.get(), center, rotation);
    }

    /**
     * Chooses a rotation from the surrounding terrain instead of taking one from the caller. The
     * template is first read unrotated only to learn its size, then read again with the chosen
     * rotation, because the block-entity rewrite depends on the rotation.
     */
    public static PlacementResult placeConfiguredFootprintTerrainPreferred(ServerLevel level, BlockPos center, List<String> themes) {
        Optional<Path> themedFootprint = selectFootprintSchematic(themes, level.getRandom());
        if (themedFootprint.isPresent()) {
            Optional<StructureTemplate> template = loadTemplateFromPath(level, themedFootprint.get(), Rotation.NONE);
            if (template.isEmpty()) {
                return PlacementResult.failure("Could not load footprint template " + themedFootprint.get());
            }
            ResourceLocation structureId = depotStructureId(themedFootprint.get());
            if (structureId == null) {
                return invalidSchematicName("Footprint", themedFootprint.get());
            }
            Rotation rotation = preferredTerrainRotation(level, center, template.get().getSize(), level.getRandom());
            return placeFootprintFromPath(level, structureId, themedFootprint.get(), center, rotation);
        }
        Optional<ResourceLocation> footprintId = configuredFootprintId();
        if (footprintId.isEmpty()) {
            return PlacementResult.failure("No manual depot footprint structures are configured.");
        }
        // Copies the bundled default into the config folder first, so the config copy can be found
        // by loadTemplate.
        ensureConfigFootprintSchematic(footprintId.get());
        Optional<StructureTemplate> template = loadTemplate(level, footprintId.get(), Rotation.NONE);
        if (template.isEmpty()) {
            return PlacementResult.failure("Could not load footprint template " + footprintId.get());
        }
        Rotation rotation = preferredTerrainRotation(level, center, template.get().getSize(), level.getRandom());
        return placeFootprint(level, footprintId.get(), center, rotation);
    }

    /**
     * Loads the file with the rotation already applied to block-entity data, then places it
     * through the shared centred placement.
     */
    private static PlacementResult placeFootprintFromPath(ServerLevel level, ResourceLocation structureId, Path path, BlockPos center, Rotation rotation) {
        Optional<StructureTemplate> template = loadTemplateFromPath(level, path, rotation);
        if (template.isEmpty()) {
            return PlacementResult.failure("Could not load footprint template " + path);
        }
        return placeFootprintTemplate(level, structureId, template.get(), center, rotation);
    }

    /**
     * Entry point for a footprint given by id, loaded through the config, structure manager and
     * bundled-resource fallbacks in loadTemplate.
     */
    public static PlacementResult placeFootprint(ServerLevel level, ResourceLocation structureId, BlockPos center, Rotation rotation) {
        ensureConfigFootprintSchematic(structureId);
        Optional<StructureTemplate> template = loadTemplate(level, structureId, rotation);
        if (template.isEmpty()) {
            return PlacementResult.failure("Could not load footprint template " + structureId);
        }
        return placeFootprintTemplate(level, structureId, template.get(), center, rotation);
    }

    /**
     * Centres the rotated footprint on center without sampling terrain: the template is placed at
     * center's Y and the layer below is recorded as its ground.
     */
    private static PlacementResult placeFootprintTemplate(ServerLevel level, ResourceLocation structureId, StructureTemplate template, BlockPos center, Rotation rotation) {
        Vec3i unrotatedSize = template.getSize();
        Bounds localBounds = rotatedBounds(unrotatedSize, rotation);
        // Puts the middle of the rotated box on center: min ends up at center - sizeX/2, so a
        // width of 21 spans center-10..center+10 and a width of 20 spans center-10..center+9.
        BlockPos origin = center.offset(-(localBounds.minX() + localBounds.sizeX() / 2), 0, -(localBounds.minZ() + localBounds.sizeZ() / 2));
        BlockPos min = origin.offset(localBounds.minX(), 0, localBounds.minZ());
        Vec3i size = new Vec3i(localBounds.sizeX(), unrotatedSize.getY(), localBounds.sizeZ());
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(Mirror.NONE)
                .setRotation(rotation)
                .setIgnoreEntities(false)
                .setFinalizeEntities(true)
                .setKnownShape(false);
        boolean placed = template.placeInWorld(level, origin, BlockPos.ZERO, settings, level.getRandom(), Block.UPDATE_CLIENTS);
        if (!placed) {
            return PlacementResult.failure("Minecraft refused to place footprint template " + structureId + " centered at " + center.toShortString());
        }
        return PlacementResult.success(new PlacedDepotStructure(structureId, origin, min, center, size, rotation, center.getY() - 1));
    }

    /**
     * Runs the full marker pass and keeps only the foundation results, dropping the bounds and
     * warnings.
     */
    public static List<PlacedFoundation> placeFoundationsFromMarkers(ServerLevel level, PlacedDepotStructure footprint, KnownCorporation corporation) {
        return processFootprintMarkers(level, footprint, corporation).foundations();
    }

    /**
     * Turns a placed footprint's markers into content. The order matters: the scan must read the
     * markers before anything moves, the area is then smoothed, and decorations and foundations
     * are placed before column markers and connector smoothing. Markers are cleared last.
     */
    public static MarkerProcessingResult processFootprintMarkers(ServerLevel level, PlacedDepotStructure footprint, KnownCorporation corporation) {
        MarkerScan scan = scanMarkers(level, footprint);
        smoothFootprintArea(level, footprint);
        Optional<PlacedBounds> placedBounds = Optional.empty();
        // includeBounds is used because decoration bounds are plain values, while foundation
        // bounds below are Optional and a failed foundation adds nothing.
        for (PlacedBounds decorationBounds : placeDecorations(level, footprint, scan.decorations(), scan.globalTerracePalette(), scan.globalFillPalette())) {
            placedBounds = includeBounds(placedBounds, decorationBounds);
        }
        List<PlacedFoundation> placedFoundations = placeFoundations(level, footprint, scan, corporation.contractThemes());
        for (PlacedFoundation foundation : placedFoundations) {
            placedBounds = aggregateBounds(placedBounds, foundation.bounds());
        }
        // Layers at or above the footprint's base are left out of the smoothing samples, so the
        // footprint's own blocks are not taken for terrain.
        smoothConnectorColumnMarkers(level, scan.columnMarkers(), scan.structureMarkerBlocks(), footprint.min().getY() - 1);
        placedBounds = aggregateBounds(placedBounds, processColumnMarkers(level, footprint, scan.columnMarkers(), scan.globalTerracePalette()));
        clearMarkerBlocks(level, footprint, scan.markerBlocks());
        // The union of everything placed is widened in X and Z to cover the footprint but keeps
        // its own Y range; when nothing was placed, the footprint box itself is returned.
        return new MarkerProcessingResult(List.copyOf(placedFoundations), placedBounds
                .map(bounds -> bounds.includeHorizontal(footprint.min(), footprint.size()))
                .or(() -> Optional.of(PlacedBounds.from(footprint.min(), footprint.size()))), scan.warnings());
    }

    /**
     * Places one schematic per foundation marker. A missing or unreadable file, or a refused
     * placement, is recorded as a failed entry and the loop moves on to the next marker.
     */
    private static List<PlacedFoundation> placeFoundations(ServerLevel level, PlacedDepotStructure footprint, MarkerScan scan, List<String> themes) {
        List<Marker> markers = scan.foundationMarkers();
        List<PlacedFoundation> placedFoundations = new ArrayList<>();
        for (Marker marker : markers) {
            Optional<Path> schematicPath = selectFoundationSchematic(marker.size(), themes, level.getRandom());
            if (schematicPath.isEmpty()) {
                placedFoundations.add(PlacedFoundation.failure(marker.pos(), marker.size(), "no schematic found"));
                continue;
            }
            // A random allowed rotation is taken from the lime markers, with the footprint's
            // rotation as the fallback when the marker lists none.
            Rotation rotation = marker.randomRotation(level.getRandom()).orElse(footprint.rotation());
            Optional<StructureTemplate> template = loadTemplateFromPath(level, schematicPath.get(), rotation);
            if (template.isEmpty()) {
                placedFoundations.add(PlacedFoundation.failure(marker.pos(), marker.size(), "could not load " + schematicPath.get()));
                continue;
            }
            StructureTemplate foundation = template.get();
            Vec3i unrotatedSize = foundation.getSize();
            Bounds localBounds = rotatedBounds(unrotatedSize, rotation);
            Vec3i size = new Vec3i(localBounds.sizeX(), unrotatedSize.getY(), localBounds.sizeZ());
            FoundationProcessors processors = scanFoundationProcessors(schematicPath.get());
            // Markers built by scanFoundationMarkers carry their box minimum, so minFromMarker
            // only applies to markers that do not.
            BlockPos horizontalMin = marker.min().orElseGet(() -> minFromMarker(marker.pos(), size, rotation));
            // Sampling stops below the footprint's base layer, so the footprint's own blocks above
            // are not counted as ground.
            int markerTerrainY = terrainPlacementY(level, horizontalMin, size.getX(), size.getZ(), footprint.min().getY() - 1);
            int groundOffsetY = processors.groundLevelOffsetY()
                    .map(offset -> offset + 1)
                    .orElse(0);
            int foundationMinY = markerTerrainY - groundOffsetY;
            BlockPos min = new BlockPos(horizontalMin.getX(), foundationMinY, horizontalMin.getZ());
            BlockPos origin = min.offset(-localBounds.minX(), 0, -localBounds.minZ());
            // Brown palette samples touching this marker take priority over the footprint-wide
            // fill palette.
            prepareFoundationArea(level, min, size, marker.fillPalette().isEmpty() ? scan.globalFillPalette() : marker.fillPalette());
            StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setMirror(Mirror.NONE)
                    .setRotation(rotation)
                    .setIgnoreEntities(false)
                    .setFinalizeEntities(true)
                    .setKnownShape(false);
            boolean placed = foundation.placeInWorld(level, origin, BlockPos.ZERO, settings, level.getRandom(), Block.UPDATE_CLIENTS);
            if (placed) {
                applyFoundationProcessors(level, origin, min, size, rotation, processors, themes);
                // The terrace palette comes from cyan markers; when there are none it is empty and
                // the terrain ring is left as it is.
                replaceTouchedTerrain(level, min, size, scan.globalTerracePalette());
                postProcessPlacedMechanisms(level, min, size, schematicPath.get().toString());
                placedFoundations.add(PlacedFoundation.success(marker.pos(), marker.size(), schematicPath.get(), origin, min, size, rotation));
            } else {
                placedFoundations.add(PlacedFoundation.failure(marker.pos(), marker.size(), "Minecraft refused to place " + schematicPath.get()));
            }
        }
        return List.copyOf(placedFoundations);
    }

    /**
     * Runs a single marker colour at a time: green places foundations from fixed themes, red and
     * blue place the two kinds of decoration, and yellow places both yellow and orange columns.
     * None of these run the area or connector smoothing.
     */
    public static MarkerProcessingResult processFootprintMarkersForColor(ServerLevel level, PlacedDepotStructure footprint, String markerColor) {
        String color = markerColor.toLowerCase(Locale.ROOT);
        MarkerScan scan = scanMarkers(level, footprint);
        return switch (color) {
            case "green" -> {
                List<PlacedFoundation> placedFoundations = placeFoundations(level, footprint, scan, List.of("salvage", "items", "generic"));
                clearMarkerBlocksForColor(level, footprint, scan.markerBlocks(), color);
                // Each colour step also removes every cyan and brown sample column, so a later
                // call rescans without those palettes and falls back to the default fill, which
                // makes the order of calls matter.
                clearSupportPaletteColumns(level, footprint, scan.markerBlocks());
                yield new MarkerProcessingResult(placedFoundations, aggregateFoundationBounds(footprint, placedFoundations), scan.warnings());
            }
            case "red" -> {
                List<PlacedBounds> bounds = placeDecorations(level, footprint, scan.decorations().stream()
                        .filter(decoration -> !decoration.preserveTemplateOffset())
                        .toList(), scan.globalTerracePalette(), scan.globalFillPalette());
                clearMarkerBlocksForColor(level, footprint, scan.markerBlocks(), color);
                clearSupportPaletteColumns(level, footprint, scan.markerBlocks());
                yield new MarkerProcessingResult(List.of(), aggregatePlacedBounds(footprint, bounds), scan.warnings());
            }
            case "blue" -> {
                List<PlacedBounds> bounds = placeDecorations(level, footprint, scan.decorations().stream()
                        .filter(DecorationMarker::preserveTemplateOffset)
                        .toList(), scan.globalTerracePalette(), scan.globalFillPalette());
                clearMarkerBlocksForColor(level, footprint, scan.markerBlocks(), color);
                clearSupportPaletteColumns(level, footprint, scan.markerBlocks());
                yield new MarkerProcessingResult(List.of(), aggregatePlacedBounds(footprint, bounds), scan.warnings());
            }
            case "yellow" -> {
                Optional<PlacedBounds> bounds = processColumnMarkers(level, footprint, scan.columnMarkers(), scan.globalTerracePalette(), Optional.empty());
                clearMarkerBlocksForColor(level, footprint, scan.markerBlocks(), color);
                clearSupportPaletteColumns(level, footprint, scan.markerBlocks());
                yield new MarkerProcessingResult(List.of(), bounds, scan.warnings());
            }
            // Cyan and brown only supply palettes, so asking for them alone changes nothing and
            // returns a notice.
            case "cyan", "brown" -> new MarkerProcessingResult(List.of(), Optional.empty(), List.of(color + " is an informational marker and is processed automatically with green, red, blue, or yellow."));
            default -> new MarkerProcessingResult(List.of(), Optional.empty(), List.of("Unknown marker color: " + markerColor));
        };
    }

    /**
     * Failed foundations have empty bounds and are skipped; the result always covers at least the
     * footprint in X and Z.
     */
    private static Optional<PlacedBounds> aggregateFoundationBounds(PlacedDepotStructure footprint, List<PlacedFoundation> placedPieces) {
        Optional<PlacedBounds> bounds = Optional.empty();
        for (PlacedFoundation foundation : placedPieces) {
            bounds = aggregateBounds(bounds, foundation.bounds());
        }
        return bounds.map(placedBounds -> placedBounds.includeHorizontal(footprint.min(), footprint.size()))
                .or(() -> Optional.of(PlacedBounds.from(footprint.min(), footprint.size())));
    }

    /**
     * Same widening as above for plain decoration or column bounds.
     */
    private static Optional<PlacedBounds> aggregatePlacedBounds(PlacedDepotStructure footprint, List<PlacedBounds> placedPieces) {
        Optional<PlacedBounds> bounds = Optional.empty();
        for (PlacedBounds placedBounds : placedPieces) {
            bounds = includeBounds(bounds, placedBounds);
        }
        return bounds.map(placedBounds -> placedBounds.includeHorizontal(footprint.min(), footprint.size()))
                .or(() -> Optional.of(PlacedBounds.from(footprint.min(), footprint.size())));
    }

    /**
     * Starts the union with next when there is nothing yet.
     */
    private static Optional<PlacedBounds> includeBounds(Optional<PlacedBounds> current, PlacedBounds next) {
        return Optional.of(current.map(bounds -> bounds.include(next)).orElse(next));
    }

    /**
     * Either side may be empty; the union is made only when both are present.
     */
    private static Optional<PlacedBounds> aggregateBounds(Optional<PlacedBounds> first, Optional<PlacedBounds> second) {
        if (first.isEmpty()) {
            return second;
        }
        if (second.isEmpty()) {
            return first;
        }
        return Optional.of(first.get().include(second));
    }

    /**
     * Test helper: builds one column marker per block of a square tile and smooths them as a
     * single group, with samples taken from the top of the world. Each pass moves a column by at
     * most one block, so passes caps the total change.
     */
    public static void smoothTestTile(ServerLevel level, BlockPos tileOrigin, int tileSize, int passes) {
        List<BlockPos> tileMarkers = new ArrayList<>();
        for (int x = 0; x < tileSize; x++) {
            for (int z = 0; z < tileSize; z++) {
                // Only X and Z matter to the smoothing; a shared Y of 0 keeps every marker in one
                // horizontally connected group.
                tileMarkers.add(new BlockPos(tileOrigin.getX() + x, 0, tileOrigin.getZ() + z));
            }
        }
        for (int pass = 0; pass < passes; pass++) {
            smoothColumnMarkerLayer(level, tileMarkers, List.of(defaultFillState()), level.getMaxBuildHeight() - 1);
        }
    }

    /**
     * Smooths a two-block skirt around the footprint as one group, so a 20x20 footprint gives
     * 24x24 columns. Heights are sampled only below the footprint's base layer.
     */
    private static void smoothFootprintArea(ServerLevel level, PlacedDepotStructure footprint) {
        int skirt = 2;
        List<BlockPos> markers = new ArrayList<>();
        int minX = footprint.min().getX() - skirt;
        int minZ = footprint.min().getZ() - skirt;
        int maxX = footprint.min().getX() + Math.max(0, footprint.size().getX() - 1) + skirt;
        int maxZ = footprint.min().getZ() + Math.max(0, footprint.size().getZ() - 1) + skirt;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                markers.add(new BlockPos(x, footprint.min().getY(), z));
            }
        }
        smoothColumnMarkerLayer(level, markers, List.of(), footprint.min().getY() - 1);
    }

    /**
     * Always the bundled default id.
     */
    private static Optional<ResourceLocation> configuredFootprintId() {
        return Optional.of(DEFAULT_FOOTPRINT);
    }

    /**
     * Looks in order at the config footprint copy, the config structure folder, the server
     * structure manager and finally the bundled classpath resource. Only the file-based branches
     * apply the block-entity offset rewrite; a template from the structure manager is used as
     * stored.
     */
    private static Optional<StructureTemplate> loadTemplate(ServerLevel level, ResourceLocation structureId, Rotation rotation) {
        Path footprintSchematicPath = configFootprintSchematicPath(structureId);
        if (Files.isRegularFile(footprintSchematicPath)) {
            try {
                // unlimitedHeap puts no size cap on the NBT being read.
                CompoundTag tag = NbtIo.readCompressed(footprintSchematicPath, NbtAccounter.unlimitedHeap());
                rotateSpecialBlockEntityData(tag, rotation);
                return Optional.of(level.getServer().getStructureManager().readStructure(tag));
            } catch (IOException exception) {
                CreateTradeDepots.LOGGER.warn("Failed to read configured depot footprint schematic {}", footprintSchematicPath, exception);
                return Optional.empty();
            }
        }
        Path configPath = configStructurePath(structureId);
        if (Files.isRegularFile(configPath)) {
            try {
                CompoundTag tag = NbtIo.readCompressed(configPath, NbtAccounter.unlimitedHeap());
                rotateSpecialBlockEntityData(tag, rotation);
                return Optional.of(level.getServer().getStructureManager().readStructure(tag));
            } catch (IOException exception) {
                CreateTradeDepots.LOGGER.warn("Failed to read legacy configured depot structure {}", configPath, exception);
                return Optional.empty();
            }
        }
        Optional<StructureTemplate> managedTemplate = level.getServer().getStructureManager().get(structureId);
        if (managedTemplate.isPresent()) {
            return managedTemplate;
        }
        String resourcePath = bundledStructurePath(structureId);
        try (InputStream inputStream = DepotStructurePlacer.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                CreateTradeDepots.LOGGER.warn("Bundled depot structure resource was not found at {}", resourcePath);
                return Optional.empty();
            }
            CompoundTag tag = NbtIo.readCompressed(inputStream, NbtAccounter.unlimitedHeap());
            rotateSpecialBlockEntityData(tag, rotation);
            return Optional.of(level.getServer().getStructureManager().readStructure(tag));
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Failed to read bundled depot structure resource {}", resourcePath, exception);
            return Optional.empty();
        }
    }

    /**
     * RuntimeException is caught as well as IOException, so NBT with the wrong shape also becomes
     * an empty result and a warning.
     */
    private static Optional<StructureTemplate> loadTemplateFromPath(ServerLevel level, Path path, Rotation rotation) {
        try {
            CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            rotateSpecialBlockEntityData(tag, rotation);
            return Optional.of(level.getServer().getStructureManager().readStructure(tag));
        } catch (IOException | RuntimeException exception) {
            CreateTradeDepots.LOGGER.warn("Failed to read depot schematic {}", path, exception);
            return Optional.empty();
        }
    }

    /**
     * Reads the raw template NBT a second time to find creative crate and creative tank entries.
     * Their lowest local Y becomes the ground offset and each one becomes a replacement. Positions
     * stay in unrotated template space and are rotated when they are applied.
     */
    private static FoundationProcessors scanFoundationProcessors(Path path) {
        try {
            CompoundTag tag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
            ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
            List<FoundationReplacement> replacements = new ArrayList<>();
            Integer groundLevelOffsetY = null;
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag block = blocks.getCompound(i);
                int stateIndex = block.getInt("state");
                // Entries whose palette index is out of range are skipped rather than failing the
                // scan.
                if (stateIndex < 0 || stateIndex >= palette.size()) {
                    continue;
                }
                String blockName = palette.getCompound(stateIndex).getString("Name");
                if (!"create:creative_crate".equals(blockName) && !"create:creative_fluid_tank".equals(blockName)) {
                    continue;
                }
                ListTag posTag = block.getList("pos", Tag.TAG_INT);
                if (posTag.size() < 3) {
                    continue;
                }
                BlockPos localPos = new BlockPos(posTag.getInt(0), posTag.getInt(1), posTag.getInt(2));
                groundLevelOffsetY = groundLevelOffsetY == null ? localPos.getY() : Math.min(groundLevelOffsetY, localPos.getY());
                CompoundTag nbt = block.getCompound("nbt");
                if ("create:creative_crate".equals(blockName)) {
                    replacements.add(new FoundationReplacement(localPos, replacementBlockFromCreativeCrate(nbt), Optional.empty()));
                } else {
                    replacements.add(new FoundationReplacement(localPos, Optional.empty(), replacementFluidFromCreativeTank(nbt)));
                }
            }
            // With no crates or tanks the offset is empty, and callers then use a ground offset of
            // 0.
            return new FoundationProcessors(Optional.ofNullable(groundLevelOffsetY), List.copyOf(replacements));
        } catch (IOException | RuntimeException exception) {
            CreateTradeDepots.LOGGER.warn("Failed to scan foundation processors in {}", path, exception);
            return new FoundationProcessors(Optional.empty(), List.of());
        }
    }

    /**
     * The crate's filter item id names the block to place; no filter, no id, or an id with no
     * matching block gives air.
     */
    private static Optional<BlockState> replacementBlockFromCreativeCrate(CompoundTag nbt) {
        if (!nbt.contains("Filter", Tag.TAG_COMPOUND)) {
            return Optional.of(Blocks.AIR.defaultBlockState());
        }
        CompoundTag filter = nbt.getCompound("Filter");
        if (!filter.contains("id", Tag.TAG_STRING)) {
            return Optional.of(Blocks.AIR.defaultBlockState());
        }
        return parseResourceLocation(filter.getString("id"))
                .flatMap(BuiltInRegistries.BLOCK::getOptional)
                .map(Block::defaultBlockState)
                .or(() -> Optional.of(Blocks.AIR.defaultBlockState()));
    }

    /**
     * An empty result makes applyFoundationProcessors write air at the tank's position.
     */
    private static Optional<Fluid> replacementFluidFromCreativeTank(CompoundTag nbt) {
        return fluidIdFromTankNbt(nbt).flatMap(BuiltInRegistries.FLUID::getOptional);
    }

    /**
     * Looks first for a direct string under FluidName or fluid, then recurses into nested
     * TankContent, Fluid or fluid compounds, then falls back to an id string. For example
     * {TankContent:{FluidName:"minecraft:lava"}} resolves to minecraft:lava.
     */
    private static Optional<ResourceLocation> fluidIdFromTankNbt(CompoundTag nbt) {
        for (String key : List.of("FluidName", "fluid")) {
            if (nbt.contains(key, Tag.TAG_STRING)) {
                return parseResourceLocation(nbt.getString(key));
            }
        }
        for (String key : List.of("TankContent", "Fluid", "fluid")) {
            if (nbt.contains(key, Tag.TAG_COMPOUND)) {
                Optional<ResourceLocation> nested = fluidIdFromTankNbt(nbt.getCompound(key));
                if (nested.isPresent()) {
                    return nested;
                }
            }
        }
        if (nbt.contains("id", Tag.TAG_STRING)) {
            String id = nbt.getString("id");
            // The tank's own block id is skipped, so it is not mistaken for a fluid.
            if (!"create:creative_fluid_tank".equals(id)) {
                return parseResourceLocation(id);
            }
        }
        return Optional.empty();
    }

    /**
     * ResourceLocation.parse throws on a malformed id; that is turned into an empty result.
     */
    private static Optional<ResourceLocation> parseResourceLocation(String value) {
        try {
            return Optional.of(ResourceLocation.parse(value));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Overwrites each crate or tank position after placement. A fluid becomes its default fluid
     * state's block, and an entry with neither a block nor a fluid becomes air. Loot tagging then
     * runs over the whole placed box.
     */
    private static void applyFoundationProcessors(ServerLevel level, BlockPos origin, BlockPos placedMin, Vec3i placedSize, Rotation rotation, FoundationProcessors processors, List<String> themes) {
        for (FoundationReplacement replacement : processors.replacements()) {
            BlockPos target = transformLocalPos(origin, replacement.localPos(), rotation);
            if (replacement.blockState().isPresent()) {
                level.setBlock(target, replacement.blockState().get(), Block.UPDATE_ALL);
            } else if (replacement.fluid().isPresent()) {
                // createLegacyBlock gives the block form of the fluid state, such as a water block
                // for water.
                level.setBlock(target, replacement.fluid().get().defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL);
            } else {
                level.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        applyContainerLootNameTags(level, placedMin, placedSize, themes);
    }

    /**
     * Gives a loot table to every randomizable container in the placed box that has a non-blank
     * custom name, with a fresh seed taken from the level random. Only the first theme is used, or
     * generic when the list is empty.
     */
    private static void applyContainerLootNameTags(ServerLevel level, BlockPos placedMin, Vec3i placedSize, List<String> themes) {
        String theme = themes.isEmpty() ? "generic" : themes.get(0);
        BlockPos max = placedMin.offset(Math.max(1, placedSize.getX()) - 1, Math.max(1, placedSize.getY()) - 1, Math.max(1, placedSize.getZ()) - 1);
        for (BlockPos pos : BlockPos.betweenClosed(placedMin, max)) {
            if (!(level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity container) || container.getCustomName() == null) {
                continue;
            }
            String markerName = container.getCustomName().getString().trim();
            if (markerName.isBlank()) {
                continue;
            }
            resolveLootTable(markerName, theme).ifPresent(lootTable -> {
                container.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, lootTable));
                container.setLootTableSeed(level.getRandom().nextLong());
                container.setChanged();
            });
        }
    }

    /**
     * A name containing ':' is parsed as a full id. Otherwise it becomes a path under the mod
     * namespace, so a chest named tools with theme salvage resolves to
     * create_trade_depots:chests/salvage/tools.
     */
    private static Optional<ResourceLocation> resolveLootTable(String markerName, String theme) {
        if (markerName.isBlank()) {
            return Optional.empty();
        }
        if (markerName.contains(":")) {
            return parseResourceLocation(markerName);
        }
        return Optional.of(ResourceLocation.fromNamespaceAndPath("create_trade_depots", "chests/" + theme + "/" + markerName));
    }

    /**
     * Uses the same quarter-turn mapping as rotate, with the template origin as the pivot, to turn
     * a template-local position into a world position.
     */
    private static BlockPos transformLocalPos(BlockPos origin, BlockPos localPos, Rotation rotation) {
        int[] rotated = rotate(localPos.getX(), localPos.getZ(), rotation);
        return origin.offset(rotated[0], localPos.getY(), rotated[1]);
    }

    /**
     * Scans the footprint box in three passes. Red and blue groups become decorations, green and
     * lime groups become foundations, and the remaining cells give column markers and palettes.
     * Cells inside a decoration's capture box are excluded from the two later passes.
     */
    private static MarkerScan scanMarkers(ServerLevel level, PlacedDepotStructure footprint) {
        BlockPos min = footprint.min();
        BlockPos max = footprint.min().offset(Math.max(0, footprint.size().getX() - 1), Math.max(0, footprint.size().getY() - 1), Math.max(0, footprint.size().getZ() - 1));
        Set<BlockPos> markerBlocks = new HashSet<>();
        Set<BlockPos> structureMarkerBlocks = new HashSet<>();
        List<String> warnings = new ArrayList<>();
        List<DecorationMarker> decorations = new ArrayList<>();
        Set<BlockPos> decorationInterior = new HashSet<>();
        Set<BlockPos> visited = new HashSet<>();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            Block block = level.getBlockState(pos).getBlock();
            if (block != Blocks.RED_CONCRETE && block != Blocks.BLUE_CONCRETE) {
                continue;
            }
            // betweenClosed reuses one mutable position, so it is copied with immutable before
            // being stored in a set.
            if (!visited.add(pos.immutable())) {
                continue;
            }
            // Red and blue groups are joined through all six faces, so posts rising from a base
            // slab belong to the same group.
            Set<BlockPos> group = connectedSameColor(level, pos.immutable(), block, min, max);
            visited.addAll(group);
            markerBlocks.addAll(group);
            structureMarkerBlocks.addAll(group);
            Box box = box(group);
            Optional<Box> captureBox = decorationCaptureBox(group, box);
            // A flat group, or one whose upper blocks do not frame a filled base rectangle, is
            // reported. Its whole bounding box is then cleared and excluded from later passes.
            if (captureBox.isEmpty()) {
                String warning = "malformed markers in " + footprint.structureId().getPath() + ".nbt near " + pos.toShortString();
                warnings.add(warning);
                CreateTradeDepots.LOGGER.warn("{}", warning);
                markDecorationInterior(decorationInterior, box);
                clearBox(level, box);
                continue;
            }
            List<CapturedBlock> captured = new ArrayList<>();
            for (BlockPos capturePos : BlockPos.betweenClosed(captureBox.get().min(), captureBox.get().max())) {
                BlockPos immutable = capturePos.immutable();
                decorationInterior.add(immutable);
                if (group.contains(immutable)) {
                    continue;
                }
                // Each captured block keeps its offset from the capture-box minimum, its state,
                // any block-entity data and an air flag, so air inside the box is written back as
                // air.
                captured.add(new CapturedBlock(immutable.subtract(captureBox.get().min()), level.getBlockState(immutable), captureBlockEntity(level, immutable), level.getBlockState(immutable).isAir()));
            }
            // Blue concrete means the decoration keeps its height relative to the footprint base;
            // red means it is dropped so its lowest solid block sits on the terrain.
            decorations.add(new DecorationMarker(block == Blocks.BLUE_CONCRETE, captureBox.get(), captured, captureDecorationEntities(level, captureBox.get()), List.of()));
        }
        // Runs after the decorations so their capture boxes can be excluded. It also adds its
        // groups to the marker-block sets passed in.
        List<Marker> foundationMarkers = scanFoundationMarkers(level, min, max, decorationInterior, markerBlocks, structureMarkerBlocks, warnings, footprint.structureId());
        List<ColumnMarker> columnMarkers = new ArrayList<>();
        List<BlockState> globalTerracePalette = new ArrayList<>();
        List<BlockState> globalFillPalette = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockPos immutable = pos.immutable();
            if (decorationInterior.contains(immutable)) {
                continue;
            }
            Block block = level.getBlockState(pos).getBlock();
            if (isMarkerBlock(block)) {
                markerBlocks.add(immutable);
            }
            if (block == Blocks.YELLOW_CONCRETE) {
                // Orange markers get an inset of 1, so their columns are placed one block lower
                // than yellow ones.
                columnMarkers.add(new ColumnMarker(immutable, 0, "yellow"));
            } else if (block == Blocks.ORANGE_CONCRETE) {
                columnMarkers.add(new ColumnMarker(immutable, 1, "orange"));
            } else if (block == Blocks.CYAN_CONCRETE) {
                // Every non-air, non-marker block stacked above a cyan marker goes into the
                // terrace palette, duplicates included, so repeated states are picked more often.
                addSamplesAbove(level, pos, max.getY(), globalTerracePalette, false);
            } else if (block == Blocks.BROWN_CONCRETE && !touchesAtSameY(level, pos, Blocks.GREEN_CONCRETE, Blocks.LIME_CONCRETE)) {
                addSamplesAbove(level, pos, max.getY(), globalFillPalette, true);
            }
        }
        // The fill palette is never left empty; the configured default fill is used when no brown
        // samples were found.
        if (globalFillPalette.isEmpty()) {
            globalFillPalette.add(defaultFillState());
        }
        return new MarkerScan(List.copyOf(foundationMarkers), List.copyOf(decorations), List.copyOf(columnMarkers), List.copyOf(globalTerracePalette), List.copyOf(globalFillPalette), Set.copyOf(markerBlocks), Set.copyOf(structureMarkerBlocks), List.copyOf(warnings));
    }

    /**
     * Groups green and lime blocks four-way on the same layer. A group's bounding box must be
     * exactly 9x9 or 20x20, and its lime blocks set the allowed rotations. The position that
     * started the group becomes the marker position.
     */
    private static List<Marker> scanFoundationMarkers(ServerLevel level, BlockPos min, BlockPos max, Set<BlockPos> decorationInterior, Set<BlockPos> markerBlocks, Set<BlockPos> structureMarkerBlocks, List<String> warnings, ResourceLocation structureId) {
        List<Marker> markers = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockPos immutable = pos.immutable();
            if (decorationInterior.contains(immutable) || visited.contains(immutable)) {
                continue;
            }
            Block block = level.getBlockState(pos).getBlock();
            if (block != Blocks.GREEN_CONCRETE && block != Blocks.LIME_CONCRETE) {
                continue;
            }
            Set<BlockPos> group = connectedFoundationMarkers(level, immutable, min, max, decorationInterior);
            visited.addAll(group);
            markerBlocks.addAll(group);
            structureMarkerBlocks.addAll(group);
            Box box = box(group);
            int width = box.max().getX() - box.min().getX() + 1;
            int depth = box.max().getZ() - box.min().getZ() + 1;
            // Only the bounding box is checked, so a hollow 9x9 square ring counts the same as a
            // filled one.
            int size = foundationMarkerSize(width, depth);
            if (size == 0) {
                warnMalformedMarker(warnings, structureId, immutable);
                continue;
            }
            List<Rotation> rotations = foundationRotationsFromLime(level, group, box, warnings, structureId, immutable);
            if (rotations.isEmpty()) {
                continue;
            }
            markers.add(new Marker(immutable, size, Optional.of(box.min()), rotations, fillPaletteTouching(level, group, Blocks.BROWN_CONCRETE, min, max)));
        }
        return markers;
    }

    /**
     * Returns the size for an exact 20x20 or 9x9 box and 0 otherwise, so a 9x10 group is
     * malformed.
     */
    private static int foundationMarkerSize(int width, int depth) {
        if (width == 20 && depth == 20) {
            return 20;
        }
        if (width == 9 && depth == 9) {
            return 9;
        }
        return 0;
    }

    /**
     * A lime block on the north edge (minimum Z) allows NONE, on the east edge CLOCKWISE_90, on
     * the south edge CLOCKWISE_180, and on the west edge COUNTERCLOCKWISE_90. A lime corner block
     * adds two rotations.
     */
    private static List<Rotation> foundationRotationsFromLime(ServerLevel level, Set<BlockPos> group, Box box, List<String> warnings, ResourceLocation structureId, BlockPos markerPos) {
        List<Rotation> rotations = new ArrayList<>();
        boolean hasLime = false;
        for (BlockPos pos : group) {
            if (level.getBlockState(pos).getBlock() != Blocks.LIME_CONCRETE) {
                continue;
            }
            hasLime = true;
            if (pos.getZ() == box.min().getZ() && !rotations.contains(Rotation.NONE)) {
                rotations.add(Rotation.NONE);
            }
            if (pos.getX() == box.max().getX() && !rotations.contains(Rotation.CLOCKWISE_90)) {
                rotations.add(Rotation.CLOCKWISE_90);
            }
            if (pos.getZ() == box.max().getZ() && !rotations.contains(Rotation.CLOCKWISE_180)) {
                rotations.add(Rotation.CLOCKWISE_180);
            }
            if (pos.getX() == box.min().getX() && !rotations.contains(Rotation.COUNTERCLOCKWISE_90)) {
                rotations.add(Rotation.COUNTERCLOCKWISE_90);
            }
        }
        // A group with no lime allows all four rotations.
        if (!hasLime) {
            return List.of(Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90);
        }
        // Lime only inside the box, off every edge, yields no rotation and a warning; the caller
        // then drops the marker.
        if (rotations.isEmpty()) {
            warnMalformedMarker(warnings, structureId, markerPos);
        }
        return List.copyOf(rotations);
    }

    /**
     * The same text goes into the returned warnings and the log.
     */
    private static void warnMalformedMarker(List<String> warnings, ResourceLocation structureId, BlockPos markerPos) {
        String warning = "malformed markers in " + structureId.getPath() + ".nbt near " + markerPos.toShortString();
        warnings.add(warning);
        CreateTradeDepots.LOGGER.warn("{}", warning);
    }

    /**
     * Order is each theme's footprints folder, then generic/footprints, then a top-level
     * footprints folder; the first non-empty folder wins.
     */
    private static Optional<Path> selectFootprintSchematic(List<String> themes, RandomSource random) {
        for (String theme : themes) {
            Optional<Path> selected = randomNbt(CONFIG_SCHEMATIC_DIR.resolve(theme).resolve("footprints"), random);
            if (selected.isPresent()) {
                return selected;
            }
        }
        return randomNbt(CONFIG_SCHEMATIC_DIR.resolve("generic").resolve("footprints"), random)
                .or(() -> randomNbt(CONFIG_SCHEMATIC_DIR.resolve("footprints"), random));
    }

    /**
     * Same search order as footprints, using depot folders.
     */
    private static Optional<Path> selectDepotSchematic(List<String> themes, RandomSource random) {
        for (String theme : themes) {
            Optional<Path> selected = randomNbt(CONFIG_SCHEMATIC_DIR.resolve(theme).resolve("depot"), random);
            if (selected.isPresent()) {
                return selected;
            }
        }
        return randomNbt(CONFIG_SCHEMATIC_DIR.resolve("generic").resolve("depot"), random)
                .or(() -> randomNbt(CONFIG_SCHEMATIC_DIR.resolve("depot"), random));
    }

    /**
     * The file name without ".nbt" becomes the structure id in this mod's namespace. Returns null
     * when the name is not a valid id path, for example with uppercase letters or spaces.
     */
    private static ResourceLocation depotStructureId(Path path) {
        String fileName = path.getFileName().toString();
        String idPath = fileName.endsWith(".nbt") ? fileName.substring(0, fileName.length() - ".nbt".length()) : fileName;
        return ResourceLocation.tryParse("create_trade_depots:" + idPath);
    }

    /**
     * The allowed characters listed match those a resource id path accepts.
     */
    private static PlacementResult invalidSchematicName(String kind, Path path) {
        return PlacementResult.failure(kind + " schematic " + path + " has a file name that is not a valid id; use only lowercase letters, digits, '_', '-' and '.'.");
    }

    /**
     * Order is <theme>/<size> for each theme, then generic/<size>, then <size>/<theme> for each
     * theme, then <size>/generic, then <size> itself. For size 9 and theme salvage that is
     * salvage/9, generic/9, 9/salvage, 9/generic, 9.
     */
    private static Optional<Path> selectFoundationSchematic(int size, List<String> themes, RandomSource random) {
        for (String theme : themes) {
            Optional<Path> selected = randomNbt(CONFIG_SCHEMATIC_DIR.resolve(theme).resolve(Integer.toString(size)), random);
            if (selected.isPresent()) {
                return selected;
            }
        }
        return randomNbt(CONFIG_SCHEMATIC_DIR.resolve("generic").resolve(Integer.toString(size)), random)
                .or(() -> {
                    for (String theme : themes) {
                        Optional<Path> legacy = randomNbt(CONFIG_SCHEMATIC_DIR.resolve(Integer.toString(size)).resolve(theme), random);
                        if (legacy.isPresent()) {
                            return legacy;
                        }
                    }
                    return Optional.empty();
                })
                .or(() -> randomNbt(CONFIG_SCHEMATIC_DIR.resolve(Integer.toString(size)).resolve("generic"), random))
                .or(() -> randomNbt(CONFIG_SCHEMATIC_DIR.resolve(Integer.toString(size)), random));
    }

    /**
     * Lists only the files directly in dir, not subfolders. Sorting by file name makes the pick
     * depend only on the random draw and the names, not on the order the directory listing
     * returns.
     */
    private static Optional<Path> randomNbt(Path dir, RandomSource random) {
        if (!Files.isDirectory(dir)) {
            return Optional.empty();
        }
        try (Stream<Path> paths = Files.list(dir)) {
            List<Path> candidates = paths
                    .filter(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".nbt"))
                    .sorted(Comparator.comparing(path -> path.getFileName().toString()))
                    .toList();
            if (candidates.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(candidates.get(random.nextInt(candidates.size())));
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Failed to scan depot schematic directory {}", dir, exception);
            return Optional.empty();
        }
    }

    /**
     * Same filter as randomNbt, stopping at the first match.
     */
    private static boolean hasNbt(Path dir) {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        try (Stream<Path> paths = Files.list(dir)) {
            return paths.anyMatch(path -> Files.isRegularFile(path) && path.getFileName().toString().endsWith(".nbt"));
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Failed to scan depot schematic directory {}", dir, exception);
            return false;
        }
    }

    /**
     * Works out the box minimum from a marker corner and the rotated size; for NONE and a 9x9
     * size, a marker at (100,64,200) gives min (100,64,192).
     */
    private static BlockPos minFromMarker(BlockPos markerPos, Vec3i size, Rotation rotation) {
        int xOffset = Math.max(0, size.getX() - 1);
        int zOffset = Math.max(0, size.getZ() - 1);
        return switch (rotation) {
            case NONE -> markerPos.offset(0, 0, -zOffset);
            case CLOCKWISE_90 -> markerPos;
            case CLOCKWISE_180 -> markerPos.offset(-xOffset, 0, 0);
            case COUNTERCLOCKWISE_90 -> markerPos.offset(-xOffset, 0, -zOffset);
        };
    }

    /**
     * Rotates the four corners of the unrotated extent about the origin and takes their bounding
     * box. Starting the minimums and maximums at 0 is valid because corner (0,0) always maps to
     * itself.
     */
    private static Bounds rotatedBounds(Vec3i size, Rotation rotation) {
        int minX = 0;
        int minZ = 0;
        int maxX = 0;
        int maxZ = 0;
        int unrotatedMaxX = Math.max(0, size.getX() - 1);
        int unrotatedMaxZ = Math.max(0, size.getZ() - 1);

        // Worked case: a 10x6 template turned CLOCKWISE_90 maps its corners to (0,0), (0,9),
        // (-5,0) and (-5,9), giving minX -5, minZ 0 and a 6x10 size.
        int[][] corners = new int[][] {{0, 0}, {unrotatedMaxX, 0}, {0, unrotatedMaxZ}, {unrotatedMaxX, unrotatedMaxZ}};
        for (int[] corner : corners) {
            int[] rotated = rotate(corner[0], corner[1], rotation);
            minX = Math.min(minX, rotated[0]);
            minZ = Math.min(minZ, rotated[1]);
            maxX = Math.max(maxX, rotated[0]);
            maxZ = Math.max(maxZ, rotated[1]);
        }
        return new Bounds(minX, minZ, maxX - minX + 1, maxZ - minZ + 1);
    }

    /**
     * Uniform over the four rotations.
     */
    private static Rotation randomRotation(RandomSource random) {
        Rotation[] rotations = Rotation.values();
        return rotations[random.nextInt(rotations.length)];
    }

    /**
     * One time in five a uniformly random rotation is taken for variety. Otherwise the best
     * terrain score wins, and rotations within 0.001 of the best are treated as tied and drawn at
     * random.
     */
    private static Rotation preferredTerrainRotation(ServerLevel level, BlockPos center, Vec3i footprintSize, RandomSource random) {
        if (random.nextFloat() < 0.20F) {
            Rotation[] rotations = Rotation.values();
            return rotations[random.nextInt(rotations.length)];
        }
        Rotation bestRotation = Rotation.NONE;
        double bestScore = Double.NEGATIVE_INFINITY;
        List<Rotation> tiedRotations = new ArrayList<>();
        for (Rotation rotation : Rotation.values()) {
            double score = terrainRotationScore(level, center, footprintSize, rotation);
            if (score > bestScore + 0.001) {
                bestScore = score;
                bestRotation = rotation;
                tiedRotations.clear();
                tiedRotations.add(rotation);
            } else if (Math.abs(score - bestScore) <= 0.001) {
                tiedRotations.add(rotation);
            }
        }
        if (tiedRotations.size() > 1) {
            return tiedRotations.get(random.nextInt(tiedRotations.size()));
        }
        return bestRotation;
    }

    /**
     * Scores a rotation by how much the ground behind the footprint stands above the ground in
     * front, minus penalties for an uneven front. Front and back are strips 8 deep beyond each
     * side, widened by 4 blocks.
     */
    private static double terrainRotationScore(ServerLevel level, BlockPos center, Vec3i footprintSize, Rotation rotation) {
        Bounds bounds = rotatedBounds(footprintSize, rotation);
        // This reduces to center minus half the rotated size, the same min that
        // placeFootprintTemplate will use.
        BlockPos min = center.offset(-(bounds.minX() + bounds.sizeX() / 2) + bounds.minX(), 0, -(bounds.minZ() + bounds.sizeZ() / 2) + bounds.minZ());
        int maxX = min.getX() + bounds.sizeX() - 1;
        int maxZ = min.getZ() + bounds.sizeZ() - 1;
        int depth = 8;
        int padding = 4;
        HeightStats front = sampleSideHeights(level, min.getX(), min.getZ(), maxX, maxZ, rotation, true, depth, padding);
        HeightStats back = sampleSideHeights(level, min.getX(), min.getZ(), maxX, maxZ, rotation, false, depth, padding);
        if (front.count() == 0 || back.count() == 0) {
            return 0.0;
        }
        // Worked case: back 70, front 64 and front roughness 10 give 6 - 3.5 - 2*(10-8) = -1.5.
        // Any front spread above 8 blocks is penalised steeply.
        double downhill = back.average() - front.average();
        double roughnessPenalty = front.roughness() * 0.35;
        double cliffPenalty = Math.max(0.0, front.roughness() - 8.0) * 2.0;
        return downhill - roughnessPenalty - cliffPenalty;
    }

    /**
     * Picks the strip beyond the footprint on the front or back side; the strip runs the full
     * width of the footprint plus padding on both ends.
     */
    private static HeightStats sampleSideHeights(ServerLevel level, int minX, int minZ, int maxX, int maxZ, Rotation rotation, boolean front, int depth, int padding) {
        return switch (frontDirection(rotation, front)) {
            case NORTH -> sampleHeights(level, minX - padding, maxX + padding, minZ - depth, minZ - 1);
            case SOUTH -> sampleHeights(level, minX - padding, maxX + padding, maxZ + 1, maxZ + depth);
            case EAST -> sampleHeights(level, maxX + 1, maxX + depth, minZ - padding, maxZ + padding);
            case WEST -> sampleHeights(level, minX - depth, minX - 1, minZ - padding, maxZ + padding);
        };
    }

    /**
     * A rotation turns the front from north: NONE faces north, CLOCKWISE_90 east, CLOCKWISE_180
     * south, and COUNTERCLOCKWISE_90 west.
     */
    private static Direction2D frontDirection(Rotation rotation, boolean front) {
        Direction2D base = switch (rotation) {
            case NONE -> Direction2D.NORTH;
            case CLOCKWISE_90 -> Direction2D.EAST;
            case CLOCKWISE_180 -> Direction2D.SOUTH;
            case COUNTERCLOCKWISE_90 -> Direction2D.WEST;
        };
        return front ? base : base.opposite();
    }

    /**
     * Samples every second block in X and Z, scanning each from the top of the world. Roughness is
     * the spread between the highest and lowest sample.
     */
    private static HeightStats sampleHeights(ServerLevel level, int minX, int maxX, int minZ, int maxZ) {
        int count = 0;
        int sum = 0;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int x = minX; x <= maxX; x += 2) {
            for (int z = minZ; z <= maxZ; z += 2) {
                int height = terrainSurfaceY(level, x, z, level.getMaxBuildHeight() - 1);
                count++;
                sum += height;
                min = Math.min(min, height);
                max = Math.max(max, height);
            }
        }
        if (count == 0) {
            return new HeightStats(0, 0.0, 0);
        }
        return new HeightStats(count, (double) sum / count, max - min);
    }

    /**
     * A four-way heading used only to choose the sampled strip.
     */
    private enum Direction2D {
        NORTH,
        EAST,
        SOUTH,
        WEST;

        private Direction2D opposite() {
            return switch (this) {
                case NORTH -> SOUTH;
                case EAST -> WEST;
                case SOUTH -> NORTH;
                case WEST -> EAST;
            };
        }
    }

    /**
     * count is 0 when the strip held no samples, which makes the score 0.
     */
    private record HeightStats(int count, double average, int roughness) {
    }

    /**
     * Quarter turns about the origin in the X/Z plane: CLOCKWISE_90 sends (3,1) to (-1,3) and
     * CLOCKWISE_180 sends it to (-3,-1).
     */
    private static int[] rotate(int x, int z, Rotation rotation) {
        return switch (rotation) {
            case NONE -> new int[]{x, z};
            case CLOCKWISE_90 -> new int[]{-z, x};
            case CLOCKWISE_180 -> new int[]{-x, -z};
            case COUNTERCLOCKWISE_90 -> new int[]{z, -x};
        };
    }

    /**
     * Moves each captured decoration down or up onto the terrain. The source box and its glue
     * entities are cleared before the captured blocks are written back at the new height, so an
     * overlapping destination is not wiped after being filled.
     */
    private static List<PlacedBounds> placeDecorations(ServerLevel level, PlacedDepotStructure footprint, List<DecorationMarker> decorations, List<BlockState> terracePalette, List<BlockState> globalFillPalette) {
        List<PlacedBounds> placedBounds = new ArrayList<>();
        for (DecorationMarker decoration : decorations) {
            Box box = decoration.box();
            int terrainY = terrainPlacementY(level, box.min(), box.max().getX() - box.min().getX() + 1, box.max().getZ() - box.min().getZ() + 1, footprint.min().getY() - 1);
            // Blue keeps the height relative to the footprint base; red uses the lowest non-air
            // captured layer. For red, a box at min y 70 whose lowest solid block is at local y 1
            // has baseY 71, so with terrainY 65 that block lands at 65 and placedMin.y is 64.
            int baseY = decoration.preserveTemplateOffset()
                    ? footprint.min().getY()
                    : box.min().getY() + lowestSolidLocalY(decoration.blocks()).orElse(0);
            BlockPos placedMin = new BlockPos(box.min().getX(), terrainY + (box.min().getY() - baseY), box.min().getZ());
            BlockPos placedMax = new BlockPos(box.max().getX(), terrainY + (box.max().getY() - baseY), box.max().getZ());
            clearBox(level, box);
            clearDecorationEntities(level, box);
            // Only dropped (red) decorations get a filled and cleared footprint; preserved ones
            // are placed as they are.
            if (!decoration.preserveTemplateOffset()) {
                prepareFoundationArea(level, placedMin, placedBoundsSize(placedMin, placedMax), globalFillPalette);
            }
            for (CapturedBlock captured : decoration.blocks()) {
                BlockPos destination = new BlockPos(
                        box.min().getX() + captured.localPos().getX(),
                        terrainY + (box.min().getY() + captured.localPos().getY() - baseY),
                        box.min().getZ() + captured.localPos().getZ()
                );
                if (captured.air()) {
                    level.setBlock(destination, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    continue;
                }
                level.setBlock(destination, captured.state(), Block.UPDATE_ALL);
                // The block entity is restored after the state is set, because only then does one
                // exist at the destination to load into.
                restoreBlockEntity(level, destination, captured.blockEntityTag());
            }
            restoreDecorationEntities(level, placedMin, decoration.entities());
            // The terrace ring is measured from terrainY and the source box size, not from
            // placedMin.
            replaceTouchedTerrain(level, new BlockPos(box.min().getX(), terrainY, box.min().getZ()), new Vec3i(box.max().getX() - box.min().getX() + 1, box.max().getY() - box.min().getY() + 1, box.max().getZ() - box.min().getZ() + 1), terracePalette);
            postProcessPlacedMechanisms(level, placedMin, placedBoundsSize(placedMin, placedMax), "decoration marker");
            placedBounds.add(new PlacedBounds(placedMin, placedMax));
        }
        return List.copyOf(placedBounds);
    }

    private static Vec3i placedBoundsSize(BlockPos min, BlockPos max) {
        return new Vec3i(max.getX() - min.getX() + 1, max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1);
    }

    /**
     * Empty when every captured cell is air, and the caller then uses an offset of 0.
     */
    private static Optional<Integer> lowestSolidLocalY(List<CapturedBlock> blocks) {
        return blocks.stream()
                .filter(block -> !block.air())
                .map(block -> block.localPos().getY())
                .min(Integer::compareTo);
    }

    /**
     * Captures only super glue entities whose position lies inside the box. The UUID is stripped
     * so the reloaded copy gets a new one, and an entity whose save returns false is skipped.
     */
    private static List<CapturedEntity> captureDecorationEntities(ServerLevel level, Box box) {
        AABB bounds = boxAabb(box);
        List<CapturedEntity> captured = new ArrayList<>();
        for (Entity entity : level.getEntities(EntityTypeTest.forClass(Entity.class), entity -> isSuperGlue(entity) && bounds.contains(entity.position()))) {
            CompoundTag tag = new CompoundTag();
            if (!entity.save(tag)) {
                continue;
            }
            tag.remove("UUID");
            // Stored relative to the box minimum, so restoreDecorationEntities can add the placed
            // minimum back.
            captured.add(new CapturedEntity(entity.position().subtract(box.min().getX(), box.min().getY(), box.min().getZ()), tag));
        }
        return List.copyOf(captured);
    }

    private static void clearDecorationEntities(ServerLevel level, Box box) {
        AABB bounds = boxAabb(box);
        for (Entity entity : level.getEntities(EntityTypeTest.forClass(Entity.class), entity -> isSuperGlue(entity) && bounds.contains(entity.position()))) {
            // Same selection as in capture, so the originals are gone before the copies are
            // spawned.
            entity.discard();
        }
    }

    /**
     * Rebuilds each entity from its tag, with Pos rewritten to the new location and moveTo applied
     * as well; a tag that fails to load yields null and is skipped.
     */
    private static void restoreDecorationEntities(ServerLevel level, BlockPos placedMin, List<CapturedEntity> entities) {
        for (CapturedEntity captured : entities) {
            Vec3 destination = new Vec3(
                    placedMin.getX() + captured.relativePos().x,
                    placedMin.getY() + captured.relativePos().y,
                    placedMin.getZ() + captured.relativePos().z
            );
            CompoundTag tag = captured.tag().copy();
            tag.put("Pos", doubleList(destination.x, destination.y, destination.z));
            Entity entity = EntityType.loadEntityRecursive(tag, level, loaded -> {
                loaded.moveTo(destination);
                return loaded;
            });
            if (entity != null) {
                level.addFreshEntity(entity);
            }
        }
    }

    /**
     * Adds 1 to each maximum so the box covers the full volume of the last block.
     */
    private static AABB boxAabb(Box box) {
        return new AABB(
                box.min().getX(),
                box.min().getY(),
                box.min().getZ(),
                box.max().getX() + 1.0,
                box.max().getY() + 1.0,
                box.max().getZ() + 1.0
        );
    }

    private static ListTag doubleList(double x, double y, double z) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        return list;
    }

    /**
     * Matches the entity type id create:super_glue.
     */
    private static boolean isSuperGlue(Entity entity) {
        ResourceLocation entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return "create".equals(entityId.getNamespace()) && "super_glue".equals(entityId.getPath());
    }

    private static Optional<PlacedBounds> processColumnMarkers(ServerLevel level, PlacedDepotStructure footprint, List<ColumnMarker> columnMarkers, List<BlockState> terracePalette) {
        return processColumnMarkers(level, footprint, columnMarkers, terracePalette, Optional.empty());
    }

    /**
     * Lifts the blocks stacked above each topmost column marker and sets them down on the terrain
     * at that column. All columns are captured and cleared before any are placed, so one placement
     * cannot be picked up as another column's content.
     */
    private static Optional<PlacedBounds> processColumnMarkers(ServerLevel level, PlacedDepotStructure footprint, List<ColumnMarker> columnMarkers, List<BlockState> terracePalette, Optional<String> placementColor) {
        if (columnMarkers.isEmpty()) {
            return Optional.empty();
        }
        int captureHeight = 8;
        List<ColumnPlacement> placements = new ArrayList<>();
        for (ColumnMarker columnMarker : topmostColumnMarkers(columnMarkers)) {
            // An empty filter accepts every colour, so both yellow and orange columns are
            // processed.
            if (placementColor.isPresent() && !placementColor.get().equals(columnMarker.color())) {
                continue;
            }
            BlockPos marker = columnMarker.pos();
            int terrainY = terrainPlacementY(level, marker, 1, 1, footprint.min().getY() - 1);
            // An orange inset of 1 sinks the column one block into the ground.
            int placementY = terrainY - columnMarker.inset();
            List<CapturedBlock> captured = new ArrayList<>();
            // At most eight layers are read, and never above the footprint's top layer.
            for (int y = 1; y <= captureHeight && marker.getY() + y <= footprint.min().getY() + footprint.size().getY() - 1; y++) {
                BlockPos source = marker.above(y);
                BlockState state = level.getBlockState(source);
                if (state.isAir() || isMarkerBlock(state.getBlock())) {
                    continue;
                }
                // Local Y keeps the gap from the marker, skipped cells included: with the marker
                // at 70, a fence at 71 and a lantern at 73 and placementY 65, the fence lands at
                // 65 and the lantern at 67.
                captured.add(new CapturedBlock(new BlockPos(0, y - 1, 0), state, captureBlockEntity(level, source), false));
                level.setBlock(source, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            if (captured.isEmpty()) {
                // A column with nothing above its marker only has vegetation cleared at its
                // ground.
                clearVegetationColumn(level, marker.getX(), marker.getZ(), terrainY);
                continue;
            }
            placements.add(new ColumnPlacement(marker, placementY, List.copyOf(captured)));
        }
        Set<BlockPos> placedBlocks = new HashSet<>();
        Map<BlockPos, BlockState> connectableColumnTops = new HashMap<>();
        for (ColumnPlacement placement : placements) {
            for (CapturedBlock captured : placement.blocks()) {
                BlockPos target = new BlockPos(
                        placement.marker().getX(),
                        placement.placementY() + captured.localPos().getY(),
                        placement.marker().getZ()
                );
                level.setBlock(target, captured.state(), Block.UPDATE_ALL);
                restoreBlockEntity(level, target, captured.blockEntityTag());
                placedBlocks.add(target);
                if (isStitchableColumnBlock(captured.state())) {
                    // Only the highest stitchable block per X/Z is kept; the key is searched by
                    // column because the map is keyed by full position.
                    BlockPos column = new BlockPos(target.getX(), 0, target.getZ());
                    BlockPos currentTop = connectableColumnTops.keySet().stream()
                            .filter(existing -> existing.getX() == column.getX() && existing.getZ() == column.getZ())
                            .findFirst()
                            .orElse(null);
                    if (currentTop != null && target.getY() <= currentTop.getY()) {
                        continue;
                    }
                    if (currentTop != null) {
                        connectableColumnTops.remove(currentTop);
                    }
                    connectableColumnTops.put(target, captured.state());
                }
            }
        }
        stitchConnectableColumns(level, connectableColumnTops, placedBlocks);
        refreshPlacedColumnBlocks(level, placedBlocks);
        return PlacedBounds.fromPositions(placedBlocks);
    }

    /**
     * Where two neighbouring columns end in the same fence-like block at different heights, the
     * lower one is extended upward so they can connect. It stops one block below the higher top
     * and adds at most four blocks, only into air or replaceable cells.
     */
    private static void stitchConnectableColumns(ServerLevel level, Map<BlockPos, BlockState> columnTops, Set<BlockPos> placedBlocks) {
        int maxAdded = 4;
        if (columnTops.isEmpty()) {
            return;
        }
        Map<BlockPos, Map.Entry<BlockPos, BlockState>> byColumn = new HashMap<>();
        for (Map.Entry<BlockPos, BlockState> entry : columnTops.entrySet()) {
            byColumn.put(new BlockPos(entry.getKey().getX(), 0, entry.getKey().getZ()), entry);
        }
        for (Map.Entry<BlockPos, Map.Entry<BlockPos, BlockState>> entry : byColumn.entrySet()) {
            BlockPos column = entry.getKey();
            // Only east and south neighbours are checked, so each pair is handled once.
            for (BlockPos neighborColumn : List.of(column.east(), column.south())) {
                Map.Entry<BlockPos, BlockState> neighbor = byColumn.get(neighborColumn);
                if (neighbor == null || !compatibleStitchBlocks(entry.getValue().getValue(), neighbor.getValue())) {
                    continue;
                }
                Map.Entry<BlockPos, BlockState> lower = entry.getValue().getKey().getY() <= neighbor.getKey().getY() ? entry.getValue() : neighbor;
                Map.Entry<BlockPos, BlockState> higher = lower == entry.getValue() ? neighbor : entry.getValue();
                int gap = higher.getKey().getY() - lower.getKey().getY();
                if (gap <= 1) {
                    continue;
                }
                // Worked case: tops at 65 and 71 give a gap of 6 and topY = min(70, 69) = 69, so
                // 66 to 69 are filled.
                int topY = Math.min(higher.getKey().getY() - 1, lower.getKey().getY() + maxAdded);
                for (int y = lower.getKey().getY() + 1; y <= topY; y++) {
                    BlockPos stitchPos = new BlockPos(lower.getKey().getX(), y, lower.getKey().getZ());
                    if (level.getBlockState(stitchPos).isAir() || level.getBlockState(stitchPos).canBeReplaced()) {
                        level.setBlock(stitchPos, lower.getValue(), Block.UPDATE_ALL);
                        placedBlocks.add(stitchPos);
                    }
                }
            }
        }
    }

    private static boolean compatibleStitchBlocks(BlockState first, BlockState second) {
        return first.getBlock() == second.getBlock() && isStitchableColumnBlock(first);
    }

    /**
     * Any block whose id path contains fence or wall counts, as does create:fluid_pipe.
     */
    private static boolean isStitchableColumnBlock(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id.getPath();
        return path.contains("fence") || path.contains("wall") || "create:fluid_pipe".equals(id.toString());
    }

    /**
     * Drops every marker that has another marker directly above it, so a vertical stack is handled
     * once through its top block.
     */
    private static List<ColumnMarker> topmostColumnMarkers(List<ColumnMarker> columnMarkers) {
        Set<BlockPos> markerPositions = columnMarkers.stream()
                .map(ColumnMarker::pos)
                .collect(Collectors.toUnmodifiableSet());
        return columnMarkers.stream()
                .filter(marker -> !markerPositions.contains(marker.pos().above()))
                .toList();
    }

    /**
     * First recomputes each placed block's shape-dependent state, such as fence links, from its
     * neighbours; then sends neighbour updates around every placed block.
     */
    private static void refreshPlacedColumnBlocks(ServerLevel level, Set<BlockPos> placedBlocks) {
        for (BlockPos pos : placedBlocks) {
            BlockState refreshed = Block.updateFromNeighbourShapes(level.getBlockState(pos), level, pos);
            if (refreshed != level.getBlockState(pos)) {
                level.setBlock(pos, refreshed, Block.UPDATE_ALL);
            }
        }
        for (BlockPos pos : placedBlocks) {
            level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
            for (BlockPos neighbor : sixNeighbors(pos)) {
                level.updateNeighborsAt(neighbor, level.getBlockState(neighbor).getBlock());
            }
        }
    }

    /**
     * Smooths only those layers of column markers that link structures. Markers are grouped
     * four-way on each Y, and a group is smoothed when it borders at least two structure marker
     * blocks.
     */
    private static void smoothConnectorColumnMarkers(ServerLevel level, List<ColumnMarker> columnMarkers, Set<BlockPos> structureMarkerBlocks, int maxSampleY) {
        if (columnMarkers.isEmpty() || structureMarkerBlocks.isEmpty()) {
            return;
        }
        Map<Integer, List<BlockPos>> markersByY = columnMarkers.stream()
                .map(ColumnMarker::pos)
                .collect(Collectors.groupingBy(Vec3i::getY));
        for (List<BlockPos> layerMarkers : markersByY.values()) {
            Set<BlockPos> markerSet = new HashSet<>(layerMarkers);
            Set<BlockPos> visited = new HashSet<>();
            for (BlockPos marker : layerMarkers) {
                if (!visited.add(marker)) {
                    continue;
                }
                Set<BlockPos> group = new HashSet<>();
                Queue<BlockPos> queue = new ArrayDeque<>();
                queue.add(marker);
                while (!queue.isEmpty()) {
                    BlockPos current = queue.remove();
                    group.add(current);
                    for (BlockPos neighbor : horizontalNeighbors(current)) {
                        if (markerSet.contains(neighbor) && visited.add(neighbor)) {
                            queue.add(neighbor);
                        }
                    }
                }
                if (structureContactCount(group, structureMarkerBlocks) >= 2) {
                    smoothColumnMarkerLayer(level, List.copyOf(group), List.of(), maxSampleY);
                }
            }
        }
    }

    /**
     * Counts distinct bordering marker positions rather than distinct structures, so two adjacent
     * green blocks of one foundation also reach 2.
     */
    private static int structureContactCount(Set<BlockPos> group, Set<BlockPos> structureMarkerBlocks) {
        Set<BlockPos> contacts = new HashSet<>();
        for (BlockPos pos : group) {
            for (BlockPos neighbor : horizontalNeighbors(pos)) {
                if (structureMarkerBlocks.contains(neighbor)) {
                    contacts.add(neighbor);
                }
            }
        }
        return contacts.size();
    }

    /**
     * For each four-way connected group, finds a target height and nudges every column at most one
     * block toward a blend of that target, the local average and the nearest surrounding height.
     * Columns deeper inside the group follow the target more and edge columns follow the
     * surroundings more.
     */
    private static void smoothColumnMarkerLayer(ServerLevel level, List<BlockPos> columnMarkers, List<BlockState> terracePalette, int maxSampleY) {
        Set<BlockPos> markerSet = new HashSet<>(columnMarkers);
        Set<BlockPos> visited = new HashSet<>();
        int radius = 5;
        for (BlockPos marker : columnMarkers) {
            if (!visited.add(marker)) {
                continue;
            }
            Set<BlockPos> group = new HashSet<>();
            Queue<BlockPos> queue = new ArrayDeque<>();
            queue.add(marker);
            while (!queue.isEmpty()) {
                BlockPos current = queue.remove();
                group.add(current);
                for (BlockPos neighbor : horizontalNeighbors(current)) {
                    if (markerSet.contains(neighbor) && visited.add(neighbor)) {
                        queue.add(neighbor);
                    }
                }
            }
            Map<BlockPos, Integer> groupSurfaces = new HashMap<>();
            for (BlockPos pos : group) {
                groupSurfaces.put(pos, smoothingSurfaceY(level, pos.getX(), pos.getZ(), maxSampleY));
            }
            if (groupSurfaces.isEmpty()) {
                continue;
            }
            int targetY = smoothedGroupTargetY(groupSurfaces.values().stream().toList());
            Set<BlockPos> affected = group.stream()
                    .map(pos -> new BlockPos(pos.getX(), 0, pos.getZ()))
                    .collect(Collectors.toCollection(HashSet::new));
            // Anchors and original heights are read before any column changes, so the order in
            // which columns are processed does not affect their neighbours' averages.
            Map<BlockPos, Integer> anchorSurfaces = smoothingAnchorSurfaces(level, affected, maxSampleY);
            Map<BlockPos, Integer> originalSurfaces = new HashMap<>();
            for (BlockPos pos : affected) {
                originalSurfaces.put(pos, smoothingSurfaceY(level, pos.getX(), pos.getZ(), maxSampleY));
            }
            for (BlockPos pos : affected) {
                int surfaceY = originalSurfaces.get(pos);
                int localAverageY = localAverageSurfaceY(pos, originalSurfaces);
                int edgeDistance = distanceToMarkerEdge(pos, affected);
                int anchorY = nearestAnchorSurfaceY(pos, anchorSurfaces, surfaceY);
                int desiredY = smoothedTargetY(surfaceY, localAverageY, targetY, anchorY, edgeDistance, radius);
                smoothColumnToward(level, pos.getX(), pos.getZ(), surfaceY, desiredY);
            }
        }
    }

    /**
     * Collects the surface height of every column in the eight-neighbour ring just outside the
     * affected set.
     */
    private static Map<BlockPos, Integer> smoothingAnchorSurfaces(ServerLevel level, Set<BlockPos> affected, int maxSampleY) {
        Map<BlockPos, Integer> anchors = new HashMap<>();
        for (BlockPos pos : affected) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    BlockPos candidate = new BlockPos(pos.getX() + dx, 0, pos.getZ() + dz);
                    if (affected.contains(candidate) || anchors.containsKey(candidate)) {
                        continue;
                    }
                    anchors.put(candidate, smoothingSurfaceY(level, candidate.getX(), candidate.getZ(), maxSampleY));
                }
            }
        }
        return anchors;
    }

    /**
     * Grows square rings until one includes a column outside the set, so a column on the border
     * gets 1 and one two blocks in gets 2; the loop ends because the set is finite.
     */
    private static int distanceToMarkerEdge(BlockPos pos, Set<BlockPos> affected) {
        int distance = 0;
        while (true) {
            distance++;
            for (int dx = -distance; dx <= distance; dx++) {
                for (int dz = -distance; dz <= distance; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != distance) {
                        continue;
                    }
                    BlockPos sample = new BlockPos(pos.getX() + dx, 0, pos.getZ() + dz);
                    if (!affected.contains(sample)) {
                        return distance;
                    }
                }
            }
        }
    }

    /**
     * Chebyshev distance, with ties resolved by map iteration order; the column's own surface is
     * used when there are no anchors.
     */
    private static int nearestAnchorSurfaceY(BlockPos pos, Map<BlockPos, Integer> anchors, int fallbackY) {
        int bestDistance = Integer.MAX_VALUE;
        int bestY = fallbackY;
        for (Map.Entry<BlockPos, Integer> entry : anchors.entrySet()) {
            BlockPos anchor = entry.getKey();
            int distance = Math.max(Math.abs(pos.getX() - anchor.getX()), Math.abs(pos.getZ() - anchor.getZ()));
            if (distance < bestDistance) {
                bestDistance = distance;
                bestY = entry.getValue();
            }
        }
        return bestY;
    }

    /**
     * Trims the top and bottom tenth when there are at least 9 heights. It returns the most common
     * remaining height if that occurs at least max(2, a third) times, otherwise the median; a
     * single height returns itself.
     */
    private static int smoothedGroupTargetY(List<Integer> heights) {
        List<Integer> sorted = new ArrayList<>(heights);
        sorted.sort(Integer::compareTo);
        int trim = sorted.size() >= 9 ? Math.max(1, sorted.size() / 10) : 0;
        List<Integer> trimmed = sorted.subList(trim, sorted.size() - trim);
        Map<Integer, Integer> counts = new HashMap<>();
        for (int height : trimmed) {
            counts.merge(height, 1, Integer::sum);
        }
        Map.Entry<Integer, Integer> dominant = counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .orElseThrow();
        if (dominant.getValue() >= Math.max(2, trimmed.size() / 3)) {
            return dominant.getKey();
        }
        return trimmed.get(trimmed.size() / 2);
    }

    /**
     * Weighted 3x3 mean with the centre counted twice: centre 70 and eight neighbours at 66 give
     * (140 + 528) / 10 = 66.8, which rounds to 67.
     */
    private static int localAverageSurfaceY(BlockPos pos, Map<BlockPos, Integer> surfaces) {
        int total = 0;
        int weight = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Integer height = surfaces.get(new BlockPos(pos.getX() + dx, 0, pos.getZ() + dz));
                if (height != null) {
                    int sampleWeight = dx == 0 && dz == 0 ? 2 : 1;
                    total += height * sampleWeight;
                    weight += sampleWeight;
                }
            }
        }
        return weight == 0 ? surfaces.getOrDefault(pos, 0) : Math.round((float) total / weight);
    }

    /**
     * Worked case: surface 70, local 67 and group 64 give an interior target of round(65.5) = 66.
     * At edge distance 5 the blend is 1, giving 66, and the single-step clamp returns 69. At
     * distance 2 with anchor 72 the result is 72 - 6*0.4 = 69.6, rounding to 70, so the column
     * stays.
     */
    private static int smoothedTargetY(int surfaceY, int localAverageY, int groupTargetY, int anchorY, int edgeDistance, int radius) {
        int interiorTarget = Math.round((localAverageY + groupTargetY) / 2.0f);
        double interiorBlend = radius <= 0 ? 1.0 : Math.min(1.0, edgeDistance / (double) Math.max(1, radius));
        int anchoredTarget = (int) Math.round(anchorY + (interiorTarget - anchorY) * interiorBlend);
        int maxStep = 1;
        if (anchoredTarget > surfaceY) {
            return Math.min(anchoredTarget, surfaceY + maxStep);
        }
        if (anchoredTarget < surfaceY) {
            return Math.max(anchoredTarget, surfaceY - maxStep);
        }
        return surfaceY;
    }

    /**
     * Raises the column with biome cover, or lowers it by clearing everything except marker
     * blocks. The top is then re-covered, even when surface and target are equal, and vegetation
     * above is cleared.
     */
    private static void smoothColumnToward(ServerLevel level, int x, int z, int surfaceY, int targetY) {
        BlockPos coverPos = new BlockPos(x, targetY, z);
        BlockState coverState = biomeCoverState(level, coverPos);
        // A column with water anywhere in the changed range, or at the target, is never raised or
        // re-covered, so water is not displaced by cover blocks.
        boolean waterColumn = hasWaterBetween(level, x, z, Math.min(surfaceY, targetY), Math.max(surfaceY, targetY) + 1)
                || level.getFluidState(coverPos).is(FluidTags.WATER);
        if (surfaceY < targetY) {
            if (waterColumn) {
                return;
            }
            for (int y = surfaceY + 1; y <= targetY; y++) {
                level.setBlock(new BlockPos(x, y, z), coverState, Block.UPDATE_ALL);
            }
        } else if (surfaceY > targetY) {
            for (int y = targetY + 1; y <= surfaceY; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!isMarkerBlock(level.getBlockState(pos).getBlock())) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
        if (!waterColumn) {
            level.setBlock(coverPos, coverState, Block.UPDATE_ALL);
        }
        clearVegetationColumn(level, x, z, targetY);
    }

    /**
     * Matches substrings of the biome id path in a fixed order, and the first match wins:
     * snowy_taiga gives snow before taiga is tested, and frozen_river gives sand because river is
     * tested first. A biome without a key gives grass.
     */
    private static BlockState biomeCoverState(ServerLevel level, BlockPos pos) {
        String biomePath = level.getBiome(pos).unwrapKey().map(key -> key.location().getPath()).orElse("");
        if (biomePath.contains("badlands")) {
            return Blocks.RED_SAND.defaultBlockState();
        }
        if (biomePath.contains("desert") || biomePath.contains("beach") || biomePath.contains("ocean") || biomePath.contains("river")) {
            return Blocks.SAND.defaultBlockState();
        }
        if (biomePath.contains("mushroom")) {
            return Blocks.MYCELIUM.defaultBlockState();
        }
        if (biomePath.contains("swamp") || biomePath.contains("mangrove")) {
            return Blocks.MUD.defaultBlockState();
        }
        if (biomePath.contains("snow") || biomePath.contains("frozen") || biomePath.contains("ice") || biomePath.contains("grove")) {
            return Blocks.SNOW_BLOCK.defaultBlockState();
        }
        if (biomePath.contains("stony") || biomePath.contains("jagged") || biomePath.contains("rocky")) {
            return Blocks.STONE.defaultBlockState();
        }
        if (biomePath.contains("old_growth") || biomePath.contains("taiga")) {
            return Blocks.PODZOL.defaultBlockState();
        }
        return Blocks.GRASS_BLOCK.defaultBlockState();
    }

    /**
     * For every column, the layer under min gets a palette block if it is air, replaceable or
     * vegetation, and up to 32 more layers below are filled the same way. Then min up to the
     * template height plus 16 is cleared, so a 10-tall template clears 26 layers.
     */
    private static void prepareFoundationArea(ServerLevel level, BlockPos min, Vec3i size, List<BlockState> fillPalette) {
        int xSize = Math.max(1, size.getX());
        int ySize = Math.max(1, size.getY());
        int zSize = Math.max(1, size.getZ());
        int clearHeight = ySize + FOUNDATION_CLEAR_EXTRA_ABOVE;
        for (int x = 0; x < xSize; x++) {
            for (int z = 0; z < zSize; z++) {
                BlockPos base = min.offset(x, -1, z);
                if (level.getBlockState(base).isAir() || level.getBlockState(base).canBeReplaced() || isVegetation(level.getBlockState(base))) {
                    level.setBlock(base, randomPaletteState(fillPalette, defaultFillState(), level.getRandom()), Block.UPDATE_ALL);
                }
                fillUnder(level, base.below(), fillPalette);
                for (int y = 0; y < clearHeight; y++) {
                    BlockPos clearPos = min.offset(x, y, z);
                    if (!level.getBlockState(clearPos).isAir() || isVegetation(level.getBlockState(clearPos))) {
                        level.setBlock(clearPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * Looks only at the one-block ring around the box. Where the ground there rises more than two
     * blocks above min, its non-air, non-marker blocks from min up to that surface are replaced
     * with terrace palette blocks; an empty palette does nothing.
     */
    private static void replaceTouchedTerrain(ServerLevel level, BlockPos min, Vec3i size, List<BlockState> terracePalette) {
        if (terracePalette.isEmpty()) {
            return;
        }
        int maxX = min.getX() + Math.max(1, size.getX()) - 1;
        int maxZ = min.getZ() + Math.max(1, size.getZ()) - 1;
        for (int x = min.getX() - 1; x <= maxX + 1; x++) {
            for (int z = min.getZ() - 1; z <= maxZ + 1; z++) {
                boolean edge = x == min.getX() - 1 || x == maxX + 1 || z == min.getZ() - 1 || z == maxZ + 1;
                if (!edge) {
                    continue;
                }
                int surfaceY = terrainSurfaceY(level, x, z, min.getY() + Math.max(1, size.getY()) - 1);
                // With min.y 64, a surface of 66 is left alone while 70 is replaced from 64 to 70.
                if (surfaceY <= min.getY() + 2) {
                    continue;
                }
                for (int y = min.getY(); y <= surfaceY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir() && !isMarkerBlock(state.getBlock())) {
                        level.setBlock(pos, randomPaletteState(terracePalette, defaultFillState(), level.getRandom()), Block.UPDATE_ALL);
                    }
                }
            }
        }
    }

    /**
     * Collects the first layer above the ground for each column and picks a height by the same
     * trimmed-mode rule as smoothedGroupTargetY. A 16x16 area trims 25 samples from each end,
     * leaving 206, and a height needs at least 68 of them to win as the mode.
     */
    private static int terrainPlacementY(ServerLevel level, BlockPos min, int sizeX, int sizeZ, int maxSampleY) {
        List<Integer> heights = new ArrayList<>();
        for (int x = 0; x < Math.max(1, sizeX); x++) {
            for (int z = 0; z < Math.max(1, sizeZ); z++) {
                heights.add(terrainSurfaceY(level, min.getX() + x, min.getZ() + z, maxSampleY) + 1);
            }
        }
        heights.sort(Integer::compareTo);
        if (heights.isEmpty()) {
            return min.getY();
        }
        int trim = heights.size() >= 9 ? Math.max(1, heights.size() / 10) : 0;
        List<Integer> trimmed = heights.subList(trim, heights.size() - trim);
        Map<Integer, Integer> counts = new HashMap<>();
        for (int height : trimmed) {
            counts.merge(height, 1, Integer::sum);
        }
        Map.Entry<Integer, Integer> dominant = counts.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .orElseThrow();
        if (dominant.getValue() >= Math.max(2, trimmed.size() / 3)) {
            return dominant.getKey();
        }
        return trimmed.get(trimmed.size() / 2);
    }

    private static int lowestTerrainPlacementY(ServerLevel level, BlockPos min, int sizeX, int sizeZ, int maxSampleY) {
        int lowest = Integer.MAX_VALUE;
        for (int x = 0; x < Math.max(1, sizeX); x++) {
            for (int z = 0; z < Math.max(1, sizeZ); z++) {
                lowest = Math.min(lowest, terrainSurfaceY(level, min.getX() + x, min.getZ() + z, maxSampleY) + 1);
            }
        }
        return lowest == Integer.MAX_VALUE ? min.getY() : lowest;
    }

    /**
     * Scans down from the sample ceiling past air, vegetation (logs included), dry replaceable
     * blocks and markers. Water is replaceable but not dry, so a water surface counts as ground;
     * if nothing qualifies the bottom of the world is returned.
     */
    private static int terrainSurfaceY(ServerLevel level, int x, int z, int maxSampleY) {
        int minY = level.getMinBuildHeight();
        int maxY = Math.min(level.getMaxBuildHeight() - 1, maxSampleY);
        for (int y = maxY; y >= minY; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || isVegetation(state) || isReplaceableDrySurface(state) || isMarkerBlock(state.getBlock())) {
                continue;
            }
            return y;
        }
        return minY;
    }

    /**
     * A dry hollow below sea level, with no water between it and sea level, is treated as sitting
     * at sea level; with sea level 63, a dry pit at 55 counts as 63.
     */
    private static int smoothingSurfaceY(ServerLevel level, int x, int z, int maxSampleY) {
        int surfaceY = terrainSurfaceY(level, x, z, maxSampleY);
        int seaLevel = level.getSeaLevel();
        if (surfaceY < seaLevel && !hasWaterBetween(level, x, z, surfaceY + 1, seaLevel)) {
            return seaLevel;
        }
        return surfaceY;
    }

    /**
     * Both ends are inclusive and clamped to the build range.
     */
    private static boolean hasWaterBetween(ServerLevel level, int x, int z, int minY, int maxY) {
        for (int y = Math.max(level.getMinBuildHeight(), minY); y <= Math.min(level.getMaxBuildHeight() - 1, maxY); y++) {
            if (level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills down from start until it meets a solid, non-vegetation block, and stops after 32
     * blocks so it cannot fill a deep cavern.
     */
    private static void fillUnder(ServerLevel level, BlockPos start, List<BlockState> fillPalette) {
        BlockPos pos = start;
        int guard = 0;
        while (pos.getY() >= level.getMinBuildHeight() && guard++ < 32) {
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !state.canBeReplaced() && !isVegetation(state)) {
                return;
            }
            level.setBlock(pos, randomPaletteState(fillPalette, defaultFillState(), level.getRandom()), Block.UPDATE_ALL);
            pos = pos.below();
        }
    }

    /**
     * Clears vegetation from the ground layer up to 16 layers above it.
     */
    private static void clearVegetationColumn(ServerLevel level, int x, int z, int groundY) {
        int maxY = Math.min(level.getMaxBuildHeight() - 1, groundY + FOUNDATION_CLEAR_EXTRA_ABOVE);
        for (int y = groundY; y <= maxY; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (isVegetation(level.getBlockState(pos))) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Clears vegetation in every selected chunk of the depot, from the protected minimum Y up to
     * 16 blocks above the protected maximum Y.
     */
    public static void clearVegetationInProtectedArea(ServerLevel level, DepotRecord depot) {
        int minY = Math.max(level.getMinBuildHeight(), depot.protectedMinY());
        int maxY = Math.min(level.getMaxBuildHeight() - 1, depot.protectedMaxY() + FOUNDATION_CLEAR_EXTRA_ABOVE);
        int cleared = 0;
        for (String key : depot.selectedChunkKeys()) {
            // Keys are chunk coordinates written as x,z; shifting by four gives the chunk's first
            // block. A key that does not parse throws a NumberFormatException out of this method.
            String[] parts = key.split(",", 2);
            int minX = Integer.parseInt(parts[0]) << 4;
            int minZ = Integer.parseInt(parts[1]) << 4;
            for (int x = minX; x <= minX + 15; x++) {
                for (int z = minZ; z <= minZ + 15; z++) {
                    for (int y = minY; y <= maxY; y++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (isVegetation(level.getBlockState(pos))) {
                            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                            cleared++;
                        }
                    }
                }
            }
        }
        if (cleared > 0) {
            CreateTradeDepots.LOGGER.debug("Cleared {} vegetation blocks from protected area for depot {}.", cleared, depot.name());
        }
    }

    /**
     * Same clearing as the protected-area pass, for one chunk only.
     */
    public static void clearVegetationInChunk(ServerLevel level, DepotRecord depot, ChunkPos chunk) {
        int minY = Math.max(level.getMinBuildHeight(), depot.protectedMinY());
        int maxY = Math.min(level.getMaxBuildHeight() - 1, depot.protectedMaxY() + FOUNDATION_CLEAR_EXTRA_ABOVE);
        int cleared = 0;
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        for (int x = minX; x <= minX + 15; x++) {
            for (int z = minZ; z <= minZ + 15; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (isVegetation(level.getBlockState(pos))) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                        cleared++;
                    }
                }
            }
        }
        if (cleared > 0) {
            CreateTradeDepots.LOGGER.debug("Cleared {} vegetation blocks from chunk {},{} for depot {}.", cleared, chunk.x, chunk.z, depot.name());
        }
    }

    /**
     * Levels one chunk to the depot's ground height like prepareSplotchChunk, but clears up to the
     * depot's effective protected top. If that top is at or below the ground, only the ground
     * layer and the fill under it are written.
     */
    public static void levelSurroundingDepotChunk(ServerLevel level, DepotRecord depot, ChunkPos chunk) {
        int groundY = Math.max(level.getMinBuildHeight(), Math.min(level.getMaxBuildHeight() - 1, depot.groundY()));
        int clearMaxY = Math.max(groundY, Math.min(level.getMaxBuildHeight() - 1, depot.effectiveProtectedMaxY()));
        BlockState fill = defaultFillState();
        int minX = chunk.getMinBlockX();
        int minZ = chunk.getMinBlockZ();
        for (int x = minX; x <= minX + 15; x++) {
            for (int z = minZ; z <= minZ + 15; z++) {
                level.setBlock(new BlockPos(x, groundY, z), fill, Block.UPDATE_CLIENTS);
                fillDownToSolidGround(level, x, groundY - 1, z, fill);
                for (int y = groundY + 1; y <= clearMaxY; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * Unlike fillUnder, this has no depth limit and goes down as far as the bottom of the world.
     */
    private static void fillDownToSolidGround(ServerLevel level, int x, int startY, int z, BlockState fill) {
        for (int y = startY; y >= level.getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !state.canBeReplaced() && !isVegetation(state)) {
                return;
            }
            level.setBlock(pos, fill, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Uniform pick, with the fallback used only when the palette is empty.
     */
    private static BlockState randomPaletteState(List<BlockState> palette, BlockState fallback, RandomSource random) {
        if (palette.isEmpty()) {
            return fallback;
        }
        return palette.get(random.nextInt(palette.size()));
    }

    /**
     * An id string that is not valid makes ResourceLocation.parse throw; a valid id with no
     * registered block gives mud bricks.
     */
    private static BlockState defaultFillState() {
        ResourceLocation id = ResourceLocation.parse(TradeDepotsConfig.DEFAULT_FILL_BLOCK.get());
        return BuiltInRegistries.BLOCK.getOptional(id).orElse(Blocks.MUD_BRICKS).defaultBlockState();
    }

    /**
     * With structuralOnly set, decorative blocks are skipped; duplicates are kept, so a column of
     * three stone bricks and one cobblestone picks stone bricks three times in four.
     */
    private static void addSamplesAbove(ServerLevel level, BlockPos marker, int maxY, List<BlockState> samples, boolean structuralOnly) {
        for (int y = marker.getY() + 1; y <= maxY; y++) {
            BlockState state = level.getBlockState(new BlockPos(marker.getX(), y, marker.getZ()));
            if (state.isAir() || isMarkerBlock(state.getBlock())) {
                continue;
            }
            if (!structuralOnly || isStructuralFill(state)) {
                samples.add(state);
            }
        }
    }

    /**
     * Gathers structural samples above every brown marker that borders the group four-way within
     * the footprint, checking each brown cell only once.
     */
    private static List<BlockState> fillPaletteTouching(ServerLevel level, Set<BlockPos> group, Block markerBlock, BlockPos min, BlockPos max) {
        List<BlockState> samples = new ArrayList<>();
        Set<BlockPos> checked = new HashSet<>();
        for (BlockPos pos : group) {
            for (BlockPos neighbor : horizontalNeighbors(pos)) {
                if (!inside(neighbor, min, max) || !checked.add(neighbor)) {
                    continue;
                }
                if (level.getBlockState(neighbor).getBlock() == markerBlock) {
                    addSamplesAbove(level, neighbor, max.getY(), samples, true);
                }
            }
        }
        return List.copyOf(samples);
    }

    /**
     * Checks only the four horizontal neighbours on the same layer.
     */
    private static boolean touchesAtSameY(ServerLevel level, BlockPos pos, Block... blocks) {
        Set<Block> wanted = Set.of(blocks);
        for (BlockPos neighbor : horizontalNeighbors(pos)) {
            if (wanted.contains(level.getBlockState(neighbor).getBlock())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Breadth-first flood fill through all six faces, limited to the box; the start cell is
     * included.
     */
    private static Set<BlockPos> connectedSameColor(ServerLevel level, BlockPos start, Block block, BlockPos min, BlockPos max) {
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            for (BlockPos neighbor : sixNeighbors(current)) {
                if (!inside(neighbor, min, max) || visited.contains(neighbor)) {
                    continue;
                }
                if (level.getBlockState(neighbor).getBlock() == block) {
                    visited.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }
        return visited;
    }

    /**
     * Flood fill on one layer only, mixing green and lime, that stops at the box edge and at
     * decoration interiors.
     */
    private static Set<BlockPos> connectedFoundationMarkers(ServerLevel level, BlockPos start, BlockPos min, BlockPos max, Set<BlockPos> decorationInterior) {
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        visited.add(start);
        while (!queue.isEmpty()) {
            BlockPos current = queue.remove();
            for (BlockPos neighbor : horizontalNeighbors(current)) {
                if (!inside(neighbor, min, max) || visited.contains(neighbor) || decorationInterior.contains(neighbor)) {
                    continue;
                }
                Block block = level.getBlockState(neighbor).getBlock();
                if (block != Blocks.GREEN_CONCRETE && block != Blocks.LIME_CONCRETE) {
                    continue;
                }
                visited.add(neighbor);
                queue.add(neighbor);
            }
        }
        return visited;
    }

    private static List<BlockPos> horizontalNeighbors(BlockPos pos) {
        return List.of(pos.north(), pos.south(), pos.east(), pos.west());
    }

    private static List<BlockPos> sixNeighbors(BlockPos pos) {
        return List.of(pos.north(), pos.south(), pos.east(), pos.west(), pos.above(), pos.below());
    }

    /**
     * Inclusive on every axis.
     */
    private static boolean inside(BlockPos pos, BlockPos min, BlockPos max) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /**
     * Bounding box of the set; an empty set would give a box at the origin.
     */
    private static Box box(Set<BlockPos> positions) {
        int minX = positions.stream().mapToInt(Vec3i::getX).min().orElse(0);
        int minY = positions.stream().mapToInt(Vec3i::getY).min().orElse(0);
        int minZ = positions.stream().mapToInt(Vec3i::getZ).min().orElse(0);
        int maxX = positions.stream().mapToInt(Vec3i::getX).max().orElse(0);
        int maxY = positions.stream().mapToInt(Vec3i::getY).max().orElse(0);
        int maxZ = positions.stream().mapToInt(Vec3i::getZ).max().orElse(0);
        return new Box(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
    }

    /**
     * Needs a base layer and blocks above it. It picks the largest filled rectangle in the base
     * whose sides are bordered, just outside, by every upper block. The capture box spans that
     * rectangle from the base up to one layer above the highest marker.
     */
    private static Optional<Box> decorationCaptureBox(Set<BlockPos> group, Box box) {
        if (box.min().getY() == box.max().getY()) {
            return Optional.empty();
        }
        Set<BlockPos> base = group.stream()
                .filter(pos -> pos.getY() == box.min().getY())
                .collect(Collectors.toUnmodifiableSet());
        Set<BlockPos> above = group.stream()
                .filter(pos -> pos.getY() > box.min().getY())
                .collect(Collectors.toUnmodifiableSet());
        if (above.isEmpty()) {
            return Optional.empty();
        }

        // Worked case: a base filling x 0..4, z 0..4 at y 64 with posts at (4,65,2) and (4,66,2)
        // fits best as x 0..3, z 0..4 (area 20), because the posts then border its east side; the
        // capture box runs from (0,64,0) to (3,67,4).
        return filledBaseRectangles(base).stream()
                .filter(rectangle -> above.stream().allMatch(pos -> touchesRectangleSide(pos, rectangle)))
                .max(Comparator.comparingInt(BaseRectangle::area))
                .map(rectangle -> new Box(
                        new BlockPos(rectangle.minX(), box.min().getY(), rectangle.minZ()),
                        new BlockPos(rectangle.maxX(), box.max().getY() + 1, rectangle.maxZ())
                ));
    }

    /**
     * Tries every pair of base blocks as opposite corners and keeps the rectangles that are fully
     * filled. Spans one block wide in either direction are skipped, so a rectangle is at least
     * 2x2.
     */
    private static List<BaseRectangle> filledBaseRectangles(Set<BlockPos> base) {
        List<BaseRectangle> rectangles = new ArrayList<>();
        List<BlockPos> baseList = base.stream().toList();
        for (BlockPos first : baseList) {
            for (BlockPos second : baseList) {
                int minX = Math.min(first.getX(), second.getX());
                int maxX = Math.max(first.getX(), second.getX());
                int minZ = Math.min(first.getZ(), second.getZ());
                int maxZ = Math.max(first.getZ(), second.getZ());
                if (minX == maxX || minZ == maxZ) {
                    continue;
                }
                boolean filled = true;
                for (int x = minX; x <= maxX && filled; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        if (!base.contains(new BlockPos(x, first.getY(), z))) {
                            filled = false;
                            break;
                        }
                    }
                }
                if (filled) {
                    rectangles.add(new BaseRectangle(minX, maxX, minZ, maxZ));
                }
            }
        }
        return rectangles;
    }

    /**
     * A post counts only when it is directly beside an edge, within the rectangle's span along
     * that edge; a diagonal corner does not count.
     */
    private static boolean touchesRectangleSide(BlockPos pos, BaseRectangle rectangle) {
        boolean withinZ = pos.getZ() >= rectangle.minZ() && pos.getZ() <= rectangle.maxZ();
        boolean withinX = pos.getX() >= rectangle.minX() && pos.getX() <= rectangle.maxX();
        return withinZ && (pos.getX() == rectangle.minX() - 1 || pos.getX() == rectangle.maxX() + 1)
                || withinX && (pos.getZ() == rectangle.minZ() - 1 || pos.getZ() == rectangle.maxZ() + 1);
    }

    /**
     * Marks a malformed group's whole box so the later passes ignore it.
     */
    private static void markDecorationInterior(Set<BlockPos> decorationInterior, Box box) {
        for (BlockPos pos : BlockPos.betweenClosed(box.min(), box.max())) {
            decorationInterior.add(pos.immutable());
        }
    }

    private static void clearBox(ServerLevel level, Box box) {
        for (BlockPos pos : BlockPos.betweenClosed(box.min(), box.max())) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Clears only positions inside the footprint box that still hold a marker block, leaving alone
     * anything a placement has already overwritten.
     */
    private static void clearMarkerBlocks(ServerLevel level, PlacedDepotStructure footprint, Set<BlockPos> markerBlocks) {
        for (BlockPos pos : markerBlocks) {
            if (!inside(pos, footprint.min(), footprint.min().offset(Math.max(0, footprint.size().getX() - 1), Math.max(0, footprint.size().getY() - 1), Math.max(0, footprint.size().getZ() - 1)))) {
                continue;
            }
            if (isMarkerBlock(level.getBlockState(pos).getBlock())) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Yellow also clears orange and green also clears lime, as isMarkerColor defines.
     */
    private static void clearMarkerBlocksForColor(ServerLevel level, PlacedDepotStructure footprint, Set<BlockPos> markerBlocks, String color) {
        for (BlockPos pos : markerBlocks) {
            if (!inside(pos, footprint.min(), footprint.min().offset(Math.max(0, footprint.size().getX() - 1), Math.max(0, footprint.size().getY() - 1), Math.max(0, footprint.size().getZ() - 1)))) {
                continue;
            }
            if (isMarkerColor(level.getBlockState(pos).getBlock(), color)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Removes cyan and brown markers together with everything stacked above them up to the
     * footprint top, since those stacks only served as palette samples.
     */
    private static void clearSupportPaletteColumns(ServerLevel level, PlacedDepotStructure footprint, Set<BlockPos> markerBlocks) {
        BlockPos max = footprint.min().offset(Math.max(0, footprint.size().getX() - 1), Math.max(0, footprint.size().getY() - 1), Math.max(0, footprint.size().getZ() - 1));
        for (BlockPos marker : markerBlocks) {
            if (!inside(marker, footprint.min(), max)) {
                continue;
            }
            Block block = level.getBlockState(marker).getBlock();
            if (block != Blocks.CYAN_CONCRETE && block != Blocks.BROWN_CONCRETE) {
                continue;
            }
            level.setBlock(marker, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            for (int y = marker.getY() + 1; y <= max.getY(); y++) {
                BlockPos sample = new BlockPos(marker.getX(), y, marker.getZ());
                if (!level.getBlockState(sample).isAir()) {
                    level.setBlock(sample, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            }
        }
    }

    /**
     * Saves the full metadata so the data can be loaded back into a new block entity.
     */
    private static Optional<CompoundTag> captureBlockEntity(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return Optional.empty();
        }
        return Optional.of(blockEntity.saveWithFullMetadata(level.registryAccess()));
    }

    /**
     * Writes the tag into the block entity created by the preceding setBlock, after changing its
     * x, y and z to the destination; if no block entity exists there, the data is dropped.
     */
    private static void restoreBlockEntity(ServerLevel level, BlockPos destination, Optional<CompoundTag> blockEntityTag) {
        if (blockEntityTag.isEmpty()) {
            return;
        }
        BlockEntity blockEntity = level.getBlockEntity(destination);
        if (blockEntity == null) {
            return;
        }
        CompoundTag tag = blockEntityTag.get().copy();
        tag.putInt("x", destination.getX());
        tag.putInt("y", destination.getY());
        tag.putInt("z", destination.getZ());
        blockEntity.loadWithComponents(tag, level.registryAccess());
        blockEntity.setChanged();
    }

    /**
     * The eight concrete colours that markers use; these are also skipped when sampling terrain
     * and palettes.
     */
    private static boolean isMarkerBlock(Block block) {
        return block == Blocks.RED_CONCRETE || block == Blocks.BLUE_CONCRETE || block == Blocks.YELLOW_CONCRETE || block == Blocks.ORANGE_CONCRETE || block == Blocks.CYAN_CONCRETE || block == Blocks.BROWN_CONCRETE || block == Blocks.GREEN_CONCRETE || block == Blocks.LIME_CONCRETE;
    }

    private static boolean isMarkerColor(Block block, String color) {
        return switch (color) {
            case "red" -> block == Blocks.RED_CONCRETE;
            case "blue" -> block == Blocks.BLUE_CONCRETE;
            case "yellow" -> block == Blocks.YELLOW_CONCRETE || block == Blocks.ORANGE_CONCRETE;
            case "orange" -> block == Blocks.ORANGE_CONCRETE;
            case "cyan" -> block == Blocks.CYAN_CONCRETE;
            case "brown" -> block == Blocks.BROWN_CONCRETE;
            case "green" -> block == Blocks.GREEN_CONCRETE || block == Blocks.LIME_CONCRETE;
            default -> false;
        };
    }

    /**
     * Combines block tags with id substrings, so ids such as mushroom_stem, mangrove_roots or
     * sweet_berry_bush also match. Logs count here, which is how tree trunks get cleared and
     * skipped when finding the surface.
     */
    private static boolean isVegetation(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id.getPath();
        return state.is(BlockTags.LEAVES)
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || path.equals("short_grass")
                || path.equals("tall_grass")
                || path.equals("seagrass")
                || path.equals("tall_seagrass")
                || path.equals("bee_nest")
                || path.equals("beehive")
                || path.contains("fern")
                || path.contains("mushroom")
                || path.contains("vine")
                || path.contains("roots")
                || path.contains("bush");
    }

    /**
     * Replaceable blocks with no fluid, such as snow layers; water is kept out by the fluid check.
     */
    private static boolean isReplaceableDrySurface(BlockState state) {
        return state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /**
     * Rejects ids containing decorative substrings. Since door matches trapdoor as well, oak_door
     * and oak_trapdoor are both excluded, while stone_bricks passes.
     */
    private static boolean isStructuralFill(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = id.getPath();
        return !state.isAir()
                && !isMarkerBlock(state.getBlock())
                && !isVegetation(state)
                && !path.contains("glass")
                && !path.contains("carpet")
                && !path.contains("torch")
                && !path.contains("lantern")
                && !path.contains("sign")
                && !path.contains("button")
                && !path.contains("pressure_plate")
                && !path.contains("trapdoor")
                && !path.contains("door");
    }

    /**
     * Scans the placed box for water wheels, steam engines and windmill bearings and queues them
     * for a delayed refresh. For a steam engine, the shaft two blocks along its facing is queued
     * instead of the engine itself. Nothing is queued when none are found.
     */
    private static void postProcessPlacedMechanisms(ServerLevel level, BlockPos min, Vec3i size, String source) {
        List<BlockPos> refreshTargets = new ArrayList<>();
        List<BlockPos> windmillBearings = new ArrayList<>();
        BlockPos max = min.offset(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1));
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockPos immutablePos = pos.immutable();
            BlockState state = level.getBlockState(immutablePos);
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            if (isCreateWaterWheel(blockId)) {
                refreshTargets.add(immutablePos);
                continue;
            }
            if (isCreateSteamEngine(blockId)) {
                facingDirection(state).ifPresent(facing -> {
                    BlockPos shaftPos = immutablePos.relative(facing, 2);
                    ResourceLocation shaftId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(shaftPos).getBlock());
                    if (isCreateShaft(shaftId)) {
                        refreshTargets.add(shaftPos);
                    }
                });
                continue;
            }
            if (isCreateWindmillBearing(blockId)) {
                windmillBearings.add(immutablePos);
            }
        }
        // Duplicate positions are removed, so the same block is not refreshed twice in one run.
        List<BlockPos> distinctRefreshTargets = refreshTargets.stream().distinct().toList();
        List<BlockPos> distinctWindmillBearings = windmillBearings.stream().distinct().toList();
        if (!distinctRefreshTargets.isEmpty() || !distinctWindmillBearings.isEmpty()) {
            PENDING_MECHANISM_POST_PROCESSES.add(new PendingMechanismPostProcess(
                    level.dimension(),
                    List.copyOf(distinctRefreshTargets),
                    List.copyOf(distinctWindmillBearings),
                    MECHANISM_POST_PROCESS_DELAY_TICKS,
                    source
            ));
        }
    }

    /**
     * Copies and clears the queue before iterating, so entries re-added with one tick fewer go
     * into the fresh list. An entry whose level is no longer loaded is dropped.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING_MECHANISM_POST_PROCESSES.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        List<PendingMechanismPostProcess> pending = new ArrayList<>(PENDING_MECHANISM_POST_PROCESSES);
        PENDING_MECHANISM_POST_PROCESSES.clear();
        for (PendingMechanismPostProcess process : pending) {
            if (process.remainingTicks() > 0) {
                PENDING_MECHANISM_POST_PROCESSES.add(process.withRemainingTicks(process.remainingTicks() - 1));
                continue;
            }
            ServerLevel level = server.getLevel(process.dimension());
            if (level == null) {
                continue;
            }
            runMechanismPostProcess(level, process);
        }
    }

    /**
     * Refreshes each target, and for each bearing tries the assemble call first and a redstone
     * pulse second; it logs only when something was done.
     */
    private static void runMechanismPostProcess(ServerLevel level, PendingMechanismPostProcess process) {
        int refreshed = 0;
        for (BlockPos target : process.refreshTargets()) {
            if (refreshBlock(level, target)) {
                refreshed++;
            }
        }
        int activated = 0;
        for (BlockPos bearing : process.windmillBearings()) {
            if (activateWindmillBearing(level, bearing) || pulseRedstoneNeighbor(level, bearing)) {
                activated++;
            }
        }
        if (refreshed > 0 || activated > 0) {
            CreateTradeDepots.LOGGER.info("Create: Trade Depots post-processed {} refreshed mechanism block(s) and {} windmill bearing activation(s) in {} after delay.",
                    refreshed, activated, process.source());
        }
    }

    /**
     * Setting air and then the same state makes the block be placed anew; any block entity is
     * removed in the air step and a new one is created with the restored state.
     */
    private static boolean refreshBlock(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(pos, state, Block.UPDATE_ALL);
        updateNeighborsAround(level, pos);
        return true;
    }

    /**
     * Calls a public no-argument assemble method on the block entity by reflection. A missing
     * method or an exception inside it arrives as a ReflectiveOperationException and gives false,
     * which lets the caller try a pulse instead.
     */
    private static boolean activateWindmillBearing(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            return false;
        }
        try {
            blockEntity.getClass().getMethod("assemble").invoke(blockEntity);
            blockEntity.setChanged();
            updateNeighborsAround(level, pos);
            return true;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Uses the first air neighbour in Direction order (down, up, north, south, west, east) for a
     * single redstone block placed and removed with updates; if all six are filled, no pulse is
     * sent.
     */
    private static boolean pulseRedstoneNeighbor(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockPos pulsePos = pos.relative(direction);
            if (!level.getBlockState(pulsePos).isAir()) {
                continue;
            }
            level.setBlock(pulsePos, Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            updateNeighborsAround(level, pulsePos);
            level.setBlock(pulsePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            updateNeighborsAround(level, pulsePos);
            return true;
        }
        return false;
    }

    /**
     * Notifies the block's own neighbours and then the neighbours of each of its six adjacent
     * blocks.
     */
    private static void updateNeighborsAround(ServerLevel level, BlockPos pos) {
        level.updateNeighborsAt(pos, level.getBlockState(pos).getBlock());
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            level.updateNeighborsAt(neighbor, level.getBlockState(neighbor).getBlock());
        }
    }

    /**
     * Works on any block state that has a property named facing holding a Direction.
     */
    private static Optional<Direction> facingDirection(BlockState state) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : state.getValues().entrySet()) {
            if ("facing".equals(entry.getKey().getName()) && entry.getValue() instanceof Direction direction) {
                return Optional.of(direction);
            }
        }
        return Optional.empty();
    }

    private static boolean isCreateWaterWheel(ResourceLocation blockId) {
        return "create".equals(blockId.getNamespace())
                && ("water_wheel".equals(blockId.getPath()) || "large_water_wheel".equals(blockId.getPath()));
    }

    private static boolean isCreateSteamEngine(ResourceLocation blockId) {
        return "create".equals(blockId.getNamespace()) && "steam_engine".equals(blockId.getPath());
    }

    /**
     * Any block id in the create namespace whose path contains shaft, which includes encased
     * variants.
     */
    private static boolean isCreateShaft(ResourceLocation blockId) {
        return "create".equals(blockId.getNamespace()) && blockId.getPath().contains("shaft");
    }

    private static boolean isCreateWindmillBearing(ResourceLocation blockId) {
        return "create".equals(blockId.getNamespace()) && "windmill_bearing".equals(blockId.getPath());
    }

    /**
     * Template rotation turns block states but leaves block-entity NBT as stored, so the packed
     * offsets of framed collapsible blocks are turned here, in the raw tag, before the template is
     * built. NONE needs no change.
     */
    private static void rotateSpecialBlockEntityData(CompoundTag templateTag, Rotation rotation) {
        if (rotation == Rotation.NONE) {
            return;
        }
        ListTag palette = templateTag.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocks = templateTag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.getCompound(i);
            int state = block.getInt("state");
            if (state < 0 || state >= palette.size()) {
                continue;
            }
            CompoundTag paletteEntry = palette.getCompound(state);
            if (!"framedblocks:framed_collapsible_block".equals(paletteEntry.getString("Name")) || !block.contains("nbt", Tag.TAG_COMPOUND)) {
                continue;
            }
            CompoundTag blockEntity = block.getCompound("nbt");
            if (!blockEntity.contains("offsets", Tag.TAG_INT)) {
                continue;
            }
            // The face read here is the unrotated one, because the palette still holds the
            // authored state.
            String face = paletteEntry.getCompound("Properties").getString("face");
            rotateCollapsibleOffsets(blockEntity, face, rotation);
        }
    }

    /**
     * A face name that rotateFace does not know leaves the offsets unchanged.
     */
    private static void rotateCollapsibleOffsets(CompoundTag blockEntity, String face, Rotation rotation) {
        String rotatedFace = rotateFace(face, rotation);
        if (rotatedFace.isEmpty()) {
            return;
        }
        blockEntity.putInt("offsets", rotatePackedFaceOffsets(blockEntity.getInt("offsets"), face, rotatedFace, rotation));
    }

    /**
     * The int packs four 5-bit fields, one per vertex, with vertex i in bits 5i to 5i+4. Each
     * field moves to the slot of the vertex it becomes after rotation, so a field moving from
     * vertex 0 to vertex 1 shifts from bits 0-4 to bits 5-9.
     */
    private static int rotatePackedFaceOffsets(int packedOffsets, String face, String rotatedFace, Rotation rotation) {
        int rotated = 0;
        for (int oldVertex = 0; oldVertex < 4; oldVertex++) {
            int offset = (packedOffsets >> (oldVertex * 5)) & 0b11111;
            int newVertex = rotateFaceVertex(oldVertex, face, rotatedFace, rotation);
            rotated |= offset << (newVertex * 5);
        }
        return rotated;
    }

    /**
     * Turns a vertex into its unit-cube corner on the original face, rotates that corner about the
     * block's vertical centre line, and gives its index on the rotated face. North vertex 0 at
     * (1,1,0) turned CLOCKWISE_90 becomes (1,1,1), which is index 0 on east.
     */
    private static int rotateFaceVertex(int vertex, String face, String rotatedFace, Rotation rotation) {
        VertexPoint point = faceVertexCoords(vertex, face);
        int x = point.x();
        int z = point.z();
        int newX;
        int newZ;
        switch (rotation) {
            case NONE -> {
                newX = x;
                newZ = z;
            }
            case CLOCKWISE_90 -> {
                newX = 1 - z;
                newZ = x;
            }
            case CLOCKWISE_180 -> {
                newX = 1 - x;
                newZ = 1 - z;
            }
            case COUNTERCLOCKWISE_90 -> {
                newX = z;
                newZ = 1 - x;
            }
            default -> throw new IllegalStateException("Unhandled rotation: " + rotation);
        }
        return faceVertex(new VertexPoint(newX, point.y(), newZ), rotatedFace);
    }

    /**
     * Horizontal faces turn with the rotation, up and down stay as they are, and any other name
     * gives an empty string.
     */
    private static String rotateFace(String face, Rotation rotation) {
        return switch (rotation) {
            case NONE -> face;
            case CLOCKWISE_90 -> switch (face) {
                case "north" -> "east";
                case "east" -> "south";
                case "south" -> "west";
                case "west" -> "north";
                case "up", "down" -> face;
                default -> "";
            };
            case CLOCKWISE_180 -> switch (face) {
                case "north" -> "south";
                case "east" -> "west";
                case "south" -> "north";
                case "west" -> "east";
                case "up", "down" -> face;
                default -> "";
            };
            case COUNTERCLOCKWISE_90 -> switch (face) {
                case "north" -> "west";
                case "east" -> "north";
                case "south" -> "east";
                case "west" -> "south";
                case "up", "down" -> face;
                default -> "";
            };
        };
    }

    /**
     * Corner table for each face's four vertex indices, each corner being a 0/1 unit-cube point;
     * faceVertex below must stay its exact inverse.
     */
    private static VertexPoint faceVertexCoords(int vertex, String face) {
        return switch (face) {
            case "north" -> switch (vertex) {
                case 0 -> new VertexPoint(1, 1, 0);
                case 1 -> new VertexPoint(1, 0, 0);
                case 2 -> new VertexPoint(0, 0, 0);
                case 3 -> new VertexPoint(0, 1, 0);
                default -> throw new IllegalArgumentException("Invalid collapsible vertex: " + vertex);
            };
            case "south" -> switch (vertex) {
                case 0 -> new VertexPoint(0, 1, 1);
                case 1 -> new VertexPoint(0, 0, 1);
                case 2 -> new VertexPoint(1, 0, 1);
                case 3 -> new VertexPoint(1, 1, 1);
                default -> throw new IllegalArgumentException("Invalid collapsible vertex: " + vertex);
            };
            case "west" -> switch (vertex) {
                case 0 -> new VertexPoint(0, 1, 0);
                case 1 -> new VertexPoint(0, 0, 0);
                case 2 -> new VertexPoint(0, 0, 1);
                case 3 -> new VertexPoint(0, 1, 1);
                default -> throw new IllegalArgumentException("Invalid collapsible vertex: " + vertex);
            };
            case "east" -> switch (vertex) {
                case 0 -> new VertexPoint(1, 1, 1);
                case 1 -> new VertexPoint(1, 0, 1);
                case 2 -> new VertexPoint(1, 0, 0);
                case 3 -> new VertexPoint(1, 1, 0);
                default -> throw new IllegalArgumentException("Invalid collapsible vertex: " + vertex);
            };
            case "down" -> switch (vertex) {
                case 0 -> new VertexPoint(0, 0, 1);
                case 1 -> new VertexPoint(0, 0, 0);
                case 2 -> new VertexPoint(1, 0, 0);
                case 3 -> new VertexPoint(1, 0, 1);
                default -> throw new IllegalArgumentException("Invalid collapsible vertex: " + vertex);
            };
            case "up" -> switch (vertex) {
                case 0 -> new VertexPoint(0, 1, 0);
                case 1 -> new VertexPoint(0, 1, 1);
                case 2 -> new VertexPoint(1, 1, 1);
                case 3 -> new VertexPoint(1, 1, 0);
                default -> throw new IllegalArgumentException("Invalid collapsible vertex: " + vertex);
            };
            default -> throw new IllegalArgumentException("Invalid collapsible face: " + face);
        };
    }

    /**
     * Inverse of faceVertexCoords for one face; a corner not matched by the earlier checks takes
     * index 3.
     */
    private static int faceVertex(VertexPoint point, String face) {
        if ("down".equals(face)) {
            int x = point.x();
            int z = point.z();
            if (x == 0 && z == 1) {
                return 0;
            }
            if (x == 0 && z == 0) {
                return 1;
            }
            if (x == 1 && z == 0) {
                return 2;
            }
            return 3;
        }
        return switch (face) {
            case "north" -> point.x() == 1 && point.y() == 1 ? 0
                    : point.x() == 1 && point.y() == 0 ? 1
                    : point.x() == 0 && point.y() == 0 ? 2
                    : 3;
            case "south" -> point.x() == 0 && point.y() == 1 ? 0
                    : point.x() == 0 && point.y() == 0 ? 1
                    : point.x() == 1 && point.y() == 0 ? 2
                    : 3;
            case "west" -> point.z() == 0 && point.y() == 1 ? 0
                    : point.z() == 0 && point.y() == 0 ? 1
                    : point.z() == 1 && point.y() == 0 ? 2
                    : 3;
            case "east" -> point.z() == 1 && point.y() == 1 ? 0
                    : point.z() == 1 && point.y() == 0 ? 1
                    : point.z() == 0 && point.y() == 0 ? 2
                    : 3;
            case "up" -> point.x() == 0 && point.z() == 0 ? 0
                    : point.x() == 0 && point.z() == 1 ? 1
                    : point.x() == 1 && point.z() == 1 ? 2
                    : 3;
            default -> throw new IllegalArgumentException("Invalid collapsible face: " + face);
        };
    }

    private record VertexPoint(int x, int y, int z) {
    }

    /**
     * Copies the bundled resource into the config structure folder when no copy exists there yet;
     * a missing resource returns quietly.
     */
    private static void ensureConfigStructure(ResourceLocation structureId) {
        Path configPath = configStructurePath(structureId);
        if (Files.exists(configPath)) {
            return;
        }
        String resourcePath = bundledStructurePath(structureId);
        try (InputStream inputStream = DepotStructurePlacer.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                return;
            }
            Files.createDirectories(configPath.getParent());
            Files.copy(inputStream, configPath, StandardCopyOption.REPLACE_EXISTING);
            CreateTradeDepots.LOGGER.info("Copied default depot structure {} to {}", structureId, configPath);
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Failed to copy default depot structure {} to {}", structureId, configPath, exception);
        }
    }

    /**
     * Copies the bundled resource into generic/footprints when no copy exists there yet; when the
     * resource is missing it falls back to ensureConfigStructure.
     */
    private static void ensureConfigFootprintSchematic(ResourceLocation structureId) {
        Path configPath = configFootprintSchematicPath(structureId);
        if (Files.exists(configPath)) {
            return;
        }
        String resourcePath = bundledStructurePath(structureId);
        try (InputStream inputStream = DepotStructurePlacer.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                ensureConfigStructure(structureId);
                return;
            }
            Files.createDirectories(configPath.getParent());
            Files.copy(inputStream, configPath, StandardCopyOption.REPLACE_EXISTING);
            CreateTradeDepots.LOGGER.info("Copied default depot footprint schematic {} to {}", structureId, configPath);
        } catch (IOException exception) {
            CreateTradeDepots.LOGGER.warn("Failed to copy default depot footprint schematic {} to {}", structureId, configPath, exception);
        }
    }

    /**
     * Ids in this mod's namespace map directly into the folder, and other namespaces get a
     * subfolder of their own.
     */
    private static Path configStructurePath(ResourceLocation structureId) {
        String fileName = structureId.getPath() + ".nbt";
        if ("create_trade_depots".equals(structureId.getNamespace())) {
            return CONFIG_STRUCTURE_DIR.resolve(fileName).normalize();
        }
        return CONFIG_STRUCTURE_DIR.resolve(structureId.getNamespace()).resolve(fileName).normalize();
    }

    /**
     * Same mapping as configStructurePath, but rooted at the generic footprints folder.
     */
    private static Path configFootprintSchematicPath(ResourceLocation structureId) {
        String fileName = structureId.getPath() + ".nbt";
        Path footprintDir = CONFIG_SCHEMATIC_DIR.resolve("generic").resolve("footprints");
        if ("create_trade_depots".equals(structureId.getNamespace())) {
            return footprintDir.resolve(fileName).normalize();
        }
        return footprintDir.resolve(structureId.getNamespace()).resolve(fileName).normalize();
    }

    /**
     * Classpath location such as data/<namespace>/structures/<path>.nbt.
     */
    private static String bundledStructurePath(ResourceLocation structureId) {
        return "data/" + structureId.getNamespace() + "/structures/" + structureId.getPath() + ".nbt";
    }

    /**
     * Rotated extent relative to the template origin; the minimums are zero or negative.
     */
    private record Bounds(int minX, int minZ, int sizeX, int sizeZ) {
    }

    /**
     * A ground offset taken from the lowest crate or tank layer, plus the replacements to apply
     * after placement.
     */
    private record FoundationProcessors(Optional<Integer> groundLevelOffsetY, List<FoundationReplacement> replacements) {
    }

    /**
     * When both the block and the fluid are empty, the position is set to air.
     */
    private record FoundationReplacement(BlockPos localPos, Optional<BlockState> blockState, Optional<Fluid> fluid) {
    }

    /**
     * One queued refresh: the level it belongs to, what to refresh, how many more ticks to wait
     * and a label for the log.
     */
    private record PendingMechanismPostProcess(ResourceKey<Level> dimension, List<BlockPos> refreshTargets, List<BlockPos> windmillBearings, int remainingTicks, String source) {
        /**
         * Returns a copy with only the tick count changed.
         */
        PendingMechanismPostProcess withRemainingTicks(int ticks) {
            return new PendingMechanismPostProcess(dimension, refreshTargets, windmillBearings, ticks, source);
        }
    }

    /**
     * Inclusive corner positions.
     */
    private record Box(BlockPos min, BlockPos max) {
    }

    private record BaseRectangle(int minX, int maxX, int minZ, int maxZ) {
        /**
         * Inclusive on both ends, so a rectangle from 0 to 3 in X and 0 to 4 in Z has area 20.
         */
        private int area() {
            return (maxX - minX + 1) * (maxZ - minZ + 1);
        }
    }

    /**
     * error is empty on success, and structure is empty on failure.
     */
    public record PlacementResult(boolean placed, Optional<PlacedDepotStructure> structure, String error) {
        static PlacementResult success(PlacedDepotStructure structure) {
            return new PlacementResult(true, Optional.of(structure), "");
        }

        static PlacementResult failure(String error) {
            return new PlacementResult(false, Optional.empty(), error);
        }
    }

    /**
     * groundY is the layer directly below the first placed layer of the structure.
     */
    public record PlacedDepotStructure(ResourceLocation structureId, BlockPos origin, BlockPos min, BlockPos center, Vec3i size, Rotation rotation, int groundY) {
        public Optional<PlacedBounds> bounds() {
            return Optional.of(PlacedBounds.from(min, size));
        }
    }

    /**
     * Every optional field is filled on success and empty on failure, and error is empty on
     * success.
     */
    public record PlacedFoundation(boolean placed, BlockPos markerPos, int markerSize, Optional<Path> schematicPath, Optional<BlockPos> origin, Optional<BlockPos> min, Optional<Vec3i> size, Optional<Rotation> rotation, String error) {
        static PlacedFoundation success(BlockPos markerPos, int markerSize, Path schematicPath, BlockPos origin, BlockPos min, Vec3i size, Rotation rotation) {
            return new PlacedFoundation(true, markerPos, markerSize, Optional.of(schematicPath), Optional.of(origin), Optional.of(min), Optional.of(size), Optional.of(rotation), "");
        }

        static PlacedFoundation failure(BlockPos markerPos, int markerSize, String error) {
            return new PlacedFoundation(false, markerPos, markerSize, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty(), error);
        }

        /**
         * Empty for a failed foundation, so bound aggregation skips it.
         */
        public Optional<PlacedBounds> bounds() {
            if (!placed || min.isEmpty() || size.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(PlacedBounds.from(min.get(), size.get()));
        }
    }

    /**
     * pos is the cell that started the group, size is 9 or 20, min is the group's box minimum,
     * rotations are the allowed rotations, and fillPalette holds the brown samples touching it.
     */
    private record Marker(BlockPos pos, int size, Optional<BlockPos> min, List<Rotation> rotations, List<BlockState> fillPalette) {
        /**
         * Empty only when no rotations are listed, in which case the caller uses the footprint's
         * rotation.
         */
        private Optional<Rotation> randomRotation(RandomSource random) {
            if (rotations.isEmpty()) {
                return Optional.empty();
            }
            return Optional.of(rotations.get(random.nextInt(rotations.size())));
        }
    }

    /**
     * localPos is measured from the capture-box minimum for decorations and is (0, y-1, 0) for
     * columns.
     */
    private record CapturedBlock(BlockPos localPos, BlockState state, Optional<CompoundTag> blockEntityTag, boolean air) {
    }

    private record CapturedEntity(Vec3 relativePos, CompoundTag tag) {
    }

    /**
     * preserveTemplateOffset is true for blue concrete.
     */
    private record DecorationMarker(boolean preserveTemplateOffset, Box box, List<CapturedBlock> blocks, List<CapturedEntity> entities, List<BlockState> fillPalette) {
    }

    /**
     * inset is how far below the terrain height the column starts: 0 for yellow and 1 for orange.
     */
    private record ColumnMarker(BlockPos pos, int inset, String color) {
    }

    private record ColumnPlacement(BlockPos marker, int placementY, List<CapturedBlock> blocks) {
    }

    private record MarkerScan(List<Marker> foundationMarkers, List<DecorationMarker> decorations, List<ColumnMarker> columnMarkers, List<BlockState> globalTerracePalette, List<BlockState> globalFillPalette, Set<BlockPos> markerBlocks, Set<BlockPos> structureMarkerBlocks, List<String> warnings) {
    }

    public record MarkerProcessingResult(List<PlacedFoundation> foundations, Optional<PlacedBounds> bounds, List<String> warnings) {
    }

    public record PlacedBounds(BlockPos min, BlockPos max) {
        /**
         * Each size axis counts as at least 1, so min (0,64,0) with size 16x10x16 gives max
         * (15,73,15).
         */
        public static PlacedBounds from(BlockPos min, Vec3i size) {
            return new PlacedBounds(min, min.offset(Math.max(1, size.getX()) - 1, Math.max(1, size.getY()) - 1, Math.max(1, size.getZ()) - 1));
        }

        /**
         * Inclusive bounding box of the set, or empty when the set is empty.
         */
        public static Optional<PlacedBounds> fromPositions(Set<BlockPos> positions) {
            if (positions.isEmpty()) {
                return Optional.empty();
            }
            BlockPos min = positions.iterator().next();
            BlockPos max = min;
            for (BlockPos pos : positions) {
                min = new BlockPos(Math.min(min.getX(), pos.getX()), Math.min(min.getY(), pos.getY()), Math.min(min.getZ(), pos.getZ()));
                max = new BlockPos(Math.max(max.getX(), pos.getX()), Math.max(max.getY(), pos.getY()), Math.max(max.getZ(), pos.getZ()));
            }
            return Optional.of(new PlacedBounds(min, max));
        }

        public PlacedBounds include(Optional<PlacedBounds> other) {
            return other.map(this::include).orElse(this);
        }

        public PlacedBounds include(PlacedBounds other) {
            return new PlacedBounds(
                    new BlockPos(Math.min(min.getX(), other.min.getX()), Math.min(min.getY(), other.min.getY()), Math.min(min.getZ(), other.min.getZ())),
                    new BlockPos(Math.max(max.getX(), other.max.getX()), Math.max(max.getY(), other.max.getY()), Math.max(max.getZ(), other.max.getZ()))
            );
        }

        /**
         * Widens X and Z to cover the given area but keeps this box's Y range.
         */
        public PlacedBounds includeHorizontal(BlockPos horizontalMin, Vec3i horizontalSize) {
            int horizontalMaxX = horizontalMin.getX() + Math.max(1, horizontalSize.getX()) - 1;
            int horizontalMaxZ = horizontalMin.getZ() + Math.max(1, horizontalSize.getZ()) - 1;
            return new PlacedBounds(
                    new BlockPos(Math.min(min.getX(), horizontalMin.getX()), min.getY(), Math.min(min.getZ(), horizontalMin.getZ())),
                    new BlockPos(Math.max(max.getX(), horizontalMaxX), max.getY(), Math.max(max.getZ(), horizontalMaxZ))
            );
        }

        public Vec3i size() {
            return new Vec3i(max.getX() - min.getX() + 1, max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1);
        }
    }
}
