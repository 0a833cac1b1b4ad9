// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack (who runs a command, where, with what rights).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.function.Supplier;

/** A player source, or the server console (no player, permission 4, messages go to the log). */
public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandSourceStack.class);
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final ServerPlayer player;
    private final int permissionLevel;

    // Server, level and position are the player's; the permission is the highest level the player has.
    public CommandSourceStack(ServerPlayer player) {
        this.server = player.getServer();
        this.level = player.serverLevel();
        this.position = player.position();
        this.player = player;
        int permission = 0;
        for (int candidate = 4; candidate > 0; candidate--) {
            if (player.hasPermissions(candidate)) {
                permission = candidate;
                break;
            }
        }
        this.permissionLevel = permission;
    }

    public CommandSourceStack(MinecraftServer server) {
        this.server = server;
        this.level = server.overworld();
        this.position = new Vec3(0, 0, 0);
        this.player = null;
        this.permissionLevel = 4;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    // Null for the console.
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw NOT_PLAYER.create();
        }
        return player;
    }

    // The acting entity (the player), null for the console.
    public Entity getEntity() {
        return player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /**
     * Sends the message to the source. With broadcastToAdmins, every other online op also gets it
     * as grey italic "[Name: message]", and a player's broadcast is logged.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        sendToSource(text);
        if (!broadcastToAdmins) {
            return;
        }
        Component name = player != null ? player.getName() : Component.literal("Server");
        Component notice = Component.literal("[").append(name).append(": ").append(text).append("]")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer other : server.getPlayerList().getPlayers()) {
            if (other != player && other.hasPermissions(1)) {
                other.sendSystemMessage(notice);
            }
        }
        if (player != null) {
            LOGGER.info(notice.getString());
        }
    }

    public void sendFailure(Component message) {
        sendToSource(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void sendToSource(Component text) {
        if (player != null) {
            player.sendSystemMessage(text);
        } else {
            LOGGER.info(text.getString());
        }
    }
}
