// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack, picked up by a player who walks near it.
package net.minecraft.world.entity.item;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
        this.pickupDelay = 10;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) {
            // 32767 counts down here too; in the game it means the item is never picked up.
            pickupDelay--;
        }
        // The game's tick also moves, merges and despawns items; here it only counts down.
        if (item.isEmpty()) {
            discard();
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (!item.isEmpty()) {
            tag.put("Item", item.save(RegistryAccess.BUILT_IN));
        }
        tag.putShort("PickupDelay", (short) pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        item = ItemStack.parseOptional(RegistryAccess.BUILT_IN, tag.getCompound("Item"));
        pickupDelay = tag.getShort("PickupDelay");
    }
}
