/*
 * Keeps a fixed snapshot of a corporation's display data together with an active flag. Snapshots
 * are built from a live Corporation, or as a placeholder for an id that has no definition.
 * withActive returns a copy with only the flag changed.
 */
package com.draleren.createtradedepots.corporation;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record KnownCorporation(
        ResourceLocation corpId,
        String displayName,
        String shortName,
        ResourceLocation logoId,
        String primaryColor,
        String secondaryColor,
        String description,
        List<String> contractThemes,
        List<String> rankNames,
        boolean active) {
    /**
     * List.copyOf throws a NullPointerException on a null list or a null element, so every
     * creation path must supply non-null lists with non-null entries.
     */
    public KnownCorporation {
        // Copy the lists so the record stays immutable.
        contractThemes = List.copyOf(contractThemes);
        rankNames = List.copyOf(rankNames);
    }

    public static KnownCorporation active(Corporation corporation) {
        return from(corporation, true);
    }

    public static KnownCorporation inactive(Corporation corporation) {
        return from(corporation, false);
    }

    /**
     * Builds every field from the id alone and always marks the entry inactive. For example, the
     * id "mod:acme" gives display name "mod:acme", short name "acme" and logo id
     * "mod:corporation/acme".
     */
    public static KnownCorporation fallback(ResourceLocation corpId) {
        return new KnownCorporation(
                corpId,
                corpId.toString(),
                corpId.getPath(),
                ResourceLocation.fromNamespaceAndPath(corpId.getNamespace(), "corporation/" + corpId.getPath()),
                "gray",
                "light_gray",
                "Retired or unknown corporation preserved from world data.",
                List.of("items"),
                List.of("Contact"),
                false);
    }

    public KnownCorporation withActive(boolean nextActive) {
        return new KnownCorporation(
                this.corpId,
                this.displayName,
                this.shortName,
                this.logoId,
                this.primaryColor,
                this.secondaryColor,
                this.description,
                this.contractThemes,
                this.rankNames,
                nextActive);
    }

    /**
     * The display name and description Components are flattened with getString, so the snapshot
     * stores plain text rather than Components.
     */
    private static KnownCorporation from(Corporation corporation, boolean isActive) {
        return new KnownCorporation(
                corporation.corpId(),
                corporation.displayName().getString(),
                corporation.shortName(),
                corporation.logoId(),
                corporation.primaryColor(),
                corporation.secondaryColor(),
                corporation.description().getString(),
                corporation.contractThemes(),
                corporation.rankNames(),
                isActive);
    }
}
