// Stand-in for the item handler of Create's item vault (com.simibubi.create.content.logistics.vault): the stacks one
// vault block holds, taken and given slot by slot.
package com.simibubi.create.content.logistics.vault;

import java.util.Arrays;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ItemVaultInventory {
    private static final int SLOT_LIMIT = 64;
    private final ItemStack[] stacks;
    private final Runnable onChange;

    public ItemVaultInventory(int slots, Runnable onChange) {
        this.stacks = new ItemStack[slots];
        Arrays.fill(stacks, ItemStack.EMPTY);
        this.onChange = onChange;
    }

    public int getSlots() {
        return stacks.length;
    }

    /** The stack held in the slot (the vault's own; callers copy it before changing it). */
    public ItemStack getStackInSlot(int slot) {
        return stacks[slot];
    }

    /** Puts what fits of the stack into the slot; returns what did not fit. Simulating changes nothing. */
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack existing = stacks[slot];
        if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, stack)) {
            return stack;
        }
        int limit = Math.min(SLOT_LIMIT, stack.getMaxStackSize());
        int moved = Math.min(stack.getCount(), limit - existing.getCount());
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            stacks[slot] = existing.isEmpty() ? stack.copyWithCount(moved) : existing.copyWithCount(existing.getCount() + moved);
            onChange.run();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    /** Takes up to the amount out of the slot; returns what was taken. Simulating changes nothing. */
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks[slot];
        if (amount <= 0 || existing.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int moved = Math.min(amount, existing.getCount());
        if (!simulate) {
            stacks[slot] = moved == existing.getCount() ? ItemStack.EMPTY : existing.copyWithCount(existing.getCount() - moved);
            onChange.run();
        }
        return existing.copyWithCount(moved);
    }

    public ListTag save(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < stacks.length; slot++) {
            if (!stacks[slot].isEmpty()) {
                CompoundTag entry = stacks[slot].save(registries);
                entry.putInt("Slot", slot);
                list.add(entry);
            }
        }
        return list;
    }

    public void load(ListTag list, HolderLookup.Provider registries) {
        Arrays.fill(stacks, ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int slot = entry.getInt("Slot");
            if (slot >= 0 && slot < stacks.length) {
                stacks[slot] = ItemStack.parseOptional(registries, entry);
            }
        }
    }
}
