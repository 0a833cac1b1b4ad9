// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent (mod bus): HUD layers,
// kept in order by Minecraft's Gui.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    /** The layer is drawn right after (over) the layer named other. */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        Minecraft.getInstance().gui.registerAbove(other, id, layer);
    }
}
