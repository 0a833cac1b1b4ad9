// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's link to the game client.
// The one client of the stand-in belongs to the acting player; what is sent to another player is kept in its inbox.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<String> inbox = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /** Whether the stand-in's game client is this player's. */
    public boolean isClient() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID());
    }

    public void sendSystemMessage(Component message) {
        if (isClient()) {
            Minecraft.getInstance().gui.getChat().addMessage(message);
        } else {
            inbox.add(message.getString());
        }
    }

    public void sendSound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (isClient()) {
            Minecraft.getInstance().getSoundManager().play(sound.getLocation(), source, volume, pitch);
        } else {
            inbox.add("sound " + sound.getLocation());
        }
    }

    /** What this player's own client would have shown since the last call, when the stand-in's client is someone else's. */
    public List<String> takeInbox() {
        List<String> taken = List.copyOf(inbox);
        inbox.clear();
        return taken;
    }
}
