// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore (tooltip lines).
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore {
        lines = List.copyOf(lines);
    }

    @Override
    public boolean equals(Object other) {
        // Compares text only, ignoring style, unlike Minecraft's record equality.
        return other instanceof ItemLore lore && lore.lines.stream().map(Component::getString).toList()
                .equals(lines.stream().map(Component::getString).toList());
    }

    @Override
    public int hashCode() {
        return lines.stream().map(Component::getString).toList().hashCode();
    }
}
