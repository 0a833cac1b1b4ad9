// Stand-in for Minecraft's net.minecraft.client.gui.Gui (the in-game HUD): holds the chat and the ordered HUD
// layers, the vanilla ones (which draw nothing here) and those mods register through RegisterGuiLayersEvent.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private final List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers = new ArrayList<>();

    public Gui() {
        layers.add(Map.entry(VanillaGuiLayers.CROSSHAIR, (graphics, deltaTracker) -> {
        }));
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Stand-in helper for RegisterGuiLayersEvent: puts the layer right after (drawn over) the named one. */
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int index = indexOf(other);
        if (index < 0) {
            throw new IllegalArgumentException("Attempted to order against an unregistered layer " + other);
        }
        if (indexOf(id) >= 0) {
            throw new IllegalStateException("Duplicate registration of GUI layer " + id);
        }
        layers.add(index + 1, Map.entry(id, layer));
    }

    /** Stand-in helper: the layers with their ids, in drawing order. */
    public List<Map.Entry<ResourceLocation, LayeredDraw.Layer>> layers() {
        return List.copyOf(layers);
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getKey().equals(id)) {
                return i;
            }
        }
        return -1;
    }
}
