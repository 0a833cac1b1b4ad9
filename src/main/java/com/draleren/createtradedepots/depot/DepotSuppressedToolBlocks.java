/*
 * Fixed set of block registry ids that the depot protection treats as tools to stop. A block state
 * matches when its block's registry key is in the set, so every state of a listed block counts,
 * whatever its properties.
 */
package com.draleren.createtradedepots.depot;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

public final class DepotSuppressedToolBlocks {
    /**
     * Set.of builds an immutable set and throws at class initialisation if an id is listed twice,
     * so adding a duplicate entry breaks loading.
     */
    private static final Set<ResourceLocation> BLOCKS = Set.of(
            id("create", "mechanical_drill"),
            id("create", "mechanical_saw"),
            id("create", "mechanical_plough"),
            id("create", "mechanical_harvester"),
            id("create", "mechanical_roller"),
            id("create", "deployer"),
            id("offroad", "borehead_bearing"),
            id("offroad", "rockcutting_wheel"),
            id("simulated", "auger_shaft")
    );

    private DepotSuppressedToolBlocks() {
    }

    public static boolean isSuppressedTool(BlockState state) {
        return BLOCKS.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
