/*
 * Keeps the per-world corporation record in line with the world config on every query: each public
 * lookup runs sync before answering. sync loads the world config, creating it if needed, and marks
 * the configured corporations active and all others inactive. It then makes sure every corporation
 * id used by an existing depot has at least an inactive record, so depots never point at an
 * unknown corporation.
 */
package com.draleren.createtradedepots.corporation;

import com.draleren.createtradedepots.depot.DepotManager;

import java.util.Collection;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

public final class CorporationManager {
    private CorporationManager() {
    }

    /**
     * A depot id missing from the config gets an inactive record. That record uses the bundled
     * default's data when the id matches one, otherwise a generic fallback built from the id.
     */
    public static CorporationWorldData sync(MinecraftServer server) {
        CorporationWorldData data = data(server);
        data.syncActive(CorporationConfigFiles.load(server).corporations());
        DepotManager.all(server).stream()
                .map(depot -> depot.corpId())
                .distinct()
                .forEach(corpId -> data.ensureKnownInactive(corpId, fallback(corpId)));
        return data;
    }

    public static Collection<KnownCorporation> allKnown(MinecraftServer server) {
        return sync(server).all();
    }

    public static Collection<KnownCorporation> active(MinecraftServer server) {
        return sync(server).active();
    }

    public static Optional<KnownCorporation> get(MinecraftServer server, ResourceLocation corpId) {
        return sync(server).get(corpId);
    }

    public static boolean isKnown(MinecraftServer server, ResourceLocation corpId) {
        return get(server, corpId).isPresent();
    }

    public static boolean isActive(MinecraftServer server, ResourceLocation corpId) {
        return sync(server).isActive(corpId);
    }

    private static KnownCorporation fallback(ResourceLocation corpId) {
        return CorporationRegistry.defaultCorporation(corpId)
                .map(KnownCorporation::inactive)
                .orElseGet(() -> KnownCorporation.fallback(corpId));
    }

    /**
     * Kept in the overworld's data storage, so there is one instance per server; it is created
     * empty when absent.
     */
    private static CorporationWorldData data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                CorporationWorldData.FACTORY,
                CorporationWorldData.DATA_NAME
        );
    }
}
