/*
 * Immutable value for one corporation: its id, display texts, two dye color names, contract themes
 * and rank names.
 */
package com.draleren.createtradedepots.corporation;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record Corporation(
        ResourceLocation corpId,
        Component displayName,
        String shortName,
        ResourceLocation logoId,
        String primaryColor,
        String secondaryColor,
        Component description,
        List<String> contractThemes,
        List<String> rankNames
) {
    /**
     * Copies both lists so later changes to the caller's lists cannot alter this record;
     * List.copyOf also rejects null elements.
     */
    public Corporation {
        contractThemes = List.copyOf(contractThemes);
        rankNames = List.copyOf(rankNames);
    }
}
