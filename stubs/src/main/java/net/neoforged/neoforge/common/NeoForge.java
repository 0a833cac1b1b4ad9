// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (holds the game event bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** The game bus, running from the start; mod-bus events are refused here. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException(eventType.getName() + " is a mod bus event; listen to it on the mod bus");
                }
            })
            .build();

    private NeoForge() {
    }
}
