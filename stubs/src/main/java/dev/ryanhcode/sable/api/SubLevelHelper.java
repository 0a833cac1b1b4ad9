// Stand-in for Sable's dev.ryanhcode.sable.api.SubLevelHelper.
package dev.ryanhcode.sable.api;

import java.util.List;

import dev.ryanhcode.sable.sublevel.SubLevel;

public final class SubLevelHelper {
    private SubLevelHelper() {
    }

    /**
     * The sub-levels joined to this one, itself included. The stand-in makes no joints between sub-levels (a blueprint
     * loads as one sub-level and nothing moves), so each chain is the sub-level alone.
     */
    public static List<SubLevel> getConnectedChain(SubLevel subLevel) {
        return List.of(subLevel);
    }
}
