// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationType (a map marker's icon).
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceLocation;

public record MapDecorationType(ResourceLocation assetId) {
}
