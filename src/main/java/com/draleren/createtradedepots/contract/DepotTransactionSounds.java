/*
 * Plays depot transaction sounds at a player's position and spreads multi-part sounds across
 * server ticks. The first note plays during the call, and follow-ups go into two static queues
 * that onServerTick advances on each server post-tick event it receives. Each queued entry holds
 * its server and player id, so a player who has logged off just hears nothing. Queue entries are
 * removed once they have played or when they belong to another server instance.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DepotTransactionSounds {
    private static final int DEPOSIT_INTERVAL_TICKS = 4;
    private static final int DENIAL_INTERVAL_TICKS = 3;
    private static final List<PendingDeposit> PENDING_DEPOSITS = new ArrayList<>();
    private static final List<PendingDenial> PENDING_DENIALS = new ArrayList<>();

    private DepotTransactionSounds() {
    }

    public static void playPayment(ServerPlayer player) {
        playAtPlayer(player, ModSounds.COIN_PAYMENT.get());
    }

    public static void playRewardDeposit(ServerPlayer player, int spurs) {
        // Gives one chime for each started block of 50 spurs, from one to three. For example, 30
        // spurs gives 1, 60 gives 2, and 120 or more gives 3, while zero or negative amounts still
        // give 1. The first chime plays now and the rest are queued.
        int soundCount = Math.clamp((Math.max(1, spurs) + 49) / 50, 1, 3);
        playAtPlayer(player, ModSounds.BANK_DEPOSIT.get());
        if (soundCount > 1) {
            PENDING_DEPOSITS.add(new PendingDeposit(player.getServer(), player.getUUID(), soundCount - 1));
        }
    }

    /**
     * Gives two bass notes: pitch 0.82 now, then pitch 0.62 three ticks later, which sounds like a
     * falling tone.
     */
    public static void playDenied(ServerPlayer player) {
        playAtPlayer(player, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55F, 0.82F);
        PENDING_DENIALS.add(new PendingDenial(player.getServer(), player.getUUID()));
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        Iterator<PendingDeposit> iterator = PENDING_DEPOSITS.iterator();
        while (iterator.hasNext()) {
            PendingDeposit pending = iterator.next();
            // An entry created under a different server instance is discarded without playing.
            if (pending.server != event.getServer()) {
                iterator.remove();
                continue;
            }
            // ticksSinceLast starts at 0 and is reset after each chime, so the queued chimes land
            // every fourth tick.
            if (++pending.ticksSinceLast < DEPOSIT_INTERVAL_TICKS) {
                continue;
            }
            pending.ticksSinceLast = 0;
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(pending.playerId);
            if (player != null) {
                playAtPlayer(player, ModSounds.BANK_DEPOSIT.get());
            }
            // The count still drops when the player is offline, so the entry expires anyway.
            if (--pending.remainingSounds <= 0) {
                iterator.remove();
            }
        }

        Iterator<PendingDenial> denialIterator = PENDING_DENIALS.iterator();
        while (denialIterator.hasNext()) {
            PendingDenial pending = denialIterator.next();
            if (pending.server != event.getServer()) {
                denialIterator.remove();
                continue;
            }
            // A denial entry plays its second note once and is then always removed.
            if (++pending.ticksSinceFirstNote < DENIAL_INTERVAL_TICKS) {
                continue;
            }
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(pending.playerId);
            if (player != null) {
                playAtPlayer(player, SoundEvents.NOTE_BLOCK_BASS.value(), 0.55F, 0.62F);
            }
            denialIterator.remove();
        }
    }

    private static void playAtPlayer(ServerPlayer player, SoundEvent sound) {
        playAtPlayer(player, sound, 0.75F, 1.0F);
    }

    /**
     * Passing null as the excluded player sends the sound to every nearby client, including this
     * player, in the blocks sound category.
     */
    private static void playAtPlayer(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.serverLevel().playSound(
                null,
                player.blockPosition(),
                sound,
                SoundSource.BLOCKS,
                volume,
                pitch);
    }

    private static final class PendingDeposit {
        private final MinecraftServer server;
        private final UUID playerId;
        private int remainingSounds;
        private int ticksSinceLast;

        private PendingDeposit(MinecraftServer server, UUID playerId, int remainingSounds) {
            this.server = server;
            this.playerId = playerId;
            this.remainingSounds = remainingSounds;
        }
    }

    private static final class PendingDenial {
        private final MinecraftServer server;
        private final UUID playerId;
        private int ticksSinceFirstNote;

        private PendingDenial(MinecraftServer server, UUID playerId) {
            this.server = server;
            this.playerId = playerId;
        }
    }
}
