// Stand-in for Minecraft's net.minecraft.world.entity.player.Player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /**
     * Creating this type throws here; the game's player type has a factory that makes nothing, so
     * loading one yields no entity.
     */
    public static final EntityType<Player> TYPE = EntityType.register("player", (type, level) -> {
        throw new IllegalStateException("Players are not made from saved entity data");
    });
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private boolean shiftKeyDown;

    protected Player(Level level, GameProfile gameProfile) {
        super(TYPE, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public abstract boolean isCreative();

    /**
     * This is always false here; the game leaves it abstract, for each player class to answer from
     * its game mode.
     */
    public boolean isSpectator() {
        return false;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.items.set(inventory.selected, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public void sendSystemMessage(Component message) {
    }

    /** Throws the stack in front of the player; it can be picked up again after 40 ticks. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity entity = new ItemEntity(level(), getX(), getY() + 1.3, getZ(), stack);
        entity.setPickUpDelay(40);
        level().addFreshEntity(entity);
        return entity;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
