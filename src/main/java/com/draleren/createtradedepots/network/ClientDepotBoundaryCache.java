/*
 * Holds the latest list of depot boundaries on the client. Each payload replaces the whole list,
 * and clear resets it to empty.
 */
package com.draleren.createtradedepots.network;

import java.util.List;

public final class ClientDepotBoundaryCache {
    /**
     * Starts empty so readers never see null. Payload lists are already immutable copies, so this
     * reference can be handed out directly.
     */
    private static List<DepotBoundaryPayload.Entry> depots = List.of();

    private ClientDepotBoundaryCache() {
    }

    public static void handle(DepotBoundaryPayload payload) {
        depots = payload.depots();
    }

    public static List<DepotBoundaryPayload.Entry> depots() {
        return depots;
    }

    public static void clear() {
        depots = List.of();
    }
}
