// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType (how a batch of vertices is drawn). It names
// the batch and the vertex elements each vertex of it needs.
package net.minecraft.client.renderer;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class RenderType {
    /** Stand-in: the parts of a vertex; POSITION comes from addVertex. */
    enum Element {
        POSITION, COLOR, UV, OVERLAY, LIGHT, NORMAL
    }

    private static final RenderType LINES = new RenderType("lines", null,
            EnumSet.of(Element.POSITION, Element.COLOR, Element.NORMAL));

    private final String name;
    private final ResourceLocation texture;
    private final Set<Element> elements;

    private RenderType(String name, ResourceLocation texture, Set<Element> elements) {
        this.name = name;
        this.texture = texture;
        this.elements = elements;
    }

    public static RenderType lines() {
        return LINES;
    }

    /** Emissive entity texture: drawn full bright, in the entity vertex format. */
    public static RenderType eyes(ResourceLocation texture) {
        return new RenderType("eyes", texture, EnumSet.allOf(Element.class));
    }

    Set<Element> elements() {
        return elements;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && Objects.equals(type.texture, texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "(" + texture + ")";
    }
}
