package com.draleren.createtradedepots.rivet;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * An item identity for the cargo manifest: the item and its components, with the count ignored.
 * Two stacks with the same key merge into one manifest entry.
 */
public final class ItemKey {
    private final ItemStack stack;

    private ItemKey(ItemStack stack) {
        this.stack = stack;
    }

    /** The stack is copied at count 1, so later changes to it do not change the key. */
    public static ItemKey of(ItemStack stack) {
        return new ItemKey(stack.copyWithCount(1));
    }

    public static ItemKey read(RegistryFriendlyByteBuf buffer) {
        return new ItemKey(ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
    }

    public void write(RegistryFriendlyByteBuf buffer) {
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, stack);
    }

    /**
     * A one-item copy for display. Callers copy it or set its count, so a fresh copy is returned
     * each time.
     */
    public ItemStack displayStack() {
        return stack.copy();
    }

    public boolean matches(ItemStack other) {
        return ItemStack.isSameItemSameComponents(stack, other);
    }
}
