// Stand-in for the structure tool's com.enxv.aeronauticsstructuretool.PlacementSnapMode (how a blueprint meets the point asked).
package com.enxv.aeronauticsstructuretool;

public enum PlacementSnapMode {
    /** The blueprint's bottom centre block goes on the block holding the point asked. */
    LEGACY
}
