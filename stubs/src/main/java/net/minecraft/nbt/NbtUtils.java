// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: block states as NBT ({Name, Properties}), as chunks and structure files keep them.
package net.minecraft.nbt;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** The saved state; an unknown block reads as air, unknown or bad property values keep the default. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        // A malformed Name reads as air here through tryParse, where the game parses strictly and
        // throws.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        Block block = id == null ? Blocks.AIR : blocks.get(ResourceKey.create(Registries.BLOCK, id))
                .map(Holder.Reference::value).orElse(Blocks.AIR);
        BlockState state = block.defaultBlockState();
        CompoundTag properties = tag.getCompound("Properties");
        for (String name : properties.getAllKeys()) {
            Property<?> property = block.getStateDefinition().getProperty(name);
            if (property != null) {
                state = withValue(state, property, properties.getString(name));
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String text) {
        return property.getValue(text).map(value -> state.setValue(property, value)).orElse(state);
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (!state.getValues().isEmpty()) {
            CompoundTag properties = new CompoundTag();
            state.getValues().forEach((property, value) -> properties.putString(property.getName(), name(property, value)));
            tag.put("Properties", properties);
        }
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) {
        return property.getName(value);
    }
}
