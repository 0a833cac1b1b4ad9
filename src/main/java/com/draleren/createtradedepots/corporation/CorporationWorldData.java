/*
 * Saved world data that remembers every corporation the world has seen, each with an active flag,
 * so ids removed from the config are retired instead of forgotten. syncActive overwrites records
 * from the current config and deactivates the ones that are absent, while ensureKnownInactive adds
 * records only for unseen ids. save writes each record as an NBT compound under "corporations",
 * and load reads them back with fallbacks for missing fields. Every change calls setDirty so the
 * game writes the data on its next save.
 */
package com.draleren.createtradedepots.corporation;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

public final class CorporationWorldData extends SavedData {
    /**
     * Key under which the overworld's data storage keeps this data.
     */
    static final String DATA_NAME = "create_trade_depots_corporations";
    /**
     * Passed to computeIfAbsent: the constructor serves a world with no stored data, and load
     * rebuilds from an existing tag.
     */
    static final Factory<CorporationWorldData> FACTORY = new Factory<>(
            CorporationWorldData::new,
            CorporationWorldData::load
    );

    /**
     * Insertion-ordered, so all(), active() and the saved list keep first-seen order.
     */
    private final Map<ResourceLocation, KnownCorporation> corporations = new LinkedHashMap<>();

    public Collection<KnownCorporation> all() {
        return List.copyOf(corporations.values());
    }

    public Collection<KnownCorporation> active() {
        return corporations.values().stream()
                .filter(KnownCorporation::active)
                .toList();
    }

    public Optional<KnownCorporation> get(ResourceLocation corpId) {
        return Optional.ofNullable(corporations.get(corpId));
    }

    public boolean isActive(ResourceLocation corpId) {
        return get(corpId)
                .map(KnownCorporation::active)
                .orElse(false);
    }

    /**
     * Example: the world knows A and B as active, and the config now lists only A with a new name.
     * A's record is replaced and B becomes inactive, so the data is marked dirty. If the config
     * matches the stored records exactly, nothing is marked dirty.
     */
    public void syncActive(Collection<Corporation> activeCorporations) {
        Set<ResourceLocation> activeIds = new LinkedHashSet<>();
        boolean changed = false;
        for (Corporation corporation : activeCorporations) {
            activeIds.add(corporation.corpId());
            KnownCorporation next = KnownCorporation.active(corporation);
            // put returns the previous record, or null for a new id, so either a new id or a
            // changed record sets changed.
            if (!next.equals(corporations.put(corporation.corpId(), next))) {
                changed = true;
            }
        }

        // Iterates a snapshot so the puts below do not run against a live view of the map.
        for (KnownCorporation known : List.copyOf(corporations.values())) {
            // Records that are already inactive are skipped, so a retired corporation is not
            // rewritten on every sync.
            if (known.active() && !activeIds.contains(known.corpId())) {
                corporations.put(known.corpId(), known.withActive(false));
                changed = true;
            }
        }

        if (changed) {
            setDirty();
        }
    }

    /**
     * An existing record, active or not, is left unchanged; a new one is always stored as
     * inactive, whatever flag the fallback carries.
     */
    public void ensureKnownInactive(ResourceLocation corpId, KnownCorporation fallback) {
        if (corporations.containsKey(corpId)) {
            return;
        }

        corporations.put(corpId, fallback.withActive(false));
        setDirty();
    }

    /**
     * Tag keys here must stay in step with the keys load reads.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag entries = new ListTag();
        for (KnownCorporation corporation : corporations.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putString("corp_id", corporation.corpId().toString());
            entry.putString("display_name", corporation.displayName());
            entry.putString("short_name", corporation.shortName());
            entry.putString("logo_id", corporation.logoId().toString());
            entry.putString("primary_color", corporation.primaryColor());
            entry.putString("secondary_color", corporation.secondaryColor());
            entry.putString("description", corporation.description());
            entry.put("contract_themes", saveStrings(corporation.contractThemes()));
            entry.putBoolean("active", corporation.active());
            entry.put("rank_names", saveStrings(corporation.rankNames()));
            entries.add(entry);
        }
        tag.put("corporations", entries);
        return tag;
    }

    /**
     * Any RuntimeException while building one entry drops that entry alone, without logging. A
     * missing active flag reads as false.
     */
    private static CorporationWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        CorporationWorldData data = new CorporationWorldData();
        ListTag entries = tag.getList("corporations", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++) {
            CompoundTag entry = entries.getCompound(i);
            try {
                ResourceLocation corpId = ResourceLocation.parse(entry.getString("corp_id"));
                KnownCorporation corporation = new KnownCorporation(
                        corpId,
                        valueOrFallback(entry, "display_name", corpId.toString()),
                        valueOrFallback(entry, "short_name", corpId.getPath()),
                        ResourceLocation.parse(valueOrFallback(
                                entry,
                                "logo_id",
                                corpId.getNamespace() + ":corporation/" + corpId.getPath()
                        )),
                        valueOrFallback(entry, "primary_color", "gray"),
                        valueOrFallback(entry, "secondary_color", "light_gray"),
                        valueOrFallback(entry, "description", "Retired or unknown corporation preserved from world data."),
                        loadThemes(entry),
                        loadStrings(entry.getList("rank_names", Tag.TAG_STRING), List.of("Contact")),
                        entry.getBoolean("active")
                );
                data.corporations.put(corpId, corporation);
            } catch (RuntimeException ignored) {
            }
        }
        return data;
    }

    private static ListTag saveStrings(Collection<String> values) {
        ListTag entries = new ListTag();
        for (String value : values) {
            entries.add(StringTag.valueOf(value));
        }
        return entries;
    }

    /**
     * Non-string and blank items are dropped, and the fallback is returned if nothing remains.
     * Example: ["", "Boss"] gives [Boss], while an empty rank list gives [Contact].
     */
    private static List<String> loadStrings(ListTag entries, List<String> fallback) {
        List<String> values = entries.stream()
                .filter(StringTag.class::isInstance)
                .map(StringTag.class::cast)
                .map(StringTag::getAsString)
                .filter(value -> !value.isBlank())
                .toList();
        return values.isEmpty() ? fallback : values;
    }

    private static String valueOrFallback(CompoundTag tag, String key, String fallback) {
        return tag.contains(key, Tag.TAG_STRING) ? tag.getString(key) : fallback;
    }

    /**
     * Uses the contract_themes list when it yields anything. Otherwise it falls back to a single
     * job_theme string, and to items when neither is present.
     */
    private static List<String> loadThemes(CompoundTag tag) {
        List<String> themes = loadStrings(tag.getList("contract_themes", Tag.TAG_STRING), List.of());
        if (!themes.isEmpty()) {
            return themes;
        }
        if (tag.contains("job_theme", Tag.TAG_STRING)) {
            return List.of(tag.getString("job_theme"));
        }
        return List.of("items");
    }

}
