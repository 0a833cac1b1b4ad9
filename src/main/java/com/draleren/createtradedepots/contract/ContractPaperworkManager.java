/*
 * Runs timed paperwork jobs for players on the server tick: begin opens a printing screen and
 * queues a job, whose work runs on its second tick. Work reports back through PaperworkJob.succeed
 * or fail; a success waits until the job is PAPERWORK_TICKS old before the completion callback and
 * sound, while a failure ends the job on the first tick that sees it. onServerTick also drives a
 * second queue of one-off delayed actions added by schedule. Both queues are static, so each entry
 * records its server and is dropped when a different server ticks.
 */
package com.draleren.createtradedepots.contract;

import com.draleren.createtradedepots.CreateTradeDepots;
import com.draleren.createtradedepots.depot.DepotPrintingMenu;
import com.draleren.createtradedepots.registry.ModSounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ContractPaperworkManager {
    /**
     * Minimum age in ticks before a succeeded job completes; a job that succeeds at tick 2 still
     * completes at tick 60.
     */
    public static final int PAPERWORK_TICKS = 60;
    /**
     * Work starts on the tick where the job's counter first reaches 2, i.e. the second tick after
     * begin.
     */
    private static final int WORK_DELAY_TICKS = 2;
    /**
     * The printing sound plays while ticks % 14 == 1, so at ticks 1, 15, 29, 43 and 57 of a job.
     */
    private static final int PRINT_INTERVAL = 14;
    /**
     * Active jobs, at most one per player UUID; begin checks it and onServerTick drains it.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    private static final List<Delayed> DELAYED = new ArrayList<>();

    private ContractPaperworkManager() {
    }

    /**
     * Form for synchronous work: succeed is called right after work returns, and the failure
     * handler does nothing. If work throws, the tick handler's catch marks the job failed instead.
     */
    public static boolean begin(ServerPlayer player, Runnable work, Runnable completion) {
        return begin(player, job -> {
            work.run();
            job.succeed();
        }, ignored -> completion.run(), failure -> {
        });
    }

    /**
     * Same as the full form, but with a completion callback that ignores the player.
     */
    public static boolean begin(ServerPlayer player, Consumer<PaperworkJob> work, Runnable completion, Consumer<Exception> failure) {
        return begin(player, work, ignored -> completion.run(), failure);
    }

    public static boolean begin(
            ServerPlayer player,
            Consumer<PaperworkJob> work,
            Consumer<ServerPlayer> completion,
            Consumer<Exception> failure
    ) {
        // Refuses a second job for a player who already has one queued, telling them and returning
        // false; no menu opens in that case.
        if (PENDING.stream().anyMatch(pending -> pending.playerId.equals(player.getUUID()))) {
            player.sendSystemMessage(Component.literal("Depot Interface: paperwork is already printing."));
            return false;
        }
        // The printing screen opens before the job is queued; onServerTick closes it when the job
        // ends, if it is still the open menu.
        player.openMenu(new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.literal("Depot Interface");
            }

            @Override
            public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player ignored) {
                return new DepotPrintingMenu(containerId, inventory);
            }
        });
        PENDING.add(new Pending(player.getServer(), player.getUUID(), work, completion, failure));
        return true;
    }

    /**
     * Negative delays are clamped to 0. The counter is incremented before the comparison, so
     * delays of 0 and 1 both run on the first tick after scheduling, and a delay of 5 runs on the
     * fifth.
     */
    public static void schedule(ServerPlayer player, int ticks, Consumer<ServerPlayer> action) {
        DELAYED.add(new Delayed(player.getServer(), player.getUUID(), Math.max(0, ticks), action));
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        Iterator<Pending> iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            // A job queued by a different server instance is failed and dropped without a player,
            // so no screen is closed.
            if (pending.server != event.getServer()) {
                failAndRemove(iterator, pending, null, new IOException("paperwork server stopped before completion"));
                continue;
            }
            pending.ticks++;
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(pending.playerId);
            // A player missing from the player list fails the job with an IOException;
            // failAndRemove gets no player here either.
            if (player == null) {
                failAndRemove(iterator, pending, null, new IOException("player disconnected before paperwork completed"));
                continue;
            }
            try {
                // started guards the work so it runs once, on the first tick where ticks reaches
                // 2.
                if (!pending.started && pending.ticks >= WORK_DELAY_TICKS) {
                    pending.started = true;
                    pending.work.accept(pending);
                }
                if (!pending.done && !pending.failed && pending.ticks % PRINT_INTERVAL == 1) {
                    playPrintingSound(player);
                }
                // && binds tighter than ||, so a failed job ends at once and a succeeded one only
                // when ticks >= 60.
                if (pending.failed || pending.done && pending.ticks >= PAPERWORK_TICKS) {
                    if (pending.done) {
                        pending.completion.accept(player);
                        // The completion sound plays after the callback, so it is skipped if
                        // completion throws.
                        player.serverLevel().playSound(null, player.blockPosition(), ModSounds.CONTRACT_COMPLETED.get(), SoundSource.BLOCKS, 0.55F, 1.35F);
                    } else {
                        invokeFailure(pending, pending.problem);
                    }
                }
            } catch (RuntimeException exception) {
                // A runtime exception from work, completion or a sound marks the job failed and
                // reaches the failure handler, even after a success; the finally block then
                // removes the job.
                CreateTradeDepots.LOGGER.warn("Contract paperwork failed for {}", pending.playerId, exception);
                pending.fail(exception);
                invokeFailure(pending, exception);
            } finally {
                // Finished or failed jobs close the printing screen and leave the queue.
                if (pending.failed || pending.done && pending.ticks >= PAPERWORK_TICKS) {
                    // Only the printing menu is closed, so a screen opened by completion or
                    // failure stays open.
                    if (player.containerMenu instanceof DepotPrintingMenu) {
                        player.closeContainer();
                    }
                    // Removal goes through the iterator, which lets the entry leave PENDING while
                    // the list is being walked.
                    iterator.remove();
                }
            }
        }

        // A copy is walked, so an action may schedule another one; that one is first counted on
        // the next tick.
        for (Delayed delayed : List.copyOf(DELAYED)) {
            // Entries from another server instance are dropped without running.
            if (delayed.server != event.getServer()) {
                DELAYED.remove(delayed);
                continue;
            }
            if (++delayed.ticks < delayed.delay) {
                continue;
            }
            try {
                ServerPlayer player = event.getServer().getPlayerList().getPlayer(delayed.playerId);
                // An offline player's action is dropped, not retried; the finally block removes
                // the entry either way.
                if (player != null) {
                    delayed.action.accept(player);
                }
            } catch (RuntimeException exception) {
                CreateTradeDepots.LOGGER.warn("Delayed contract action failed", exception);
            } finally {
                DELAYED.remove(delayed);
            }
        }
    }

    /**
     * Marks the job failed, notifies the failure handler and removes it; it closes the printing
     * screen only when given a player, and both callers pass null.
     */
    private static void failAndRemove(Iterator<Pending> iterator, Pending pending, ServerPlayer player, Exception problem) {
        pending.fail(problem);
        invokeFailure(pending, problem);
        if (player != null && player.containerMenu instanceof DepotPrintingMenu) {
            player.closeContainer();
        }
        iterator.remove();
    }

    private static void invokeFailure(Pending pending, Exception problem) {
        try {
            // A null problem becomes a generic IOException, so handlers always get an exception;
            // errors from the handler are logged and swallowed so the tick loop carries on.
            pending.failure.accept(problem == null ? new IOException("paperwork failed") : problem);
        } catch (RuntimeException failureException) {
            CreateTradeDepots.LOGGER.error("Contract paperwork failure handler failed for {}", pending.playerId, failureException);
        }
    }

    public static void playPrintingSound(ServerPlayer player) {
        // Volume 0.35 with a pitch between 0.9 and 1.1; a null source player means the sound goes
        // to all nearby listeners, this player included.
        player.serverLevel().playSound(null, player.blockPosition(), ModSounds.CONTRACT_PRINTING.get(), SoundSource.BLOCKS, 0.35F, 0.9F + player.getRandom().nextFloat() * 0.2F);
    }

    /**
     * Alias of playPrintingSound.
     */
    public static void playPaperworkSound(ServerPlayer player) {
        playPrintingSound(player);
    }

    /**
     * Handle passed to work, which must call succeed or fail, on the same tick or a later one;
     * until one is called the job stays queued and keeps printing.
     */
    public interface PaperworkJob {
        void succeed();

        void fail(Exception exception);
    }

    private static final class Pending implements PaperworkJob {
        private final MinecraftServer server;
        private final UUID playerId;
        private final Consumer<PaperworkJob> work;
        private final Consumer<ServerPlayer> completion;
        private final Consumer<Exception> failure;
        /**
         * Ticks since the job was queued, incremented once per server tick.
         */
        private int ticks;
        private boolean started;
        /**
         * done and failed are set only through succeed and fail; problem holds the exception given
         * to fail.
         */
        private boolean done;
        private boolean failed;
        private Exception problem;

        private Pending(MinecraftServer server, UUID playerId, Consumer<PaperworkJob> work, Consumer<ServerPlayer> completion, Consumer<Exception> failure) {
            this.server = server;
            this.playerId = playerId;
            this.work = work;
            this.completion = completion;
            this.failure = failure;
        }

        @Override
        public void succeed() {
            done = true;
        }

        @Override
        public void fail(Exception exception) {
            failed = true;
            problem = exception;
        }
    }

    /**
     * One-off action for a player, run once its own tick counter reaches delay.
     */
    private static final class Delayed {
        private final MinecraftServer server;
        private final UUID playerId;
        private final int delay;
        private final Consumer<ServerPlayer> action;
        private int ticks;

        private Delayed(MinecraftServer server, UUID playerId, int delay, Consumer<ServerPlayer> action) {
            this.server = server;
            this.playerId = playerId;
            this.delay = delay;
            this.action = action;
        }
    }
}
