// Stand-in for FML's net.neoforged.fml.loading.moddiscovery.ModInfo (a [[mods]] entry of neoforge.mods.toml).
package net.neoforged.fml.loading.moddiscovery;

public final class ModInfo {
    private final String modId;
    private final String version;
    private final String displayName;

    public ModInfo(String modId, String version, String displayName) {
        this.modId = modId;
        this.version = version;
        this.displayName = displayName;
    }

    public String getModId() {
        return modId;
    }

    /** The real one answers an ArtifactVersion; only its toString(), the version text, is used. */
    public String getVersion() {
        return version;
    }

    public String getDisplayName() {
        return displayName;
    }
}
