// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the vanilla block tags the mod reads.
package net.minecraft.tags;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static final List<String> WOODS = List.of("oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry");
    /**
     * Unlike the game's logs tag, this list has no crimson or warped stems, and here members are
     * fixed in code, where the game loads them from data packs.
     */
    public static final TagKey<Block> LOGS = create("logs", withWoods("%s_log", "%s_wood", "stripped_%s_log", "stripped_%s_wood"));
    public static final TagKey<Block> LEAVES = create("leaves", withWoods("%s_leaves"));
    public static final TagKey<Block> SAPLINGS = create("saplings", List.of("oak_sapling", "spruce_sapling", "birch_sapling",
            "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "cherry_sapling", "mangrove_propagule"));
    public static final TagKey<Block> FLOWERS = create("flowers", List.of("dandelion", "poppy", "blue_orchid", "allium",
            "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower",
            "lily_of_the_valley", "sunflower", "lilac", "rose_bush", "peony", "flowering_azalea_leaves", "pink_petals"));

    private BlockTags() {
    }

    private static List<String> withWoods(String... patterns) {
        List<String> ids = new ArrayList<>();
        for (String wood : WOODS) {
            for (String pattern : patterns) {
                ids.add(pattern.formatted(wood));
            }
        }
        return ids;
    }

    private static TagKey<Block> create(String name, List<String> ids) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name)).bind(ids);
    }
}
