// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType (a block's sound set, by name).
package net.minecraft.world.level.block;

public record SoundType(String name) {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType COPPER = new SoundType("copper");
}
