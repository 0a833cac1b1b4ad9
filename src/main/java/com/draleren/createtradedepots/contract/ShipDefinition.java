/*
 * Holds one ship descriptor's id, display texts, size, default deployment height and its paired
 * .excraft path and filename.
 */
package com.draleren.createtradedepots.contract;

import java.nio.file.Path;

public record ShipDefinition(
        String id,
        String name,
        String shortDescription,
        String longDescription,
        int size,
        DeploymentHeight defaultHeight,
        Path excraftPath,
        String fileName
) {
    public enum DeploymentHeight {
        GROUND,
        TREELINE,
        LOW,
        HIGH;

        /**
         * Every height except GROUND is labelled "Sky".
         */
        public String label() {
            return this == GROUND ? "Ground" : "Sky";
        }
    }
}
