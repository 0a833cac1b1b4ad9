/*
 * Depot placement modes; generated depots use LAND_FLATTENED, the only constant.
 */
package com.draleren.createtradedepots.depot;

public enum DepotPlacementMode {
    LAND_FLATTENED
}
