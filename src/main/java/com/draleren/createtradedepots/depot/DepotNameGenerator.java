/*
 * Produces depot names such as "Red Eagle Depot" or "Anvil Station" that do not clash with
 * existing depots. generate fills a random pattern from the modifier and noun tables and checks
 * each try against the normalized names already in use. After MAX_RANDOM_ATTEMPTS failures it
 * appends a number instead. normalize decides when two names count as the same, and DepotManager
 * uses it for name lookup too.
 */
package com.draleren.createtradedepots.depot;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.util.RandomSource;

public final class DepotNameGenerator {
    /**
     * Each pattern has one or two %s slots, and countSlots tells randomBaseName which way to fill
     * it.
     */
    private static final String[] PATTERNS = {
        "%s %s",
        "%s %s Depot",
        "%s Station",
        "%s Exchange",
        "%s Crossing",
        "%s & %s",
        "%s Gate",
        "%s Reach",
        "%s Yard",
        "%s Post"
    };

    private static final String[] MODIFIERS = {
        "Running",
        "Red",
        "Golden",
        "Iron",
        "Copper",
        "Blue",
        "Old",
        "New",
        "North",
        "South",
        "High",
        "Low",
        "Bright",
        "Black",
        "Silver",
        "Green",
        "Wild",
        "Quiet",
        "Last",
        "First",
        "Broken",
        "Stout",
        "Long",
        "Broad",
        "Swift",
        "Hollow",
        "Cinder",
        "Ash",
        "Cloud",
        "River"
    };

    private static final String[] NOUNS = {
        "Eagle",
        "Anvil",
        "Ridge",
        "Beacon",
        "Lantern",
        "Mast",
        "Harbor",
        "Meadow",
        "Furrow",
        "Orchard",
        "Quarry",
        "Foundry",
        "Bridge",
        "Signal",
        "Wagon",
        "Engine",
        "Crown",
        "Spire",
        "Anchor",
        "Mill",
        "Hearth",
        "Bend",
        "Grove",
        "Cliff",
        "Hollow",
        "Gate",
        "Rail",
        "Hook",
        "Sail",
        "Stone"
    };

    private static final int MAX_RANDOM_ATTEMPTS = 64;

    private DepotNameGenerator() {}

    public static String generate(RandomSource random, Collection<DepotRecord> existingDepots) {
        Set<String> usedNames = existingDepots.stream()
            .map(DepotRecord::name)
            .map(DepotNameGenerator::normalize)
            .collect(Collectors.toSet());

        // Up to 64 fresh random names are tried before falling back to a numbered one.
        for (int i = 0; i < MAX_RANDOM_ATTEMPTS; i++) {
            String candidate = randomBaseName(random);
            if (!usedNames.contains(normalize(candidate))) {
                return candidate;
            }
        }

        // The fallback draws a new random name rather than reusing the last candidate, then
        // numbers it.
        String fallback = randomBaseName(random);
        return uniquify(fallback, usedNames);
    }

    public static String normalize(String name) {
        // Lowercases, turns each run of characters other than letters and digits into one
        // underscore, and trims underscores at both ends. "Red & Eagle" becomes "red_eagle", the
        // same as "Red Eagle", so those two patterns can give clashing names.
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
    }

    private static String randomBaseName(RandomSource random) {
        String pattern = PATTERNS[random.nextInt(PATTERNS.length)];
        int slots = countSlots(pattern);
        // One-slot patterns take a noun or a modifier-noun pair, giving "Anvil Station" or "Iron
        // Anvil Station"; two-slot patterns take a modifier then a noun.
        if (slots == 1) {
            return pattern.formatted(nounOrModifier(random));
        }

        return pattern.formatted(
            MODIFIERS[random.nextInt(MODIFIERS.length)],
            NOUNS[random.nextInt(NOUNS.length)]
        );
    }

    private static String nounOrModifier(RandomSource random) {
        // Even chance of a bare noun or a modifier followed by a noun.
        if (random.nextBoolean()) {
            return NOUNS[random.nextInt(NOUNS.length)];
        }
        return MODIFIERS[random.nextInt(MODIFIERS.length)] + " " + NOUNS[random.nextInt(NOUNS.length)];
    }

    private static String uniquify(String baseName, Set<String> usedNames) {
        // Counting starts at 2, so "Red Eagle" becomes "Red Eagle 2", then "Red Eagle 3" if that
        // is taken; the used set is finite, so the loop ends.
        int suffix = 2;
        String candidate = baseName + " " + suffix;
        while (usedNames.contains(normalize(candidate))) {
            suffix++;
            candidate = baseName + " " + suffix;
        }
        return candidate;
    }

    private static int countSlots(String pattern) {
        int count = 0;
        // Resumes the search two characters past each match, so "%s & %s" counts as 2.
        for (int index = pattern.indexOf("%s"); index >= 0; index = pattern.indexOf("%s", index + 2)) {
            count++;
        }
        return count;
    }
}
