/*
 * Registers four sound events in the mod namespace, each identified by the same namespace and name
 * as its registry entry. The matching entries in the resource pack's sounds.json supply the actual
 * audio.
 */
package com.draleren.createtradedepots.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModSounds {
    private static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(Registries.SOUND_EVENT, "create_trade_depots");

    private ModSounds() {
    }

    /**
     * createVariableRangeEvent gives no fixed hearing distance, so how far the sound carries
     * follows the volume it is played at.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CONTRACT_PRINTING =
            SOUND_EVENTS.register("contract_printing", () -> SoundEvent.createVariableRangeEvent(soundId("contract_printing")));

    public static final DeferredHolder<SoundEvent, SoundEvent> CONTRACT_COMPLETED =
            SOUND_EVENTS.register("contract_completed", () -> SoundEvent.createVariableRangeEvent(soundId("contract_completed")));

    public static final DeferredHolder<SoundEvent, SoundEvent> COIN_PAYMENT =
            SOUND_EVENTS.register("coin_payment", () -> SoundEvent.createVariableRangeEvent(soundId("coin_payment")));

    public static final DeferredHolder<SoundEvent, SoundEvent> BANK_DEPOSIT =
            SOUND_EVENTS.register("bank_deposit", () -> SoundEvent.createVariableRangeEvent(soundId("bank_deposit")));

    /**
     * The events can be played only after this has attached the register to the mod bus.
     */
    public static void register(IEventBus modBus) {
        SOUND_EVENTS.register(modBus);
    }

    /**
     * Builds "create_trade_depots:<name>", keeping each event's id equal to the name it is
     * registered under.
     */
    private static ResourceLocation soundId(String name) {
        return ResourceLocation.fromNamespaceAndPath("create_trade_depots", name);
    }
}
