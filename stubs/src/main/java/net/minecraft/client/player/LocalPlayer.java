// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's copy of the acting server player.
// Its inventory and menus are the client's own copies, kept in step by the server's menu synchronisation.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.getGameProfile());
        this.serverPlayer = serverPlayer;
        moveTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
    }

    /** The server player this client plays (the stand-in's connection). */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }

    @Override
    public boolean isCreative() {
        return serverPlayer.isCreative();
    }

    @Override
    public boolean isShiftKeyDown() {
        return serverPlayer.isShiftKeyDown();
    }

    /** The server moved the player to another level. */
    public void changeLevel(ServerLevel level) {
        ClientLevel clientLevel = new ClientLevel(level);
        setLevel(clientLevel);
        Minecraft.getInstance().level = clientLevel;
    }

    /** Closes the screen and menu here and tells the server. */
    @Override
    public void closeContainer() {
        clientSideCloseContainer();
        serverPlayer.doCloseContainer();
    }

    /** The server closed the menu: drop the client's copy and its screen. */
    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen != null) {
            minecraft.setScreen(null);
        }
    }
}
