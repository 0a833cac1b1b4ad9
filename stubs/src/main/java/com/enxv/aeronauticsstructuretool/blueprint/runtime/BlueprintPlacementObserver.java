// Stand-in for the structure tool's com.enxv.aeronauticsstructuretool.blueprint.runtime.BlueprintPlacementObserver:
// told, on a later server tick, how an observed blueprint load ended.
package com.enxv.aeronauticsstructuretool.blueprint.runtime;

import java.util.UUID;

public interface BlueprintPlacementObserver {
    /** The blueprint is placed and its sub-level registered; the id is the one the load was given. */
    void onCompleted(UUID placementId);

    void onFailed(String reason);
}
