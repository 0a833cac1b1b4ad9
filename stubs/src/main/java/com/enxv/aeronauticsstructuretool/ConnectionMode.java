// Stand-in for the structure tool's com.enxv.aeronauticsstructuretool.ConnectionMode (how the sub-levels of a blueprint are joined).
package com.enxv.aeronauticsstructuretool;

public enum ConnectionMode {
    /** The sub-levels keep their places relative to each other (a blueprint loads as one sub-level here). */
    FIXED
}
