/*
 * Process-wide cache of the template catalog, keyed by corporation id. Every read through
 * current() reloads the template and rebuilds the map only when the fingerprint differs from the
 * last one, so file edits are picked up without an explicit reload. reload() forces a rebuild. The
 * map is replaced whole rather than changed in place, and the swap happens under LOCK.
 */
package com.draleren.createtradedepots.corporation;

import com.draleren.createtradedepots.CreateTradeDepots;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class CorporationRegistry {
    private static final Object LOCK = new Object();

    /**
     * Replaced with a new map on every rebuild; all() hands out a copy.
     */
    private static Map<ResourceLocation, Corporation> corporations = new LinkedHashMap<>();
    /**
     * Starts at Integer.MIN_VALUE so the first read normally triggers a rebuild.
     */
    private static int lastConfigFingerprint = Integer.MIN_VALUE;

    private CorporationRegistry() {
    }

    public static Collection<Corporation> all() {
        return List.copyOf(current().values());
    }

    public static Optional<Corporation> get(ResourceLocation corpId) {
        return Optional.ofNullable(current().get(corpId));
    }

    /**
     * Looks only at the bundled defaults, never at the config file; CorporationManager uses it to
     * build inactive records.
     */
    public static Optional<Corporation> defaultCorporation(ResourceLocation corpId) {
        return CorporationConfigFiles.defaultCorporations().stream()
                .filter(corporation -> corporation.corpId().equals(corpId))
                .findFirst();
    }

    public static void reload() {
        synchronized (LOCK) {
            CorporationConfigFiles.LoadedCorporations loaded = CorporationConfigFiles.load();
            rebuild(loaded.corporations(), loaded.fingerprint());
        }
    }

    /**
     * The file is read before taking the lock; only the fingerprint comparison and the rebuild run
     * inside it.
     */
    private static Map<ResourceLocation, Corporation> current() {
        CorporationConfigFiles.LoadedCorporations loaded = CorporationConfigFiles.load();
        synchronized (LOCK) {
            if (loaded.fingerprint() != lastConfigFingerprint) {
                rebuild(loaded.corporations(), loaded.fingerprint());
            }
            return corporations;
        }
    }

    private static void rebuild(Collection<Corporation> entries, int fingerprint) {
        Map<ResourceLocation, Corporation> parsedCorporations = new LinkedHashMap<>();
        for (Corporation corporation : entries) {
            // The first occurrence of an id wins, and later ones are logged and dropped; the
            // LinkedHashMap keeps the file order.
            Corporation previous = parsedCorporations.putIfAbsent(corporation.corpId(), corporation);
            if (previous != null) {
                CreateTradeDepots.LOGGER.warn("Ignoring duplicate corporation id from config: {}", corporation.corpId());
            }
        }

        corporations = parsedCorporations;
        lastConfigFingerprint = fingerprint;
        CreateTradeDepots.LOGGER.info(
                "Create: Trade Depots loaded {} configured corporations from {}.",
                corporations.size(),
                CorporationConfigFiles.configPath().toAbsolutePath()
        );
    }
}
