// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a logged-in player on the server.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        // Minecraft leaves connection unset here; its ServerGamePacketListenerImpl sets it when
        // the player joins.
        this.connection = new ServerGamePacketListenerImpl(this);
        initMenu(inventoryMenu);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void setGameMode(GameType gameMode) {
        // Posts no PlayerChangeGameModeEvent and returns nothing, whereas NeoForge's setGameMode
        // posts that event, which can cancel the change, and returns whether the mode changed.
        this.gameMode = gameMode;
        gameMode.updatePlayerAbilities(getAbilities());
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    @Override
    public void sendSystemMessage(Component message) {
        connection.sendSystemMessage(message);
    }

    @Override
    public void setPos(double x, double y, double z) {
        super.setPos(x, y, z);
        if (connection != null && connection.isClient()) {
            Minecraft.getInstance().player.setPos(x, y, z);
        }
    }

    /** Moves the player, into another level when asked (posting PlayerChangedDimensionEvent). */
    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yRot, float xRot) {
        ServerLevel oldLevel = serverLevel();
        if (newLevel != oldLevel) {
            oldLevel.removePlayer(this);
            setLevel(newLevel);
            newLevel.addPlayer(this);
            if (connection.isClient()) {
                Minecraft.getInstance().player.changeLevel(newLevel);
            }
        }
        moveTo(x, y, z, yRot, xRot);
        newLevel.loadChunksAround(this);
        if (newLevel != oldLevel) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, oldLevel.dimension(), newLevel.dimension()));
        }
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        teleportTo(serverLevel(), x, y, z, getYRot(), getXRot());
    }

    private void nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, buffer -> {
        });
    }

    /** Opens the server menu, and on the client the menu built from the opening data with its screen. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (containerMenu != inventoryMenu) {
            closeContainer();
        }
        nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(data);
        // No PlayerContainerEvent.Open is posted, unlike NeoForge's ServerPlayer, which posts it
        // once the menu is open.
        containerMenu = menu;
        if (connection.isClient()) {
            // The client reads the opening data from the bytes the server wrote.
            MenuScreens.create(menu.getType(), Minecraft.getInstance(), containerCounter, provider.getDisplayName(), data);
        }
        initMenu(menu);
        return OptionalInt.of(containerCounter);
    }

    private void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu changed, int slot, ItemStack stack) {
                AbstractContainerMenu clientMenu = clientMenu(changed);
                if (clientMenu != null && slot < clientMenu.slots.size()) {
                    clientMenu.setItem(slot, stack);
                }
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu changed, ItemStack stack) {
                AbstractContainerMenu clientMenu = clientMenu(changed);
                if (clientMenu != null) {
                    clientMenu.setCarried(stack);
                }
            }
        });
    }

    /** The client's copy of a server menu, when the client belongs to this player and has that menu open. */
    private AbstractContainerMenu clientMenu(AbstractContainerMenu menu) {
        if (!connection.isClient()) {
            return null;
        }
        net.minecraft.client.player.LocalPlayer localPlayer = Minecraft.getInstance().player;
        if (menu == inventoryMenu) {
            return localPlayer.inventoryMenu;
        }
        return localPlayer.containerMenu.containerId == menu.containerId ? localPlayer.containerMenu : null;
    }

    /** Closes the open menu here and on the client. */
    @Override
    public void closeContainer() {
        if (connection.isClient()) {
            Minecraft.getInstance().player.clientSideCloseContainer();
        }
        doCloseContainer();
    }

    public void doCloseContainer() {
        // Unlike NeoForge's doCloseContainer, this neither calls transferState on the inventory
        // menu nor posts PlayerContainerEvent.Close.
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        inventoryMenu.broadcastChanges();
        pickUpNearbyItems();
    }

    private void pickUpNearbyItems() {
        // Items go straight into the inventory, bypassing ItemEntity.playerTouch, so the pickup
        // events NeoForge posts there, the item owner check and the pickup stats are left out.
        AABB reach = new AABB(getX() - 1.5, getY() - 0.5, getZ() - 1.5, getX() + 1.5, getY() + 2.5, getZ() + 1.5);
        for (ItemEntity item : serverLevel().getEntities(net.minecraft.world.level.entity.EntityTypeTest.forClass(ItemEntity.class),
                entity -> !entity.hasPickUpDelay() && reach.contains(entity.position()))) {
            ItemStack stack = item.getItem();
            getInventory().add(stack);
            if (stack.isEmpty()) {
                item.discard();
            }
        }
    }

    /** The player's saved state: position, level, game mode and inventory. */
    public CompoundTag savePlayerData() {
        CompoundTag tag = saveWithoutId(new CompoundTag());
        // Slots use the raw container index and the mode its name under GameMode, whereas
        // Minecraft writes armor as slots 100 and up, the offhand as 150, and the mode as a
        // playerGameType id.
        tag.putString("Dimension", level().dimension().location().toString());
        tag.putString("GameMode", gameMode.getName());
        ListTag inventory = new ListTag();
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            if (!getInventory().getItem(slot).isEmpty()) {
                CompoundTag entry = getInventory().getItem(slot).save(RegistryAccess.BUILT_IN);
                entry.putByte("Slot", (byte) slot);
                inventory.add(entry);
            }
        }
        tag.put("Inventory", inventory);
        tag.putInt("SelectedItemSlot", getInventory().selected);
        return tag;
    }

    public static ResourceKey<Level> savedDimension(CompoundTag tag) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("Dimension")));
    }

    public void loadPlayerData(CompoundTag tag) {
        load(tag);
        GameType saved = GameType.byName(tag.getString("GameMode"));
        setGameMode(saved == null ? GameType.SURVIVAL : saved);
        ListTag inventory = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int index = 0; index < inventory.size(); index++) {
            CompoundTag entry = inventory.getCompound(index);
            getInventory().setItem(entry.getByte("Slot") & 255, ItemStack.parseOptional(RegistryAccess.BUILT_IN, entry));
        }
        getInventory().selected = tag.getInt("SelectedItemSlot");
    }
}
