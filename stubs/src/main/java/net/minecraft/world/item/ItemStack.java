// Stand-in for Minecraft's net.minecraft.world.item.ItemStack (an item, a count and its components).
package net.minecraft.world.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);
    /** Count, then (when not empty) item id and the components as NBT. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            ItemStack::write, ItemStack::read);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        if (name == null) {
            name = get(DataComponents.ITEM_NAME);
        }
        return name != null ? name : getItem().getName(this);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /**
     * Uses the item on a block. As NeoForge does, the blocks it places are recorded and offered to
     * EntityPlaceEvent; a cancelled placement is undone and the item given back.
     */
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) {
            return getItem().useOn(context);
        }
        int countBefore = getCount();
        level.captureBlockSnapshots = true;
        InteractionResult result;
        try {
            result = getItem().useOn(context);
        } finally {
            level.captureBlockSnapshots = false;
        }
        java.util.List<Level.BlockSnapshot> snapshots = java.util.List.copyOf(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        if (result.consumesAction()) {
            net.minecraft.world.level.block.state.BlockState placedAgainst = level.getBlockState(context.getHitResult().getBlockPos());
            // Posts one EntityPlaceEvent per captured block. NeoForge posts a single
            // EntityMultiPlaceEvent when several blocks were placed. This stub also skips the
            // adventure-mode build check and the item-used stat.
            for (Level.BlockSnapshot snapshot : snapshots) {
                var event = new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(level, snapshot.pos(),
                        level.getBlockState(snapshot.pos()), placedAgainst, context.getPlayer());
                if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) {
                    for (int index = snapshots.size() - 1; index >= 0; index--) {
                        snapshots.get(index).restore();
                    }
                    setCount(countBefore);
                    return InteractionResult.FAIL;
                }
            }
        }
        return result;
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return isSameItem(first, second) && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    /** Saves the stack as the game does: id, count and components. */
    public CompoundTag save(HolderLookup.Provider registries) {
        // An empty stack is saved here as air with count 0, whereas Minecraft's save throws on an
        // empty stack.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        if (!components.isEmpty()) {
            tag.put("components", DataComponents.save(components));
        }
        return tag;
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(tag.getString("id")));
        // Any positive count is accepted here, whereas Minecraft's codec only reads counts from 1
        // to 99.
        int count = tag.contains("count") ? tag.getInt("count") : 1;
        if (item == null || item == Items.AIR || count <= 0) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(item, count);
        stack.components.putAll(DataComponents.load(tag.getCompound("components")));
        return stack;
    }

    private static void write(RegistryFriendlyByteBuf buffer, ItemStack stack) {
        buffer.writeVarInt(stack.getCount());
        if (stack.isEmpty()) {
            return;
        }
        // The item goes out as a resource location and the components as length-prefixed NBT.
        // Minecraft sends the registry id number and a component patch, so this format only
        // matches this stub's own read.
        buffer.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            NbtIo.write(DataComponents.save(stack.components), output);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        buffer.writeVarInt(bytes.size());
        buffer.writeBytes(bytes.toByteArray());
    }

    private static ItemStack read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count <= 0) {
            return EMPTY;
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(buffer.readResourceLocation()), count);
        byte[] bytes = new byte[buffer.readVarInt()];
        buffer.readBytes(bytes);
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            stack.components.putAll(DataComponents.load(NbtIo.read(input, NbtAccounter.unlimitedHeap())));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return stack;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }

    /**
     * Hashes item and count, unlike Minecraft's ItemStack, which keeps Object's identity hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(item, count);
    }
}
