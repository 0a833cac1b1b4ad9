// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, the carried stack, clicks and sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack remoteCarried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    public void setItem(int slot, ItemStack stack) {
        getSlot(slot).set(stack);
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        broadcastChanges();
    }

    /** Sends each slot and the carried stack that changed since the last call to the client copy. */
    public void broadcastChanges() {
        // Only slots and the carried stack are compared here. Minecraft's version also sends
        // changed data slots and tells its container listeners.
        for (int index = 0; index < slots.size(); index++) {
            ItemStack current = slots.get(index).getItem();
            if (!ItemStack.matches(remoteSlots.get(index), current)) {
                remoteSlots.set(index, current.copy());
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, index, current.copy());
                }
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            if (synchronizer != null) {
                synchronizer.sendCarriedChange(this, carried.copy());
            }
        }
    }

    /** Sends every slot and the carried stack to the client copy, changed or not. */
    public void broadcastFullState() {
        for (int index = 0; index < slots.size(); index++) {
            remoteSlots.set(index, ItemStack.EMPTY);
        }
        remoteCarried = ItemStack.EMPTY;
        broadcastChanges();
    }

    /** A click on a slot (-999 is outside the window): picks up, places, swaps or quick-moves as the game does. */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId >= 0 && slotId < slots.size() && slots.get(slotId).mayPickup(player)) {
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slots.get(slotId).getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            return;
        }
        // Every other click type ends here with no effect in this stub. Minecraft's menu also
        // handles hotbar-key swaps, clone, throw, drag-splitting and double-click gathering.
        if (clickType != ClickType.PICKUP) {
            return;
        }
        if (slotId == -999) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(amount));
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                carried = slot.getItem().split(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2);
                slot.setChanged();
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried) && slot.mayPlace(carried)) {
                int amount = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(inSlot) - inSlot.getCount());
                inSlot.grow(amount);
                carried.shrink(amount);
                slot.setChanged();
            } else if (slot.mayPlace(carried) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack previous = inSlot;
                slot.set(carried);
                carried = previous;
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    /** The menu closes: on the server, a carried stack goes back to the player. */
    public void removed(Player player) {
        if (player instanceof net.minecraft.server.level.ServerPlayer && !carried.isEmpty()) {
            if (!player.getInventory().add(carried)) {
                player.drop(carried, false);
            }
            carried = ItemStack.EMPTY;
        }
    }
}
