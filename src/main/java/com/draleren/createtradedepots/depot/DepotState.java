/*
 * Depot lifecycle states; the registry's lookups ignore PLANNED depots.
 */
package com.draleren.createtradedepots.depot;

public enum DepotState {
    PLANNED,
    GENERATED,
    DISCOVERED
}
