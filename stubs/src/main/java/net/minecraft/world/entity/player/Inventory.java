// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 the hotbar), 4 armour, 1 offhand.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return INVENTORY_SIZE + 5;
    }

    @Override
    public boolean isEmpty() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            if (!getItem(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot < INVENTORY_SIZE) {
            return items.get(slot);
        }
        return slot < SLOT_OFFHAND ? armor.get(slot - INVENTORY_SIZE) : offhand.get(0);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot < INVENTORY_SIZE) {
            items.set(slot, stack);
        } else if (slot < SLOT_OFFHAND) {
            armor.set(slot - INVENTORY_SIZE, stack);
        } else {
            offhand.set(0, stack);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public int getFreeSlot() {
        for (int slot = 0; slot < INVENTORY_SIZE; slot++) {
            if (items.get(slot).isEmpty()) {
                return slot;
            }
        }
        return -1;
    }

    /** Merges into matching stacks, then fills free slots; true when all of the stack went in (it is left empty). */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        // Merging here runs from slot 0 to 35 only; the game tries the selected slot and then the
        // offhand first.
        for (int slot = 0; slot < INVENTORY_SIZE && !stack.isEmpty(); slot++) {
            ItemStack existing = items.get(slot);
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() < existing.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) {
                // For a creative player the game instead empties the stack and reports success;
                // here a full inventory always fails.
                return false;
            }
            items.set(free, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        return true;
    }

    /**
     * This does nothing here; the game's inventory counts each change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            setItem(slot, ItemStack.EMPTY);
        }
    }
}
